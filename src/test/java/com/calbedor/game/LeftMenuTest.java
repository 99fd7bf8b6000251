/*
 * Tests the home screen's left menu against the stub server, with Robolectric and Host driving the
 * app. Each test shows SlidingActivity, drains the services it asked for without starting them,
 * then works the menu through clicks, activity results and broadcasts and checks views by id. The
 * first test follows a login result and then a user-info-change broadcast, reading the changed
 * values from the stub's user record. The second taps each entry and reads the intent it queued on
 * the application.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.activity.MyAccountActivity;
import com.calbedor.game.activity.PlayerWealActivity;
import com.calbedor.game.activity.SoftwareSettingActivity;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.RegisterActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

/** The home screen's left menu: the user's state, fetched again after login or a change, and its entries. */
@RunWith(AppTestRunner.class)
public class LeftMenuTest {

	/**
	 * A new Host per test instance, which holds the activity currently shown.
	 */
	private final Host host = new Host();
	/**
	 * The SlidingActivity shown in setUp; every view lookup in these tests goes through it.
	 */
	private SlidingActivity home;
	/**
	 * Set in setUp when a MsgPushService intent is among those the home screen queued; checked by
	 * the first test.
	 */
	private boolean push;

	@Before
	public void setUp() {
		// Start the stub server, reset it and make it answer, so each test meets the same server
		// whatever the previous test left behind.
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		home = (SlidingActivity) host.show(new Intent(Host.app(), SlidingActivity.class));
		// the services asked for are not started: the push service's thread would outlive the test
		Intent service;
		// Pops every queued service intent without creating any service. Host.settle starts only
		// the services queued after this point, because its startServices reads the same queue.
		while ((service = shadowOf(Host.app()).getNextStartedService()) != null) {
			push |= service.getComponent().getClassName().equals(MsgPushService.class.getName());
		}
	}

	/**
	 * The id must name a TextView in home, or the cast throws.
	 */
	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		// Returns View.VISIBLE, INVISIBLE or GONE, so tests compare it with those constants.
		return home.findViewById(id).getVisibility();
	}

	/** Taps a menu entry; the screen it starts, or null. */
	private Intent tap(int id) {
		// getNextStartedActivity pops the oldest queued intent. A leftover from an earlier click
		// would be returned instead, which is why the register intent is drained first in
		// eachEntryOpensItsScreen.
		home.findViewById(id).performClick();
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void userInfoIsFetchedAfterLoginAndWhenItChanges() {
		assertTrue("the push service starts", push);
		// Lets the home screen's first loads finish. With no account, the logged-out panel shows
		// and the logged-in one is gone.
		host.settle(1000);
		assertEquals(View.VISIBLE, shown(R.id.user_unlogin));
		assertEquals(View.GONE, shown(R.id.user_logined));

		home.findViewById(R.id.login_btn).performClick();
		// The login button starts the login chooser for a result, so its intent is read from the
		// activity's for-result queue.
		ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(LogInChooseActivity.class.getName(), login.intent.getComponent().getClassName());
		// the login screen stores the account and answers with its token
		UserManageUtil.createAccount("player1", "player1@example.com", "tk-1", Host.app());
		Intent loggedIn = new Intent().putExtra("mc_access_name", "player1").putExtra("mc_access_token", "tk-1");
		// Hands home's onActivityResult a RESULT_OK carrying the name and token extras. The settle
		// that follows lets the user-info fetch from the stub complete.
		shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, loggedIn);
		host.settle(1500);
		assertEquals(View.VISIBLE, shown(R.id.user_logined));
		assertEquals(View.GONE, shown(R.id.user_unlogin));
		assertEquals("小明", text(R.id.user_name));
		assertEquals("120", text(R.id.coin_count));
		assertNotNull(((ImageView) home.findViewById(R.id.user_avator)).getDrawable());
		assertEquals("0", text(R.id.my_game_count));
		// The level badge is checked by the drawable resource Robolectric recorded for the
		// background.
		assertEquals(R.drawable.level_iron_2, shadowOf(home.findViewById(R.id.user_levels_rl).getBackground()).getCreatedFromResId());
		assertEquals("当前版本：1.0", text(R.id.current_version));

		// Takes the stub's first user record and changes it in place. The next fetch then returns
		// the new nickname and coins, the coins given as a Long.
		Map<String, Object> user = (Map<String, Object>) ((List<Object>) StubServer.db().get("users")).get(0);
		user.put("nickname", "大明");
		user.put("coins", 900L);
		// The userinfomodify broadcast with the token makes the home screen fetch the user again.
		home.sendBroadcast(new Intent("com.calbedor.game.userinfomodify").putExtra("mc_access_token", "tk-1"));
		host.settle(1500);
		assertEquals("大明", text(R.id.user_name));
		assertEquals("900", text(R.id.coin_count));
		// The badge follows the coins, as asserted: iron 2 at 120 coins and silver 4 at 900.
		assertEquals(R.drawable.level_silver_4, shadowOf(home.findViewById(R.id.user_levels_rl).getBackground()).getCreatedFromResId());
	}

	@Test
	public void eachEntryOpensItsScreen() {
		host.settle(1000);
		home.findViewById(R.id.register_btn).performClick();
		ShadowActivity.IntentForResult register = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
		// The register screen is started for a result with request code 2.
		assertEquals(2, register.requestCode);
		// The register start is also queued on the application; popping it keeps tap() from
		// returning it.
		shadowOf(Host.app()).getNextStartedActivity();

		// With the menu closed, the account entry starts nothing, so tap() returns null.
		assertNull("the account opens only from the open menu", tap(R.id.my_user_rl));
		home.showLeft();
		assertEquals(MyAccountActivity.class.getName(), tap(R.id.my_user_rl).getComponent().getClassName());
		// The classics entry opens SpecialPageActivity with a fixed uid extra.
		Intent classics = tap(R.id.classics_rl);
		assertEquals(SpecialPageActivity.class.getName(), classics.getComponent().getClassName());
		assertEquals("SG_433FDQS4B270V", classics.getStringExtra("uid"));
		assertEquals(PlayerWealActivity.class.getName(), tap(R.id.player_weal_rl).getComponent().getClassName());
		assertEquals(FeedBackActivity.class.getName(), tap(R.id.feedback_rl).getComponent().getClassName());
		assertEquals(SoftwareSettingActivity.class.getName(), tap(R.id.soft_setting_rl).getComponent().getClassName());
		// The user games entry starts no screen. It closes the menu and turns the pager to page 5,
		// the index openTab uses for the my games page.
		assertNull(tap(R.id.user_game_rl));
		assertFalse(home.mSlidingMenu.isLeftVisible());
		assertEquals(5, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

		// An account stored without any result. Reopening the menu with showLeft shows its name
		// and the exit button.
		UserManageUtil.createAccount("小红", "player2@example.com", "tk-2", Host.app());
		home.showLeft();
		assertEquals(View.VISIBLE, shown(R.id.exit_account));
		assertEquals("小红", text(R.id.user_name));
		// Logging out takes effect at once, with no settling: the logged-out panel returns and the
		// exit button hides.
		home.findViewById(R.id.exit_account).performClick();
		assertEquals(View.VISIBLE, shown(R.id.user_unlogin));
		assertEquals(View.GONE, shown(R.id.exit_account));
	}
}
