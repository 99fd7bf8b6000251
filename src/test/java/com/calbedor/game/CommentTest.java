/*
 * Robolectric tests that open a game's product page and its full comment list against StubServer,
 * checking both screens and the comments the stub stores. product() opens the preload screen with
 * a product uid and waits for the product page; allComments() follows its link to the list. send()
 * fills in and submits the add-comment screen that is current. returnResult() hands a finished
 * screen's result to its caller by hand, consuming one recorded start each time. row() renders one
 * adapter row as author|text.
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
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.stub.StubServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** All comments of a game, page by page, and writing one: login, stars, text, the server's answer. */
@RunWith(AppTestRunner.class)
public class CommentTest {

	private final Host host = new Host();

	@Before
	public void setUp() {
		StubServer.start();
		StubServer.reset();
		StubServer.setRefusing(false);
	}

	private Activity product(String uid) {
		host.show(new Intent(Host.app(), PreloadActivity.class).putExtra("productUid", uid));
		// Up to 40 waits of 250 ms for the product page, then half a second for its data.
		for (int i = 0; i < 40 && !(host.current instanceof ProductInfoActivity); i++) {
			host.settle(250);
		}
		return host.settle(500);
	}

	private Activity allComments(String uid) {
		product(uid).findViewById(R.id.app_loolup_all_conment).performClick();
		return host.settle(2000);
	}

	/** Types the text, taps the star (0 for none) and sends; returns the comment screen. */
	private Activity send(int star, String text) {
		Activity add = host.current;
		assertTrue(add instanceof AddCommentActivity);
		if (star > 0) {
			// Index 0 is a placeholder so the star count picks its image directly: send(4, ...)
			// taps app_rank_iamge_4.
			add.findViewById(new int[] {0, R.id.app_rank_iamge_1, R.id.app_rank_iamge_2, R.id.app_rank_iamge_3,
					R.id.app_rank_iamge_4, R.id.app_rank_iamge_5}[star]).performClick();
		}
		((EditText) add.findViewById(R.id.comment)).setText(text);
		add.findViewById(R.id.commit_comment).performClick();
		host.settle(2500);
		return add;
	}

	/** Hands the result of the screen the caller started last back to it. */
	private static void returnResult(Activity caller, Activity started) {
		// getNextStartedActivityForResult consumes the caller's next recorded start, whose intent
		// gives receiveResult the request code; a start that is never answered must be consumed
		// separately.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.tv_author)).getText() + "|" + ((TextView) v.findViewById(R.id.tv_comment)).getText();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> stored() {
		return (List<Map<String, Object>>) StubServer.db().get("comments");
	}

	@Test
	public void allCommentsLoadTwentyAPageWhenScrollingStops() {
		// 23 comments in pages of 20: the first page gives 20 rows plus the loading footer, and
		// the second adds the last 3.
		Activity list = allComments("GM_001");
		assertEquals("共23条评论", ((TextView) list.findViewById(R.id.app_game_comment_number)).getText().toString());
		ListView comments = (ListView) list.findViewById(R.id.app_comment_list);
		assertEquals(21, comments.getCount()); // and the footer
		assertEquals("小明|画面太震撼了，强烈推荐", row(comments, 0));
		AbsListView.OnScrollListener scroll = shadowOf(comments).getOnScrollListener();
		// scrolling stops twice before the next page arrives: it is asked and added once
		scroll.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle(1500);
		assertEquals(23, comments.getCount());
		// A third stop after the last page asks for nothing: page 3 is never requested and a toast
		// says there is no more.
		scroll.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		host.settle(500);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.requests().contains("GET api.market.example/api/gamecenter/l1/comment/GM_001/2"));
		assertFalse(StubServer.requests().toString().contains("comment/GM_001/3"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aCommenterWithoutALevelShowsNoBadgeInAReusedRow() {
		((List<Map<String, Object>>) StubServer.db().get("levels")).get(0).put("title", ""); // 小红's, 40 coins
		ListView comments = (ListView) allComments("GM_001").findViewById(R.id.app_comment_list);
		View row = comments.getAdapter().getView(0, null, comments);
		assertNotNull(row.findViewById(R.id.comment_headview).getBackground()); // 小明's 黑铁
		// Row 1 is drawn into 小明's row, so any badge left in the reused view would show; it must
		// be cleared.
		comments.getAdapter().getView(1, row, comments);
		assertEquals("小红", ((TextView) row.findViewById(R.id.tv_author)).getText().toString());
		assertNull(row.findViewById(R.id.comment_headview).getBackground());
	}

	@Test
	public void aFailedFirstPageLeavesNoLoadingDialogOverTheList() {
		Activity page = product("GM_001");
		// Refusing starts before the list opens, so its first page fails.
		StubServer.setRefusing(true);
		page.findViewById(R.id.app_loolup_all_conment).performClick();
		Activity list = host.settle(500);
		assertTrue(list instanceof GameCommentActivity);
		// Dialog id 3 is the list's loading dialog; up to 50 waits of 200 ms for it to go.
		for (int i = 0; i < 50 && shadowOf(list).getDialogById(3) != null; i++) {
			host.settle(200);
		}
		assertNull(shadowOf(list).getDialogById(3));
	}

	@Test
	public void loggedOutWriterLogsInAndTheCommentHeadsTheProductPage() {
		Activity page = product("GM_001");
		page.findViewById(R.id.writeConment).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("登录后发表评论可获得金币，是否现在登录？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LogInChooseActivity login = (LogInChooseActivity) host.settle(500);
		// the passport's answer for player1@example.com, as the login screen takes it
		login.onAuthenticationResult(new String[] {"小明", "tk-1"});
		assertTrue(UserManageUtil.isLogined(login));
		// The page started the login screen for a result, so that result goes back to it before
		// writing.
		returnResult(page, login);
		host.settle(1000);

		// An empty text is refused on the add screen, which stays current for the next send.
		send(0, "");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		Activity add = send(4, "舰队战很过瘾");
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(add.isFinishing());
		returnResult(page, add);
		// The 23 stored comments plus the new one.
		assertEquals("评论（24）", ((TextView) page.findViewById(R.id.app_all_conment_1)).getText().toString());
		String texts = Host.texts(page);
		// The new comment heads the page's comment section, right under the count.
		assertTrue(texts, texts.contains("评论（24）\n小明\n舰队战很过瘾\n"));
		Map<String, Object> saved = stored().get(0);
		// Stored as game, user 1, score and text; four stars are stored as 80.
		assertEquals("GM_001|1|80|舰队战很过瘾", saved.get("g") + "|" + saved.get("u") + "|" + saved.get("s") + "|" + saved.get("c"));
		// the list opened from the page counts the new comment too
		page.findViewById(R.id.app_loolup_all_conment).performClick();
		Activity list = host.settle(2000);
		assertEquals("共24条评论", ((TextView) list.findViewById(R.id.app_game_comment_number)).getText().toString());
	}

	@Test
	public void refusedCommentIsShownAndAPostFromTheListHeadsIt() {
		Activity list = allComments("GM_002");
		// Declining the login prompt still opens the add screen.
		list.findViewById(R.id.writeComment).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle(500);
		int before = stored().size();
		// The post without an account is refused: the screen closes CANCELED and the stub stores
		// nothing.
		Activity refused = send(3, "没登录也想说两句");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(refused.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		assertEquals(before, stored().size());
		// Consumes the refused screen's recorded start, so the next returnResult answers the right
		// one.
		shadowOf(list).getNextStartedActivityForResult();

		// With player2's account stored, the same button leads to the add screen.
		UserManageUtil.createAccount("小红", "player2@example.com", "tk-2", Host.app());
		list.findViewById(R.id.writeComment).performClick();
		host.settle(500);
		returnResult(list, send(5, "三国迷必玩"));
		// GM_002 had two comments; the new one makes 3 and is drawn first.
		assertEquals("共3条评论", ((TextView) list.findViewById(R.id.app_game_comment_number)).getText().toString());
		ListView comments = (ListView) list.findViewById(R.id.app_comment_list);
		assertEquals("小红|三国迷必玩", row(comments, 0));
		assertEquals(before + 1, stored().size());
	}
}
