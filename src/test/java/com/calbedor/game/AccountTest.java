/*
 * Robolectric tests that drive the real app's screens against StubServer and check both the UI and
 * the stub's stored data. Each test resets the stub; start() then launches the app and waits for
 * the SlidingActivity with its left menu open. No waits are fixed sleeps. The helpers run the
 * looper through host.settle in 100 ms steps, up to 600 tries, until a screen, text, toast or
 * request count appears. finished() delivers an activity's result by hand. player1() and bonus()
 * read the stub's first user and the app's bonus preferences for the assertions.
 */
package com.calbedor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbedor.game.activity.PersonalInfoModifyActivity;
import com.calbedor.game.usermanage.OpenIDLogInAuthActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.VerifyUtils;
import com.calbedor.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the left menu against the stub: log in, outside-account sign in,
 * register, log out, my account, edit profile, avatar and bonus coins.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

	/**
	 * Requests are recorded as method, host and path with no scheme. requests() counts exact
	 * matches of this string, one for each bonus report.
	 */
	private static final String USEROPT = "POST api.market.example/game/useropt/";
	private final Host host = new Host();
	/**
	 * The SlidingActivity reached by start(). It opens the login, register and account screens, so
	 * their results are handed back to it.
	 */
	private Activity home;

	@Before
	public void setUp() {
		StubServer.start();
		// Refusals are switched off explicitly, since some tests turn them on partway through.
		StubServer.reset();
		StubServer.setRefusing(false);
		// Marks the app as started before; AppStart makes the same call to launch as a returning
		// user.
		SharedPreferencesUtils.setFirestStartApp(Host.app());
	}

	/** Starts the app (as player 1 when logged in) and opens the left menu. */
	void start(boolean loggedIn) {
		if (loggedIn) {
			// The account is stored on the phone before launch. Its token tk-1 is the one player1
			// gets from the stub at login.
			UserManageUtil.createAccount("小明", "player1@example.com", "tk-1", Host.app());
		}
		Activity before = host.current;
		host.launch();
		// Waits for a SlidingActivity other than the screen shown before, so a second start() in
		// one test is not satisfied by the old home screen; launch may pass through other screens
		// first.
		for (int i = 0; i < 600 && (host.current == before || !(host.current instanceof SlidingActivity)); i++) {
			host.settle(100);
		}
		home = host.current;
		// msetting opens the left menu, where the login, register, log-out and my-account entries
		// are.
		home.findViewById(R.id.msetting).performClick();
	}

	/** Taps a view, then runs the looper until the screen it opens (if any) shows. */
	Activity tap(Activity on, int id) {
		on.findViewById(id).performClick();
		// Returns whatever activity is current after 300 ms: the opened screen, or the same one
		// when the tap opens nothing.
		return host.settle(300);
	}

	/** Runs the looper until the activity finishes, then hands its result to the one that started it. */
	void finished(Activity shown, Activity caller) {
		for (int i = 0; i < 600 && !shown.isFinishing(); i++) {
			host.settle(100);
		}
		assertTrue(shown.isFinishing());
		// Robolectric does not deliver results itself. receiveResult matches the shown screen's
		// starting intent against the caller's started-for-result intents to find the request
		// code, then calls the caller's onActivityResult.
		shadowOf(caller).receiveResult(shown.getIntent(), shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		host.current = caller;
	}

	/** Runs the looper until the view shows the text (the replies it waits for are in). */
	void assertShows(String expected, Activity a, int id) {
		TextView view = (TextView) a.findViewById(id);
		for (int i = 0; i < 600 && !expected.equals(view.getText().toString()); i++) {
			host.settle(100);
		}
		assertEquals(expected, view.getText().toString());
	}

	String toast() {
		// Any earlier toast ends the wait at once, which is why tests call ShadowToast.reset
		// before expecting a new one.
		for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
			host.settle(100);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	int requests(String request) {
		return Collections.frequency(StubServer.requests(), request);
	}

	void waitFor(String request, int count) {
		// Waits until the stub has seen the request count times, then 500 ms more so the app can
		// handle the replies.
		for (int i = 0; i < 600 && requests(request) < count; i++) {
			host.settle(100);
		}
		host.settle(500);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> player1() {
		return ((List<Map<String, Object>>) StubServer.db().get("users")).get(0);
	}

	static SharedPreferences bonus() {
		return Host.app().getSharedPreferences("bonus", Context.MODE_PRIVATE);
	}

	/** Fills the login form and taps its button. */
	Activity login(Activity login, String email, String password) {
		((TextView) login.findViewById(R.id.email)).setText(email);
		((TextView) login.findViewById(R.id.passwd)).setText(password);
		// the login button, third in the form
		((ViewGroup) login.findViewById(R.id.email).getParent()).getChildAt(2).performClick();
		return login;
	}

	@Test
	public void logInShowsTheUserInTheMenuAndLogOutClearsIt() {
		start(false);
		assertEquals(View.VISIBLE, home.findViewById(R.id.user_unlogin).getVisibility());
		// Taps log in, fills in player1's real password, waits for the login screen to finish and
		// hands its result to home.
		finished(login(tap(home, R.id.login_btn), "player1@example.com", "secret1"), home);
		assertShows("小明", home, R.id.user_name);
		// The menu is filled from the server's replies, so the name and coins are polled for
		// rather than read once.
		assertShows("120", home, R.id.coin_count);
		assertEquals(View.VISIBLE, home.findViewById(R.id.user_logined).getVisibility());
		Bundle account = UserManageUtil.getAccountInfo(home);
		assertEquals("tk-1", account.getString("token"));
		assertEquals("player1@example.com", account.getString("email"));

		tap(home, R.id.exit_account);
		assertFalse(UserManageUtil.isLogined(home));
		assertEquals(View.GONE, home.findViewById(R.id.user_logined).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.user_unlogin).getVisibility());
	}

	@Test
	public void loginRefusedForAWrongPasswordABadEmailOrNoNetwork() {
		start(false);
		String refused = home.getString(R.string.login_activity_loginfail_text_both);
		Activity login = login(tap(home, R.id.login_btn), "player1@example.com", "wrong");
		assertEquals(refused, toast());
		assertFalse(login.isFinishing());
		assertNull(UserManageUtil.getAccountInfo(home));

		// The wrong-password toast and the request log are cleared, so what follows reflects only
		// the next two attempts.
		ShadowToast.reset();
		StubServer.requests().clear();
		login(login, "player1@example", "secret1");
		// Read at once, without settling: this address is refused on the phone, and the empty
		// request log below confirms nothing was sent for it.
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the app must refuse before sending, so the request log stays empty
		// after half a second.
		shadowOf(cm).setActiveNetworkInfo(null);
		login(login, "player1@example.com", "secret1");
		assertEquals(home.getString(R.string.no_net_prompt), ShadowToast.getTextOfLatestToast());
		host.settle(500);
		assertTrue(StubServer.requests().toString(), StubServer.requests().isEmpty());
		assertFalse(login.isFinishing());
	}

	/** Plays the web view's part: loads its page and follows redirects through its WebViewClient. */
	static void browse(Activity auth) throws Exception {
		WebView web = (WebView) auth.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// Loops while the last reply carried a Location. Each redirect is offered to the
		// WebViewClient, and a URL the client does not take over is fetched in turn, as the web
		// view would load it.
		while (url != null) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			// Redirects are followed by hand so that each hop reaches shouldOverrideUrlLoading;
			// NO_PROXY sends the requests straight to the stub.
			c.setInstanceFollowRedirects(false);
			c.setReadTimeout(60000);
			// Reading a header performs the request. The first URL is fetched but never offered to
			// the client.
			url = c.getHeaderField("Location");
			c.disconnect();
			if (url != null && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				return;
			}
		}
	}

	@Test
	public void outsideAccountSignInReturnsItsTokenOrIsCancelled() throws Exception {
		start(false);
		// A refused login leaves player1's address typed in the form; toast() waits until that
		// refusal is shown.
		Activity login = login(tap(home, R.id.login_btn), "player1@example.com", "wrong");
		toast();
		// With the stub denying authorisation, each of these three providers must end CANCELED and
		// keep the login screen open.
		StubServer.setOpenIdDenied(true);
		for (int id : new int[] {R.id.qq, R.id.renren, R.id.neteasy}) {
			Activity auth = tap(login, id);
			assertTrue(auth instanceof OpenIDLogInAuthActivity);
			browse(auth);
			finished(auth, login);
			assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
			assertFalse(login.isFinishing());
		}
		assertNull(UserManageUtil.getAccountInfo(home));

		StubServer.setOpenIdDenied(false);
		Activity auth = tap(login, R.id.sina);
		browse(auth);
		finished(auth, login);
		// A granted sign-in finishes the auth screen and then the login screen, each handing its
		// result back in turn.
		finished(login, home);
		assertShows("微博玩家", home, R.id.user_name);
		assertShows("10", home, R.id.coin_count);
		Bundle account = UserManageUtil.getAccountInfo(home);
		assertEquals("tk-3", account.getString("token"));
		// the e-mail typed before belongs to another account
		assertNull(account.getString("email"));
	}

	void register(Activity register, String email, String nickname) {
		((TextView) register.findViewById(R.id.username)).setText(email);
		((TextView) register.findViewById(R.id.nickname)).setText(nickname);
		((TextView) register.findViewById(R.id.user_pwd)).setText("secret9");
		((TextView) register.findViewById(R.id.user_pwd_twice)).setText("secret9");
		register.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void registerCreatesTheUserAndLogsInButNotWithATakenEmail() {
		start(false);
		Activity register = tap(home, R.id.register_btn);
		register(register, "new@example.com", "新玩家");
		finished(register, home);
		assertShows("新玩家", home, R.id.user_name);
		assertEquals("new@example.com", UserManageUtil.getAccountInfo(home).getString("email"));

		register = tap(home, R.id.register_btn);
		register(register, "player2@example.com", "小红二号");
		assertEquals("该邮箱已被注册", toast());
		assertFalse(register.isFinishing());
	}

	@Test
	public void verifyUtilsChecks() {
		// The cases fix the limits. An e-mail needs a dotted domain and no spaces. Nicknames of 1
		// or 13 characters, or containing '!', fail, while 5 characters pass. Passwords of 6
		// characters pass; 5 or 17 characters fail, and so do spaces.
		assertTrue(VerifyUtils.checkEmailFormat("a.b-c+d@mail.example.com"));
		assertFalse(VerifyUtils.checkEmailFormat("a@b"));
		assertFalse(VerifyUtils.checkEmailFormat("a b@example.com"));
		assertTrue(VerifyUtils.checkNickame("小明_01"));
		assertFalse(VerifyUtils.checkNickame("明"));
		assertFalse(VerifyUtils.checkNickame("小明!"));
		assertFalse(VerifyUtils.checkNickame("一二三四五六七八九十一二三"));
		assertTrue(VerifyUtils.checkPassword("abc123"));
		assertFalse(VerifyUtils.checkPassword("abc12"));
		assertFalse(VerifyUtils.checkPassword("abcdefgh12345678x"));
		assertFalse(VerifyUtils.checkPassword("abc 123"));
	}

	@Test
	public void myAccountShowsTheServersAccountAndTheLastOneWhenTheServerIsDown() {
		start(true);
		// Starting logged in reports the day's start bonus; the account screen is opened only
		// after that request was sent.
		waitFor(USEROPT, 1);
		Activity account = tap(home, R.id.my_user_rl);
		// 122 coins is the 120 shown after logging in plus the 2 the start earns; the experience
		// bar counts the same 122 against a maximum of 125.
		assertShows("122", account, R.id.gold_amount);
		assertEquals("黑铁", text(account, R.id.level_name));
		assertEquals(R.drawable.level_iron_2, shadowOf(account.findViewById(R.id.user_level_rl).getBackground()).getCreatedFromResId());
		assertEquals("LV4", text(account, R.id.current_level_txt));
		ProgressBar exp = (ProgressBar) account.findViewById(R.id.experience_progressbar);
		assertEquals(125, exp.getMax());
		assertEquals(122, exp.getProgress());
		ProgressBar started = (ProgressBar) account.findViewById(R.id.progressbar1);
		assertEquals(2, started.getMax());
		assertEquals(2, started.getProgress());
		ProgressBar downloads = (ProgressBar) account.findViewById(R.id.progressbar2);
		assertEquals(4, downloads.getMax());
		assertEquals(0, downloads.getProgress());

		// With the server refusing, a second opening still shows the last account the phone
		// received.
		StubServer.setRefusing(true);
		Activity again = tap(home, R.id.my_user_rl);
		assertShows("122", again, R.id.gold_amount);
		assertEquals("黑铁", text(again, R.id.level_name));
	}

	@Test
	public void aGuestsAccountShowsTheFirstLevelAndNoCoins() {
		start(false);
		Activity account = tap(home, R.id.my_user_rl);
		assertShows("木头", account, R.id.level_name);
		assertEquals(View.GONE, account.findViewById(R.id.loading_more).getVisibility());
		assertEquals("LV1", text(account, R.id.current_level_txt));
		assertEquals("0", text(account, R.id.gold_amount));
		assertEquals(0, ((ProgressBar) account.findViewById(R.id.progressbar1)).getProgress());
	}

	/** Opens 修改资料 from my account: the preload screen fetches the info and opens the editor. */
	Activity profile() {
		Activity account = tap(home, R.id.my_user_rl);
		View modify = account.findViewById(R.id.modify_user_info_rl);
		// The row is pressed through touch events, down then up at (1,1), rather than with
		// performClick.
		modify.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		modify.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// A preload screen fetches the profile first, so the loop waits for the editor itself.
		for (int i = 0; i < 600 && !(host.current instanceof PersonalInfoModifyActivity); i++) {
			host.settle(100);
		}
		return host.current;
	}

	@Test
	public void editedProfileIsStoredShownAgainAndRefreshesTheMenu() {
		start(true);
		Activity edit = profile();
		assertEquals("小明", text(edit, R.id.nickname));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.gender_male_selected).getVisibility());
		assertEquals("1990-3-7", text(edit, R.id.age_select));
		assertTrue(((CheckBox) edit.findViewById(R.id.hobby_strategy)).isChecked());
		((TextView) edit.findViewById(R.id.nickname)).setText("大明");
		edit.findViewById(R.id.gender_female_unselected).performClick();
		edit.findViewById(R.id.hobby_strategy).performClick();
		edit.findViewById(R.id.hobby_music).performClick();
		edit.findViewById(R.id.age_select).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so updateDate(1991, 4, 9) shows as 1991-5-9.
		date.updateDate(1991, 4, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(200);
		assertEquals("1991-5-9", text(edit, R.id.age_select));
		edit.findViewById(R.id.button_submit).performClick();
		assertEquals("资料修改成功", toast());
		assertShows("大明", home, R.id.user_name);

		// Reopening reads the stored profile back: female, the new date and the toggled hobbies.
		Activity again = profile();
		assertEquals("大明", text(again, R.id.nickname));
		assertEquals(View.VISIBLE, again.findViewById(R.id.gender_female_selected).getVisibility());
		assertEquals("1991-5-9", text(again, R.id.age_select));
		assertFalse(((CheckBox) again.findViewById(R.id.hobby_strategy)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.hobby_music)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.hobby_casual)).isChecked());
	}

	@Test
	public void avatarUploadIsStoredAndServedBackAndARefusedOneIsReported() throws Exception {
		start(true);
		Activity edit = profile();
		edit.findViewById(R.id.album_pressed).performClick();
		// The album request as the editor starts it. The reply carries a 140x140 bitmap under
		// "data", as a crop result does.
		Intent album = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888));
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, cropped);
		assertEquals(edit.getString(R.string.modify_photo_succeed), toast());
		File saved = edit.getFileStreamPath("temp_avatar.png");
		// The bytes saved locally must equal what the stub stored as the first upload of user 1.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), (byte[]) ((Map<?, ?>) StubServer.db().get("files")).get("/avatar/1_1.png"));
		// the menu shows it: the refreshed info names it and the picture comes from the server
		waitFor("GET dfs1.cdn.example/avatar/1_1.png", 1);
		assertEquals("http://dfs1.cdn.example/avatar/1_1.png", UserManageUtil.getAccountInfo(home).getString("avatar_url"));

		// a photo taken on a phone with no crop app is the avatar itself, and so is a picture
		// from an album that ignores the crop extras and returns only its uri
		edit.findViewById(R.id.take_photo).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		// From here on, started intents must resolve to an installed activity, so no crop screen
		// can run and the photo itself must become the avatar.
		shadowOf(Host.app()).checkActivities(true);
		ShadowToast.reset();
		// The camera's reply is empty; the picture is the file written at EXTRA_OUTPUT.
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(edit.getString(R.string.modify_photo_succeed), toast());
		ShadowToast.reset();
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(edit.getString(R.string.modify_photo_succeed), toast());
		// Three pictures have been uploaded so far; the third is stored as /avatar/1_3.png.
		assertNotNull(((Map<?, ?>) StubServer.db().get("files")).get("/avatar/1_3.png"));

		ShadowToast.reset();
		// An expired token in the stub makes the next upload fail: the editor reports it and no
		// fourth file appears.
		player1().put("token", "tk-expired");
		shadowOf(edit).receiveResult(album, Activity.RESULT_OK, cropped);
		assertEquals(edit.getString(R.string.modify_info_failed), toast());
		assertNull(((Map<?, ?>) StubServer.db().get("files")).get("/avatar/1_4.png"));
	}

	@Test
	public void startingTheAppEarnsCoinsOnceADay() {
		start(true);
		waitFor(USEROPT, 1);
		// The first start of the day earns 2 coins: 120 becomes 122, and the phone counts 2 for
		// action 3.
		assertEquals(122L, player1().get("coins"));
		assertEquals(2, bonus().getInt("user_action_3", 0));
		start(true);
		// A second start on the same day sends no further report and changes no coins.
		host.settle(2000);
		assertEquals(1, requests(USEROPT));
		assertEquals(122L, player1().get("coins"));
	}

	@Test
	public void bonusStopsAtTheDailyLimitAndARefusedOneIsTakenBack() {
		start(true);
		waitFor(USEROPT, 1);
		View tip = home.findViewById(R.id.coin_count);
		for (int i = 0; i < 3; i++) {
			// Each award of 2 is made only while today's limit is not reached. After two awards
			// the counter is 4 and the third try is skipped, so two reports join the start's one,
			// and the coins become 122 + 2 x 2 = 126.
			if (!UserManageUtil.isMaxBonusToday(home, 2)) {
				UserManageUtil.showBonusAnimation(home, tip, 2, 2);
				assertNotNull(tip.getAnimation());
			}
		}
		waitFor(USEROPT, 3);
		assertEquals(3, requests(USEROPT));
		assertEquals(126L, player1().get("coins"));
		assertEquals(4, bonus().getInt("user_action_2", 0));

		// a new day on the phone while the server still counts today: it refuses, the phone takes it back
		bonus().edit().putString(UserManageUtil.LAST_START_DATE, "2000-01-01").commit();
		assertFalse(UserManageUtil.isMaxBonusToday(home, 2));
		assertEquals(2, bonus().getInt("user_action_2", 0));
		UserManageUtil.showBonusAnimation(home, tip, 2, 2);
		// The award the server refuses is taken back on the phone: the counter drops from 2 to 0,
		// and the stub's coins stay at 126.
		for (int i = 0; i < 600 && bonus().getInt("user_action_2", 0) != 0; i++) {
			host.settle(100);
		}
		// The default of -1 makes a removed key fail, so the counter must be stored as 0.
		assertEquals(0, bonus().getInt("user_action_2", -1));
		assertEquals(126L, player1().get("coins"));
	}
}
