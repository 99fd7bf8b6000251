/*
 * Resets the stub, calls setFirestStartApp and launches. It checks that launch lands on
 * MainIndexActivity and that, 4 s later, SlidingActivity is in front showing two recommended game
 * names.
 */
package com.calbedor.game;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void returningUserReachesHomeWithTheRecommendedGames() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		Host host = new Host();
		assertTrue(host.launch() instanceof MainIndexActivity);
		Activity shown = host.settle(4000);
		assertTrue(shown instanceof SlidingActivity);
		String texts = Host.texts(shown);
		assertTrue(texts, texts.contains("机甲战士") && texts.contains("星际远征"));
	}
}
