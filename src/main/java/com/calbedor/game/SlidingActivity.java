/*
 * Main screen that hosts a three-pane SlidingMenu (left menu, right pane, centre pager) and ties
 * it to the pager, the back and menu keys, login results and a user-info broadcast. onCreate
 * builds the panes and fragments, wires the pager listener and registers the receiver. It then
 * creates the update handler, which takes the left fragment, and fires the upgrade check and
 * analytics calls. Replies to the upgrade check and user-info fetch both arrive in onSuccess.
 * onDestroy unregisters the receiver and clears shared session state.
 */
package com.calbedor.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.handler.ClientUpdateHandler;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.ui.fragment.LeftFragment;
import com.calbedor.game.ui.fragment.RightFragment;
import com.calbedor.game.ui.fragment.ViewPageFragment;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.Tools;
import com.calbedor.game.widget.SlidingMenu;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * activity主界面
 */
public class SlidingActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener {
    private static final String TAG = "SlidingActivity";

    /**
     * Public so other classes can drive the menu directly; assigned in initView.
     */
    public SlidingMenu mSlidingMenu;
    private LeftFragment mLeftFragment;
    private RightFragment mRightFragment;
    private ViewPageFragment mViewPageFragment;
    private ClientUpdateHandler mClientUpdateHandler;

    /**
     * Page name shared by the analytics page start and end calls so both refer to the same page.
     */
    private final String mPageName = "SlidingActivity";

    public SlidingActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        initView();

        initListener();

        initReceiver();

        // Must run after initView, because mLeftFragment is null until then.
        mClientUpdateHandler = new ClientUpdateHandler(this, mLeftFragment);

        SharedPreferencesUtils.setFirestStartApp(this);

        // The push service starts unless "autopost" in the "config" preferences is false; a
        // missing key counts as enabled.
        boolean isOpen = getSharedPreferences("config",
                Context.MODE_PRIVATE).getBoolean(
                "autopost", true);
        if (isOpen) {
            Intent push_AD = new Intent(
                    SlidingActivity.this,
                    MsgPushService.class);
            startService(push_AD);
        }

        // The reply arrives asynchronously in onSuccess under ACTION_CHECK_UPGRADE.
        MarketAPI.checkUpdate(getApplicationContext(), this);
        UmsAgent.updateOnlineConfig(mContext);
        UmsAgent.postClientData(this);
        UmsAgent.uploadLog(this);
    }

    @Override
    protected void onResume() {
        boolean hasUpgrade = getSharedPreferences("update", Context.MODE_PRIVATE).getBoolean("hasupgrade", false);
        Log.e(TAG, "============hasUpgrade=" + hasUpgrade);
        // Paired with onPageEnd in onPause, so each resumed span counts as one page visit.
        MobclickAgent.onPageStart(mPageName);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPageEnd(mPageName);
        super.onPause();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calbedor.game.userinfomodify");
        // Only senders holding the given permission can deliver this action; the receiver is
        // unregistered in onDestroy.
        registerReceiver(mUserInfoChangeReceiver, intentFilter, "com.calbedor.game.permission.USER_INFO", null);
    }

    /**
     * Refetches the profile with the token carried in the broadcast; the reply is handled in
     * onSuccess.
     */
    BroadcastReceiver mUserInfoChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calbedor.game.userinfomodify".equals(action)) {
                //修改
                MarketAPI.getUserInfo(SlidingActivity.this, SlidingActivity.this,
                        intent.getStringExtra("mc_access_token"), "gamecenter");
            }
        }
    };

    private void initView() {
        mSlidingMenu = (SlidingMenu) this.findViewById(R.id.slidingMenu);
        mSlidingMenu.setLeftView(this.getLayoutInflater().inflate(R.layout.left_frame, null));
        mSlidingMenu.setRightView(this.getLayoutInflater().inflate(R.layout.right_frame, null));
        mSlidingMenu.setCenterView(this.getLayoutInflater().inflate(R.layout.center_frame, null));

        // All three fragments go into one transaction; commit is asynchronous, so they may not be
        // attached yet when onCreate continues.
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mLeftFragment = new LeftFragment();
        t.replace(R.id.left_frame, mLeftFragment);
        mSlidingMenu.setLeftFragment(mLeftFragment);
        mRightFragment = new RightFragment();
        t.replace(R.id.right_frame, mRightFragment);
        mViewPageFragment = new ViewPageFragment();
        t.replace(R.id.center_frame, mViewPageFragment);
        t.commit();
    }

    private void initListener() {

        // The first page passes (true, false), the last (false, true) and middle pages (false,
        // false) to setCanSliding; because isFirst is tested first, a page that is both first and
        // last takes the first branch.
        mViewPageFragment.setMyPageChangeListener(new ViewPageFragment.MyPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (mViewPageFragment.isFirst()) {
                    mSlidingMenu.setCanSliding(true, false);
                } else if (mViewPageFragment.isEnd()) {
                    mSlidingMenu.setCanSliding(false, true);
                } else {
                    mSlidingMenu.setCanSliding(false, false);
                }
            }
        });
    }

    public void showLeft(int page) {
        mSlidingMenu.showLeftView();
        mViewPageFragment.mPager.setCurrentItem(page);
    }

    public void showRight() {
        mSlidingMenu.showRightView();
    }

    public void showLeft() {
        mSlidingMenu.showLeftView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the left pane but still reaches the superclass, so default handling
        // also runs.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showLeft();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last back press that showed the exit toast; starts at 0, so the first press
     * never exits.
     */
    private long mLastBackTime;

    @Override
    public void onBackPressed() {
        //已安装页进入卸载 取消
        if (mViewPageFragment.getCurrentPageIndex() == ViewPageFragment.MYGAMEPAGE) {
            // In edit status on the my-games page, back only refreshes that page and returns,
            // skipping the pane and exit logic below.
            if (mViewPageFragment.getMyGamePage() != null
                    && mViewPageFragment.getMyGamePage().isEditStatus()) {
                mViewPageFragment.getMyGamePage().refreshUI();
                return;
            }
        }
        if (mSlidingMenu.isLeftVisible()) {
            showLeft(mViewPageFragment.mPager.getCurrentItem());
        } else {
            // Two presses within 2000 ms exit: a press at t=0 shows the toast, one at t=1500 gives
            // 1500 < 2000 and exits, while one at t=2500 shows the toast again and restarts the
            // window.
            long now = System.currentTimeMillis();
            if (now - mLastBackTime < 2000) {
                MobclickAgent.onKillProcess(this);
                Tools.exitApp(app, false);
            }

            mLastBackTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.back_key_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Failures are ignored, so the left fragment keeps whatever it currently shows.
     */
    @Override
    public void onError(int method, int errorCode) {

    }

    @Override
    public void onSuccess(int method, Object data) {
        if (method == MarketAPI.ACTION_CHECK_UPGRADE) {
            mClientUpdateHandler.handleUpdate((String) data);
        }

        if (method == MarketAPI.ACTION_GET_USERINFO) {
            UserInfo userInfo = (UserInfo) data;
            // A null result is not saved, but the left fragment still redraws from stored data.
            if (userInfo != null) {
                UserManageUtil.saveUserInfo(this, userInfo);
            }
            mLeftFragment.showUserInfo();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUserInfoChangeReceiver);

        // Drops the session's installed, downloading and pre-install app references and marks the
        // app as not started.
        Session session = Session.get(mContext);
        session.mInstalledApps = null;
        session.mDownLoadingApp = null;
        session.mPreInstallApp = null;
        app.started = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login and registration are handled alike: the token from the result extras starts a
        // user-info fetch, and the left fragment redraws at once and again when onSuccess gets the
        // reply.
        if (resultCode == RESULT_OK) {
            if (requestCode == LeftFragment.REQUEST_CODE_LOGIN) {
                MarketAPI.getUserInfo(this, this, data.getExtras().getString("mc_access_token"), "gamecenter");
                mLeftFragment.showUserInfo();
            } else if (requestCode == LeftFragment.REQUEST_CODE_REGISTER) {
                MarketAPI.getUserInfo(this, this, data.getExtras().getString("mc_access_token"), "gamecenter");
                mLeftFragment.showUserInfo();
            }
        }
    }
}
