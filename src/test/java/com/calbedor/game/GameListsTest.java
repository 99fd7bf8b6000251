/*
 * Exercises the list screens opened from the home tabs against StubServer: a category's newest and
 * hottest tabs, search, a topic's page and the unknown-item screen. Checks cover both what the
 * lists show and which requests reached the stub. drag simulates a slow upward drag and type
 * enters a keyword then Enter. until and downloads settle the phone in 200 ms steps up to a bound,
 * requested counts logged requests by their ending, and opened reads the next activity a tap
 * started. The request counts only hold because setUp resets the stub's log before each test.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.game.activity.UnknownActivity;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A category's game list, search, a topic's page and the unknown-item screen. */
@RunWith(AppTestRunner.class)
public class GameListsTest {

	/**
	 * A new Phone for every test instance.
	 */
	private final Phone phone = new Phone();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		// A fresh temporary directory per test, so every test starts with an empty picture cache.
		PicUtil.phototempDir = Files.createTempDirectory("pic") + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
	}

	/** A finger drags the view up slowly and lets go: it comes to rest without a fling. */
	private static void drag(View v) {
		// Presses 10 px above the bottom, then moves 110 px up once a second for four steps and
		// lifts 440 px higher at 5 s; about 88 px/s stays too slow to fling.
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, 100, y - i * 110, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 100, y - 440, 0));
	}

	/** How many requests since the reset end with the tail. */
	private static int requested(String tail) {
		int n = 0;
		// Iterates over a copy, so a request logged while counting cannot disturb the loop.
		for (String r : new ArrayList<String>(StubServer.requests())) {
			n += r.endsWith(tail) ? 1 : 0;
		}
		return n;
	}

	/** Runs the phone until the list holds count rows, at most 10 s. */
	private void until(AbsListView list, int count) {
		// Waits at most 50 × 200 ms = 10 s; the assertion afterward fails with the expected and
		// the actual count.
		for (int i = 0; i < 50 && list.getCount() != count; i++) {
			phone.settle(200);
		}
		assertEquals(count, list.getCount());
	}

	/** Taps the row's download button and tells whether the APK was fetched with the screen's tag. */
	private boolean downloads(View row, String apk) {
		row.findViewById(R.id.classify_icon_next).performClick();
		// The tail includes the type tag of the query, so a fetch made with a different tag counts
		// as no download.
		for (int i = 0; i < 50 && requested("/apk/" + apk) == 0; i++) {
			phone.settle(200);
		}
		return requested("/apk/" + apk) > 0;
	}

	/** The user types a keyword and presses Enter. */
	private void type(EditText field, String word) {
		field.setText(word);
		// Settles before Enter, so the text change is handled before the search is sent.
		phone.settle(600);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static Intent opened(ListView list, int position) {
		// getChildAt counts only the rows on screen, so the index is the position minus the first
		// visible one; position 6 with row 2 at the top taps child 4.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoryShowsNewAndHotTabsThatPageRefreshDownloadAndOpenTheProduct() {
		List<Object> games = (List<Object>) StubServer.db().get("games");
		// Adds 17 copies of the second game with new uids, names and packages, an old date and no
		// downloads, so they fill the later pages of both tabs.
		for (int i = 0; i < 17; i++) {
			Map<String, Object> g = new HashMap<String, Object>((Map<String, Object>) games.get(1));
			g.put("uid", "GM_1" + i);
			g.put("name", "新游" + i);
			g.put("pkg", "com.example.new" + i);
			g.put("date", "2000-01-01");
			g.put("dl", 0L);
			games.add(g);
		}
		phone.openTab(R.id.splite_text, 1);
		GridView categories = (GridView) phone.current.findViewById(R.id.classify_list);
		until(categories, 3);
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		Activity screen = phone.settle(300);
		assertEquals("角色扮演", ((TextView) screen.findViewById(R.id.title_txt)).getText().toString());
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.vPager);
		ListView newest = (ListView) pager.getChildAt(0).findViewById(R.id.rank_list);
		ListView hottest = (ListView) pager.getChildAt(1).findViewById(R.id.rank_list);
		// The count is one more than the games: 20 from the first page. Once the second page
		// arrives it is 7 + 17 = 24 plus one, 25. The extra row is child 0, so game rows are read
		// from child 1.
		until(newest, 21);
		until(hottest, 21);
		assertEquals("龙之谷\n3.88M\n评论（0）\n", Phone.texts(newest.getChildAt(1)));
		for (int i = 0; i < 8 && newest.getCount() < 25; i++) {
			drag(newest);
			phone.settle(800);
		}
		until(newest, 25);
		// Tapping the title bar's second tab moves the pager to page 1, the hottest list.
		screen.findViewById(R.id.tv_title_bar_host).performClick();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		assertEquals("三国群英传\n2.5M\n评论（2）\n", Phone.texts(hottest.getChildAt(1)));
		Phone.pull(hottest);
		phone.settle(1000);
		// Two requests for page 1: the first load and the pull's refresh.
		assertEquals(2, requested("/category/CA_01/hot/1"));
		assertTrue(downloads(hottest.getChildAt(1), "GM_002.apk?type=classify_hottest_download"));
		Intent product = opened(hottest, 2);
		assertEquals("GM_017", product.getStringExtra("productUid"));
		assertEquals("classify_hottest_gamedetail_download", product.getStringExtra("download_click_path"));
	}

	/** A pull that finds the category emptied ends its refresh on both tabs. */
	@Test
	@SuppressWarnings("unchecked")
	public void aPullThatFindsNoGamesEndsTheRefresh() {
		// The category screen is opened directly with its uid and name, without going through the
		// home tabs.
		Activity screen = phone.show(new Intent(Host.app(), GameListByCategoryActivity.class).putExtra("uid", "CA_01").putExtra("name", "角色扮演"));
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.vPager);
		ListView newest = (ListView) pager.getChildAt(0).findViewById(R.id.rank_list);
		ListView hottest = (ListView) pager.getChildAt(1).findViewById(R.id.rank_list);
		// 8 is the category's 7 games plus the header row.
		until(newest, 8);
		until(hottest, 8);
		// Every game moves to another category, so the refreshes of CA_01 come back empty.
		for (Object g : (List<Object>) StubServer.db().get("games")) {
			((Map<String, Object>) g).put("cat", "CA_02");
		}
		Phone.pull(newest);
		Phone.pull(hottest);
		phone.settle(1000);
		// 4 is the first load plus one refresh on each of the two tabs.
		assertEquals(4, requested("/category/CA_01/new/1") + requested("/category/CA_01/hot/1"));
		// A hidden header progress bar shows that the empty answer still ended the refresh.
		assertEquals(View.GONE, newest.findViewById(R.id.head_progressBar).getVisibility());
		assertEquals(View.GONE, hottest.findViewById(R.id.head_progressBar).getVisibility());
	}

	@Test
	public void searchFromTheTopBarListsAHotWordsGamesThatDownloadAndOpen() {
		phone.launch();
		phone.settle(4000).findViewById(R.id.mserch).performClick();
		Activity search = phone.settle(300);
		GridView words = (GridView) search.findViewById(R.id.hotwords_gridview);
		until(words, 8);
		assertEquals("三国\n", Phone.texts(words.getChildAt(1)));
		words.performItemClick(words.getChildAt(1), 1, 1);
		ListView list = (ListView) search.findViewById(R.id.rank_list);
		until(list, 1);
		// The keyword travels encoded in the path, and it was asked for exactly once.
		assertEquals(1, requested("/search/5LiJ5Zu9/1"));
		assertEquals("三国群英传\n2.5M\n评论（2）\n", Phone.texts(list.getChildAt(0)));
		assertTrue(downloads(list.getChildAt(0), "GM_002.apk?type=hotwods_searchlist_download"));
		Intent product = opened(list, 0);
		assertEquals("GM_002", product.getStringExtra("productUid"));
		assertEquals("hotwods_searchlist_gamedetail_download", product.getStringExtra("download_click_path"));
	}

	/** Base64 then URL-encoded keyword; its next page asked once while loading, also after a short search; a failed search empties the list. */
	@Test
	public void aTypedKeywordIsSentEncodedAndItsNextPageKeepsIt() {
		Activity search = phone.show(new Intent(Host.app(), MySearchGameActivity.class));
		phone.settle(1000);
		EditText field = (EditText) search.findViewById(R.id.serchword);
		ListView list = (ListView) search.findViewById(R.id.rank_list);
		type(field, "星际");
		until(list, 1);
		assertEquals(1, requested("/search/5pif6ZmF/1"));
		type(field, "game");
		// A keyword with many matches fills a first page of 20 rows.
		until(list, 20);
		// two rests before the next page arrives
		drag(list);
		drag(list);
		until(list, 22);
		// Page 2 carries the same encoded keyword as page 1 and is asked for once, even after two
		// drags.
		assertEquals(1, requested("/search/Z2FtZQ%3D%3D/2"));
		StubServer.setRefusing(true);
		// With the stub refusing, the search fails, and the list is emptied rather than keeping
		// the earlier rows.
		type(field, "星际");
		phone.settle(1500);
		assertEquals(0, list.getCount());
		assertTrue(Host.texts(search).contains(search.getString(R.string.load_error)));
		StubServer.setRefusing(false);
		type(field, "zzz");
		phone.settle(1500);
		// A keyword with no matches leaves no rows on screen and shows the no-result text.
		assertEquals(0, list.getChildCount());
		assertTrue(Host.texts(search).contains(search.getString(R.string.no_relative_game)));
		search.findViewById(R.id.mbckhome).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void topicShowsItsGamesLoadsMoreUntilTheEndAndOpensTheLast() {
		phone.openTab(R.id.special_text, 2);
		ListView topics = (ListView) phone.current.findViewById(R.id.specialPagelist);
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Activity topic = phone.settle(300);
		ListView games = (ListView) topic.findViewById(R.id.specialPagelist);
		// The topic's first page shows 5 rows.
		until(games, 5);
		String texts = Host.texts(topic);
		assertTrue(texts, texts.contains("经典必玩\n这些游戏百玩不厌，值得一直留在手机里。\n1. 三国群英传\n"));
		// The header's second layer is the loaded bitmap; the image arrived at 240 px high.
		TransitionDrawable header = (TransitionDrawable) ((ImageView) topic.findViewById(R.id.header_img)).getDrawable();
		assertEquals(240, ((BitmapDrawable) header.getDrawable(1)).getBitmap().getHeight());
		View scroll = topic.findViewById(R.id.special_scroll);
		// The drags go to the enclosing scroll view, because paging the topic follows that view's
		// scrolling.
		drag(scroll);
		until(games, 7);
		drag(scroll);
		// Waits at most 10 s for the toast saying there is no more data.
		for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
			phone.settle(200);
		}
		assertEquals(topic.getString(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		drag(scroll);
		phone.settle(1000);
		// Page 3, which returned nothing more, was asked for once; the third drag asks for neither
		// it nor page 4.
		assertEquals(1, requested("/specialdetail/SG_433FDQS4B270V/3"));
		assertEquals(0, requested("/specialdetail/SG_433FDQS4B270V/4"));
		assertTrue(downloads(games.getChildAt(6), "GM_012.apk?type=speciallist_download"));
		// Position 6 is the last row, GM_012, opened with the topic's detail tag.
		Intent product = opened(games, 6);
		assertEquals("GM_012", product.getStringExtra("productUid"));
		assertEquals("speciallist_gamedetail_download", product.getStringExtra("download_click_path"));
	}

	@Test
	public void unknownItemScreenShowsTheVersionAndBackLeaves() {
		// The version line comes from the installed package's version name.
		Activity screen = phone.show(new Intent(Host.app(), UnknownActivity.class));
		assertTrue(Host.texts(screen).contains("当前版本：1.0\n"));
		screen.findViewById(R.id.back_icon).performClick();
		assertTrue(screen.isFinishing());
	}
}
