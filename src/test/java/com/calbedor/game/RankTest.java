/*
 * Covers the rankings tab through a Phone helper and the stub server. setUp resets the stub, gives
 * PicUtil a fresh temporary picture directory, mounts external storage and opens tab index 3,
 * keeping its ListView in list for all tests. row, button and tap address a row by list position,
 * with position 0 as the header, so rank n sits at position n. They only reach rows that are
 * currently laid out. The tests follow a row's button through its drawable states, page the list
 * with the network off and on, and check the tip dialog for a game when a level is saved.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.calbedor.game.ui.fragment.RankGamePage;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rankings tab: ranked rows, paging, pull to refresh, and a row's download button. */
@RunWith(AppTestRunner.class)
public class RankTest {

	private final Phone phone = new Phone();
	private ListView list;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		// A new directory per run, so picture files from earlier runs cannot affect this one; the
		// trailing slash is appended to the path string.
		PicUtil.phototempDir = Files.createTempDirectory("pic") + "/";
		// Downloads are written under external storage, which the first test reads back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		RankGamePage page = (RankGamePage) phone.openTab(R.id.rank_text, 3);
		list = (ListView) page.getContentView().findViewById(R.id.rank_list);
	}

	/** The row of a rank (row 0 is the pull-to-refresh header). */
	private View row(int rank) {
		// getChildAt counts only laid-out children; e.g. with first visible position 4, rank 6 is
		// child 2. An off-screen rank gives null and callers then throw.
		return list.getChildAt(rank - list.getFirstVisiblePosition());
	}

	private int button(int rank) {
		// The button's state is told apart by the resource id its background drawable was created
		// from.
		return shadowOf(row(rank).findViewById(R.id.classify_icon_next).getBackground()).getCreatedFromResId();
	}

	private void tap(int rank) {
		row(rank).findViewById(R.id.classify_icon_next).performClick();
	}

	@Test
	public void rowButtonWalksDownloadInstallOpenAndRowOpensProduct() {
		// Phone.texts joins the row's texts, one per line: rank and name, size, comment count.
		assertEquals("2. 水果消消乐\n1.5M\n评论（1）\n", Phone.texts(row(2)));
		assertEquals(R.drawable.comment_score5_v1,
				shadowOf(row(2).findViewById(R.id.rb_app_rating).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.pre_download_selector, button(2));
		tap(2);
		// the phone has not started the download service yet: the row shows the download running
		for (int i = 0; i < 50 && button(2) != R.drawable.installing; i++) {
			Phone.idle();
		}
		assertEquals(R.drawable.installing, button(2));
		// After 3 s the download has finished and the apk is on external storage.
		phone.settle(3000);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "calbedor/game/GM_003.apk").length() > 0);
		assertEquals(R.drawable.download_new_selector, button(2));
		// Cleared so that index 0 is the installer intent from the next tap and index 1 the launch
		// intent after that.
		phone.others.clear();
		tap(2);
		phone.settle(1000);
		Intent installer = phone.others.get(0);
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/calbedor/game/GM_003.apk"));
		// Registers the game's package as installed, which turns the button into open.
		Phone.install("com.example.game.fruitmatch", "1.5.0", "水果消消乐", true);
		phone.settle(300);
		assertEquals(R.drawable.open_selector, button(2));
		tap(2);
		phone.settle(1500);
		assertEquals("com.example.game.fruitmatch", phone.others.get(1).getComponent().getPackageName());
		// Position 1 is rank 1, whose game is GM_006.
		list.performItemClick(row(1), 1, 0);
		Intent product = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(PreloadActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("GM_006", product.getStringExtra("productUid"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scrollingLoadsTheNextPageUntilAShortOneAndPullReloadsTheFirst() {
		// The header plus a first page of twenty ranked rows.
		assertEquals(21, list.getCount());
		// offline a scroll to the end only says so; online again, scrolling loads
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the phone as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		list.smoothScrollToPosition(list.getCount() - 1);
		phone.settle(1500);
		assertEquals(Host.app().getString(R.string.no_net_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(net);
		// Back to the top first, so the next scrolls reach the end again and trigger paging.
		list.setSelection(0);
		phone.settle(300);
		for (int i = 0; i < 3; i++) {
			list.smoothScrollToPosition(list.getCount() - 1);
			phone.settle(1500);
		}
		// The second page adds two rows (21 + 2); being short, it ends paging, so page 3 is never
		// requested.
		assertEquals(23, list.getCount());
		assertTrue(Phone.texts(row(22)).startsWith("22. 疯狂台球\n"));
		assertFalse(StubServer.requests().toString(), StubServer.requests().toString().contains("ranklist/3"));
		// Clears the log, so the next check sees only the pull's request.
		StubServer.requests().clear();
		list.setSelection(0);
		phone.settle(300);
		Phone.pull(list);
		phone.settle(1500);
		// A pull asks for page 1 only and resets the list to its first twenty rows.
		assertEquals("[GET api.market.example/api/gamecenter/l1/ranklist/1]", StubServer.requests().toString());
		assertEquals(21, list.getCount());
		// the ranking now holds just the twenty shown: the empty next page ends the paging
		((List<Object>) StubServer.db().get("games")).subList(0, 2).clear();
		list.smoothScrollToPosition(list.getCount() - 1);
		phone.settle(1500);
		assertTrue(StubServer.requests().toString(), StubServer.requests().toString().contains("ranklist/2"));
		assertEquals(21, list.getCount());
	}

	@Test
	public void aGameBelowThePhonesLevelDownloadsOnlyAfterTheTip() {
		// Saving level "l2" makes rank 5's download ask first, while rank 6 goes straight through.
		SharedPreferencesUtils.saveModeLevel(Host.app(), "l2");
		list.setSelection(5);
		phone.settle(300);
		tap(5);
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertEquals(Host.app().getString(R.string.tip_message), shadowOf(tip).getMessage().toString());
		// The negative button cancels: no apk request follows.
		tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.settle(600);
		assertFalse(StubServer.requests().toString().contains("GM_017.apk"));
		tap(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Resets the dialog record, so the null check below proves rank 6 showed no tip.
		ShadowDialog.reset();
		tap(6);
		phone.settle(1500);
		assertNull(ShadowDialog.getLatestDialog());
		String requests = StubServer.requests().toString();
		// Rank 5's game is fetched as an apk and rank 6's as a zip.
		assertTrue(requests, requests.contains("GET dfs2.cdn.example/apk/GM_017.apk") && requests.contains("GET dfs2.cdn.example/zip/GM_005.zip"));
	}
}
