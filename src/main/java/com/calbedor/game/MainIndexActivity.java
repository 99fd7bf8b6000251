/*
 * Splash and first-run guide screen. After the first start, onResume shows a splash with a
 * spinner, preloads the installed apps and the image cache marker file, and either asks the server
 * for the phone's level or, when a level is stored, opens the home screen after one second. On the
 * first start it shows the swiping guide instead, still asking for the level when the stored value
 * is "0", and the guide's listener opens the home screen once the user swipes past its last view.
 * After the first start, both a level reply and an error lead on to the home screen.
 */
package com.calbedor.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.listener.OnViewChangeListener;
import com.calbedor.game.util.LoadingDrawable;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.game.util.UserInfoUtils;
import com.calbedor.game.widget.SwitchLayout;

import java.io.File;

public class MainIndexActivity extends BaseActivity implements
        ApiAsyncTask.ApiRequestListener {
    private static final String TAG = "MainIndexActivity";
    private RelativeLayout mNormalLayout;
    private SwitchLayout mSwitchLayout;
    private int mCurSel;
    private int mViewCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which the platform requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_index);
        mSwitchLayout = (SwitchLayout) findViewById(R.id.first_layout);
        mNormalLayout = (RelativeLayout) findViewById(R.id.normal_layout);
        app.started = true;
    }

    @Override
    protected void onResume() {
        if (!SharedPreferencesUtils.isFirstStartApp(this)) { //首次启动以后
            mSwitchLayout.setVisibility(View.GONE);
            mNormalLayout.setVisibility(View.VISIBLE);
            ProgressBar mLoading = (ProgressBar) findViewById(R.id.splash_loading);
            mLoading.setIndeterminateDrawable(new LoadingDrawable(
                    getApplicationContext(), 0, R.color.white,
                    R.color.splash_notification_bg, 200));
            preload();
            // The server is asked only while the stored level is "0"; any other stored value skips
            // the request and goes straight on after the one-second delay.
            if ("0".equals(SharedPreferencesUtils.getModeLevel(this))) {
                String mode = UserInfoUtils.getPhoneMode(this);
                String cpu = UserInfoUtils.getCurCpuFreq() + "";
                // Spaces are removed from the memory text before it is sent.
                String memory = UserInfoUtils.getTotalMemory(this).replaceAll(" ", "");
                MarketAPI.getPhoneLevel(this, this, cpu,
                        memory, mode);
            } else {
                enterHomePage();
            }
        } else {
            mSwitchLayout.setVisibility(View.VISIBLE);
            mNormalLayout.setVisibility(View.GONE);
            // Child count of the guide, used by the listener to spot a swipe past its last view;
            // with 3 views, index 3 leaves.
            mViewCount = mSwitchLayout.getChildCount();
            mCurSel = 0;
            mSwitchLayout.setOnViewChangeListener(new MOnViewChangeListener());
            if ("0".equals(SharedPreferencesUtils.getModeLevel(this))) {
                String mode = UserInfoUtils.getPhoneMode(this);
                String cpu = UserInfoUtils.getCurCpuFreq() + "";
                String memory = UserInfoUtils.getTotalMemory(this).replaceAll(" ", "");
                MarketAPI.getPhoneLevel(this, this, cpu,
                        memory, mode);
            }
        }
        super.onResume();
    }

    private void preload() {
        mSession.getInstalledApps();
        // Makes sure a .nomedia file exists in the image cache folder, creating the folder first
        // if needed, so media scanners skip cached images; any failure is only logged.
        File mImageCache = new File(StreamUtil.DOWNLOAD_IMG_CACHE + ".nomedia");
        if (!mImageCache.exists())
            try {
                File dir = mImageCache.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                mImageCache.createNewFile();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

    }

    private void enterHomePage() {
        // Waits one second, then opens the home screen and finishes this one, so back does not
        // return to the splash.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(MainIndexActivity.this,
                        SlidingActivity.class);
                startActivity(i);
                MainIndexActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public void onSuccess(int method, Object obj) {
        if (MarketAPI.ACTION_GET_PHONE_LEVEL == method) {
            String modeLevel = (String) obj;
            // The level is saved with an "l" prefix, so a reply of "2" is stored as "l2"; it no
            // longer equals "0", and later launches skip the request.
            SharedPreferencesUtils.saveModeLevel(this, "l" + modeLevel);
        }
        // During the first start the guide is on screen, so a reply only stores the level and the
        // guide decides when to leave.
        if (!SharedPreferencesUtils.isFirstStartApp(this)) //首次启动以后
            enterHomePage();
    }

    @Override
    public void onError(int method, int statusCode) {
        if (!SharedPreferencesUtils.isFirstStartApp(this)) //首次启动以后
            enterHomePage();
    }

    private class MOnViewChangeListener implements OnViewChangeListener {

        @Override
        public void onViewChange(int view) {
            Log.i(TAG, "view:--" + view);
            // Swiping past the last guide page has no matching child view, so it goes on to the
            // home screen and closes the guide.
            if (view >= 0) {
                if (mCurSel != view) {
                    if (view > mViewCount - 1) {
                        startActivity(new Intent(MainIndexActivity.this, SlidingActivity.class));
                        finish();
                    }
                }
            }
        }

    }
}
