package com.calbedor.game;

import android.app.Activity;

import com.calbedor.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Not a test: the app's start. Run as `mvn -q test -Dtest=AppStart` (add -Dreturning=true to start
 * as a returning user). It starts the stub server, launches the app by its launcher intent, lets it
 * settle and prints the activity shown and the texts on its screen.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		StubServer.start();
		if (Boolean.getBoolean("returning")) {
			// Marks the first start as done, as AccountTest does for a returning user.
			com.calbedor.game.util.SharedPreferencesUtils.setFirestStartApp(Host.app());
		}
		Host host = new Host();
		host.launch();
		// Settle time comes from -Dsettle and defaults to 4000 ms.
		Activity shown = host.settle(Long.getLong("settle", 4000));
		System.out.println("Activity: " + shown.getClass().getName());
		System.out.println(Host.texts(shown));
	}
}
