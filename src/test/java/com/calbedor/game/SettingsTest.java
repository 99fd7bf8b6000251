/*
 * Covers the settings and feedback screens opened from the home screen's left menu, with the stub
 * reset before each test. fromMenu calls setFirestStartApp, stores autopost false in the "config"
 * preferences, launches, waits for home and clicks the given entry. It returns the activity then
 * in front. config, shown and text read state back for the assertions. The first test seeds one
 * 3000-byte file in the image cache and checks that the switches persist and that clearing empties
 * the cache. The feedback tests check a stored submission and the two refusals.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.calbedor.game.activity.SoftwareSettingActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.FileUtils;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The left menu's settings (switches, image cache) and feedback screens. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	private final Host host = new Host();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
	}

	/** Starts the app as a returning user with push off and taps a left menu entry. */
	private Activity fromMenu(int entry) {
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		// commit writes synchronously, so push is off before launch and the settings screen shows
		// the off views.
		config().edit().putBoolean("autopost", false).commit();
		host.launch();
		// The first settle waits for home before the click; the second returns the screen the
		// click opened.
		host.settle(4000).findViewById(entry).performClick();
		return host.settle(500);
	}

	private static SharedPreferences config() {
		return Host.app().getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	private static boolean shown(Activity a, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both give false.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void switchesPersistAndClearCacheEmptiesTheImageCache() throws Exception {
		File cache = new File(StreamUtil.DOWNLOAD_IMG_CACHE);
		// The cache is emptied first, so the size shown later comes from this one file alone.
		FileUtils.deleteFile(cache);
		File picture = new File(cache, "images/icon_1");
		picture.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picture);
		out.write(new byte[3000]);
		out.close();

		Activity s = fromMenu(R.id.soft_setting_rl);
		assertTrue(s instanceof SoftwareSettingActivity);
		assertTrue(shown(s, R.id.push_notify_off) && !shown(s, R.id.push_notify_on));
		assertTrue(shown(s, R.id.datanetwork_download_off) && !shown(s, R.id.datanetwork_download_on));
		// Clicking an off view turns its switch on.
		s.findViewById(R.id.push_notify_off).performClick();
		s.findViewById(R.id.datanetwork_download_off).performClick();
		assertTrue(config().getBoolean("autopost", false));
		assertTrue(config().getBoolean("dataworkdownload", false));
		// A new instance reads the stored values, so both switches show on.
		Activity again = host.show(new Intent(Host.app(), SoftwareSettingActivity.class));
		assertTrue(shown(again, R.id.push_notify_on) && shown(again, R.id.datanetwork_download_on));
		again.findViewById(R.id.datanetwork_download_on).performClick();
		// The default of true means this passes only if false was actually stored.
		assertFalse(config().getBoolean("dataworkdownload", true));

		host.settle(200);
		// 3000 / 1024 = 2.929..., shown with two decimals as 2.93KB.
		assertEquals("2.93KB", text(s, R.id.cache_size));
		s.findViewById(R.id.clear_cache_btn).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.confirm_wipe_cache), shadowOf(ask).getMessage().toString());
		// The positive button confirms the wipe; 0B after it shows the size was recomputed.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(500);
		assertFalse(picture.exists());
		assertEquals("0B", text(s, R.id.cache_size));
	}

	@Test
	public void feedbackWithTheAccountEmailIsStoredAndClosesTheScreen() {
		// With an account stored, the feedback screen fills its email field from it.
		UserManageUtil.createAccount("小明", "player1@example.com", "tk-1", Host.app());
		Activity f = fromMenu(R.id.feedback_rl);
		assertTrue(f instanceof FeedBackActivity);
		assertEquals("player1@example.com", text(f, R.id.email));
		((TextView) f.findViewById(R.id.feedback)).setText("下载太慢");
		f.findViewById(R.id.mCommit).performClick();
		host.settle(2500);
		assertEquals(f.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
		@SuppressWarnings("unchecked")
		Map<String, Object> stored = ((List<Map<String, Object>>) StubServer.db().get("feedback")).get(0);
		assertEquals("下载太慢", stored.get("content"));
		assertEquals("player1@example.com", stored.get("email"));
	}

	@Test
	public void feedbackRefusesEmptyTextAndMalformedEmail() {
		Activity f = fromMenu(R.id.feedback_rl);
		f.findViewById(R.id.mCommit).performClick();
		// Submitting with empty feedback text only shows a toast.
		assertEquals(f.getString(R.string.feedback_not_empty), ShadowToast.getTextOfLatestToast());
		((TextView) f.findViewById(R.id.feedback)).setText("下载太慢");
		((TextView) f.findViewById(R.id.email)).setText("player1@example");
		host.settle(1100);
		f.findViewById(R.id.mCommit).performClick();
		assertEquals(f.getString(R.string.invilide_email), ShadowToast.getTextOfLatestToast());
		host.settle(500);
		// After the refusals the screen stays open and the stub stored nothing.
		assertFalse(f.isFinishing());
		assertTrue(((List<?>) StubServer.db().get("feedback")).isEmpty());
	}
}
