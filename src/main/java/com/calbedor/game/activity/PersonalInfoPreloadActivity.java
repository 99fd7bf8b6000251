/*
 * Shows a loading spinner while fetching the user's profile with the stored token, then saves the
 * profile and opens PersonalInfoModifyActivity. The spinner stays up for at least half a second.
 * Without a stored token, or when the request fails, a toast is shown and the activity closes.
 */
package com.calbedor.game.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.LoadingDrawable;

/**
 * PersonalInfoPreloadActivity.java
 * 
 * 用户个人中心: 预加载页面
 */
public class PersonalInfoPreloadActivity extends BaseActivity implements
		ApiAsyncTask.ApiRequestListener {

	private long startTime; // 记录请求发出时间, 用以保证菊花转的最小时间
	private ProgressBar mProgress; // 加载菊花

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mProgress = (ProgressBar) findViewById(R.id.progressbar);
		mProgress.setIndeterminateDrawable(new LoadingDrawable(
				getApplicationContext()));
		mProgress.setVisibility(View.VISIBLE);

		SharedPreferences perference = getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE);
		String accesToken = perference.getString("token", null);
		if (accesToken == null) {
			Toast.makeText(this, "请登录可乐通行证", Toast.LENGTH_SHORT).show();
			// Closes at once; no request is made without a token.
			finish();
		} else {
			MarketAPI.getUserInfo(this, this, accesToken, "gamecenter");
			// Taken just after the request is issued; onSuccess measures the elapsed wait from
			// this time.
			startTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onSuccess(int method, Object obj) {
		UserInfo userInfo = (UserInfo) obj;
		// The profile is saved before the modify screen is started.
		UserManageUtil.saveUserInfo(this, userInfo);
		final Intent intent = new Intent(getApplicationContext(),
				PersonalInfoModifyActivity.class);
		long endTime = System.currentTimeMillis();
		// 菊花转满0.5秒
		mProgress.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		}, Math.max(0, 500 - (endTime - startTime)));
	}

	@Override
	public void onError(int method, int errCode) {
		if (ApiAsyncTask.TIMEOUT_ERROR == errCode) {
			Toast.makeText(this,
					getResources().getString(R.string.no_net_msg),
					Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(this, getResources().getString(R.string.load_failed),
					Toast.LENGTH_LONG).show();
		}
		// Both error kinds close this screen; no retry is made.
		finish();
	}

}
