/*
 * Covers the picture wall opened from the home screen's left menu, its full-screen viewer and the
 * favourites list, against the stub. setUp resets the stub, launches and keeps the home activity
 * in home; openWall clicks its entry and returns the activity then in front. Pictures are found by
 * walking the view tree for an ImageView whose tag contains "/weal/<ts>.jpg", so only pictures
 * attached to views are found. tap, collectButton and shown build on that lookup. favourites reads
 * the first stub user's "fav" list, so tests can check what the server stored.
 */
package com.calbedor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.activity.ImageCollectedActivity;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.CollectImageThread;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The picture wall, its viewer and the favourite pictures, from the left menu's weal entry. */
@RunWith(AppTestRunner.class)
public class WealTest {

	private final Host host = new Host();
	private Activity home;

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
		SharedPreferencesUtils.setFirestStartApp(Host.app());
		host.launch();
		home = host.settle(4000);
	}

	private Activity openWall() {
		home.findViewById(R.id.player_weal_rl).performClick();
		return host.settle(2000);
	}

	private static boolean sent(String request) {
		for (String r : StubServer.requests()) {
			if (r.endsWith(request)) {
				return true;
			}
		}
		return false;
	}

	/** The shown ImageView of the wall picture (or viewer page) whose URL names ts, or null. */
	private static ImageView picture(View v, String ts) {
		// String.valueOf turns a missing tag into "null", which never matches.
		if (v instanceof ImageView && String.valueOf(v.getTag()).contains("/weal/" + ts + ".jpg")) {
			return (ImageView) v;
		}
		// Depth-first in child order; the first match wins, and a view that is not a group ends
		// the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = picture(((ViewGroup) v).getChildAt(i), ts);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static ImageView picture(Activity a, String ts) {
		return picture(a.getWindow().getDecorView(), ts);
	}

	/** Taps a picture of the wall and returns the viewer it opens. */
	private Activity tap(Activity wall, String ts) {
		((View) picture(wall, ts).getParent()).performClick();
		return host.settle(2000);
	}

	private static TextView collectButton(Activity viewer, String ts) {
		// The collect button sits in the same parent as the picture.
		return (TextView) ((View) picture(viewer, ts).getParent()).findViewById(R.id.collect_image);
	}

	private static Drawable shown(ImageView v) {
		Drawable d = v.getDrawable();
		// A picture that fades in holds a TransitionDrawable whose layer 1 is the loaded image.
		return d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d;
	}

	/** The favourites the stub holds for player1. */
	@SuppressWarnings("unchecked")
	private static List<Object> favourites() {
		// The first stub user's "fav" list of picture ids.
		return (List<Object>) ((List<Map<String, Object>>) StubServer.db().get("users")).get(0).get("fav");
	}

	@Test
	public void wallStartsFromStoredIdSavesTsAndScrollsToRandomPagesKeepingIt() {
		// The stored id becomes the lasttime of the first request.
		SharedPreferencesUtils.setBeautyLastId(Host.app(), 1700000003L);
		Activity wall = openWall();
		assertTrue(sent("/beauty_v2?limit=30&offset=0&lasttime=1700000003"));
		// After the first page the wall stores 1700000012 in place of the earlier value.
		assertEquals(1700000012L, SharedPreferencesUtils.getBeautyLastId(wall));
		// The wall's first child holds three columns.
		assertEquals(3, ((ViewGroup) ((ViewGroup) wall.findViewById(R.id.weal_list)).getChildAt(0)).getChildCount());
		assertNull(picture(wall, "1700000002"));
		// each picture is loaded at its column's width, as tall as its own ratio makes it
		for (String ts : new String[] {"1700000003", "1700000006"}) {
			ImageView v = picture(wall, ts);
			// Width and height of the decoded image match the view's layout size.
			assertEquals(v.getLayoutParams().width, shown(v).getIntrinsicWidth());
			assertEquals(v.getLayoutParams().height, shown(v).getIntrinsicHeight());
		}
		assertTrue(picture(wall, "1700000003").getLayoutParams().height > picture(wall, "1700000006").getLayoutParams().height);

		// Scrolling far past the end requests random pages, which can bring in pictures the first
		// page left out.
		wall.findViewById(R.id.weal_list).scrollTo(0, 100000);
		host.settle(2000);
		assertTrue(sent("/beautyran_v2?limit=20"));
		assertNotNull(picture(wall, "1700000002"));
		assertEquals(1700000012L, SharedPreferencesUtils.getBeautyLastId(wall));
	}

	@Test
	public void failedFirstPageOffersReloadFromTheStart() {
		// The stored id is set, yet the reload below asks with lasttime=0.
		SharedPreferencesUtils.setBeautyLastId(Host.app(), 1700000010L);
		StubServer.setRefusing(true);
		Activity wall = openWall();
		assertEquals(View.VISIBLE, wall.findViewById(R.id.load_erro).getVisibility());
		// The loading text is gone once the error view shows.
		assertFalse(Host.texts(wall).contains(wall.getString(R.string.load_ing)));
		StubServer.setRefusing(false);
		wall.findViewById(R.id.reload).performClick();
		host.settle(2000);
		assertTrue(sent("/beauty_v2?limit=30&offset=0&lasttime=0"));
		assertEquals(View.GONE, wall.findViewById(R.id.load_erro).getVisibility());
		assertNotNull(picture(wall, "1700000001"));
	}

	@Test
	public void viewerOpensOnTheTappedPictureAndSwipesOn() {
		Activity viewer = tap(openWall(), "1700000005");
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// ViewPager items count from 0, so the fifth picture, 1700000005, is item 4.
		assertEquals(4, pager.getCurrentItem());
		Drawable shown = shown(picture(viewer, "1700000005"));
		assertTrue(shown.getIntrinsicHeight() > shown.getIntrinsicWidth());
		// ViewPager keeps by default one page on each side, so the page two steps ahead has not
		// been built yet.
		assertNull(picture(viewer, "1700000007"));
		pager.setCurrentItem(5);
		host.settle(1000);
		assertNotNull(picture(viewer, "1700000007"));
	}

	@Test
	public void loggedOutCollectAsksToLogInThenListsTheFavourites() {
		Activity wall = openWall();
		wall.findViewById(R.id.collect).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no account, collect shows a login tip whose negative button opens the login screen.
		assertEquals(wall.getString(R.string.login_tip), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		LogInChooseActivity login = (LogInChooseActivity) host.settle(500);
		((EditText) login.findViewById(R.id.email)).setText("player1@example.com");
		((EditText) login.findViewById(R.id.passwd)).setText("secret1");
		// The login handler is called directly, with a null view.
		login.handleLogin(null);
		host.settle(3000);
		assertTrue(login.isFinishing());

		wall.findViewById(R.id.collect).performClick();
		Activity collected = host.settle(3000);
		assertTrue(collected instanceof ImageCollectedActivity);
		// The favourites screen shows the stub user's favourites, 1 and 4, but not 2.
		assertNotNull(picture(collected, "1700000001"));
		assertNotNull(picture(collected, "1700000004"));
		assertNull(picture(collected, "1700000002"));
	}

	@Test
	public void viewerAddsAndRemovesFavouritesAndTheListDropsRemovedOnes() throws InterruptedException {
		// A stored account lets the viewer collect without asking to log in.
		UserManageUtil.createAccount("小明", "player1@example.com", "tk-1", Host.app());
		Activity wall = openWall();
		Activity viewer = tap(wall, "1700000002");
		// An already favoured picture shows the collected text; another shows collect_sub1.
		assertEquals(viewer.getString(R.string.title_collected), collectButton(viewer, "1700000001").getText().toString());
		assertEquals(viewer.getString(R.string.collect_sub1), collectButton(viewer, "1700000002").getText().toString());
		collectButton(viewer, "1700000002").performClick();
		host.settle(1500);
		assertEquals(viewer.getString(R.string.title_collected), collectButton(viewer, "1700000002").getText().toString());
		assertTrue(favourites().contains(1700000002L));
		// the collected picture is saved too
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CollectImageThread) {
				t.join();
			}
		}
		assertTrue(new File(Environment.getExternalStorageDirectory(), "calbedor/beautyimage/1700000002.jpg").length() > 0);
		viewer.onBackPressed();

		wall.findViewById(R.id.collect).performClick();
		Activity collected = host.settle(3000);
		viewer = tap(collected, "1700000004");
		// On a favoured picture the button removes it from the favourites.
		collectButton(viewer, "1700000004").performClick();
		host.settle(1500);
		assertFalse(favourites().contains(1700000004L));
		viewer.onBackPressed();
		// The viewer finishes with result code 3.
		assertEquals(3, shadowOf(viewer).getResultCode());
		// The result is passed to the favourites screen by hand through its shadow, so its result
		// handling runs and drops the removed picture.
		shadowOf(collected).receiveResult(shadowOf(collected).getNextStartedActivityForResult().intent,
				shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertNull(picture(collected, "1700000004"));
		assertNotNull(picture(collected, "1700000002"));
		// leaving the wall hands the saved pictures to the media scanner, for the gallery
		wall.findViewById(R.id.back_btn).performClick();
		File saved = new File(Environment.getExternalStorageDirectory(), "calbedor/beautyimage/1700000002.jpg");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
	}
}
