/*
 * Covers launch and the home shell: the first-launch guide and the splash, the update check and
 * its dialog, the sliding menu with back-to-leave, and the three home tabs with their paging,
 * reload and tap routing. Activities run through a Host, started activities are read from the
 * app's shadow, and StubServer's data is changed between steps so the app sees new answers. Where
 * the app calls System.exit, exitThrows installs a SecurityManager that turns the exit into a
 * SecurityException for the test to catch. tearDown then removes that manager and clears
 * ProductService's static instance.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.activity.UnknownActivity;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.ui.fragment.ViewPageFragment;
import com.calbedor.game.util.LoadingDrawable;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launch, splash, home shell, update check and the recommended / categories / specials tabs. */
@RunWith(AppTestRunner.class)
public class HomeTest {

	/**
	 * A new Host for every test instance.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		// no push service: its thread would outlive the test
		Host.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("autopost", false).commit();
	}

	/** The app leaves by System.exit; the phone ends the process, here the call throws instead. */
	@After
	public void tearDown() throws Exception {
		// A manager is present only if the test called exitThrows.
		if (System.getSecurityManager() != null) {
			System.setSecurityManager(null);
			// the exit closed the game database; the next test opens it again
			Field f = ProductService.class.getDeclaredField("instance");
			// setAccessible lets the reflective write go through whatever the field's declared
			// access.
			f.setAccessible(true);
			// The target is null because the field is static; clearing it makes the next
			// getInstance build a new one.
			f.set(null, null);
		}
	}

	/**
	 * SecurityManager is deprecated for removal in recent JDKs, which is the warning suppressed
	 * here.
	 */
	@SuppressWarnings("removal")
	private static void exitThrows() {
		System.setSecurityManager(new SecurityManager() {
			// An empty check allows every other permission, so only the exit is refused.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The exception unwinds out of whatever call made the app exit, so the test
				// catches it where a phone would end the process.
				throw new SecurityException("exit");
			}
		});
	}

	private SlidingActivity home() {
		SlidingActivity home = (SlidingActivity) host.show(new Intent(Host.app(), SlidingActivity.class));
		// Settles 2.5 s so the home screen's first loads and the update check can finish.
		host.settle(2500);
		return home;
	}

	private static void swipe(View v, float fromX, float toX, float fromY, float toY) {
		// Four evenly spaced moves 10 ms apart with the lift at 60 ms make a fast swipe; from x
		// 300 to 20 each step moves 70 px.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static Intent started() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, String key, String value) {
		Intent it = started();
		// Compares class names, because the started intent carries only the component.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		// A null key checks only which screen was opened.
		if (key != null) {
			assertEquals(value, it.getStringExtra(key));
		}
	}

	private static String title(GridView grid, int position, int id) {
		return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static View page(Activity a, int childId) {
		// The page containing the child is used to find that page's own reload button.
		return (View) a.findViewById(childId).getParent();
	}

	private static int requests(String part) {
		int n = 0;
		for (String r : StubServer.requests()) {
			// Matches anywhere in the request, not only at its end.
			n += r.contains(part) ? 1 : 0;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> game(String uid) {
		for (Object g : (List<Object>) StubServer.db().get("games")) {
			if (uid.equals(((Map<String, Object>) g).get("uid"))) {
				// Returns the stub's live map, so a put changes what the stub serves next.
				return (Map<String, Object>) g;
			}
		}
		return null;
	}

	@Test
	public void firstLaunchGuideLeadsHomeAndLaterLaunchesPassTheSplash() {
		Activity guide = host.launch();
		View pages = guide.findViewById(R.id.first_layout);
		assertEquals(View.VISIBLE, pages.getVisibility());
		host.settle(1000);
		// The mode level is fetched and stored during the guide.
		assertEquals("l1", SharedPreferencesUtils.getModeLevel(guide));
		// Three swipes to the left turn the guide's pages, and the last leads home.
		for (int i = 0; i < 3; i++) {
			swipe(pages, 300, 20, 100, 100);
		}
		assertTrue(host.settle(1500) instanceof SlidingActivity);

		// Clearing the installed apps lets the test see the splash fill them again.
		Session.get(Host.app()).mInstalledApps = null;
		Activity splash = host.launch();
		assertEquals(View.GONE, splash.findViewById(R.id.first_layout).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.normal_layout).getVisibility());
		assertTrue(((ProgressBar) splash.findViewById(R.id.splash_loading)).getIndeterminateDrawable() instanceof LoadingDrawable);
		assertNotNull(Session.get(Host.app()).mInstalledApps);
		assertTrue(new File(StreamUtil.DOWNLOAD_IMG_CACHE + ".nomedia").exists());
		// The splash stays open at 900 ms and has finished by 1100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(splash.isFinishing());
		assertOpens(SlidingActivity.class, null, null);
		// Across both launches the mode level was asked for only once.
		assertEquals(1, requests("/checkmodellevel"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void version2IsOfferedOverTheInstalled199() {
		// The installed version name becomes 1.9.9, while the stub reports 2.0 as the latest.
		shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.9.9";
		((Map<String, Object>) StubServer.db().get("client")).put("latestVersion", "2.0");
		assertEquals(View.VISIBLE, home().findViewById(R.id.new_version).getVisibility());
	}

	@Test
	public void menuOpensAndClosesAndBackTwiceLeaves() {
		SlidingActivity home = (SlidingActivity) host.show(new Intent(Host.app(), SlidingActivity.class));
		Intent service;
		// Drains every started service; with autopost off, none may be the push service.
		while ((service = shadowOf(Host.app()).getNextStartedService()) != null) {
			assertFalse(service.getComponent().getClassName().equals(MsgPushService.class.getName()));
		}
		host.settle(1000);
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(home.mSlidingMenu.isLeftVisible());
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(home.mSlidingMenu.isLeftVisible());
		// The settings button opens the menu, and the first back only closes it without finishing.
		home.findViewById(R.id.msetting).performClick();
		assertTrue(home.mSlidingMenu.isLeftVisible());
		home.onBackPressed();
		assertFalse(home.mSlidingMenu.isLeftVisible());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		// The first back on the home screen only shows a toast.
		assertEquals(home.getString(R.string.back_key_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// The second back calls System.exit, which the manager turns into the SecurityException
		// caught below.
		exitThrows();
		try {
			home.onBackPressed();
			fail("the second back within 2 s leaves");
		} catch (SecurityException e) {
			assertTrue(home.isFinishing());
		}
	}

	@Test
	public void newerVersionOffersTheUpdateAndUpdateNowOpensTheInstaller() throws Exception {
		// Needed because the update's APK is downloaded to external storage before the installer
		// opens.
		PicUtil.phototempDir = Host.app().getCacheDir() + "/pic/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SlidingActivity home = home();
		// The update dialog opens by itself once home has loaded.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.新增推送开关\n2.修复已知问题", ((TextView) dialog.findViewById(R.id.update_msg)).getText().toString());
		View badge = home.findViewById(R.id.new_version);
		assertEquals(View.VISIBLE, badge.getVisibility());
		dialog.findViewById(R.id.update_later).performClick();
		assertFalse(dialog.isShowing());

		badge.performClick();
		host.settle(300);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1.新增推送开关\n2.修复已知问题", ((TextView) dialog.findViewById(R.id.update_msg)).getText().toString());
		exitThrows();
		// Update now downloads the APK, opens the installer and then exits; the exit throws out of
		// settle.
		dialog.findViewById(R.id.update_now).performClick();
		try {
			host.settle(5000);
			fail("the app leaves for the installer");
		} catch (SecurityException e) {
			assertFalse(dialog.isShowing());
		}
		Intent installer = started();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The installer points at a non-empty file, so the download finished first.
		assertTrue(new File(installer.getData().getPath()).length() > 0);
		assertTrue(home.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recommendedTabShowsPagesAndRoutesTapsByKind() {
		// A topic whose uid starts with neither game, category nor special prefix is appended as
		// the fifth focus item; tapping it opens the unknown-item screen.
		Map<String, Object> other = new HashMap<String, Object>();
		other.put("uid", "WB_01");
		other.put("name", "玩家社区");
		other.put("intro", "新版本才能打开的内容");
		((List<Object>) StubServer.db().get("topics")).add(other);
		((List<Object>) ((Map<String, Object>) StubServer.db().get("home")).get("focus")).add("WB_01");
		SlidingActivity home = home();
		GridView focus = (GridView) home.findViewById(R.id.focus_game);
		GridView general = (GridView) home.findViewById(R.id.general_game);
		// 5 focus items, including the added one, and a first page of 10 general games.
		assertEquals(5, focus.getAdapter().getCount());
		assertEquals(10, general.getAdapter().getCount());

		ScrollView scroll = (ScrollView) home.findViewById(R.id.good_game_scrollview);
		// The scroll view is placed at its bottom first, so the upward swipe triggers loading of
		// the next page.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		swipe(scroll, 100, 100, 300, 100);
		host.settle(1500);
		// The next page brings the general grid to 22 games.
		assertEquals(22, general.getAdapter().getCount());
		host.settle(500);
		String last = title(general, 21, R.id.general_title);
		general.performItemClick(general.getChildAt(21), 21, 21);
		Intent it = started();
		// The tapped last tile opens the game whose stub name matches the tile's title.
		assertEquals(last, game(it.getStringExtra("productUid")).get("name"));

		home.findViewById(R.id.header_image).performClick();
		assertOpens(PreloadActivity.class, "productUid", "GM_001");
		focus.performItemClick(focus.getChildAt(0), 0, 0);
		assertOpens(PreloadActivity.class, "productUid", "GM_002");
		focus.performItemClick(focus.getChildAt(1), 1, 1);
		assertOpens(GameListByCategoryActivity.class, "uid", "CA_01");
		focus.performItemClick(focus.getChildAt(2), 2, 2);
		assertOpens(SpecialPageActivity.class, "uid", "SG_433FDQS4B270V");
		focus.performItemClick(focus.getChildAt(4), 4, 4);
		assertOpens(UnknownActivity.class, null, null);
	}

	@Test
	public void reloadAfterFiveMinutesShowsTheNewListAndTapsOpenWhatIsShown() throws Exception {
		SlidingActivity home = home();
		// A far-future date makes GM_013 the newest game on reload.
		game("GM_013").put("date", "2099-01-01");
		// six minutes pass before the user comes back to the home screen
		Field resumed = ViewPageFragment.class.getDeclaredField("mStartTime");
		resumed.setAccessible(true);
		// 360000 ms is six minutes, so the next resume sees the fragment as started that long ago.
		resumed.set(home.getSupportFragmentManager().findFragmentById(R.id.center_frame), System.currentTimeMillis() - 360000L);
		// Pausing and resuming through Instrumentation runs the resume path that checks
		// mStartTime.
		Instrumentation phone = new Instrumentation();
		phone.callActivityOnPause(home);
		phone.callActivityOnResume(home);
		host.settle(2000);
		GridView general = (GridView) home.findViewById(R.id.general_game);
		String shown = title(general, 0, R.id.general_title);
		// After the reload, the first tile shows GM_013 and a tap opens that same game.
		assertEquals(game("GM_013").get("name"), shown);
		general.performItemClick(general.getChildAt(0), 0, 0);
		assertOpens(PreloadActivity.class, "productUid", "GM_013");
	}

	@Test
	public void categoriesTabShowsCountsAndOpensTheTappedCategory() {
		SlidingActivity home = home();
		home.findViewById(R.id.splite_text).performClick();
		host.settle(500);
		GridView grid = (GridView) home.findViewById(R.id.classify_list);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("角色扮演", title(grid, 0, R.id.classify_title));
		// The count text shows the 7 games in the first category.
		assertEquals("总数：7", title(grid, 0, R.id.classify_count));

		// the empty category gets a game, and the page loads again: the second answer is appended
		game("GM_001").put("cat", "CA_04");
		// Pressing the categories page's reload button asks for the list again.
		page(home, R.id.classify_list).findViewById(R.id.reload).performClick();
		host.settle(1000);
		// 3 old categories plus the 4 now returned make 7, the fourth category having a game at
		// last.
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals("体育竞速", title(grid, 6, R.id.classify_title));
		// Child 3 is the first of the appended answer, so it opens CA_01 again under that tile's
		// title.
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		Intent it = started();
		assertEquals(GameListByCategoryActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(title(grid, 3, R.id.classify_title), it.getStringExtra("name"));
		assertEquals("CA_01", it.getStringExtra("uid"));
	}

	@Test
	public void specialsTabPagesAndOpensTheTappedTopic() {
		SlidingActivity home = home();
		home.findViewById(R.id.special_text).performClick();
		host.settle(1500);
		ListView list = (ListView) home.findViewById(R.id.specialPagelist);
		assertEquals(20, list.getAdapter().getCount());
		// The selection moves to the last row, so the swipe that follows asks for the next page.
		list.setSelection(list.getCount() - 1);
		host.settle(300);
		swipe(list, 100, 100, 300, 100);
		host.settle(1000);
		// Two list requests, the first page and the next one, together give 22 rows.
		assertEquals(2, requests("/specialgamelist/"));
		assertEquals(22, list.getAdapter().getCount());
		// Taps position 0 without a row view, and the first topic is still opened.
		list.performItemClick(null, 0, 0);
		Intent it = started();
		assertEquals(SpecialPageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("SG_433FDQS4B270V", it.getStringExtra("uid"));
	}

	@Test
	public void eachTabShowsItsLoadErrorAndReloadRetries() {
		// With the stub refusing, every tab's first load fails.
		StubServer.setRefusing(true);
		SlidingActivity home = home();
		home.findViewById(R.id.special_text).performClick();
		host.settle(1500);
		// Each tab's page is found as the parent of its content view, and its reload button's
		// parent is the error panel.
		View[] pages = {page(home, R.id.good_game_scrollview), page(home, R.id.classify_list), page(home, R.id.specialPagelist)};
		for (View p : pages) {
			assertEquals(View.VISIBLE, ((View) p.findViewById(R.id.reload).getParent()).getVisibility());
		}
		StubServer.setRefusing(false);
		for (View p : pages) {
			p.findViewById(R.id.reload).performClick();
		}
		host.settle(1500);
		// Once the stub answers again, one reload on each page restores 10 games, 3 categories and
		// 20 topics, and every error panel hides.
		assertEquals(10, ((GridView) home.findViewById(R.id.general_game)).getAdapter().getCount());
		assertEquals(3, ((GridView) home.findViewById(R.id.classify_list)).getAdapter().getCount());
		assertEquals(20, ((ListView) home.findViewById(R.id.specialPagelist)).getAdapter().getCount());
		for (View p : pages) {
			assertEquals(View.GONE, ((View) p.findViewById(R.id.reload).getParent()).getVisibility());
		}
	}
}
