/*
 * Shows the Android release and client version, fills in the account email when one is known, and
 * on submit sends the feedback text, a JSON device summary, the client version and the email
 * through MarketAPI.pushFeedBack. Before showing the spinner and sending, the click handler
 * throttles taps and checks for a network, non-empty text and a valid email format. onSuccess and
 * onError dismiss the spinner, and onSuccess closes the screen when the reply equals the
 * commit_success string.
 */
package com.calbedor.game;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.page.Utils;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity implements
		ApiAsyncTask.ApiRequestListener, View.OnClickListener {
	private ImageView mCommit;
	private TextView mDevice_tv;
	private String mRelesea;
	private TextView mFeedback_tv;
	private long mTime;
	private TextView mEmail_tv;

	private String mFeedbackContent;
	private ProgressDialog mProgressDialog=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		// Created before any click can arrive, because onSuccess and onError dismiss it without a
		// null check.
		createProgressDialog();
		initView();
		mRelesea = android.os.Build.VERSION.RELEASE;
		String client_version = "";
		try {
			// If the lookup fails, the version stays empty and the label still shows the OS part.
			client_version = Utils.getClientVersion(this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mDevice_tv.setText(getResources().getString(R.string.androidos)
				+ mRelesea + "  "
				+ getResources().getString(R.string.client_version)
				+ client_version);

		mFeedbackContent = mFeedback_tv.getText().toString();
		mEmail_tv = (TextView) findViewById(R.id.email);

		Bundle bundle = UserManageUtil.getAccountInfo(this);
		if (bundle!=null && bundle.containsKey("email")) {
			mEmail_tv.setText(bundle.getString("email"));
		}
	}

	private void initView() {
		findViewById(R.id.back_icon).setOnClickListener(this);
		((TextView) findViewById(R.id.title_txt)).setText(R.string.feedback);
		findViewById(R.id.download_manager).setVisibility(View.GONE);
		findViewById(R.id.mserch).setVisibility(View.GONE);

		mCommit = (ImageView) findViewById(R.id.mCommit);
		mDevice_tv = (TextView) findViewById(R.id.tv_device);
		mFeedback_tv = (TextView) findViewById(R.id.feedback);

		mCommit.setOnClickListener(this);

	}

	@Override
	public void onSuccess(int method, Object result) {
		String response = (String) result;
		mProgressDialog.dismiss();
		Toast.makeText(this, response, Toast.LENGTH_LONG).show();
		// Only the exact commit_success text closes the screen, after a 1000 ms pause on the
		// calling thread. Any other reply leaves the form open for another try.
		if (getResources().getString(R.string.commit_success).equals(response)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	public void onError(int method, int statusCode) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.mCommit:
			// Taps within 1000 ms of the last are ignored. mTime is stamped before the network
			// check, so even a try that fails there starts the wait.
			if ((System.currentTimeMillis() - mTime) >= 1000) {
				mTime = System.currentTimeMillis();
				if (!HttpUtils.isNetworkAvailable(mContext)) {
					// 没有网络提示用户连接网络
					Toast.makeText(mContext, R.string.no_net_msg,
							Toast.LENGTH_SHORT).show();
				} else {
					if (mFeedback_tv.getText().toString() != null
							&& !mFeedback_tv.getText().toString().equals("")) {
						Map<String, Object> map = new HashMap<String, Object>();
						// The device is sent as a JSON object with "os" and "model" keys, such as
						// {"os":"4.4","model":"X"}; key order is not fixed.
						map.put("os", Build.VERSION.RELEASE);
						map.put("model", Build.MODEL);
						JSONObject jsonObject = new JSONObject(map);
						String device = jsonObject.toString();

						String client_version = "";
						try {
							client_version = com.calbedor.game.page.Utils
									.getClientVersion(this);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						if (mEmail_tv.getText()
								.toString()
								.matches(
										"\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")
								&& mEmail_tv.getText().toString().length() > 0
								|| mEmail_tv.getText().toString().equals("")
								|| mEmail_tv.getText().toString() == null) {
							mProgressDialog.show();
							MarketAPI
									.pushFeedBack(
											this,
											this,
											device,
											client_version,
											mFeedback_tv.getText().toString(),
											mEmail_tv.getText().toString());
						} else {
							Toast.makeText(
									this,
									getResources().getString(
											R.string.invilide_email),
									Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.feedback_not_empty),
								Toast.LENGTH_LONG).show();
					}

				}

			}
			break;

		case R.id.back_icon:
			finish();
			break;

		default:
			break;
		}

	}

	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		if (mProgressDialog != null) {
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.sending));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
	}


}
