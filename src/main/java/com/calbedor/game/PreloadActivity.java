/*
 * Loading screen that fetches one product's details using the productUid extra, then opens
 * ProductInfoActivity with them and passes on the purchase flag and download_click_path. Without a
 * productUid it opens MainIndexActivity instead and closes. The spinner stays for at least 500 ms
 * counted from startTime. A failed request closes the screen after a toast, which is a network
 * message for a timeout.
 */
package com.calbedor.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.LoadingDrawable;

public class PreloadActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {
	
	private Intent mIntent;
	private ProgressBar mProgress;
	private long startTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		mIntent = getIntent();
		mProgress = (ProgressBar) findViewById(R.id.progressbar);
		mProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
		mProgress.setVisibility(View.VISIBLE);
		String productUid = mIntent.getStringExtra("productUid");
		if (TextUtils.isEmpty(productUid)) {
			Intent i = new Intent(this, MainIndexActivity.class);
			startActivity(i);
			finish();
		} else {
			MarketAPI.getProductDetailWithUID(this, this, productUid);
		}
		// Taken after the request starts; onSuccess measures the elapsed time from here.
		startTime = System.currentTimeMillis();
	}

	@Override
	public void onSuccess(int method, Object obj) {
		final Intent intent = new Intent(getApplicationContext(), ProductInfoActivity.class);
		intent.putExtra("extra.product.detail", (ProductDetail)obj);
		// The purchase flag is read from the by extra and defaults to false.
		intent.putExtra("buy", mIntent.getBooleanExtra("by", false));
		intent.putExtra("download_click_path", mIntent.getStringExtra("download_click_path"));
        // Example: an answer 120 ms after startTime waits 380 ms more; one after 700 ms gets
        // max(0, -200) and opens at once.
        long millis = System.currentTimeMillis();
        // Results that arrive in under 500 ms wait out the rest of the 500 ms, without holding the
        // main thread, before opening the detail screen.
        mProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, Math.max(0, 500 - (millis - startTime)));
	}

	@Override
	public void onError(int method, int statusCode) {
		if (ApiAsyncTask.TIMEOUT_ERROR == statusCode) {
			Toast.makeText(this, getResources().getString(R.string.no_net_msg), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getResources().getString(R.string.load_failed), Toast.LENGTH_LONG).show();
		}
		finish();
	}

}
