/*
 * Runs the push-message service end to end against the stub server, reading posted notifications
 * through the NotificationManager shadow. setUp resets the stub, drops the cached ProductService
 * instance and calls setFirestStartApp. The two message tests then launch the app through
 * launchAndCollect, which fills the shared shown list in arrival order. opens reads the saved
 * intent of one collected notification, so it only works after collection. The boot test launches
 * nothing: it drains earlier service starts, sends a boot broadcast and looks for MsgPushService,
 * before and after the push switch is clicked.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calbedor.game.activity.SoftwareSettingActivity;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.Messager;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Push messages (MsgPushService) and the start on boot (BootCompletedReceiver). */
@RunWith(AppTestRunner.class)
public class PushTest {

	/**
	 * Expected notification texts, listed in the order the first test expects them to arrive.
	 */
	private static final String GM = "《星际远征》新版本上线，快来体验", GM2 = "《三国群英传》限时活动开启", SG = "专题推荐：经典必玩", HOME = "游戏中心周末活动开始啦";

	private final Host host = new Host();
	/**
	 * Threads alive when this instance is built; launchAndCollect interrupts only threads outside
	 * this set.
	 */
	private final Set<Thread> earlier = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	/**
	 * Collected notifications in arrival order, so index i in opens is the i-th notification seen.
	 */
	private final List<Notification> shown = new ArrayList<Notification>();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Every test starts from the same stub data with the stub answering, since some tests
		// switch it to refusing.
		StubServer.reset();
		StubServer.setRefusing(false);
		// the database of an earlier test's application stays open in the singleton; use this one's
		Field f = ProductService.class.getDeclaredField("instance");
		// The field is private, hence setAccessible; for a static field set ignores its first
		// argument.
		f.setAccessible(true);
		f.set(null, null);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
	}

	/**
	 * Starts the app and collects its notifications in the order they come. The service waits
	 * minutes between messages and polls; waking its sleeping thread stands for that time passing.
	 */
	private List<String> launchAndCollect(int count) {
		host.launch();
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		// At most 100 rounds of 200 ms each, ending early once count notifications are in; on
		// timeout fewer texts come back and the test's equality check fails.
		for (int i = 0; i < 100 && shown.size() < count; i++) {
			host.settle(200);
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// getAllNotifications returns everything posted so far, so this skips the ones
				// recorded in earlier rounds.
				if (!shown.contains(n)) {
					shown.add(n);
					texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
				}
			}
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				StackTraceElement[] st = t.getStackTrace();
				// Interrupts only a new thread whose top frame is sleep and whose stack mentions
				// MsgPushService, ending that wait at once.
				if (!earlier.contains(t) && st.length > 1 && "sleep".equals(st[0].getMethodName())
						&& Arrays.toString(st).contains(MsgPushService.class.getName())) {
					t.interrupt();
				}
			}
		}
		return texts;
	}

	private Intent opens(int index) {
		// Throws IndexOutOfBoundsException unless launchAndCollect has already gathered more than
		// index notifications.
		return shadowOf(shown.get(index).contentIntent).getSavedIntent();
	}

	@Test
	public void historyThenNowMessagesNotifyAndOpenProductTopicOrHome() {
		// Arrival order matters because every later opens(i) call is paired with the i-th text
		// here.
		assertEquals(Arrays.asList(GM, GM2, SG, HOME), launchAndCollect(4));
		assertEquals(PreloadActivity.class.getName(), opens(0).getComponent().getClassName());
		assertEquals("GM_001", opens(0).getStringExtra("productUid"));
		// each game message opens its own product, not the first one's
		assertEquals(PreloadActivity.class.getName(), opens(1).getComponent().getClassName());
		assertEquals("GM_002", opens(1).getStringExtra("productUid"));
		assertEquals(SpecialPageActivity.class.getName(), opens(2).getComponent().getClassName());
		assertEquals("SG_433FDQS4B270V", opens(2).getStringExtra("uid"));
		// The home message opens SlidingActivity and marks it with the PUSH extra.
		assertEquals(SlidingActivity.class.getName(), opens(3).getComponent().getClassName());
		assertTrue(opens(3).getBooleanExtra("PUSH", false));
		// The database keeps one record per pid shown, returned in this order.
		assertEquals(Arrays.asList("P1001", "P1004", "P1002", "P1003"), ProductService.getInstance(Host.app()).findMessger());
	}

	@Test
	public void aMessageSeenBeforeIsNotShownAgain() {
		Messager seen = new Messager();
		seen.setPid("P1001");
		// Today's date as an eight-digit year-month-day integer, so the saved message counts as
		// seen today.
		seen.setDate(Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(new Date())));
		ProductService.getInstance(Host.app()).saveMessage(seen);
		// Only three notifications are awaited because the seen message is held back.
		List<String> texts = launchAndCollect(3);
		assertTrue(texts.toString(), texts.contains(SG) && !texts.contains(GM));
	}

	@Test
	public void bootStartsThePushServiceUnlessPushIsSwitchedOff() {
		assertTrue(bootStarts());
		// Clicking the shown "on" view switches push off.
		host.show(new Intent(Host.app(), SoftwareSettingActivity.class)).findViewById(R.id.push_notify_on).performClick();
		assertFalse(bootStarts());
	}

	private boolean bootStarts() {
		// Empties the queue of service starts recorded earlier, so only starts caused by the
		// broadcast are inspected.
		while (shadowOf(Host.app()).getNextStartedService() != null) {
		}
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Running the main looper delivers the broadcast to its receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Any started service with MsgPushService's class name counts.
		while ((started = shadowOf(Host.app()).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(MsgPushService.class.getName())) {
				return true;
			}
		}
		return false;
	}
}
