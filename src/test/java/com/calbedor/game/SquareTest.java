package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertTrue(Phone.texts(list), Phone.texts(list).startsWith("星际远征\n3分钟前\n小明等玩家\n「小明」 , 「小红」 正在玩星际远征，快来试试吧\n"
				+ "水果消消乐\n8分钟前\n小红等玩家\n「小红」 下载了水果消消乐，快来试试吧\n星际远征\n12分钟前\n小明等玩家\n画面太震撼了，强烈推荐\n"));
		assertEquals(21, list.getCount());
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("a", "download");
		event.put("g", "GM_013");
		event.put("u", Arrays.<Object>asList(3L));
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
		assertEquals(24, list.getCount());
		assertTrue(StubServer.requests().toString(), StubServer.requests().toString().contains("tl?limit=20&offset=0&lasttime="));
		assertTrue(Phone.texts(list), Phone.texts(list).contains("机甲战士\n1天前\n阿强等玩家\n"));
	}
}
