/*
 * Lets the user pick a one-to-five star rating and type a comment for the product whose id arrives
 * in the launching intent's "uid" extra, then posts both through MarketAPI.add_Comment. onCreate
 * wires views and listeners and builds the spinner dialog before any click can reach
 * submitComment, which shows that dialog after queuing the request. The reply comes back through
 * onSuccess or onError, which dismiss the dialog. On success the activity returns the product id,
 * text, score and username to its caller with RESULT_OK; otherwise it just finishes.
 */
package com.calbedor.game;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.HttpUtils;

public class AddCommentActivity extends BaseActivity implements
		android.view.View.OnClickListener, ApiAsyncTask.ApiRequestListener {

	private ImageView app_rank_iamge_1;
	private ImageView app_rank_iamge_2;
	private ImageView app_rank_iamge_3;
	private ImageView app_rank_iamge_4;
	private ImageView app_rank_iamge_5;
	private ImageView commit_comment;
	private ImageView cancel_comment;
	private EditText comment;
	/**
	 * Comes from the "uid" extra and is passed to the request as is, null included.
	 */
	private String productId;
	/**
	 * Filled from the "userinfo" preferences only at submit time, then returned to the caller on
	 * success.
	 */
	private String username;
	private String userToken;
	/**
	 * Time of the last accepted submit; starting at 0 lets the first tap pass the 2000 ms gap
	 * check.
	 */
	private long mTime;

	/**
	 * Score sent when no star is tapped; setScoreImage replaces it with 20, 40, 60, 80 or 100.
	 */
	private int mScore = 60;

	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);
		initData();
		initView();
		setListener();
		setProgressDialog();
	}

	/**
	 * Built once here and only shown or dismissed later, so submitComment and the callbacks rely
	 * on onCreate having run.
	 */
	private void setProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.sending));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
	}

	private void initData() {
		productId = getIntent().getStringExtra("uid");
	}

	private void initView() {
		comment = (EditText) findViewById(R.id.comment);
		commit_comment = (ImageView) findViewById(R.id.commit_comment);
		cancel_comment = (ImageView) findViewById(R.id.cancel_comment);
		app_rank_iamge_1 = (ImageView) findViewById(R.id.app_rank_iamge_1);
		app_rank_iamge_2 = (ImageView) findViewById(R.id.app_rank_iamge_2);
		app_rank_iamge_3 = (ImageView) findViewById(R.id.app_rank_iamge_3);
		app_rank_iamge_4 = (ImageView) findViewById(R.id.app_rank_iamge_4);
		app_rank_iamge_5 = (ImageView) findViewById(R.id.app_rank_iamge_5);
	}

	private void setListener() {
		app_rank_iamge_1.setOnClickListener(this);
		app_rank_iamge_2.setOnClickListener(this);
		app_rank_iamge_3.setOnClickListener(this);
		app_rank_iamge_4.setOnClickListener(this);
		app_rank_iamge_5.setOnClickListener(this);
		commit_comment.setOnClickListener(this);
		cancel_comment.setOnClickListener(this);
	}

	@Override
	public void onSuccess(int method, Object obj) {
		// Replies for other request codes are ignored here, so the dialog stays up for them.
		if (method == MarketAPI.ACTION_ADD_COMMENT) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			String result = (String) obj;
			// Success is detected by exact equality with a fixed server string. Any other text is
			// toasted and the activity finishes without calling setResult, so the caller gets the
			// default RESULT_CANCELED.
			if ("提交成功".equals(result)) {
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				Intent data = new Intent();
				data.putExtra("productId", productId);
				// Reads the field again rather than the text that was sent, so an edit made while
				// the request was pending is what the caller receives.
				data.putExtra("comment", comment.getText().toString());
				data.putExtra("score", mScore);
				data.putExtra("username", username);
				Log.e("comment1", data.toString());
				setResult(RESULT_OK, data);
				// Closing waits 1500 ms only when today's bonus cap for adding a comment is not
				// yet reached, giving the bonus animation time to play; otherwise the delay is 0
				// and it closes at once.
				int delay = 0;
				if (!UserManageUtil.isMaxBonusToday(this, Constants.USERACTION_ADDCOMMENT)) {
					delay = 1500;
					UserManageUtil.showBonusAnimation(this,
							findViewById(R.id.bonusTip), Constants.USERACTION_ADDCOMMENT, 2);
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, delay);
			} else {
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
			}

		}

	}

	@Override
	public void onError(int method, int statusCode) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Only a failed user-option post touches preferences: the stored "user_action_4" count
		// (default 2) is lowered by 2, so 6 becomes 4 and a missing key becomes 0. The dialog is
		// dismissed for every method.
		if (method == MarketAPI.ACTION_POST_USEROPT) {
			SharedPreferences bonus = getSharedPreferences(
					"bonus", Context.MODE_PRIVATE);
			int existsBonus = bonus.getInt("user_action_4", 2);
			bonus.edit()
					.putInt("user_action_4",
							existsBonus - 2).commit();
		}

	}

	@Override
	public void onClick(View v) {
		// Each star maps to a step of 20, from 20 for star 1 up to 100 for star 5.
		switch (v.getId()) {
		case R.id.app_rank_iamge_1:
			setScoreImage(20);
			break;
		case R.id.app_rank_iamge_2:
			setScoreImage(40);
			break;
		case R.id.app_rank_iamge_3:
			setScoreImage(60);
			break;
		case R.id.app_rank_iamge_4:
			setScoreImage(80);
			break;
		case R.id.app_rank_iamge_5:
			setScoreImage(100);
			break;
		case R.id.commit_comment:
			submitComment();
			break;
		case R.id.cancel_comment:
			// An explicit cancel result, so the caller can tell this apart from a posted comment.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

	}

	private void submitComment() {
		// Taps within 2000 ms of the last accepted submit are dropped silently; a second tap 1500
		// ms later does nothing.
		if ((System.currentTimeMillis() - mTime) >= 2000) {
			// 没有网络提示用户连接网络
			if (!HttpUtils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.no_net_msg,
						Toast.LENGTH_SHORT).show();
			} else {
				// Stamped only after the network check passes, so a tap with no network does not
				// start the wait. It is stamped before the empty-text check, so an empty submit
				// still blocks the next 2000 ms.
				mTime = System.currentTimeMillis();
				if (comment.getText().toString() != null
						&& !comment.getText().toString().equals("")) {
					SharedPreferences preferences = mContext
							.getSharedPreferences("userinfo",
									Context.MODE_PRIVATE);
					// Only the presence of "token" decides whether stored identity is used.
					// Without it, both username and token are sent as empty strings.
					if (preferences.contains("token")) {
						username = preferences.getString("username", "");
						userToken = preferences.getString("token", "");
					} else {
						// 不存在，把数据恢复成空
						username = "";
						userToken = "";
					}
					// 发送评论
					MarketAPI.add_Comment(this, this, productId, username,
							userToken, comment.getText().toString(), mScore);
					// Shown after the request is queued; onSuccess or onError dismisses it.
					mProgressDialog.show();
				} else {
					Toast.makeText(this,
							getResources().getString(R.string.empty_can_not),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Lights stars from the left up to the chosen one and clamps the score to the band it falls
	 * in: below 40 gives 20, below 60 gives 40, below 80 gives 60, below 100 gives 80, and
	 * anything else, including values over 100, gives 100. For example, 50 lights two stars and
	 * stores 40.
	 */
	private void setScoreImage(int score) {
		if (score < 40) {
			app_rank_iamge_1.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_2.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_3.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_4.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_5.setImageResource(R.drawable.score_uncheck_v1);
			mScore = 20;
		} else if (score < 60) {
			app_rank_iamge_1.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_2.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_3.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_4.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_5.setImageResource(R.drawable.score_uncheck_v1);
			mScore = 40;
		} else if (score < 80) {
			app_rank_iamge_1.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_2.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_3.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_4.setImageResource(R.drawable.score_uncheck_v1);
			app_rank_iamge_5.setImageResource(R.drawable.score_uncheck_v1);
			mScore = 60;
		} else if (score < 100) {
			app_rank_iamge_1.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_2.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_3.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_4.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_5.setImageResource(R.drawable.score_uncheck_v1);
			mScore = 80;
		} else {
			app_rank_iamge_1.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_2.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_3.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_4.setImageResource(R.drawable.score_check_v1);
			app_rank_iamge_5.setImageResource(R.drawable.score_check_v1);
			mScore = 100;
		}
	}

}
