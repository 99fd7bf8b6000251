/*
 * Tests the game library sync run by MyGameService, the my games tab and the UpdateAPK updates
 * list against the stub server. Each test gets a fresh Phone, which clears the app's static state,
 * plus a reset stub and five installed packages of known versions. Tests either launch and settle
 * to run the sync, or use openTab to reach MyGamePage. They then install and remove packages
 * through Phone and check stub requests, the ProductService database, the config preferences,
 * broadcasts and shown texts. Session observer counts check that each screen leaves the session
 * when closed.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.ui.fragment.MyGamePage;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The game library sync (MyGameService), the my games tab and the updates list. */
@RunWith(AppTestRunner.class)
public class MyGameTest {

	/**
	 * JUnit makes a new test instance per test method, so each test's Phone constructor clears the
	 * static fields of the app's classes again.
	 */
	private final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		// library version 1.2.0: an update; the same; newer than the library; from library 3: an update
		Phone.install("com.example.game.starquest", "1.1.0", "星际远征", false);
		Phone.install("com.example.game.fruitmatch", "1.5.0", "水果消消乐", false);
		Phone.install("com.example.game.dailyrun", "2.4.0", "天天跑酷", false);
		Phone.install("com.example.game.mecha", "0.9.0", "机甲战士", false);
		// A package outside the library: none of the lists below show it.
		Phone.install("com.example.tool", "1.0", "工具", false);
	}

	private View openMyGames() {
		// Launches the app, taps the my games tab and returns the view of page 5, the MyGamePage.
		return ((MyGamePage) phone.openTab(R.id.my_text, 5)).getContentView();
	}

	@Test
	public void syncSeedsTheLibraryFetchesItsChangesAndMarksUpdates() {
		phone.launch();
		// Settling runs the main looper and starts each service the app queues, so the sync
		// service gets its four seconds to finish its requests.
		phone.settle(4000);
		List<String> requests = StubServer.requests();
		// Both library calls must appear among the requests the stub recorded; on failure, the
		// message prints the whole list.
		assertTrue(requests.toString(), requests.containsAll(Arrays.asList(
				"GET api.market.example/api/gamecenter/l1/checklibrary/1/12",
				"GET api.market.example/api/gamecenter/l1/updatelibrary/1")));
		ProductService db = ProductService.getInstance(Host.app());
		// After the sync, the database knows 22 library games.
		assertEquals(22, db.getKnownGameCount());
		// findAllMyGame("1") lists installed games that have an update and "0" those without. For
		// example, mecha at 0.9.0 is below the library's 1.0.0, while dailyrun at 2.4.0 is newer,
		// so it falls under "0".
		assertEquals(Arrays.asList("com.example.game.starquest", "com.example.game.mecha"), db.findAllMyGame("1"));
		assertEquals(Arrays.asList("com.example.game.fruitmatch", "com.example.game.dailyrun"), db.findAllMyGame("0"));
		SharedPreferences config = Host.app().getSharedPreferences("config", 0);
		// The stored library version is "3" and the app version "1.0". The update count of 2
		// matches the two games listed under "1".
		assertEquals("3", config.getString("versiondath", ""));
		assertEquals("1.0", config.getString("mApkVersion", ""));
		assertEquals(2, config.getInt("updateCount", 0));
		boolean completed = false;
		// The shadow application records every broadcast sent, so the completed scan is looked for
		// among them all.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			completed |= MyGameService.SCAN_GAME_COMPLETED.equals(i.getAction());
		}
		assertTrue(completed);
	}

	/** 1.3.10 is newer than the library's 1.3.2; an install told before the check ends; leaving lets the session go. */
	@Test
	public void updatesListSkipsANewerGameTakesAnEarlyNoticeAndLeavesTheSession() {
		// The versions are compared part by part: 10 is greater than 2, so 1.3.10 counts as newer
		// and wuxia must not be listed. A plain string comparison would put "1.3.10" below
		// "1.3.2".
		Phone.install("com.example.game.wuxia", "1.3.10", "武侠江湖", false);
		phone.launch();
		phone.settle(4000);
		// The paused executor holds the screen's AsyncTask work until runAll. That lets the
		// install below arrive while the check is still pending.
		PausedExecutorService check = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(check);
		ActivityController<UpdateAPK> screen = Robolectric.buildActivity(UpdateAPK.class).setup();
		// Announced during the check, but not a library game, so it must not appear.
		Phone.install("com.example.other", "1.0", "其他", true);
		// runAll does the held background work. Phone.idle then runs the main looper so the
		// results reach the list.
		check.runAll();
		Phone.idle();
		ListView list = (ListView) screen.get().findViewById(R.id.rank_list);
		assertEquals("星际远征\n当前版本：1.1.0\n最新版本：1.2.0\n机甲战士\n当前版本：0.9.0\n最新版本：1.0.0\n", Phone.texts(list));
		// Observer count while the screen is open. Going back and destroying it must remove
		// exactly one observer from the Session.
		int observers = Session.get(Host.app()).countObservers();
		screen.get().findViewById(R.id.back_icon).performClick();
		screen.pause().stop().destroy();
		assertEquals(observers - 1, Session.get(Host.app()).countObservers());
	}

	@Test
	public void myGamesListLaunchesWithBonusFollowsInstallsAndUninstalls() throws Exception {
		// A stored token makes the user logged in, so opening a game earns the bonus.
		Host.app().getSharedPreferences("userinfo", 0).edit().putString("token", "tk-1").commit();
		MyGamePage myGames = (MyGamePage) phone.openTab(R.id.my_text, 5);
		View page = myGames.getContentView();
		GridView grid = (GridView) page.findViewById(R.id.Gallery);
		// The update banner line, then the four library games in install order; the tool package
		// is absent.
		assertEquals("您有2款游戏可以更新\n星际远征\n水果消消乐\n天天跑酷\n机甲战士\n", Phone.texts(page));
		// Tapping the first cell launches starquest. Its intent names another package, so settle
		// keeps it in phone.others.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		phone.settle(1500);
		assertEquals("com.example.game.starquest", phone.others.get(0).getComponent().getPackageName());
		// user 1 earned the bonus for opening a game (operation 1)
		assertTrue(StubServer.db().get("bonus").toString(), StubServer.db().get("bonus").toString().contains("1/1/"));
		// the start is counted by the game alone, without the user's token
		String log = new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "ums_log").toPath()), "UTF-8");
		assertTrue(log, log.contains("event startgame com.example.game.starquest\n"));
		// Removal sends ACTION_PACKAGE_REMOVED to the app's receivers. The page drops starquest,
		// and the banner count falls from 2 to 1.
		Phone.remove("com.example.game.starquest");
		phone.settle(300);
		assertEquals("您有1款游戏可以更新\n水果消消乐\n天天跑酷\n机甲战士\n", Phone.texts(page));
		// The announced game is appended to the grid; the announced non-library package is not.
		Phone.install("com.example.game.gems", "1.8.0", "宝石迷阵", true);
		Phone.install("com.example.other", "1.0", "其他", true);
		phone.settle(500);
		assertEquals("水果消消乐\n天天跑酷\n机甲战士\n宝石迷阵\n", Phone.texts(grid));
		// a game that lost its launcher activity opens nothing
		shadowOf(Host.app().getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game.fruitmatch"), "com.example.game.fruitmatch");
		// The first cell is now fruitmatch, with no launcher entry. phone.others must still hold
		// only the starquest launch.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		phone.settle(1500);
		assertEquals(1, phone.others.size());
		// no settling from here on: Robolectric's animation runner never ends the endless shake
		grid.getChildAt(1).performLongClick();
		// A long click puts the page into edit mode.
		assertTrue(myGames.isEditStatus());
		// In edit mode, tapping cell 1 (dailyrun) asks to uninstall it. The ACTION_DELETE intent
		// is read straight from the queue because nothing settles here.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent uninstall = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game.dailyrun", uninstall.getDataString());
		// the home screen closes: the session that lives on lets go of the page
		int observers = Session.get(Host.app()).countObservers();
		// Destroys the home activity directly through Instrumentation; the Session must lose
		// exactly one observer.
		new Instrumentation().callActivityOnDestroy(phone.current);
		assertEquals(observers - 1, Session.get(Host.app()).countObservers());
	}

	@Test
	public void updatesListDownloadsAnUpdateAndDropsItOnceInstalled() throws Exception {
		// Pictures go to a temporary directory, and external storage reads as mounted so the
		// download can be written.
		PicUtil.phototempDir = Files.createTempDirectory("pic") + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		openMyGames().findViewById(R.id.updateNumber).performClick();
		// Tapping the banner opens UpdateAPK; settle returns it as the current activity.
		UpdateAPK updates = (UpdateAPK) phone.settle(1000);
		ListView list = (ListView) updates.findViewById(R.id.rank_list);
		assertEquals("星际远征\n当前版本：1.1.0\n最新版本：1.2.0\n", Phone.texts(list.getChildAt(0)));
		assertEquals("机甲战士\n当前版本：0.9.0\n最新版本：1.0.0\n", Phone.texts(list.getChildAt(1)));
		// The starquest row's button downloads GM_001.apk, and three seconds of settling let it
		// finish.
		list.getChildAt(0).findViewById(R.id.update_game_btn).performClick();
		phone.settle(3000);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "calbedor/game/GM_001.apk").length() > 0);
		// After the download, the row's button shows the download-new background.
		assertEquals(R.drawable.download_new_selector, shadowOf(
				list.getChildAt(0).findViewById(R.id.update_game_btn).getBackground()).getCreatedFromResId());
		// Installing the library version removes that row. One row remains, so the no-updates view
		// stays hidden.
		Phone.install("com.example.game.starquest", "1.2.0", "星际远征", true);
		phone.settle(300);
		assertEquals(1, list.getCount());
		assertEquals(View.GONE, updates.findViewById(R.id.no_update).getVisibility());
	}

	@Test
	public void updatesListOpenedAfterTheUpdatesWereInstalledSaysThereAreNone() {
		// The page opens first, so its banner counts the updates before either install.
		View page = openMyGames();
		Phone.install("com.example.game.starquest", "1.2.0", "星际远征", true);
		Phone.install("com.example.game.mecha", "1.0.0", "机甲战士", true);
		phone.settle(300);
		// the banner still offers the updates it counted before they were installed
		assertEquals(View.VISIBLE, page.findViewById(R.id.updateNumber_ll).getVisibility());
		// The list, opened only now, checks against the installed versions and finds none.
		page.findViewById(R.id.updateNumber).performClick();
		UpdateAPK updates = (UpdateAPK) phone.settle(1000);
		assertEquals(0, ((ListView) updates.findViewById(R.id.rank_list)).getCount());
		// The surrounding line breaks make the text match a whole line of the screen.
		assertTrue(Host.texts(updates), Host.texts(updates).contains("\n暂无可更新的游戏\n"));
	}
}
