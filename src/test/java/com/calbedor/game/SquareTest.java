/*
 * Covers the square tab's feed, built from the stub's "square" events, each with an action "a", a
 * game uid "g", user ids "u" and a time in milliseconds. The first test checks the rendered rows,
 * then adds a newer event at the head of the stub list and pulls, then scrolls for older pages.
 * The second seeds three unusual events and binds their rows onto one reused view, to see that
 * each binding sets or clears its own lines.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.calbedor.game.ui.fragment.SquareGamePage;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The square tab: players' recent actions, newer ones on a pull, older ones at the bottom. */
@RunWith(AppTestRunner.class)
public class SquareTest {

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void actionsShowWithTheirTimesPullAddsNewerAndScrollingAddsOlder() {
		Phone phone = new Phone();
		SquareGamePage page = (SquareGamePage) phone.openTab(R.id.square_text, 4);
		ListView list = (ListView) page.getContentView().findViewById(R.id.square_list);
		// Each event shows game name, relative time, players and an action line; the expected
		// prefix covers the first three events.
		assertTrue(Phone.texts(list), Phone.texts(list).startsWith("星际远征\n3分钟前\n小明等玩家\n「小明」 , 「小红」 正在玩星际远征，快来试试吧\n"
				+ "水果消消乐\n8分钟前\n小红等玩家\n「小红」 下载了水果消消乐，快来试试吧\n星际远征\n12分钟前\n小明等玩家\n画面太震撼了，强烈推荐\n"));
		// The header plus twenty events.
		assertEquals(21, list.getCount());
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("a", "download");
		event.put("g", "GM_013");
		event.put("u", Arrays.<Object>asList(3L));
		// The current time gives the newest relative time label.
		event.put("time", System.currentTimeMillis());
		((List<Object>) StubServer.db().get("square")).add(0, event);
		Phone.pull(list);
		phone.settle(1500);
		assertEquals(22, list.getCount());
		assertEquals("空战英雄\n刚刚\n微博玩家等玩家\n「微博玩家」 下载了空战英雄，快来试试吧\n",
				Phone.texts(list.getChildAt(1 - list.getFirstVisiblePosition())));
		for (int i = 0; i < 3; i++) {
			list.smoothScrollToPosition(list.getCount() - 1);
			phone.settle(1500);
		}
		// Three scrolls add two older events (22 + 2).
		assertEquals(24, list.getCount());
		// Older pages are requested with offset 0 and a lasttime parameter.
		assertTrue(StubServer.requests().toString(), StubServer.requests().toString().contains("tl?limit=20&offset=0&lasttime="));
		assertTrue(Phone.texts(list), Phone.texts(list).contains("机甲战士\n1天前\n阿强等玩家\n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void rowsOfNamelessPlayersGoneGamesAndOtherActionsShowOnlyTheirOwnLines() {
		((List<Map<String, Object>>) StubServer.db().get("users")).get(2).put("nickname", "");
		// Action, game uid and user id per event: a download, a start of game GM_100, and a share.
		String[][] events = {{"download", "GM_013", "3"}, {"startgame", "GM_100", "1"}, {"share", "GM_013", "1"}};
		for (int i = 0; i < events.length; i++) {
			Map<String, Object> event = new HashMap<String, Object>();
			event.put("a", events[i][0]);
			event.put("g", events[i][1]);
			event.put("u", Arrays.<Object>asList(Long.valueOf(events[i][2])));
			// One second apart, so the events stay in list order, newest first.
			event.put("time", System.currentTimeMillis() - i * 1000);
			((List<Object>) StubServer.db().get("square")).add(i, event);
		}
		ListView list = (ListView) ((SquareGamePage) new Phone().openTab(R.id.square_text, 4)).getContentView().findViewById(R.id.square_list);
		// each row in turn into the view of 星际远征's row, as scrolling reuses it
		View row = list.getAdapter().getView(4, null, list);
		// Indexed by list position; entry 0 is never used because position 0 is not bound here.
		// Position 1 has no player lines, position 2 no game name and position 3 no action line.
		String[] shown = {"", "空战英雄\n刚刚\n下载了空战英雄，快来试试吧\n", "刚刚\n小明等玩家\n「小明」 正在玩，快来试试吧\n", "空战英雄\n刚刚\n小明等玩家\n"};
		// The order 2, 3, 1 makes each binding follow one that filled different lines, so
		// leftovers would show.
		for (int position : new int[] {2, 3, 1}) {
			list.getAdapter().getView(position, row, list);
			assertEquals(shown[position], Phone.texts(row));
		}
	}
}
