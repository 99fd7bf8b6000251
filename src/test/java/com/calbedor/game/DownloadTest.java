/*
 * Drives the app's own download manager against StubServer and checks how each download ends. Each
 * test launches the app through Phone, then enqueues downloads or taps a download button. It then
 * settles the phone in short steps until the download manager's row for the download reaches a
 * final status. Results are read three ways: the cursor through row, the files under the external
 * game folder through downloaded, and the intents the app sends outside itself through installer,
 * which drains phone.others. setUp must run before any activity opens, so the stub answers,
 * storage is mounted and the first-start flag is set.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.DateSorter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.util.FileUtils;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.providers.DownloadManager;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

/** The download manager: downloads, their end (installer, unzip, failure) and the downloads screen. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh Phone.
	 */
	private final Phone phone = new Phone();
	private DownloadManager manager;

	@Before
	public void setUp() {
		StubServer.start();
		// The stub is shared by all tests, so it is reset and refusing is switched off again; a
		// test that changed its data or left it refusing cannot leak into the next one.
		StubServer.reset();
		StubServer.setRefusing(false);
		PicUtil.phototempDir = Host.app().getCacheDir() + "/pic/";
		// Downloads land on external storage, so it has to read as mounted or they have nowhere to
		// go.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		// Built on the app's own content resolver, so queries see the downloads the app enqueued
		// itself.
		manager = new DownloadManager(Host.app().getContentResolver(), Host.app().getPackageName());
	}

	/** The next activity the app opens outside itself, here the package installer. */
	private Intent installer() {
		// Waits at most 150 × 100 ms = 15 s for an intent; removing it means the next call waits
		// for a fresh one.
		for (int i = 0; i < 150 && phone.others.isEmpty(); i++) {
			phone.settle(100);
		}
		return phone.others.remove(0);
	}

	private static void assertInstallerFor(Intent intent, File apk) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
		assertTrue(apk.exists());
	}

	private static File downloaded(String name) {
		return new File(Environment.getExternalStorageDirectory(), "calbedor/game/" + name);
	}

	/** {status, bytes so far, total size} of a download as the download manager reports them; 0s before it exists. */
	private long[] row(long id) {
		Cursor c = manager.query(new DownloadManager.Query().setFilterById(id));
		// When the id has no row yet, the three zeros stay, and a status of 0 keeps the callers'
		// polling loops waiting.
		long[] r = new long[3];
		if (c.moveToFirst()) {
			r = new long[] {c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)), c.getLong(c.getColumnIndex("bytes_so_far")),
					c.getLong(c.getColumnIndex("total_size"))};
		}
		// The values are copied out first, so the cursor can be closed before returning.
		c.close();
		return r;
	}

	/**
	 * Launches the app and, as a page's download button does, enqueues each game's APK (GM_099 is
	 * none: the server answers 404) and records its name and package; runs the downloads.
	 */
	private long[] enqueue(String... uids) {
		phone.launch();
		Activity home = phone.settle(3000);
		long[] ids = new long[uids.length];
		for (int i = 0; i < uids.length; i++) {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://dfs2.cdn.example/apk/" + uids[i] + ".apk"));
			request.setDestinationInExternalPublicDir("/calbedor/game", "/");
			// The home activity is passed as context and the uid as the extra argument; the
			// returned id keys both the row and the record below.
			ids[i] = manager.enqueue(home, request.setTitle(uids[i]), uids[i]);
			// The record links the download id to a name and the package "pkg." + uid; the first
			// test later finds that package among the pre-install apps.
			DownLoadManagerInfo info = new DownLoadManagerInfo();
			info.setFilenameid(ids[i]);
			info.setItemName(uids[i]);
			info.setPackage_name("pkg." + uids[i]);
			ProductService.getInstance(home).saveDownloadManager(info);
		}
		// Only the last id is polled, for at most 10 s; the loop stops once the status reaches
		// STATUS_SUCCESSFUL or higher.
		for (int i = 0; i < 100 && row(ids[ids.length - 1])[0] < DownloadManager.STATUS_SUCCESSFUL; i++) {
			phone.settle(100);
		}
		return ids;
	}

	@Test
	public void downloadArrivesIsMarkedAndOpensTheInstallerWhileAMissingOneFails() {
		long[] ids = enqueue("GM_006", "GM_099");
		assertInstallerFor(installer(), downloaded("GM_006.apk"));
		// 2097152 bytes is 2 × 1024 × 1024, the whole APK the stub served.
		assertEquals(2097152, downloaded("GM_006.apk").length());
		assertEquals(Arrays.toString(new long[] {DownloadManager.STATUS_SUCCESSFUL, 2097152, 2097152}), Arrays.toString(row(ids[0])));
		assertEquals(DownloadManager.STATUS_FAILED, row(ids[1])[0]);
		// The failed GM_099 download opened nothing, so the one installer intent taken above was
		// the only one.
		assertTrue(phone.others.isEmpty());
		assertEquals(1, Session.get(Host.app()).getPreInstallApps().size());
		assertEquals("pkg.GM_006", Session.get(Host.app()).getPreInstallApps().get(0).getPackage_name());
	}

	@Test
	public void downloadsScreenListsDownloadsOpensADoneOneAndRemovesTheSelected() {
		long[] ids = enqueue("GM_006", "GM_099");
		// Drains the installer intent from the finished download, so the later installer() call
		// sees only the one opened by the tap.
		installer();
		phone.current.findViewById(R.id.download_manager).performClick();
		Activity screen = phone.settle(500);
		String texts = Host.texts(screen);
		assertTrue(texts, texts.startsWith(new DateSorter(screen).getLabel(0) + "\n"));
		// 2097152 bytes shows as 2.10 MB, which is 2097152 counted in units of 1000000 and rounded
		// to two places.
		assertTrue(texts, texts.contains("GM_006\n2.10 MB/2.10 MB(100%)\n下载成功"));
		assertTrue(texts, texts.contains("GM_099\n0 B/(0%)\n下载失败"));

		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.date_ordered_list);
		// Position 0 is the date group header; the finished download sits at position 1 or 2,
		// depending on how the two rows were ordered.
		int done = (Long) list.getItemAtPosition(1) == ids[0] ? 1 : 2;
		View row = list.getChildAt(done);
		list.performItemClick(row, done, ids[0]);
		assertInstallerFor(installer(), downloaded("GM_006.apk"));

		// Checking a row's box shows the selection menu, and its delete removes both the row and
		// the file on storage.
		row.findViewById(R.id.download_checkbox).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.selection_menu).getVisibility());
		screen.findViewById(R.id.selection_delete).performClick();
		phone.settle(300);
		assertFalse(downloaded("GM_006.apk").exists());
		texts = Host.texts(screen);
		assertFalse(texts, texts.contains("GM_006"));
		assertTrue(texts, texts.contains("GM_099"));
	}

	@Test
	public void refusedDownloadEndsFailedAndIsNeitherMarkedDownloadedNorInstalled() {
		phone.launch();
		GridView games = (GridView) phone.settle(3000).findViewById(R.id.general_game);
		games.performItemClick(games.getChildAt(0), 0, 0);
		// Waits at most 40 × 250 ms = 10 s for the product page to open.
		for (int i = 0; i < 40 && !(phone.current instanceof ProductInfoActivity); i++) {
			phone.settle(250);
		}
		Activity page = phone.settle(1000);
		// Refusing starts only now, so the page itself loaded and only the APK request fails.
		StubServer.setRefusing(true);
		page.findViewById(R.id.app_install_image).performClick();
		// The test assumes the tap's download is the first one in the manager and so has id 1.
		for (int i = 0; i < 100 && row(1)[0] < DownloadManager.STATUS_SUCCESSFUL; i++) {
			phone.settle(100);
		}
		// Refusing is switched off before settling, so the screens opened afterward load normally.
		StubServer.setRefusing(false);
		phone.settle(500);
		assertEquals(DownloadManager.STATUS_FAILED, row(1)[0]);
		assertTrue(phone.others.isEmpty());
		ProductService db = ProductService.getInstance(Host.app());
		// Checked under both "1" and "0", so a refused download is recorded under neither.
		assertFalse(db.findPackageName("1").contains("com.example.game.mecha"));
		assertFalse(db.findPackageName("0").contains("com.example.game.mecha"));

		page.findViewById(R.id.download_manager).performClick();
		String screen = Host.texts(phone.settle(500));
		assertTrue(screen, screen.contains("机甲战士\n0 B/(0%)\n下载失败"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void dataZipsUnzipInTurnAndHandTheirApksToTheInstaller() {
		for (Map<String, Object> g : (List<Map<String, Object>>) StubServer.db().get("games")) {
			if (Boolean.TRUE.equals(g.get("zip"))) {
				g.put("dl", (Long) g.get("dl") + 10000); // the data zips (GM_005, GM_004) lead the rankings
			}
		}
		phone.openTab(R.id.rank_text, 3);
		ListView ranks = (ListView) phone.current.findViewById(R.id.rank_list);
		// Header rows come first in the list, so the first game row is at the header count.
		int top = ranks.getHeaderViewsCount();
		ranks.getChildAt(top).findViewById(R.id.classify_icon_next).performClick();
		// the page keeps one status record for all its downloads: the second waits for the first
		for (int i = 0; i < 50 && ProductService.getInstance(Host.app()).findDownloadStatus("com.example.game.swordfairy").getFilenameid() == 0; i++) {
			Phone.idle();
		}
		// The second zip's button is tapped only once the first download has its id recorded.
		ranks.getChildAt(top + 1).findViewById(R.id.classify_icon_next).performClick();

		Set<String> apks = new HashSet<String>();
		// The two zips can finish in either order, so their APK paths are compared as a set.
		for (int i = 0; i < 2; i++) {
			Intent opened = installer();
			assertInstallerFor(opened, new File(opened.getData().getPath()));
			apks.add(opened.getData().getPath());
		}
		assertEquals(new HashSet<String>(Arrays.asList(FileUtils.APK_PATH + "com.example.game.swordfairy.apk",
				FileUtils.APK_PATH + "com.example.game.speedrush.apk")), apks);
		// Both zip downloads, ids 1 and 2, must end successful, with bytes so far equal to the
		// total size.
		for (long id = 1; id <= 2; id++) {
			long[] r = row(id);
			assertEquals(DownloadManager.STATUS_SUCCESSFUL, r[0]);
			assertEquals(r[2], r[1]);
		}
	}
}
