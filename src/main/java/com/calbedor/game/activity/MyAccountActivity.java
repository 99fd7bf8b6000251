/*
 * Shows the signed-in user's account screen: avatar, name, gender, level, experience, gold coins
 * and four daily-task progress bars. onCreate sets up a 170 by 170 image fetcher and binds the
 * views. Each onResume reloads the avatar and sends an account request. That request answers
 * through onSuccess or onError, and both lead to updateUi; onError first reparses account JSON
 * kept in the "json_cache" preferences. The fetcher follows the activity's lifecycle: resumed in
 * onResume, told to exit early and flushed in onPause, closed in onDestroy.
 */
package com.calbedor.game.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.ApiResponseFactory;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.MyAccount;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.ImageRequestCallback;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.game.util.StringUtils;

import org.json.JSONException;

public class MyAccountActivity extends BaseActivity implements View.OnClickListener,
		ImageRequestCallback,ApiAsyncTask.ApiRequestListener {
	/**
	 * Built in onCreate and used by setHeadInfo; onResume, onPause and onDestroy switch its work
	 * on and off and close it, so it must not be used after onDestroy.
	 */
	private ImageFetcher mImageFetcher;
	private RelativeLayout mModify_rl;
	private ImageView mModify_image;
	private TextView mUserName_tv;
	private TextView mUserLevelName;
	private TextView mCurrentLevel_tv;
	private TextView mCurrentExperienceValue_tv;
	private TextView mExperienceTip_tv;
	private TextView mGoldCoinCount_tv;
	private ImageView mUserHeadView;
	private ImageView mUserGender_img;
	private RelativeLayout mUserLevel_rl;
	private TextView mTaskTip_tv;
	private TextView mDetailRuleTV;
	private TextView mDetailRuleTV2;
	private TextView mStartAppBarTv;
	private TextView mDownloadGameBarTv;
	private TextView mOpenGameBarTv;
	private TextView mAddCommentBarTv;
	private ProgressBar mExperienceProgress;
	private ProgressBar mStartAppBar;
	private ProgressBar mDownloadGameBar;
	private ProgressBar mOpenGameBar;
	private ProgressBar mAddCommentBar;
	private LinearLayout mLoading_ll;
	/**
	 * Name of a file in the app's private files directory, read by setAvator when no avatar URL is
	 * stored.
	 */
	private static final String AVATOR_SAVED_NAME = "temp_avatar.png";

	/**
	 * Handles the modify-info row by hand instead of with a click listener, so the button image
	 * can show a pressed state on ACTION_DOWN and return to normal on ACTION_UP or ACTION_CANCEL.
	 */
	private View.OnTouchListener modifyTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mModify_image
						.setBackgroundResource(R.drawable.btn_motify_info_pressed);
				break;
			}

			case MotionEvent.ACTION_UP: {
				mModify_image
						.setBackgroundResource(R.drawable.btn_motify_info_normal);
				// A release outside the view opens nothing, like a cancel.
				if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
					break;
				}
				// Only a release inside the row gets here, and the next screen opens only with a
				// network connection; otherwise a short toast is shown and nothing opens.
				if (HttpUtils.isNetworkAvailable(MyAccountActivity.this)) {
					Intent intent = new Intent(mContext, PersonalInfoPreloadActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(mContext, getString(R.string.no_net_msg),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				mModify_image
						.setBackgroundResource(R.drawable.btn_motify_info_normal);
				break;
			}
			
			default:
				break;
			}
			// Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
			// coming to this listener; returning false on ACTION_DOWN would mean ACTION_UP never
			// arrives.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		mImageFetcher = Utils.getImageFetcher(this, 170, 170,
				R.drawable.user_head_default);
		initView();
	}

	@Override
	protected void onResume() {
		// Undoes the setExitTasksEarly(true) from onPause before setHeadInfo asks the fetcher for
		// the avatar.
		mImageFetcher.setExitTasksEarly(false);
		setHeadInfo();
		// Runs on every resume, so coming back from the personal info screen refreshes the
		// figures. The activity implements ApiRequestListener, and its onSuccess or onError
		// receives the answer.
		MarketAPI.getAccountMsg(this, this, UserManageUtil.getToken(this));
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Mirrors onResume: pending fetcher work is told to exit early and the cache is flushed
		// while the screen is hidden.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		super.onPause();
	}

	/**
	 * Picks the avatar source in this order. A non-empty "avatar_url" that StreamUtil finds as a
	 * local picture is drawn at once; any other non-empty URL is fetched through mImageFetcher; a
	 * missing key or an empty string falls to setAvator.
	 */
	private void setHeadInfo() {
		SharedPreferences userInfo = mContext.getSharedPreferences("userinfo", MODE_PRIVATE);
		if (userInfo.contains("avatar_url")) {
			String url = userInfo.getString("avatar_url", null);
			if (!TextUtils.isEmpty(url)) {
				if (StreamUtil.isLocalPicExit(url)) {
					mUserHeadView.setImageBitmap(StreamUtil.fitSizeImg(url));
				} else {
					mUserHeadView.setTag(url);
					mImageFetcher.loadImage(url, mUserHeadView, 5);
				}
			} else {
				setAvator();
			}
		} else {
			setAvator();
		}
	}

	/**
	 * Fallback avatar: decodes temp_avatar.png from the private files directory and shows it
	 * rounded, or shows the default head drawable when no bitmap comes back.
	 */
	private void setAvator() {
		Bitmap bitmap = StreamUtil.getBitmapFromLoacal(getFileStreamPath(AVATOR_SAVED_NAME).getAbsolutePath());
		if (bitmap != null) {
			mUserHeadView.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
		} else {
			mUserHeadView.setImageResource(R.drawable.user_head_default);
		}
	}

	/**
	 * Binds every view field before onResume, setHeadInfo or updateUi use them. It hides the
	 * download and search icons of the shared title bar and fills both rule texts once from HTML.
	 */
	private void initView() {
		mLoading_ll = (LinearLayout) findViewById(R.id.loading_more);
		findViewById(R.id.back_icon).setOnClickListener(this);
		((TextView) findViewById(R.id.title_txt)).setText(R.string.my_account_title);
		findViewById(R.id.download_manager).setVisibility(View.GONE);
		findViewById(R.id.mserch).setVisibility(View.GONE);
		mModify_rl = (RelativeLayout) findViewById(R.id.modify_user_info_rl);
		mModify_rl.setOnTouchListener(modifyTouchListener);
		mModify_image = (ImageView) findViewById(R.id.btn_modify);
		mUserLevel_rl = (RelativeLayout) findViewById(R.id.user_level_rl);
		mUserHeadView = (ImageView) findViewById(R.id.user_head);
		mUserName_tv = (TextView) findViewById(R.id.user_name);
		mUserLevelName = (TextView) findViewById(R.id.level_name);
		mUserGender_img = (ImageView) findViewById(R.id.gender_icon);
		mExperienceProgress = (ProgressBar) findViewById(R.id.experience_progressbar);
		mCurrentLevel_tv = (TextView) findViewById(R.id.current_level_txt);
		mCurrentExperienceValue_tv = (TextView) findViewById(R.id.current_experience_value);
		mExperienceTip_tv = (TextView) findViewById(R.id.grade_tip);
		mGoldCoinCount_tv = (TextView) findViewById(R.id.gold_amount);
		mStartAppBar = (ProgressBar) findViewById(R.id.progressbar1);
		mDownloadGameBar = (ProgressBar) findViewById(R.id.progressbar2);
		mOpenGameBar = (ProgressBar) findViewById(R.id.progressbar3);
		mAddCommentBar = (ProgressBar) findViewById(R.id.progressbar4);
		mTaskTip_tv = (TextView) findViewById(R.id.task_tip);
		mStartAppBarTv = (TextView) findViewById(R.id.task1_describe);
		mDownloadGameBarTv = (TextView) findViewById(R.id.task2_describe);
		mOpenGameBarTv = (TextView) findViewById(R.id.task3_describe);
		mAddCommentBarTv = (TextView) findViewById(R.id.task4_describe);
		mDetailRuleTV = (TextView) findViewById(R.id.detail_rule_tv);
		mDetailRuleTV2 = (TextView) findViewById(R.id.rules_detail2);
		mDetailRuleTV.setText(Html.fromHtml(StringUtils.getDetailedRule1(this)));
		mDetailRuleTV2.setText(Html.fromHtml(StringUtils.getDetailedRule2(this)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void getImageSuccess(int requestCode, Object ret) {
		mUserHeadView.setVisibility(View.GONE);
	}

	/**
	 * Makes the head view visible again, since getImageSuccess hides it, and puts the default
	 * drawable in place of the failed image.
	 */
	@Override
	public void getImageFailed(int requestCode, int errCode) {
		mUserHeadView.setVisibility(View.VISIBLE);
		mUserHeadView.setImageResource(R.drawable.user_head_default);
	}

	/**
	 * Casts the result to MyAccount without checking method, since the only request this screen
	 * sends is the account request.
	 */
	@Override
	public void onSuccess(int method, Object obj) {
			MyAccount account = (MyAccount) obj;
			mLoading_ll.setVisibility(View.GONE);
			updateUi(account);
	}

	/**
	 * Fallback for a failed request: hides the loading row and shows the last cached account JSON.
	 * A parse failure is only printed, and the views keep what they already show.
	 */
	@Override
	public void onError(int method, int statusCode) {
		mLoading_ll.setVisibility(View.GONE);
		SharedPreferences share = getSharedPreferences("json_cache", MODE_PRIVATE);
		String json = share.getString("accountJson", "");
		if(json != null){
			try {
				MyAccount bean = ApiResponseFactory.parseAccountBean(json);
				updateUi(bean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//更新用户信息
	private void updateUi(MyAccount account) {
		// Account figures are set only for a non-null account. The name and gender block below
		// runs either way, so they still appear when the account is null.
		if(account != null){
			String levelName = account.getGameTitle();
			if(!StringUtils.isEmpty(levelName)){
				mUserLevelName.setText(levelName);
				// The level name picks the background of the level row, through PicUtil.
				mUserLevel_rl.setBackgroundResource(PicUtil.getLevelId(this, levelName));
			}
			String userLevel = account.getGameTitle();
			if(userLevel != null ){
				mUserLevelName.setText(userLevel);
			}
			// Experience bar: max is the next-level experience and progress is that value minus
			// current experience. With next level 200 and experience 50, the bar stands at 150 of
			// 200.
			mCurrentLevel_tv.setText(String.format(getResources().getString(R.string.low_grade),account.getGameLevel()));
			mExperienceProgress.setMax(account.getGameNextLevelExp());
			mExperienceProgress.setProgress(account.getGameNextLevelExp()-account.getGameExp());
			// The tip is built for the level after the current one: level 3 gives a tip about
			// level 4.
			mExperienceTip_tv.setText(Html.fromHtml(StringUtils.getExperienceTip(this, account.getGameLevel()+1, account.getGameExp())));
			// Passes the coin count and the sum of coins and experience to
			// StringUtils.getExperienceValue; with 30 coins and 50 experience it gets 30 and 80.
			mCurrentExperienceValue_tv.setText(Html.fromHtml(StringUtils.getExperienceValue(account.getGameCoin(),account.getGameCoin()+account.getGameExp())));
			mGoldCoinCount_tv.setText(account.getGameCoin()+"");
			// Fake bold is set on the coin count's own paint object, so it affects only that
			// TextView.
			TextPaint tp = mGoldCoinCount_tv.getPaint(); 
			tp.setFakeBoldText(true);
			
			setTaskStatus(account);
		}
		
		Bundle infoBundle = UserManageUtil.getAccountInfo(this);
		if (infoBundle != null) {
			String userName = infoBundle.getString("username");
			if (userName != null) {
				mUserName_tv.setText(userName);
			}
			// A missing "gender" reads as "default" and hides the icon. "m" and "f" set the male
			// or female drawable. Any other value shows the icon with whatever background it
			// already had.
			String gender = infoBundle.getString("gender" , "default");
			if ("default".equals(gender)) {
				mUserGender_img.setVisibility(View.GONE);
			}else {
				if ("m".equals(gender)) {
					mUserGender_img.setBackgroundResource(R.drawable.male);
				} else if ("f".equals(gender)) {
					mUserGender_img.setBackgroundResource(R.drawable.female);
				}
				mUserGender_img.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each of the four tasks follows the same pattern. A count equal to its total gets the
	 * completed text, and any other count, even one above the total, gets the incomplete text. The
	 * bar's max is the total and its progress is the count; 2 of 3 shows the incomplete text and a
	 * bar at 2 of 3.
	 */
	private void setTaskStatus(MyAccount account) {
		mTaskTip_tv.setText(Html.fromHtml(getTaskTip(account)));
		
		if(account.getOpenGame() == account.getOpenGameTotal()){
			mOpenGameBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusCompleted(this, 
					account.getOpenGame(), account.getOpenGameTotal())));
		}else{
			mOpenGameBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusIncompleted(this, 
					account.getOpenGame(), account.getOpenGameTotal())));
		}
		mOpenGameBar.setMax(account.getOpenGameTotal());
		mOpenGameBar.setProgress(account.getOpenGame());
		
		if(account.getDownloadGame() == account.getDownloadGameTotal()){
			mDownloadGameBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusCompleted(this, 
					account.getDownloadGame(), account.getDownloadGameTotal())));
		}else{
			mDownloadGameBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusIncompleted(this, 
					account.getDownloadGame(), account.getDownloadGameTotal())));
		}
		mDownloadGameBar.setMax(account.getDownloadGameTotal());
		mDownloadGameBar.setProgress(account.getDownloadGame());
		
		if(account.getStartApp() == account.getStartAppTotal()){
			mStartAppBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusCompleted(this,
					account.getStartApp(), account.getStartAppTotal())));
		}else{
			mStartAppBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusIncompleted(this,
					account.getStartApp(), account.getStartAppTotal())));
		}
		mStartAppBar.setMax(account.getStartAppTotal());
		mStartAppBar.setProgress(account.getStartApp());
		
		if(account.getAddComment() == account.getAddCommentTotal()){
			mAddCommentBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusCompleted(this,
					account.getAddComment(), account.getAddCommentTotal())));
		}else{
			mAddCommentBarTv.setText(Html.fromHtml(StringUtils.getTaskStatusIncompleted(this,
					account.getAddComment(), account.getAddCommentTotal())));
		}
		mAddCommentBar.setMax(account.getAddCommentTotal());
		mAddCommentBar.setProgress(account.getAddComment());
	}

	private String getTaskTip(MyAccount account) {
		// Remaining tasks are the sum of the four totals minus the sum of the four counts. Totals
		// 1, 3, 2, 1 and counts 1, 1, 2, 0 give 7 − 4 = 3, and that number is passed to
		// getTaskTipRefacted.
		int number = account.getAddCommentTotal()+
				account.getDownloadGameTotal()+
				account.getOpenGameTotal()+
				account.getStartAppTotal()-
				account.getAddComment()-
				account.getDownloadGame()-
				account.getOpenGame()-
				account.getStartApp();
		return StringUtils.getTaskTipRefacted(this, number);
	}
}
