/*
 * Shows one game's detail page and moves its single install button through download, unzip,
 * install and open states. The product arrives as a serialized intent extra and fills the header,
 * description, screenshots and comments. Asynchronous requests fill the related-games grid and
 * user info through the ApiRequestListener callbacks. The activity observes the shared Session,
 * and update() turns status objects and strings from elsewhere into messages for mHandler, which
 * swaps the button's background and click listener on the main thread. Download state is saved
 * through ProductService and re-read in onResume by updateStatus, which asks the downloads
 * provider for the file path and status.
 */
package com.calbedor.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.listener.ScreenShotOnPageChangeListener;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.Comment;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.modle.RelatedGame;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.usermanage.LogInChooseActivity;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.DialogUtil;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.widget.GoodGameGridView;
import com.calbedor.game.widget.RelatedGameAdapter;
import com.calbedor.game.widget.ScreenShotViewPageAdapter;
import com.calbedor.game.widget.ScrollViewOverWrite;
import com.calbedor.providers.DownloadManager;
import com.calbedor.providers.downloads.Downloads;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements four callback interfaces so that network results, related-grid taps, Session
 * notifications and view clicks all arrive in this one class.
 */
public class ProductInfoActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener, AdapterView.OnItemClickListener, Observer, View.OnClickListener {
    /**
     * Request code for the login chooser; onActivityResult matches it to fetch user info and then
     * open the comment editor.
     */
    public final static int REQUEST_CODE_LOGIN = 1;
    private static final String TAG = "ProductInfoActivity";
    /**
     * Request code for AddCommentActivity; a successful result is prepended to the local comment
     * list instead of reloading from the server.
     */
    private static final int SEND_COMMENT_REQUEST = 0;
    /**
     * Handler message codes for button states. They share the what-space with the literal codes 1,
     * 2, 3 and 6 used inside mHandler, so a new code must avoid all of them.
     */
    private static final int STATUS_INSTALLED_COMPLETE = 5;
    private static final int STATUS_PREINSTALL = 7;
    private static final int STATUS_UNZIPING = 9;
    /**
     * Registered as an observer in initData and removed in onDestroy; also supplies the
     * downloading and installed package lists.
     */
    private Session session;
    /**
     * Two fetchers are made in initData: one at 300x460 for icons, screenshots and related games,
     * one at 100x100 for comment avatars. Both pause in onPause and close in onDestroy.
     */
    private ImageFetcher mImageFetcher;
    private ImageFetcher mAvatorImageFetcher;
    /**
     * Product read from the launching intent under extra.product.detail; initData also puts it
     * into rankList.
     */
    private ProductDetail mProduct;
    private ImageView app_install_image;
    private ProgressBar progressBar;
    /**
     * Comment total from the product. count holds comments added during this visit, and the shown
     * total is always totalCommentsCount + count.
     */
    private int totalCommentsCount = 0;
    private DataEngine dataEngine;
    private TextView app_conment_lable;
    private ImageView writeConment;
    private List<Comment> commentList = new ArrayList<Comment>();
    private GoodGameGridView mRelatedGameView;
    private RelatedGameAdapter mRelatedGameAdapter;
    private ArrayList<RelatedGame> mRelatedGameList;
    /**
     * Holds the product added in initData; download messages and setDownloadStatus index it with
     * position 0.
     */
    private ArrayList<ProductDetail> rankList = new ArrayList<ProductDetail>();
    private LinearLayout commentLinearLayout;
    private AnimationDrawable downloadingAnim;
    /**
     * Filled from Session.getDownloadingApp() in initData; checked when choosing the button state
     * and updated by update() and mHandler.
     */
    private List<String> mDownLoadingApp;
    private List<String> mPreInstallApp;
    private int count = 0;
    /**
     * True while the collapsed description is showing; the more button flips it after each tap.
     */
    private boolean mIsShortDescription = true;
    /**
     * Lets the pre-draw measurement of the description run on the first pass only.
     */
    private boolean isInit = false;
    /**
     * Set once the game is found installed; updateStatus skips its provider lookup while it is
     * true.
     */
    private boolean isInstall = false;
    protected LinearLayout mList;
    private LinearLayout errorLL;
    private ScrollViewOverWrite allLL;
    private LinearLayout mInnerView;
    private TextView alias;
    private TextView app_all_conment_1, conmentText;

    /**
     * Source tag from the intent. It is sent as the analytics label and appended to the download
     * URL as the type parameter.
     */
    private String mDownloadClickPath;
    /**
     * Time of the last accepted click. One value is shared by the debounce checks (500 ms for
     * download, install and search, 2000 ms for writing a comment), so an accepted tap on one
     * control also blocks the others for that window.
     */
    private long mTime;

    private RelativeLayout mRelatedGame_rl;
    private ProductService productService;
    /**
     * Single record reused by every download: the worker thread overwrites its fields and saves it
     * through productService.
     */
    DownLoadManagerInfo info;
    /**
     * Single status record reused by the download thread and by mHandler's finished case; each
     * write overwrites the previous values before save or update.
     */
    private DownLoadStauts stauts;
    private LinearLayout mScreenShot_ll;
    private ViewPager mScreenShortViewPager;
    private RadioGroup mScreenShortRadioGroup;

    private TextView bonusView;
    private RelativeLayout reTitle;
    private RelativeLayout searchBar;
    private EditText serchword;

    /**
     * Main-thread state machine for the install button: what 1 starts a download, 6 records the
     * package as downloading, 3 marks a download finished, 2 shows the downloading animation,
     * STATUS_INSTALLED_COMPLETE turns it into an open button, STATUS_PREINSTALL into an install
     * button and STATUS_UNZIPING into the unzip animation.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // 设置gif图片开始 show
                    app_install_image.setBackgroundResource(R.anim.downloading);
                    // The background was just set from an animation resource, so it is read back
                    // as an AnimationDrawable and started before the storage check.
                    downloadingAnim = (AnimationDrawable) app_install_image.getBackground();
                    downloadingAnim.start();
                    // Index into rankList; every sender in this class passes 0.
                    final int pos = msg.getData().getInt("position");
                    // The file goes to a public external directory, so the download only starts
                    // with mounted storage; otherwise a toast shows and the animation started
                    // above keeps running.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        // Enqueueing and database writes run on a new thread. The thread's first
                        // act posts what 6, so the Session downloading list is changed on the main
                        // thread, not here.
                        new Thread() {
                            public void run() {
                                Message msg = Message.obtain();
                                msg.what = 6;
                                Bundle b = new Bundle();
                                b.putInt("position", pos);
                                msg.setData(b);
                                mHandler.sendMessage(msg);

                                // Assigns the inherited field from BaseActivity's
                                // getDownloadManagerFromInt inside the worker; dataEngine.init
                                // received whatever value the field held during initData.
                                mDownloadManager = getDownloadManagerFromInt();

                                // URL is the product file path plus a type query with the click
                                // path; with click path "rank" it ends in "?type=rank", and with
                                // no path in the intent it ends in "?type=". The result then goes
                                // through BaseActivity.getFinalUrl.
                                String url = rankList.get(pos)
                                        .getFilePath() + "?type=" + mDownloadClickPath;
                                Uri srcUri = Uri
                                        .parse(BaseActivity.getFinalUrl(url));
                                DownloadManager.Request request = new DownloadManager.Request(
                                        srcUri);
                                request.setDestinationInExternalPublicDir(
                                        "/calbedor/game",
                                        "/");
                                request.setTitle(rankList.get(pos)
                                        .getName());
                                // The id returned by enqueue links the saved DownLoadManagerInfo
                                // and DownLoadStauts rows to the provider row that getApkUrl reads
                                // later by _id.
                                long fileid = mDownloadManager.enqueue(
                                        ProductInfoActivity.this, request, rankList.get(pos)
                                                .getPid());
                                info.setFilenameid(fileid);
                                info.setUrl(rankList.get(pos)
                                        .getIconUrl());
                                info.setPackage_name(rankList.get(pos).getPackageName());
                                info.setItemName(rankList.get(pos).getName());
                                productService.saveDownloadManager(info);
                                // The file path is stored only when the request reports a file
                                // URI; the last segment of the source URL is appended to that
                                // URI's path.
                                if (request.getFileUri() != null) {
                                    stauts.setFilePath(request.getFileUri()
                                            .getPath() + srcUri.getLastPathSegment());
                                }
                                // Status 0 is the value update() treats as downloading; mHandler's
                                // case 3 later rewrites the same record to status 1.
                                stauts.setPackage_name(mProduct
                                        .getPackageName());
                                stauts.setUrl(mProduct.getFilePath());
                                stauts.setStatus(0);
                                stauts.setPostion(pos);
                                stauts.setFilenameid(fileid);
                                productService.save(stauts);
                            }
                        }.start();

                    } else {
                        Toast.makeText(mContext,
                                getResources().getString(R.string.no_sdcard),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Runs on the main thread for the worker's first message, adding the product's
                // package to the Session downloading list.
                case 6:
                    int position = msg.getData().getInt("position");
                    session.addDownloadingApp(rankList.get(position).getPackageName());
                    break;
                // Download finished: the button reverts to the download icon and drops the package
                // from the downloading list, the stored status becomes 1 with the reported
                // download id, and dataEngine queries that id.
                case 3:
                    app_install_image.setClickable(true);
                    app_install_image
                            .setBackgroundResource(R.drawable.load_icon_for_detail_load);
                    progressBar.setVisibility(View.GONE);
                    int finishedPosition = msg.getData().getInt("position");
                    Log.i("other", "-------------------------" + finishedPosition);
                    long downloadId = msg.getData().getLong("file");
                    Log.i("anzhuan", "---------" + downloadId);

                    mPreInstallApp.add(mProduct.getPackageName());
                    mDownLoadingApp.remove(mProduct.getPackageName());

                    stauts.setPostion(finishedPosition);
                    stauts.setStatus(1);
                    stauts.setPackage_name(mProduct.getPackageName());
                    stauts.setFilenameid(downloadId);
                    productService.update(stauts);
                    dataEngine.queryDownloadStatus(downloadId, mContext);
                    break;
                // Installed: the button turns into an open button whose tap may award a bonus,
                // logs a start event and launches the game.
                case STATUS_INSTALLED_COMPLETE:
                    if (app_install_image != null) {
                        isInstall = true;
                        app_install_image.setClickable(true);
                        app_install_image
                                .setBackgroundResource(R.drawable.load_icon_for_detail_open);
                        app_install_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After a bonus animation the launch waits 1000 ms; with the daily
                                // bonus already at its maximum, delay stays 0 and the launch is
                                // posted at once.
                                int delay = 0;
                                try {
                                    if (!UserManageUtil.isMaxBonusToday(mContext, Constants.USERACTION_OPENGAME)) {
                                        UserManageUtil.showBonusAnimation(mContext, bonusView, Constants.USERACTION_OPENGAME, 2);
                                        delay = 1000;
                                    }

                                    // The analytics label is the package name; the login token
                                    // stays out of it.
                                    String label = mProduct.getPackageName();
                                    MobclickAgent.onEvent(mContext, "startgame", label);
                                    //友盟统计启动游戏
                                    UmsAgent.onEvent(mContext, "startgame", label);

                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            PackageManager pm = mContext.getPackageManager();
                                            Intent intent = new Intent();
                                            try {
                                                // getLaunchIntentForPackage gives null when the
                                                // package has no launcher entry; any failure in the
                                                // launch is logged and resets the button through
                                                // setDownloadStatus.
                                                intent = pm.getLaunchIntentForPackage(mProduct.getPackageName());
                                                mContext.startActivity(intent);
                                            } catch (Exception e) {
                                                Log.i("other", e.toString());
                                                setDownloadStatus();
                                            }

                                        }
                                    }, delay);
                                } catch (Exception e) {
                                    Log.i("other", e.toString());
                                    ProductInfoActivity.this.app_install_image.setClickable(true);
                                    app_install_image.setBackgroundResource(R.drawable.load_icon_for_detail_load);
                                    app_install_image.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            if ((System.currentTimeMillis() - mTime) >= 500) {
                                                mTime = System.currentTimeMillis();
                                                if (!HttpUtils.isNetworkAvailable(mContext)) {
                                                    Toast.makeText(mContext, R.string.no_net_msg,
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Message msg = mHandler
                                                            .obtainMessage();
                                                    msg.what = 1;
                                                    Bundle b = new Bundle();
                                                    b.putInt("position", 0);
                                                    msg.setData(b);
                                                    mHandler.sendMessage(msg);
                                                }

                                            }
                                        }

                                    });
                                }

                            }
                        });

                    }
                    break;
                // Downloading: tapping opens the download list, and the downloading animation
                // runs. update() sends this when a status 0 for this product's package arrives.
                case 2:
                    app_install_image.setClickable(true);
                    app_install_image
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    //添加友盟统计点击下载管理按钮数量
                                    MobclickAgent.onEvent(ProductInfoActivity.this, "download_list_action", "product_detail");
                                    //友盟统计
                                    UmsAgent.onEvent(ProductInfoActivity.this, "download_list_action", "product_detail");
                                    Intent i = new Intent(
                                            ProductInfoActivity.this,
                                            DownloadListActivity.class);
                                    startActivity(i);

                                }
                            });
                    app_install_image
                            .setBackgroundResource(R.anim.downloading);
                    downloadingAnim = (AnimationDrawable) app_install_image
                            .getBackground();
                    downloadingAnim.start();
                    break;
                case STATUS_PREINSTALL:
                    setPreInstallStatus();
                    break;
                case STATUS_UNZIPING:
                    startUnzipAnimation();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The Enter key opens the search screen with the typed word under the extra "world"; empty
     * text or a press within 500 ms of the last accepted click is ignored. Returning false leaves
     * the key event to other handlers.
     */
    private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                String keyword = serchword.getText().toString();
                if (!TextUtils.isEmpty(keyword) && (System.currentTimeMillis() - mTime) >= 500) {
                    mTime = System.currentTimeMillis();
                    Intent intent = new Intent(ProductInfoActivity.this, MySearchGameActivity.class);
                    intent.putExtra("world", keyword);
                    startActivity(intent);
                }
            }
            return false;
        }
    };

    /**
     * Swaps the button to the unzip animation. A running download animation is stopped first, so
     * downloadingAnim afterwards refers only to the new one, which onPause and onResume then
     * control.
     */
    private void startUnzipAnimation() {
        if (app_install_image != null) {
            app_install_image
                    .setBackgroundResource(R.anim.unziping);
            if (downloadingAnim != null && downloadingAnim.isRunning()) {
                downloadingAnim.stop();
                downloadingAnim = null;
            }
            downloadingAnim = (AnimationDrawable) app_install_image
                    .getBackground();
            downloadingAnim.start();
        }
    }

    /**
     * Session callback handling four kinds of data. A DownLoadStauts with status 0 for this
     * product marks it downloading. A slash-free string is either an unzip marker or an installed
     * package name. Strings with "/del" or "/refresh" carry a package name before the last slash.
     * The delete branch edits the button directly; the others go through mHandler.
     */
    public void update(Observable observable, Object data) {
        if ((data instanceof DownLoadStauts) && data != null) {
            DownLoadStauts stauts = (DownLoadStauts) data;
            String packageName = stauts.getPackage_name();
            if (stauts != null && stauts.getStatus() == 0 && packageName != null
                    && mProduct != null && packageName.equals(mProduct.getPackageName())) {
                // The contains check keeps repeated status events from adding the same package
                // twice.
                if (!mDownLoadingApp.contains(packageName)) {
                    mDownLoadingApp.add(stauts.getPackage_name());
                }
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                Bundle b = new Bundle();
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        } else if (data instanceof String && !((String) data).contains("/")) {
            String packageName = (String) data;
            if (StringUtils.isEmpty(packageName)) {
                return;
            }
            if (packageName.equals("unzip_start")) {
                Message msg = mHandler.obtainMessage();
                msg.what = STATUS_UNZIPING;
                mHandler.sendMessage(msg);
            } else if (packageName.equals("unzip_completed")) {
                Message msg = mHandler.obtainMessage();
                msg.what = STATUS_PREINSTALL;
                mHandler.sendMessage(msg);
            } else if (packageName != null && mProduct != null
                    && packageName.equals(mProduct.getPackageName())) {
                if (mDownLoadingApp.contains(packageName)) {
                    mDownLoadingApp.remove(packageName);
                }
                db.deleteDownloadPackage(packageName);
                Message msg = mHandler.obtainMessage();
                msg.what = STATUS_INSTALLED_COMPLETE;
                mHandler.sendMessage(msg);
            }


        } else if (data instanceof String && data != null && ((String) data).contains("/del")) {
            String packageName = (String) data;
            packageName = packageName.substring(0, packageName.lastIndexOf("/"));
            if (mProduct != null && packageName.equals(mProduct.getPackageName())) {
                app_install_image.setClickable(true);
                app_install_image
                        .setBackgroundResource(R.drawable.load_icon_for_detail_load);
                app_install_image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = mHandler
                                .obtainMessage();
                        msg.what = 1;
                        Bundle b = new Bundle();
                        b.putInt("position", 0);
                        msg.setData(b);
                        mHandler.sendMessage(msg);
                    }

                });
            }
        } else if (data instanceof String && data != null && ((String) data).contains("/refresh")) {
            String packageName = (String) data;
            packageName = packageName.substring(0, packageName.lastIndexOf("/"));
            if (packageName != null && mProduct != null
                    && packageName.equals(mProduct.getPackageName())) {
                if (mDownLoadingApp.contains(packageName)) {
                    mDownLoadingApp.remove(packageName);
                }

                Message msg = mHandler.obtainMessage();
                msg.what = STATUS_PREINSTALL;
                mHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail);
        initData();
        initView();
        initTopBar(mProduct);
        initConmentInfo(mProduct);
        initProductInfo(mProduct);
        saveUserActionInfo();
    }

    private void initData() {
        getIntentData();
        if (mProduct != null) {
            rankList.add(mProduct);
        }

        // Observer registration here is paired with deleteObserver in onDestroy.
        productService = ProductService.getInstance(this);
        session = Session.get(this);
        session.addObserver(this);
        mDownLoadingApp = session.getDownloadingApp();
        stauts = new DownLoadStauts();
        info = new DownLoadManagerInfo();
        dataEngine = DataEngine.getInstance();
        // dataEngine.init receives the inherited mDownloadManager as it is at this point, before
        // the download thread assigns it.
        dataEngine.init(mContext, mDownloadManager);
        // Arguments are the target width, height and placeholder drawable for each fetcher.
        mImageFetcher = Utils.getImageFetcher(this, 300, 460, R.drawable.banner_loading_square);
        mAvatorImageFetcher = Utils.getImageFetcher(this, 100, 100, R.drawable.user_head_default);

        // Related games are requested right away; the answer arrives in onSuccess or onError with
        // ACTION_GET_RELATEDGAME.
        MarketAPI.getRelatedGameWithUID(this, this, mProduct.getPid());
    }

    private void initView() {
        findViewById(R.id.mserch).setOnClickListener(this);
        findViewById(R.id.back_icon).setOnClickListener(this);
        findViewById(R.id.download_manager).setOnClickListener(this);

        ((TextView) findViewById(R.id.title_txt)).setText(R.string.game_detail);

        mScreenShot_ll = (LinearLayout) findViewById(R.id.screenshot_ll);
        mScreenShortViewPager = (ViewPager) findViewById(R.id.screen_short_viewpager);
        mScreenShortRadioGroup = (RadioGroup) findViewById(R.id.screen_short_radiogroup);

        mRelatedGame_rl = (RelativeLayout) findViewById(R.id.related_game_rl);
        mRelatedGameView = (GoodGameGridView) findViewById(R.id.related_game);
        // A ColorDrawable of 0 is fully transparent, so the grid shows no selection highlight.
        mRelatedGameView.setSelector(new ColorDrawable(0));
        mRelatedGameView.setOnItemClickListener(this);

        writeConment = (ImageView) findViewById(R.id.writeConment);
        writeConment.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);
        errorLL = (LinearLayout) findViewById(R.id.error);
        allLL = (ScrollViewOverWrite) findViewById(R.id.all);
        mInnerView = (LinearLayout) findViewById(R.id.inner_view);
        alias = (TextView) findViewById(R.id.alias);
        conmentText = (TextView) findViewById(R.id.app_loolup_all_conment);
        conmentText.setOnClickListener(this);
        bonusView = (TextView) findViewById(R.id.bonusTip);
    }

    /**
     * Logs a detail-page view under the product id to both analytics agents; nothing is sent
     * without a product.
     */
    private void saveUserActionInfo() {
        if (mProduct != null) {
            String label = mProduct.getPid();
            //统计游戏详情页曝光率
            MobclickAgent.onEvent(this, "game_detail", label);
            //友盟统计用户行为：游戏详情页曝光率
            UmsAgent.onEvent(this, "game_detail", label);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        mProduct = (ProductDetail) intent.getSerializableExtra("extra.product.detail");
        mDownloadClickPath = intent.getStringExtra("download_click_path");
        // A missing click path becomes empty so the download URL gets "?type=" rather than
        // "?type=null" and uploadDownloadAction can call isEmpty safely.
        if (mDownloadClickPath == null) {
            mDownloadClickPath = "";
        }
    }

    /**
     * Fills the header and picks the first button state in priority order: downloading,
     * pre-install, installed, else download. The first match wins, so a package listed both as
     * downloading and installed shows as downloading.
     */
    private void initTopBar(final ProductDetail productDetail) {
        if (productDetail != null) {
            app_install_image = (ImageView) findViewById(R.id.app_install_image);
            ImageView app_image = (ImageView) findViewById(R.id.app_image);
            TextView app_name = (TextView) findViewById(R.id.app_name);
            ImageView app_rank_iamge = (ImageView) findViewById(R.id.app_rank_iamge);
            TextView app_developer = (TextView) findViewById(R.id.developer);
            app_conment_lable = (TextView) findViewById(R.id.app_conment_lable);

            alias.setText(productDetail.alias);
            TextView app_size = (TextView) findViewById(R.id.app_size);
            app_size.setText(StringUtils.formatSize(productDetail.getAppSize()));

            // The same 100x100 scaled icon URL is stored as the view's tag and passed to the
            // fetcher.
            app_image.setTag(StringUtils.getScaledImageUrl(productDetail.getIconUrl(), 100, 100));
            mImageFetcher.loadImage(StringUtils.getScaledImageUrl(productDetail.getIconUrl(), 100, 100), app_image, 7);

            if (mDownLoadingApp != null && mDownLoadingApp.contains(productDetail.getPackageName())) {
                app_install_image.setClickable(true);
                app_install_image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //添加友盟统计点击下载管理按钮数量
                        MobclickAgent.onEvent(ProductInfoActivity.this, "download_list_action", "product_detail");
                        //友盟统计
                        UmsAgent.onEvent(ProductInfoActivity.this, "download_list_action", "product_detail");
                        Intent i = new Intent(ProductInfoActivity.this,
                                DownloadListActivity.class);
                        startActivity(i);

                    }
                });
                app_install_image.setBackgroundResource(R.anim.downloading);
                downloadingAnim = (AnimationDrawable) app_install_image.getBackground();
                downloadingAnim.start();
            } else if (mPreInstallApp != null && mPreInstallApp.contains(productDetail.getPackageName())) {
                app_install_image.setClickable(true);
                app_install_image.setBackgroundResource(R.drawable.load_icon_for_detail_load);
                app_install_image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!HttpUtils.isNetworkAvailable(mContext)) {
                            Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            if (!UserManageUtil.isMaxBonusToday(mContext, Constants.USERACTION_DOWNLOADNGAME)) {
                                UserManageUtil.showBonusAnimation(mContext, bonusView, Constants.USERACTION_DOWNLOADNGAME, 2);
                            }
                            Message msg = mHandler.obtainMessage();
                            msg.what = 1;
                            Bundle b = new Bundle();
                            b.putInt("position", 0);
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                        }
                    }
                });

            } else if (session.getInstalledApps().contains(productDetail.getPackageName())) {
                isInstall = true;
                app_install_image.setClickable(true);
                app_install_image.setBackgroundResource(R.drawable.load_icon_for_detail_open);
                app_install_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int delay = 0;
                        if (!UserManageUtil.isMaxBonusToday(mContext, Constants.USERACTION_OPENGAME)) {
                            UserManageUtil.showBonusAnimation(mContext, bonusView, Constants.USERACTION_OPENGAME, 2);
                            delay = 1000;
                        }
                        String label = mProduct.getPackageName();
                        //统计启动游戏个数
                        MobclickAgent.onEvent(mContext, "startgame", label);
                        //友盟统计启动游戏
                        UmsAgent.onEvent(mContext, "startgame", label);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                PackageManager pm = mContext.getPackageManager();
                                Intent intent = new Intent();
                                try {
                                    intent = pm.getLaunchIntentForPackage(productDetail.getPackageName());
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    Log.i("other", e.toString());
                                }

                            }
                        }, delay);

                    }
                });
            } else {
                setDownloadStatus();
            }


            app_name.setText(productDetail.getName());
            app_developer.setText(String.format(getResources().getString(R.string.developer), productDetail.getDeveloper()));

            // A missing score counts as 60. Scores map to five images in bands of 20: up to 20 the
            // first, 21–40 the second, up to 81–100 the fifth; 55 shows the third, and above 100
            // no image is set.
            String score = productDetail.getScore();
            if (score == null) {
                score = "60";
            }
            int rank = new Integer(score);
            if (rank <= 20) {
                app_rank_iamge.setImageResource(R.drawable.comment_score1_v1);
            } else if (rank <= 40) {
                app_rank_iamge.setImageResource(R.drawable.comment_score2_v1);
            } else if (rank <= 60) {
                app_rank_iamge.setImageResource(R.drawable.comment_score3_v1);
            } else if (rank <= 80) {
                app_rank_iamge.setImageResource(R.drawable.comment_score4_v1);
            } else if (rank <= 100) {
                app_rank_iamge.setImageResource(R.drawable.comment_score5_v1);
            }
            // The header label always uses the product's own count; only app_all_conment_1 later
            // adds comments written during this visit.
            String str = String.format(getResources().getString(R.string.total_comments_info), "" + productDetail.getCommentsCount());
            app_conment_lable.setText(str);
        }
    }

    /**
     * Looks up the stored download id for the package and asks dataEngine to query its status, on
     * a new thread; an empty package name does nothing.
     */
    private void installApk(final String packageName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "=========================" + packageName);
                if (!StringUtils.isEmpty(packageName)) {
                    long downloadId = productService.findNameId(packageName);
                    dataEngine
                            .queryDownloadStatus(downloadId, ProductInfoActivity.this);
                }
            }

        }).start();
    }

    /**
     * Compares the device level from preferences, with every "l" removed, against the game's
     * level. For stored "l3" and game level 4, 3 <= 4 gives true and the download starts; for game
     * level 2 it gives false and setDownloadStatus shows the level dialog instead.
     */
    private boolean isShowLevelTip(int gameLevel) {
        String phoneLevel = SharedPreferencesUtils.getModeLevel(this);

        phoneLevel = phoneLevel.replace("l", "");

        if (Integer.parseInt(phoneLevel) <= gameLevel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Logs the download source, then sends what 1 for position 0 so mHandler starts the download;
     * it is public and this activity is also passed to DialogUtil.showLevelTipDialog.
     */
    public void startDownload() {
        uploadDownloadAction();
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("position", 0);
        msg.setData(b);
        mHandler.sendMessage(msg);
    }

    private void uploadDownloadAction() {
        // Only sources supplied by the intent are logged; an empty path sends nothing.
        if (!mDownloadClickPath.isEmpty()) {
            //友盟统计详情页点击下载统计
            UmsAgent.onEvent(this, "download_action", mDownloadClickPath);
            MobclickAgent.onEvent(this, "download_action", mDownloadClickPath);
        }
    }

    /**
     * Each focus change re-applies the downloading look and a download-list click handler when the
     * product is in the downloading list, restarting the animation after returning from another
     * screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mDownLoadingApp != null && mDownLoadingApp.contains(mProduct.getPackageName())) {
            app_install_image.setClickable(true);
            app_install_image.setBackgroundResource(R.anim.downloading);
            app_install_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            ProductInfoActivity.this,
                            DownloadListActivity.class);
                    startActivity(intent);

                }
            });
            downloadingAnim = (AnimationDrawable) app_install_image.getBackground();
            downloadingAnim.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending fetches are told to exit early and caches are flushed while the page is hidden;
        // onResume turns early exit off again.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();

        mAvatorImageFetcher.setPauseWork(false);
        mAvatorImageFetcher.setExitTasksEarly(true);
        mAvatorImageFetcher.flushCache();
        // The animation is stopped but kept in the field so onResume can restart it.
        if (downloadingAnim != null && downloadingAnim.isRunning()) {
            downloadingAnim.stop();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Button state is rebuilt from stored data before image loading resumes.
        updateStatus();
        mImageFetcher.setExitTasksEarly(false);
        mAvatorImageFetcher.setExitTasksEarly(false);
        if (downloadingAnim != null) {
            downloadingAnim.start();
        }
    }

    /**
     * Rebuilds the button when the product is neither installed nor downloading. With stored
     * status 1 and a provider path: a missing file means download again, provider status 200 means
     * install, 198 means the unzip animation, and other values leave the button as it is. With
     * status 1 but no path, an installed package turns to open; every other case becomes download.
     */
    private void updateStatus() {
        if (productService != null && mProduct != null && !isInstall && mDownLoadingApp != null && !mDownLoadingApp.contains(mProduct.getPackageName())) {
            DownLoadStauts downloadStatus = productService.findDownloadStatus(mProduct.getPackageName());
            long downloadId = downloadStatus.getFilenameid();
            int downloadState = downloadStatus.getStatus();
            // getApkUrl returns two elements: the cleaned file path, empty when no row is found,
            // and the provider status, 0 when no row is found.
            Object[] apkInfo = getApkUrl(downloadId);
            String apkUrl = (String) apkInfo[0];
            int status = (Integer) apkInfo[1];

            if (1 == downloadState) {
                if (!StringUtils.isEmpty(apkUrl)) {
                    File file = new File(apkUrl);
                    if (!file.exists()) {
                        setDownloadStatus();
                    } else {
                        if (200 == status) {
                            setPreInstallStatus();
                        } else if (198 == status) {
                            startUnzipAnimation();
                        }
                    }
                } else if (session.getInstalledApps().contains(mProduct.getPackageName())) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = STATUS_INSTALLED_COMPLETE;
                    mHandler.sendMessage(msg);
                } else {
                    setDownloadStatus();
                }
            } else {
                setDownloadStatus();
            }
        }
    }

    /**
     * Reads the _data path and status of the provider row whose _id equals the download id. Any
     * exception is printed and the defaults stand; the cursor is closed in finally whenever one
     * was opened.
     */
    private Object[] getApkUrl(long downloadId) {
        String apkUrl = "";
        int status = 0;
        Cursor query = null;
        try {
            query = getContentResolver().query(Downloads.CONTENT_URI, new String[]{"_data", "status"}, "_id=?", new String[]{"" + downloadId}, null);
            if (query.moveToNext()) {
                apkUrl = query.getString(0);
                status = query.getInt(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        apkUrl = handleUrl(apkUrl);
        return new Object[]{apkUrl, status};
    }

    /**
     * Collapses doubled slashes; for example, "/sdcard//calbedor/x.apk" becomes
     * "/sdcard/calbedor/x.apk".
     */
    private String handleUrl(String url) {
        // Input for which StringUtils.isEmpty is true comes back unchanged. replace makes one pass
        // over non-overlapping pairs, so "a///b" becomes "a//b", not "a/b".
        if (!StringUtils.isEmpty(url)) {
            url = url.replace("//", "/");
        }
        return url;
    }

    /**
     * Install button: a tap more than 500 ms after the last accepted click, while online, calls
     * installApk for the product's package.
     */
    private void setPreInstallStatus() {
        if (app_install_image != null) {
            app_install_image.setClickable(true);
            app_install_image
                    .setBackgroundResource(R.drawable.gamedetail_install_selector);
            app_install_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((System.currentTimeMillis() - mTime) >= 500) {
                        mTime = System.currentTimeMillis();
                        if (!HttpUtils.isNetworkAvailable(mContext)) {
                            Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            installApk(mProduct.getPackageName());
                        }
                    }
                }

            });
        }
    }

    /**
     * Download button: a debounced tap while online may show the bonus animation, scrolls the page
     * to the bottom, then starts the download or shows the level dialog depending on
     * isShowLevelTip for the first rankList entry.
     */
    private void setDownloadStatus() {
        if (app_install_image != null) {
            app_install_image.setClickable(true);
            app_install_image
                    .setBackgroundResource(R.drawable.load_icon_for_detail_load);
            app_install_image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if ((System.currentTimeMillis() - mTime) >= 500) {
                        mTime = System.currentTimeMillis();
                        if (!HttpUtils.isNetworkAvailable(mContext)) {
                            Toast.makeText(mContext, R.string.no_net_msg,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (!UserManageUtil.isMaxBonusToday(mContext, Constants.USERACTION_DOWNLOADNGAME)) {
                                UserManageUtil.showBonusAnimation(mContext, bonusView, Constants.USERACTION_DOWNLOADNGAME, 2);
                            }
                            scrollToBottom(allLL, mInnerView);
                            if (isShowLevelTip(rankList.get(0).getModelLevel())) {
                                startDownload();
                            } else {
                                DialogUtil.showLevelTipDialog(ProductInfoActivity.this, ProductInfoActivity.this);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * Posts the scroll to the calling thread's looper so it runs after the current message. Offset
     * is inner height minus scroll height, clamped at 0: inner 2400 and scroll 1600 scroll to 800,
     * while inner 1000 stays at 0.
     */
    public static void scrollToBottom(final ScrollView scroll, final View inner) {
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // 内层高度超过外层
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.smoothScrollTo(0, offset);
            }
        });
    }

    /**
     * Inflates one comment row without a parent; createCommentViews adds it to its container.
     */
    public View getView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        return layoutInflater.inflate(R.layout.comment_list_item_details, null);
    }

    /**
     * Fills the version line, update notes and comment total, then builds the comment rows. With
     * no product it shows the error view and hides the page content and the write button.
     */
    private void initConmentInfo(ProductDetail productDetail) {
        if (productDetail != null) {
            TextView app_date = (TextView) findViewById(R.id.app_date);
            app_date.setText("v" + mProduct.getVersionCode() + "  " + mProduct.getReleaseTime());
            TextView app_version_desc = (TextView) findViewById(R.id.app_version_desc);
            String updateInfo = mProduct.getReleaseNotes();
            // Empty release notes fall back to the stock update_info text.
            if (TextUtils.isEmpty(updateInfo)) {
                app_version_desc.setText(R.string.update_info);
            } else {
                app_version_desc.setText(updateInfo);
            }

            mList = (LinearLayout) findViewById(R.id.app_conment_list);
            app_all_conment_1 = (TextView) findViewById(R.id.app_all_conment_1);
            totalCommentsCount = productDetail.getCommentsCount();
            // With no comments the see-all link is hidden and a no-comments label replaces the
            // count.
            if (totalCommentsCount > 0) {
                String str = String.format(getResources().getString(R.string.total_comments_info), "" + productDetail.getCommentsCount());
                app_all_conment_1.setText(str);
            } else {
                conmentText.setVisibility(View.GONE);
                app_all_conment_1.setText(getResources().getString(R.string.no_comments));
            }

            createCommentViews(productDetail);

        } else if (mProduct == null
                || TextUtils.isEmpty(mProduct.getName())) {
            errorLL.setVisibility(View.VISIBLE);
            allLL.setVisibility(View.GONE);
            writeConment.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a vertical container of comment rows. With a product it first takes that product's
     * comments; with null it uses commentList as it stands, which onActivityResult relies on after
     * prepending. An empty or null list adds a centred prompt instead.
     */
    private void createCommentViews(ProductDetail productDetail) {
        commentLinearLayout = new LinearLayout(this);
        commentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        commentLinearLayout.setLayoutParams(lParams);
        if (null != productDetail) {
            commentList = productDetail.getComments();
        }
        if (commentList != null && commentList.size() != 0) {
            final int j = commentList.size();
            for (int i = 0; i < j; i++) {
                View view = getView();
                ImageView userRealView = (ImageView) view.findViewById(R.id.user_avator_img);
                RelativeLayout avator_rl = (RelativeLayout) view.findViewById(R.id.comment_headview);
                TextView author = (TextView) view.findViewById(R.id.tv_author);
                TextView time = (TextView) view.findViewById(R.id.tv_time);
                TextView comment = (TextView) view.findViewById(R.id.tv_comment);
                ImageView app_rank_iamge = (ImageView) view.findViewById(R.id.rb_app_rating);

                String levelName = commentList.get(i).getLevelName();
                Log.i("level", "=========levelName=" + levelName);
                if (!StringUtils.isEmpty(levelName)) {
                    // A non-empty level name selects the avatar frame drawable through PicUtil.
                    avator_rl.setBackgroundResource(PicUtil.getLevelId(this, levelName));    //评论头像等级头
                }

                String name = commentList.get(i).getName();
                // The avatar URL is set as the tag and passed to the avatar fetcher.
                userRealView.setTag(commentList.get(i).getPicture());
                mAvatorImageFetcher.loadImage(commentList.get(i).getPicture(), userRealView, 5);
                // Commenters without a name are shown with the stock player name.
                if (TextUtils.isEmpty(name)) {
                    name = getResources().getString(R.string.player_name);
                }
                author.setText(name);
                time.setText(commentList.get(i).getCreateTime());
                comment.setText(commentList.get(i).getContent());
                // Same 20-point bands as the header score; a comment scored 75 shows the fourth
                // image.
                int rank = commentList.get(i).getScore();
                if (rank <= 20) {
                    app_rank_iamge.setImageResource(R.drawable.comment_score1_v1);
                } else if (rank <= 40) {
                    app_rank_iamge.setImageResource(R.drawable.comment_score2_v1);
                } else if (rank <= 60) {
                    app_rank_iamge.setImageResource(R.drawable.comment_score3_v1);
                } else if (rank <= 80) {
                    app_rank_iamge.setImageResource(R.drawable.comment_score4_v1);
                } else if (rank <= 100) {
                    app_rank_iamge.setImageResource(R.drawable.comment_score5_v1);
                }
                commentLinearLayout.addView(view);
            }
            mList.addView(commentLinearLayout);
        } else {
            // Empty-state prompt: full-width, centred, 14 sp grey text with 5 px top and bottom
            // padding.
            TextView onComment = new TextView(this);
            RelativeLayout.LayoutParams lParams1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            onComment.setLayoutParams(lParams1);
            onComment.setGravity(Gravity.CENTER);
            onComment.setText(getResources().getString(R.string.no_comment_prompt));
            onComment.setTextSize(14);
            onComment.setPadding(0, 5, 0, 5);
            onComment.setTextColor(Color.parseColor("#5c6565"));
            mList.addView(onComment);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops Session notifications to this finished activity and closes both image caches.
        super.onDestroy();
        session.deleteObserver(this);
        mImageFetcher.closeCache();
        mAvatorImageFetcher.closeCache();
    }

    /**
     * Compares the laid-out heights of the two description views, which hold the same text. If the
     * long view is taller, the short one is shown and true tells the caller to reveal the more
     * button; otherwise only the long one shows and false is returned. Two zero heights before
     * layout also give false.
     */
    private boolean mesureDescription(final TextView shortView,
                                      final TextView longView) {
        boolean flag = false;

        int shortHeight = shortView.getHeight();

        int longHeight = longView.getHeight();


        if (longHeight > shortHeight) {
            shortView.setVisibility(View.VISIBLE);
            longView.setVisibility(View.GONE);
            flag = true;

        } else {

            shortView.setVisibility(View.GONE);
            longView.setVisibility(View.VISIBLE);

        }
        return flag;
    }

    /**
     * isFold is the state before the toggle: true, with the short text about to expand, sets the
     * fold background; false sets the more background.
     */
    private void toogleMoreButton(LinearLayout more, boolean isFold) {
        if (!isFold) {
            more.setBackgroundResource(R.drawable.more_ll_bg_xml);
        } else {
            more.setBackgroundResource(R.drawable.fold_ll_bg_xml);
        }
    }

    private void initProductInfo(final ProductDetail product) {
        if (product != null) {
            final FrameLayout frame = (FrameLayout) findViewById(R.id.app_description);
            final ViewTreeObserver vto = frame.getViewTreeObserver();
            final TextView appShortDescription = (TextView) findViewById(R.id.app_description1);
            appShortDescription.setText(product.getIntroduce());
            final TextView appLongDescription = (TextView) findViewById(R.id.app_description2);
            appLongDescription.setText(product.getIntroduce());
            final LinearLayout more = (LinearLayout) findViewById(R.id.more_ll);
            // Measures once on the first pre-draw pass, when the views have heights; isInit blocks
            // later passes, and returning true lets every draw continue.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (!isInit) {
                        if (mesureDescription(appShortDescription,
                                appLongDescription)) {
                            more.setVisibility(View.VISIBLE);
                        }
                        isInit = true;
                    }
                    return true;
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps which description is visible, updates the button background from the
                    // old state, then flips the flag.
                    if (mIsShortDescription) {
                        appShortDescription.setVisibility(View.GONE);
                        appLongDescription.setVisibility(View.VISIBLE);
                    } else {
                        appShortDescription.setVisibility(View.VISIBLE);
                        appLongDescription.setVisibility(View.GONE);
                    }
                    toogleMoreButton(more, mIsShortDescription);
                    mIsShortDescription = !mIsShortDescription;
                }
            });

            // Screenshots are only set up when a product exists.
            initScreenShort(product);
        }
    }

    /**
     * A successful comment result is prepended locally with the current time and a default score
     * of 60, the list is rebuilt, and the shown total adds count. A successful login requests user
     * info with the returned token and then opens the comment editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 操作成功
        if (resultCode == RESULT_OK && null != data) {
            if (requestCode == SEND_COMMENT_REQUEST) {
                if (commentList != null) {
                    Comment myComment = new Comment();
                    myComment.setName(data.getStringExtra("username"));
                    myComment.setContent(data.getStringExtra("comment"));
                    myComment.setScore(data.getIntExtra("score", 60));
                    long timeMillis = System.currentTimeMillis();
                    String millisecond = StringUtils.getDateTimeByMillisecond("" + timeMillis);
                    myComment.setCreateTime(millisecond);
                    commentList.add(0, myComment);
                    mList.removeAllViews();
                    // Passing null makes createCommentViews reuse commentList, which now starts
                    // with the new comment.
                    createCommentViews(null);
                    count++;
                    String str = String.format(getResources().getString(R.string.total_comments_info), "" + (totalCommentsCount + count));
                    app_all_conment_1.setText(str);
                }
            } else if (REQUEST_CODE_LOGIN == requestCode) {
                MarketAPI.getUserInfo(this, this, data.getExtras().getString("mc_access_token"), "gamecenter");
                toAddCommentActivity();
            }
        }
        // The superclass sees every result after this class has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the low-density screenshot URLs and drops empty entries; the whole section is hidden
     * when none remain.
     */
    private void initScreenShort(ProductDetail product) {
        if (product != null) {
            String[] screenShotIconUrls = product.getScreenshotLdpi();
            if (screenShotIconUrls != null && screenShotIconUrls.length > 0) {
                ArrayList<String> screenShotIconUrllist = new ArrayList<String>();
                for (String url : screenShotIconUrls) {
                    if (!TextUtils.isEmpty(url)) {
                        screenShotIconUrllist.add(url);
                    }
                }

                if (screenShotIconUrllist.size() > 0) {
                    initGuideRadioButton(screenShotIconUrllist);
                    ScreenShotViewPageAdapter screenShotAdapter = new ScreenShotViewPageAdapter(screenShotIconUrllist, this, mImageFetcher, product);
                    mScreenShortViewPager.setAdapter(screenShotAdapter);
                    mScreenShortViewPager.setCurrentItem(0);
                } else {
                    mScreenShot_ll.setVisibility(View.GONE);
                }
            } else {
                mScreenShot_ll.setVisibility(View.GONE);
            }
        }

    }

    private void initGuideRadioButton(ArrayList<String> screenShotIconUrllist) {
        // Dividing by 2.0 avoids integer division before rounding up: 5 URLs give ceil(2.5) = 3
        // dots, 4 give 2, 1 gives 1.
        int totalScreenPage = (int) Math.ceil((screenShotIconUrllist.size() / 2.0));
        mScreenShortViewPager.setOnPageChangeListener(new ScreenShotOnPageChangeListener(mScreenShortRadioGroup, totalScreenPage, mContext));
        for (int i = 0; i < totalScreenPage; i++) {
            RadioButton radioButton = new RadioButton(mContext);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(params);
            radioButton.setButtonDrawable(R.drawable.screen_shot_guid_selector);
            // Each dot is 16 dp wide, converted to pixels for this device.
            radioButton.setWidth(com.calbedor.game.page.Utils.convertDipWithPx(mContext, 16));
            mScreenShortRadioGroup.addView(radioButton);
        }
        // The first dot starts selected to match the pager's first item.
        if (null != mScreenShortRadioGroup && mScreenShortRadioGroup.getChildCount() > 0) {
            mScreenShortRadioGroup.getChildAt(0).setSelected(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.download_manager:
                MobclickAgent.onEvent(this, "download_list_action", "top_bar");
                //友盟统计
                UmsAgent.onEvent(this, "download_list_action", "top_bar");
                Intent intent = new Intent();
                intent.setClass(this, DownloadListActivity.class);
                startActivity(intent);
                break;
            case R.id.mserch:
                MobclickAgent.onEvent(this, "search_action", "top_bar");
                //友盟统计
                UmsAgent.onEvent(this, "search_action", "top_bar");
                Intent searchIntent = new Intent(this, MySearchGameActivity.class);
                startActivity(searchIntent);
                break;
            // See-all needs a positive server count and a network; the passed total includes
            // comments written during this visit.
            case R.id.app_loolup_all_conment:
                if (totalCommentsCount <= 0) {
                    Toast.makeText(mContext, R.string.no_comment, Toast.LENGTH_SHORT).show();
                } else {
                    if (HttpUtils.isNetworkAvailable(this)) {
                        Intent commentIntent = new Intent(this, GameCommentActivity.class);
                        commentIntent.putExtra("productUid", mProduct.getPid());
                        commentIntent.putExtra("commentNumber", "" + (totalCommentsCount + count));
                        commentIntent.putExtra("score", mProduct.getScore());
                        startActivity(commentIntent);
                    } else {
                        Toast.makeText(mContext, R.string.no_net_msg,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.writeConment:
                // A 2000 ms debounce on the shared mTime stops double taps from opening two
                // editors or dialogs.
                if ((System.currentTimeMillis() - mTime) >= 2000L) {
                    mTime = System.currentTimeMillis();

                    if (UserManageUtil.isLogined(this)) {
                        toAddCommentActivity();
                    } else {
                        showLoginDialog();
                    }
                }
                break;
        }
    }

    /**
     * Starts the editor for a result under SEND_COMMENT_REQUEST, passing the product id and score;
     * nothing happens without a product.
     */
    private void toAddCommentActivity() {
        if (null != mProduct) {
            Intent addCommentIntent = new Intent(this, AddCommentActivity.class);
            addCommentIntent.putExtra("uid", mProduct.getPid());
            addCommentIntent.putExtra("score", mProduct.getScore());
            startActivityForResult(addCommentIntent, SEND_COMMENT_REQUEST);
        }
    }

    private void toLogInChooseActivity() {
        Intent intent = new Intent(mContext, LogInChooseActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * The negative button still opens the comment editor without logging in; the positive button
     * opens the login chooser, whose result continues in onActivityResult.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (null != builder) {
            builder.setTitle(R.string.tip).setMessage(R.string.comment_login_tip);
            builder.setNegativeButton(R.string.comment_login_tip_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != dialog) {
                        dialog.cancel();
                    }
                    toAddCommentActivity();
                }
            });
            builder.setPositiveButton(R.string.comment_login_tip_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (null != dialog) {
                        dialog.cancel();
                    }
                    toLogInChooseActivity();
                }
            });
            AlertDialog dialog = builder.create();
            if (null != dialog) {
                dialog.show();
            }
        }
    }

    @Override
    public void onSuccess(int method, Object obj) {
        // Related games show the section and scroll the page to the top. The adapter is built once
        // from the first list, and later successes only notify it.
        if (MarketAPI.ACTION_GET_RELATEDGAME == method) {
            mRelatedGameList = (ArrayList<RelatedGame>) obj;
            if (mRelatedGameList != null && mRelatedGameList.size() > 0) {
                mRelatedGame_rl.setVisibility(View.VISIBLE);
                allLL.smoothScrollTo(0, 0);
                if (mRelatedGameAdapter == null) {
                    mRelatedGameAdapter = new RelatedGameAdapter(this,
                            mRelatedGameList, mImageFetcher);
                    mRelatedGameView.setAdapter(mRelatedGameAdapter);
                }
                mRelatedGameAdapter.notifyDataSetChanged();
            }
        } else if (MarketAPI.ACTION_GET_USERINFO == method) {
            // A non-null user info is saved after the login flow.
            UserInfo userInfo = (UserInfo) obj;
            if (null != userInfo) {
                UserManageUtil.saveUserInfo(this, userInfo);
            }
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        // Failure to load related games hides the section; other failures are ignored.
        if (MarketAPI.ACTION_GET_RELATEDGAME == method) {
            mRelatedGame_rl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PreloadActivity.class);
        intent.putExtra("productUid", mRelatedGameList.get(position).getUid());
        intent.putExtra("download_click_path", "relatedrecommend_gamedetail_download");
        startActivity(intent);
    }
}
