/*
 * Builds the side menu of a SlidingActivity: the user's login state, avatar, level, coins and game
 * count, badges on some rows, the version text and an update button. onCreateView binds the views
 * and click listeners and draws the user state once; onResume redraws badges, the login tip, the
 * version and the user state, and marks the page start for analytics, with onPause marking its
 * end. The login state and user fields come from the "userinfo" SharedPreferences, and the game
 * count from ProductService. Row clicks either start activities or hand work to the host activity
 * or the update handler. refreshUpgradeNew lets other code show or hide the update button.
 */
package com.calbedor.game.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbedor.game.FeedBackActivity;
import com.calbedor.game.KeleApp;
import com.calbedor.game.R;
import com.calbedor.game.SlidingActivity;
import com.calbedor.game.activity.MyAccountActivity;
import com.calbedor.game.activity.PlayerWealActivity;
import com.calbedor.game.activity.SoftwareSettingActivity;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.handler.ClientUpdateHandler;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.RegisterActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.ImageRequestCallback;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StreamUtil;
import com.calbedor.game.util.StringUtils;
import com.calbedor.sdk.ana.common.CommonUtil;
import com.umeng.analytics.MobclickAgent;

public class LeftFragment extends Fragment implements View.OnClickListener, ImageRequestCallback {

    private static final String TAG = "LeftFragment";

    /**
     * Page name given to MobclickAgent in onResume and onPause; both calls must use the same name.
     */
    private static final String mPageName = TAG;

    private View mLeftFragmentView;

    /**
     * Login and register are started through the host activity, so their results arrive at the
     * activity with these codes and not at this fragment.
     */
    public static final int REQUEST_CODE_LOGIN = 1;
    public static final int REQUEST_CODE_REGISTER = 2;
    public static final int REQUEST_CODE_INFOMODIFY = 3;

    private RelativeLayout mUserUnlogin_rl;
    private RelativeLayout mUserLogined_rl;
    private RelativeLayout mUserAvator_rl;
    private ProductService db;
    
    private ImageView mUserAvator_unlogin;

    private ImageView mUserAvator_img;
    private TextView mUserName_txt;
    private TextView mCoinCount_txt;
    private TextView mGameCount_txt;
    private ImageView mExitAccount_img;

    private TextView mFirstLoginTip_txt;

    private Button mNewVersion_btn;
    private TextView mCurrentVersion_txt;
    private ImageView mClassicsNew_img;
    private ImageView mWealNew_img;

    /**
     * Set in onCreateView from getActivity(); the host must be a SlidingActivity, or the cast
     * throws.
     */
    private SlidingActivity mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (SlidingActivity) getActivity();
        // Inflated without a parent, so no layout params come from the container.
        mLeftFragmentView = inflater.inflate(R.layout.left_fragment, null);
        db = ProductService.getInstance(mContext);
        mUserUnlogin_rl = (RelativeLayout) mLeftFragmentView.findViewById(R.id.user_unlogin);
        mUserLogined_rl = (RelativeLayout) mLeftFragmentView.findViewById(R.id.user_logined);
        mUserAvator_unlogin = (ImageView) mLeftFragmentView.findViewById(R.id.user_avator_unlogin);
        mUserAvator_rl = (RelativeLayout) mLeftFragmentView.findViewById(R.id.user_levels_rl);
        mUserAvator_img = (ImageView) mLeftFragmentView.findViewById(R.id.user_avator);
        mUserName_txt = (TextView) mLeftFragmentView.findViewById(R.id.user_name);
        mCoinCount_txt = (TextView) mLeftFragmentView.findViewById(R.id.coin_count);
        mGameCount_txt = (TextView) mLeftFragmentView.findViewById(R.id.my_game_count);
        mFirstLoginTip_txt = (TextView) mLeftFragmentView.findViewById(R.id.first_login_tip);
        mExitAccount_img = (ImageView) mLeftFragmentView.findViewById(R.id.exit_account);
        mNewVersion_btn = (Button) mLeftFragmentView.findViewById(R.id.new_version);
        mCurrentVersion_txt = (TextView) mLeftFragmentView.findViewById(R.id.current_version);
        mClassicsNew_img = (ImageView) mLeftFragmentView.findViewById(R.id.classics_new);
        mWealNew_img = (ImageView) mLeftFragmentView.findViewById(R.id.weal_new);

        mNewVersion_btn.setOnClickListener(this);
        mExitAccount_img.setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.login_btn).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.register_btn).setOnClickListener(this);
        mUserLogined_rl.setOnClickListener(this);
        mUserUnlogin_rl.setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.my_user_rl).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.user_game_rl).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.classics_rl).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.player_weal_rl).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.feedback_rl).setOnClickListener(this);
        mLeftFragmentView.findViewById(R.id.soft_setting_rl).setOnClickListener(this);
        // Draws the user state right away, so the menu is filled before the first onResume.
        showUserInfo();
        return mLeftFragmentView;
    }

    private void setClassicsNew() {
        // The badge is visible while the stored flag reads false; the classics row click calls
        // setClassicsHide, and the next onResume reads the flag again.
        if (!SharedPreferencesUtils.isShowClassicsNew(mContext)) {
            mClassicsNew_img.setVisibility(View.VISIBLE);
        } else {
            mClassicsNew_img.setVisibility(View.GONE);
        }
    }
    
    private void setWealNew() {
        // Same rule as the classics badge, using the weal flag that the weal row click sets.
        if (!SharedPreferencesUtils.isShowWealNew(mContext)) {
            mWealNew_img.setVisibility(View.VISIBLE);
        } else {
            mWealNew_img.setVisibility(View.GONE);
        }
    }
    
    private void setCurrentVersionTip() {
        String version = CommonUtil.getVersion(mContext);
        // If no version string is found, the text view keeps whatever the layout gave it.
        if (!StringUtils.isEmpty(version)) {
            mCurrentVersion_txt.setText(String.format(getString(R.string.current_version_tip), version));
        }
    }

    @Override
    public void onResume() {
        // Everything is redrawn on each resume, so changes made in other activities, such as a
        // login, show when the menu returns.
        setClassicsNew();
        setWealNew();
        setLoginNewView();
        setCurrentVersionTip();
        showUserInfo();
        MobclickAgent.onPageStart(mPageName); // 统计页面
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd(mPageName); // 保证 onPageEnd 在onPause
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login_btn:
            // Clicking login also hides the first-login tip for good.
            hideLoginNew();
            Intent loginIntent = new Intent(mContext, LogInChooseActivity.class);
            getActivity().startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
            break;
        case R.id.register_btn:
            Intent registerIntent = new Intent(mContext, RegisterActivity.class);
            getActivity().startActivityForResult(registerIntent, REQUEST_CODE_REGISTER);
            break;
        case R.id.my_user_rl:
            // The account screen opens only while the left menu is visible, so a click on this row
            // does nothing when the menu is hidden.
            if(((SlidingActivity)getActivity()).mSlidingMenu.isLeftVisible()){
                Intent coinIntent = new Intent(mContext,MyAccountActivity.class);
                getActivity().startActivity(coinIntent);
            }
            break;
        case R.id.user_game_rl:
            // Asks the host to switch to the my-game page instead of opening a new activity.
            mContext.showLeft(ViewPageFragment.MYGAMEPAGE);
            break;
        case R.id.classics_rl:
            // Hides the badge flag before leaving, so the badge is gone when this fragment
            // resumes.
            SharedPreferencesUtils.setClassicsHide(mContext);
            // This row always opens the same special page; the id goes in a Bundle and is read
            // under the key "uid", as focus clicks do.
            String uid = "SG_433FDQS4B270V";
            Intent classicsIntent = new Intent(mContext,SpecialPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("uid", uid);
            classicsIntent.putExtra("download_click_path", "leftfragment_classics_download");
            classicsIntent.putExtras(bundle);
            mContext.startActivity(classicsIntent);
            break;
        case R.id.player_weal_rl:
            SharedPreferencesUtils.setWealNewHide(mContext);
            Intent wealIntent = new Intent(mContext,PlayerWealActivity.class);
            mContext.startActivity(wealIntent);
            break;
        case R.id.feedback_rl:
            Intent feedbackIntent = new Intent(mContext,FeedBackActivity.class);
            startActivity(feedbackIntent);
            break;
        case R.id.soft_setting_rl:
            Intent setIntent = new Intent(mContext,SoftwareSettingActivity.class);
            getActivity().startActivity(setIntent);
            break;
        case R.id.new_version:
            ClientUpdateHandler handler = new ClientUpdateHandler(mContext, this);
            // Message code 1 shows the update dialog with what the last check stored; the button is
            // only shown after a check found a newer version. This fragment gets the badge.
            int ACTION_UPDATE = 1;
            handler.sendEmptyMessage(ACTION_UPDATE);
            break;
        case R.id.exit_account:
            // Logs out and redraws at once, so the logged-out panel appears without waiting for a
            // resume.
            UserManageUtil.logout(mContext);
            showUserInfo();
            break;
        }
    }

    private boolean isDownloading() {
        // Reads the download state held by the application object.
        KeleApp app = (KeleApp) getActivity().getApplication();
        return app.isDownloading();
    }

    /**
     * Upper bounds, exclusive, of each level band used by getLevelId.
     */
    private static final int LEVEL1 = 4;
    private static final int LEVEL2 = 11;
    private static final int LEVEL3 = 21;
    private static final int LEVEL4 = 31;
    private static final int LEVEL5 = 41;
    
    /**
     * Maps a level to a badge: below 4 wood, 4 to 10 iron, 11 to 20 copper, 21 to 30 silver, 31 to
     * 40 golden, and 41 or more back to wood. For example, level 15 fails the first two tests and
     * passes level < 21, so it gets copper.
     */
    private int getLevelId(int level) {
        int id = 0;
        if (level < LEVEL1) {
            id = R.drawable.level_wood_1;
        } else if (level < LEVEL2) {
            id = R.drawable.level_iron_2;
        } else if (level < LEVEL3) {
            id = R.drawable.level_copper_3;
        } else if (level < LEVEL4) {
            id = R.drawable.level_silver_4;
        } else if (level < LEVEL5) {
            id = R.drawable.level_golden_5;
        } else {
            id = R.drawable.level_wood_1;
        }

        return id;
    }

    /**
     * The presence of a "token" key alone decides the logged-in view. A stored avatar path is used
     * as a local file if it exists, and is downloaded otherwise, with failures handled in
     * getImageFailed. An empty or missing avatar gives the default head. The level badge is only
     * set when "level" is stored. Username and coins default to "" and 0.
     */
    public void showUserInfo() {
        SharedPreferences sp = mContext.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        if (sp.contains("token")) {
            if (sp.contains("avatar_url")) {
                String avatarUrl = sp.getString("avatar_url", null);
                if (!TextUtils.isEmpty(avatarUrl)) {
                    if (StreamUtil.isLocalPicExit(avatarUrl)) {
                        mUserAvator_img.setImageBitmap(StreamUtil.fitSizeImg(avatarUrl));
                    } else {
                        ImageUtils.downloadAvatar(getActivity(), avatarUrl, mUserAvator_img, this);
                    }
                } else {
                    mUserAvator_img.setImageResource(R.drawable.user_head_default);
                }
            } else {
                mUserAvator_img.setImageResource(R.drawable.user_head_default);
            }

            if (sp.contains("level")) {
                int level = sp.getInt("level", 1);
                mUserAvator_rl.setBackgroundResource(getLevelId(level));
            }
            mGameCount_txt.setText("" + db.getMyGameCount());
            mUserUnlogin_rl.setVisibility(View.GONE);
            mUserLogined_rl.setVisibility(View.VISIBLE);
            mExitAccount_img.setVisibility(View.VISIBLE);
            mUserName_txt.setText(sp.getString("username", ""));
            mCoinCount_txt.setText("" + sp.getInt("coin", 0));
        } else {
            mUserLogined_rl.setVisibility(View.GONE);
            mUserUnlogin_rl.setVisibility(View.VISIBLE);
            mExitAccount_img.setVisibility(View.GONE);
            mUserAvator_unlogin.setBackgroundResource(R.drawable.user_head_default);
        }
    }

    @Override
    public void getImageSuccess(int requestCode, Object ret) {
    }

    @Override
    public void getImageFailed(int requestCode, int errCode) {
        // A failed avatar download falls back to the default head picture.
        mUserAvator_img.setImageResource(R.drawable.user_head_default);
    }

    /**
     * Visibility is only changed when it differs from the wanted state.
     */
    public void refreshUpgradeNew(boolean isShowNewIcon) {
        if (isShowNewIcon) {
            if (View.VISIBLE != mNewVersion_btn.getVisibility())
                mNewVersion_btn.setVisibility(View.VISIBLE);
        } else {
            if (View.GONE != mNewVersion_btn.getVisibility())
                mNewVersion_btn.setVisibility(View.GONE);
        }
    }
    
    private void hideLoginNew() {
        // Acts only while the tip is showing, so the flag is written at most once per visible tip;
        // the write runs on a new thread off the UI thread.
        if (mFirstLoginTip_txt.getVisibility() == View.VISIBLE) {
            mFirstLoginTip_txt.setVisibility(View.GONE);

            // 开启线程持久化首次登陆的标记
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferencesUtils.setLoginHideStatus(getActivity());
                }
            }).start();
        }
    }
    
    private void hideCoinNew() {
        
    }
    
    private void setMyCoinNewView() {
        
    }
    
    private void setLoginNewView() {
        // Same inverted test as the badges: the tip shows while the stored flag reads false, and
        // hideLoginNew stores the flag when login is clicked.
        if (!SharedPreferencesUtils.isShowLoginNew(getActivity())) {
            mFirstLoginTip_txt.setVisibility(View.VISIBLE);
        } else {
            mFirstLoginTip_txt.setVisibility(View.GONE);
        }
    }
    
}
