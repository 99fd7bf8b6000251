/*
 * Tests the loading screen PreloadActivity and the product page ProductInfoActivity against the
 * stub server. A page is reached by showing PreloadActivity with a productUid and settling until
 * Phone's current activity is a ProductInfoActivity. The checks cover texts, drawable resource
 * ids, started intents, toasts, dialogs, the analytics log file and Session observers. Installs,
 * removals and started games go through Phone, which keeps intents for other packages in its
 * others list.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.calbedor.game.activity.ImageDetailActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The loading screen, the product page, its screenshots, related games and install button. */
@RunWith(AppTestRunner.class)
public class ProductTest {

	/**
	 * A new Phone per test instance, so the app's static state is cleared for each test.
	 */
	private final Phone phone = new Phone();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
	}

	/** Opens a product page as the app's lists do, through the loading screen. */
	private Activity product(String uid) {
		// The loading screen receives the uid and starts the product page; arrived() waits for it.
		phone.show(new Intent(Host.app(), PreloadActivity.class).putExtra("productUid", uid));
		return arrived();
	}

	private Activity arrived() {
		// Settles up to 40 times for 250 ms until a product page is current. A final one-second
		// settle lets the page's own loads finish. If the page never arrives, the activity
		// returned is whatever is current.
		for (int i = 0; i < 40 && !(phone.current instanceof ProductInfoActivity); i++) {
			phone.settle(250);
		}
		return phone.settle(1000);
	}

	private static int background(View v) {
		// The id Robolectric recorded when the background was created from a resource.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void recommendedGameOpensItsPageWithDetailsCommentsAndRelatedGames() {
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		phone.launch();
		// The first-start flag is set, the app is launched, and a four-second settle reaches home.
		// Then the header image, the recommended game, is tapped.
		phone.settle(4000).findViewById(R.id.header_image).performClick();
		Activity page = arrived();
		String texts = Host.texts(page);
		// Texts are collected in view order, so each check is a substring of consecutive lines.
		// The comment count shows twice in the tree.
		assertTrue(texts, texts.contains("星际远征\n星际\n3M\n开发商：星辰工作室\n在浩瀚宇宙中组建舰队"));
		assertTrue(texts, texts.contains("v1.2.0  2024-03-01\n新增两个星系，修复已知问题\n评论（23）\n评论（23）\n小明\n画面太震撼了，强烈推荐\n"));
		assertTrue(texts, texts.contains("相关推荐\n极速狂飙\n僵尸围城\n狙击精英\n坦克大战\n"));
		assertEquals(R.drawable.comment_score5_v1,
				shadowOf(((ImageView) page.findViewById(R.id.app_rank_iamge)).getDrawable()).getCreatedFromResId());
		// The game is not installed, so the install button shows the download icon.
		assertEquals(R.drawable.load_icon_for_detail_load, background(page.findViewById(R.id.app_install_image)));

		page.findViewById(R.id.mserch).performClick();
		// Search and the download manager start their screens at once, so their intents are read
		// from the queue without settling.
		assertEquals(MySearchGameActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		page.findViewById(R.id.download_manager).performClick();
		assertEquals(DownloadListActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A logged-in user opens a page and leaves it: no token in the analytics log, the session lets the page go. */
	@Test
	public void aLoggedInUsersPageLogsNoTokenAndLeavesTheSessionWhenClosed() throws Exception {
		UserManageUtil.createAccount("小明", "player1@example.com", "tk-1", Host.app());
		// The loading screen is shown after the account is stored, so the page opens for a
		// logged-in user.
		phone.show(new Intent(Host.app(), PreloadActivity.class).putExtra("productUid", "GM_001"));
		Intent next = null;
		// Runs the looper by hand rather than settle, so Phone does not show the product page
		// itself. The page is then built with a controller so that it can be destroyed step by
		// step.
		for (int i = 0; i < 40 && next == null; i++) {
			Phone.idle();
			next = shadowOf(Host.app()).getNextStartedActivity();
		}
		ActivityController<ProductInfoActivity> page = Robolectric.buildActivity(ProductInfoActivity.class, next).setup();
		String log = new String(Files.readAllBytes(new File(Host.app().getFilesDir(), "ums_log").toPath()), "UTF-8");
		// The detail event is logged, and the user's token appears nowhere in the log.
		assertTrue(log, log.contains("event game_detail GM_001") && !log.contains("tk-1"));
		// Observer count while the page is open. Going back and destroying it must remove exactly
		// one.
		int observers = Session.get(Host.app()).countObservers();
		page.get().findViewById(R.id.back_icon).performClick();
		page.pause().stop().destroy();
		assertEquals(observers - 1, Session.get(Host.app()).countObservers());
	}

	@Test
	public void loadingScreenFallsBackHomeOrToastsAndCloses() {
		// With no productUid, the loading screen finishes during setup and starts
		// MainIndexActivity.
		Activity none = phone.show(new Intent(Host.app(), PreloadActivity.class));
		assertTrue(none.isFinishing());
		assertEquals(MainIndexActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

		// The stub knows no such game, so the loading screen toasts a load failure and finishes.
		Activity unknown = phone.show(new Intent(Host.app(), PreloadActivity.class).putExtra("productUid", "GM_999"));
		phone.settle(1500);
		assertTrue(unknown.isFinishing());
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the phone offline; the toast then reports the network as
		// unavailable.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = phone.show(new Intent(Host.app(), PreloadActivity.class).putExtra("productUid", "GM_001"));
		phone.settle(1500);
		assertTrue(offline.isFinishing());
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}

	/** Native graphics, so that text wraps and a long description measures taller than three lines. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	@Test
	public void longDescriptionFoldsAndAScreenshotOpensTheViewerOnIt() {
		StringBuilder intro = new StringBuilder();
		// Twenty copies of one sentence, stored as the first stub game's intro, make the
		// description long enough to fold.
		for (int i = 0; i < 20; i++) {
			intro.append("在浩瀚宇宙中组建舰队，与外星文明交战。");
		}
		((List<Map<String, Object>>) StubServer.db().get("games")).get(0).put("intro", intro.toString());
		Activity page = product("GM_001");
		View more = page.findViewById(R.id.more_ll);
		View shortText = page.findViewById(R.id.app_description1), longText = page.findViewById(R.id.app_description2);
		// The long text starts folded: the more control shows, and the full text is hidden.
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals(View.GONE, longText.getVisibility());
		// Unfolding swaps the two texts and gives the more control the fold background.
		more.performClick();
		assertEquals(View.GONE, shortText.getVisibility());
		assertEquals(View.VISIBLE, longText.getVisibility());
		assertEquals(R.drawable.fold_ll_bg_xml, background(more));

		// four screenshots, two a page, one indicator a page
		ViewPager shots = (ViewPager) page.findViewById(R.id.screen_short_viewpager);
		// The indicator radio group holds one child per screenshot page.
		RadioGroup dots = (RadioGroup) page.findViewById(R.id.screen_short_radiogroup);
		assertEquals(2, shots.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// Turning to page 1 selects indicator 1 and only that one.
		shots.setCurrentItem(1);
		assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());
		GridView second = null;
		// The pager's children are not kept in page order, so the grid holding the second page is
		// found by content. With two shots a page, it starts at shot _2.
		for (int i = 0; i < shots.getChildCount(); i++) {
			GridView grid = (GridView) shots.getChildAt(i).findViewById(R.id.screen_shot_gv);
			if (((String) grid.getAdapter().getItem(0)).endsWith("GM_001_2.jpg")) {
				second = grid;
			}
		}
		// Cell 1 on page 1 is shot 1 × 2 + 1 = 3, so the viewer opens on picture 3 of 4.
		second.performItemClick(second.getChildAt(1), 1, 1);
		Activity viewer = phone.settle(1500);
		assertTrue(viewer instanceof ImageDetailActivity);
		ViewPager pictures = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(4, pictures.getAdapter().getCount());
		assertEquals(3, pictures.getCurrentItem());
		// After moving to picture 2, the pager keeps its neighbour attached, so views for both _2
		// and _3 are present.
		pictures.setCurrentItem(2);
		phone.settle(300);
		assertEquals(2, pictures.getCurrentItem());
		assertTrue(showsPicture(pictures, "shot/GM_001_2.jpg") && showsPicture(pictures, "shot/GM_001_3.jpg"));
	}

	private static boolean showsPicture(ViewGroup pager, String url) {
		// Scans only the pager's attached children and matches the end of each image view's tag.
		for (int i = 0; i < pager.getChildCount(); i++) {
			Object tag = pager.getChildAt(i).findViewById(R.id.imageView).getTag();
			if (tag != null && tag.toString().endsWith(url)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void relatedGameOpensThatGamesPage() {
		Activity page = product("GM_001");
		GridView related = (GridView) page.findViewById(R.id.related_game);
		// Related item 1 is tapped, then a short settle shows what the click started. Without it,
		// current would still be the old product page, and arrived() would skip its wait.
		related.performItemClick(related.getChildAt(1), 1, 1);
		phone.settle(100);
		Activity next = arrived();
		assertTrue(next != page);
		String texts = Host.texts(next);
		// The page starts with its header labels, then the related game's name.
		assertTrue(texts, texts.startsWith("返回\n游戏详情\n搜索\n下载管理\n僵尸围城\n"));
	}

	@Test
	public void installButtonWarnsThenReadsDownloadingInstallAndOpen() throws Exception {
		// Pictures go under the temporary directory, and external storage reads as mounted so the
		// apk can be written.
		PicUtil.phototempDir = new File(System.getProperty("java.io.tmpdir"), "product-test-pics").getPath() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a level 3 phone is warned before a level 2 game downloads
		SharedPreferencesUtils.saveModeLevel(Host.app(), "l3");
		// With the phone saved at level 3, this game triggers the warning before it downloads.
		Activity page = product("GM_010");
		View button = page.findViewById(R.id.app_install_image);
		button.performClick();
		// The warning dialog is open, and the button keeps its download icon until the user
		// confirms.
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("您的手机配置可能无法流畅运行该游戏，是否继续下载？", shadowOf(warning).getMessage().toString());
		assertEquals(R.drawable.load_icon_for_detail_load, background(button));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle(100);
		// Right after confirming, the button shows either the downloading animation or, if the
		// download already ended, the install icon.
		assertTrue(background(button) == R.anim.downloading || background(button) == R.drawable.gamedetail_install_selector);
		// the download ends while the page is shown: the button offers the install
		for (int i = 0; i < 100 && background(button) == R.anim.downloading; i++) {
			// Up to 100 settles of 100 ms each while the animation lasts.
			phone.settle(100);
		}
		assertEquals(R.drawable.gamedetail_install_selector, background(button));
		// Cleared so that the installer intent is the first one kept.
		phone.others.clear();
		button.performClick();
		// Up to 150 settles for the installer intent to appear.
		for (int i = 0; i < 150 && phone.others.isEmpty(); i++) {
			phone.settle(100);
		}
		Intent installer = phone.others.remove(0);
		// The installer is asked to open an apk by MIME type, at the path the download wrote.
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getData().getPath().endsWith("/calbedor/game/GM_010.apk"));

		// The announced install turns the button into the open icon.
		Phone.install("com.example.game.zombiecity", "2.2.0", "僵尸围城", true);
		phone.settle(300);
		assertEquals(R.drawable.load_icon_for_detail_open, background(button));
		button.performClick();
		phone.settle(300);
		// Opening starts the game's launcher activity. The installer intent was removed, so it is
		// first in phone.others.
		assertEquals("com.example.game.zombiecity", phone.others.get(0).getComponent().getPackageName());

		// removed from the phone: the page offers the download again
		Phone.remove("com.example.game.zombiecity");
		phone.settle(300);
		assertEquals(R.drawable.load_icon_for_detail_load, background(button));
	}
}
