/*
 * Shows the player's installed games in a grid, launches one on tap, and offers uninstall once a
 * long press switches the adapter into edit mode. The list is filled from several paths. onSuccess
 * either rebuilds the game library and MyGame tables from the server's list or reads the stored
 * MyGame rows. onError falls back to the database or to the bundled raw JSON. findMyGame runs
 * after the device scan, and update() reacts to Session install and remove notices. Worker threads
 * build candidate lists that join mGameDetailList only through the handler on the UI thread.
 * mUpdateCount and mCanUpdatePackage are shared by all these paths and drive the update banner.
 */
package com.calbedor.game.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.MyGameService;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.UpdateAPK;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.modle.MyGameDetail;
import com.calbedor.game.page.Utils;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.Constants;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.widget.GradViewAdapter;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 玩家可以在自己的游戏列表中启动要玩的游戏,并且可以卸载游戏.
 */
public class MyGamePage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ApiAsyncTask.ApiRequestListener, Observer {

    /**
     * Message code sent by worker threads with a List<GameDetail> in obj; the handler merges that
     * list into the grid's list.
     */
    private final static int HANDLE_DATA_SUCCESS = 0;
    /**
     * Message code posted by the scan-completed receiver; the handler answers it by calling
     * findMyGame.
     */
    private static final int HANDLE_DATA = 2;
    private String TAG = "MyGamePage";
    private BaseActivity mContext;
    private GridView mGameGridView;
    private GradViewAdapter mGridViewAdapter;
    private LinearLayout mLoadMore_ll;
    private View mGamePageView;
    private LinearLayout mLoadingError_ll;
    private String mOldverison;
    private TextView mUpdateTip_tv;
    private LinearLayout mUpdate_ll;
    private LinearLayout mNoGame_ll;
    private String mApkVersion;
    private ProductService mProductService;
    private PackageManager mPackageManager;
    private ApplicationInfo mApplicationInfo;
    /**
     * Number of updatable games shown in the banner. It is reset to 0 before each MyGame result
     * and on error, overwritten by the size of the "1" query, raised by the version comparison and
     * lowered when a counted game is removed.
     */
    private int mUpdateCount = 0;
    /**
     * Packages already counted as updatable; the contains checks against it keep one package from
     * raising mUpdateCount twice.
     */
    private List<String> mCanUpdatePackage = new ArrayList<String>();
    /**
     * The same list instance is handed to GradViewAdapter, so every change must be followed by
     * notifyDataSetChanged. Its contains, indexOf and removeAll calls depend on GameDetail
     * equality.
     */
    private List<GameDetail> mGameDetailList = new ArrayList<GameDetail>();
    /**
     * Version sent with the MyGame request when the library check reports no change.
     */
    private static final String INIT_VERSION = "0";
    private SharedPreferences mSharedPreferences;
    private Session mSession;
    /**
     * True while the grid is in uninstall mode; set by onItemLongClick and cleared by refreshUI.
     */
    private boolean mEditStatus = false;
    /**
     * Set from the library-check result before the MyGame request goes out, and read by handleList
     * when that response arrives to choose between rebuilding the tables and reading the stored
     * rows.
     */
    private boolean mIsUpdateDB = false;
    /**
     * Keeps a later onActivityCreated from repeating initialization, which would register a second
     * Session observer and a second broadcast receiver.
     */
    private boolean mIsInitialized = false;// 初始化标识

    public boolean isEditStatus() {
        return mEditStatus;
    }

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException. The view is
     * inflated here so that getContentView works before onCreateView has run.
     */
    public MyGamePage(Context context) {
        mContext = (BaseActivity) context;
        mGamePageView = View.inflate(context, R.layout.my_game_page, null);
    }

    public View getContentView() {
        return mGamePageView;
    }

    /**
     * Returns the same pre-inflated view on every call, ignoring the inflater and the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------myGamePage--onCreateView-");
        return mGamePageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------myGamePage--onActivityCreated-");

        // initData must run before initView and findMyGame, since they use the services,
        // preferences and package manager it sets up. initView must run before any handler message
        // arrives, because the handler uses the adapter.
        if (!mIsInitialized) {
            initData();
            initView();
            mIsInitialized = true;
            // If the scan has already finished, the list loads now; otherwise the receiver
            // registered next triggers the load through HANDLE_DATA.
            if (MyGameService.scanFinished) {
                findMyGame();
            }
            registerBroadcasReceiver();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Turns each SCAN_GAME_COMPLETED broadcast into a HANDLE_DATA message, so every completed scan
     * reloads the list through findMyGame. The receiver is registered on the activity, not on the
     * fragment.
     */
    private void registerBroadcasReceiver() {
        IntentFilter filter = new IntentFilter(MyGameService.SCAN_GAME_COMPLETED);
        BroadcastReceiver scanGameCompleted = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = Message.obtain();
                msg.what = HANDLE_DATA;
                handler.sendMessage(msg);
            }
        };

        mContext.registerReceiver(scanGameCompleted, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * mOldverison is the library version stored under "versiondath", later sent with the MyGame
     * request. If the client version differs from the stored "mApkVersion", the new one is written
     * back; mApkVersion itself keeps the old value. A failed version lookup leaves versionNum as
     * "", and that is what gets compared and stored.
     */
    private void initData() {
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        mProductService = ProductService.getInstance(mContext);
        mOldverison = mSharedPreferences.getString("versiondath", "");
        mApkVersion = mSharedPreferences.getString("mApkVersion", "");

        String versionNum = "";
        try {
            versionNum = Utils.getClientVersion(mContext);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!versionNum.equals(mApkVersion)) {
            mSharedPreferences.edit().putString("mApkVersion", versionNum).commit();
        }
        // 初始化APP安装list
        mSession = Session.get(mContext);
        // Makes update() receive Session notifications for installed and removed packages.
        mSession.addObserver(this);
        // PackageManager
        mPackageManager = mContext.getPackageManager();

    }

    /**
     * The views stand for four states: the loading view mLoadMore_ll, the error view
     * mLoadingError_ll, the empty view mNoGame_ll, and the update banner mUpdate_ll with its text.
     */
    private void initView() {
        mGameGridView = (GridView) mGamePageView.findViewById(R.id.Gallery);
        mLoadMore_ll = (LinearLayout) mGamePageView.findViewById(R.id.loading_mores);
        mNoGame_ll = (LinearLayout) mGamePageView.findViewById(R.id.no_game);
        mLoadingError_ll = (LinearLayout) mGamePageView.findViewById(R.id.loading_errors);
        mGamePageView.findViewById(R.id.reloads).setOnClickListener(this);
        mUpdateTip_tv = (TextView) mGamePageView.findViewById(R.id.updateNumber);
        mUpdate_ll = (LinearLayout) mGamePageView.findViewById(R.id.updateNumber_ll);
        mUpdateTip_tv.setOnClickListener(this);
        mGameGridView.setOnItemClickListener(this);
        mGameGridView.setOnItemLongClickListener(this);
        /**
         * 绑定数据到GridView..
         */
        mGridViewAdapter = new GradViewAdapter(mContext, mGameDetailList, handler);
        // The adapter receives the handler as well as the shared list, so it can post messages
        // back to this page.
        mGameGridView.setAdapter(mGridViewAdapter);
    }

    @Override
    public void onClick(View v) {
        // A tap on the update text opens UpdateAPK. A tap on reload shows the loading view and
        // repeats the MyGame request with the stored version; the answer comes back through
        // onSuccess or onError.
        switch (v.getId()) {
            case R.id.updateNumber:
                Intent intent = new Intent(mContext, UpdateAPK.class);
                mContext.startActivity(intent);
                break;
            case R.id.reloads:
                // 第一次请求发送失败后可重新发请求..
                mLoadMore_ll.setVisibility(View.VISIBLE);
                mLoadingError_ll.setVisibility(View.GONE);
                mNoGame_ll.setVisibility(View.GONE);
                MarketAPI.getAllMyGame(mContext, this, mOldverison);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(int method, Object data) {
        // A true check result sends the stored version mOldverison and makes handleList rebuild
        // the tables; false sends INIT_VERSION and makes handleList read the stored MyGame rows.
        // The flag is set before the request, so it is in place when the response is handled.
        if (method == MarketAPI.ACTION_CHECK_LIBRARY) {
            boolean checkResult = (Boolean) data;
            if (checkResult) {// 版本有变化
                mIsUpdateDB = true;
                MarketAPI.getAllMyGame(mContext, this, mOldverison);
            } else {
                mIsUpdateDB = false;
                MarketAPI.getAllMyGame(mContext, this, INIT_VERSION);
            }

        } else if (method == MarketAPI.ACTION_CHECK_MYGAME) {
            // The counter is reset here so that handleList counts updates afresh for this
            // response.
            mUpdateCount = 0;
            final MyGameDetail myGameDetail = (MyGameDetail) data;
            if (myGameDetail == null) {
                mNoGame_ll.setVisibility(View.VISIBLE);
            }

            else {
                // handleList makes database and PackageManager calls, so it runs off the UI
                // thread. The games it finds join the grid's list only when HANDLE_DATA_SUCCESS
                // reaches the handler, on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<GameDetail> games = new ArrayList<GameDetail>();
                        handleList(myGameDetail, games);

                        Message msg = Message.obtain();
                        msg.what = HANDLE_DATA_SUCCESS;
                        msg.obj = games;
                        handler.sendMessage(msg);
                    }
                }).start();
            }
        }
    }

    /**
     *
     * handleList:处理服务器返回数据.
     *
     * @param myGameDetail
     * @param games receives the games found, for the handler to add to the grid's list
     */
    private void handleList(MyGameDetail myGameDetail, List<GameDetail> games) {
        // A response without a data version adds nothing; games stays empty, and the handler then
        // shows the empty view if the grid's list is also empty.
        String dateVersion = myGameDetail.getDateverison();
        if (null != dateVersion) {
            if (!mIsUpdateDB) {
                // 从数据库中获取数据
                List<String> list = mProductService.findAllMyGame("");
                // Each package stored in the MyGame table is looked up in PackageManager. Packages
                // no longer installed throw NameNotFoundException and are skipped, so only
                // installed games reach the list.
                for (String packageName : list) {
                    try {
                        GameDetail gameDetail = new GameDetail();
                        mApplicationInfo = mPackageManager.getApplicationInfo(packageName,
                                PackageManager.GET_META_DATA);
                        gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                        gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));
                        gameDetail.setPackagerName(mApplicationInfo.packageName);
                        // This check only drops duplicates within this pass; overlap with the
                        // grid's current list is removed later by the handler's removeAll.
                        if (!games.contains(gameDetail)) {
                            games.add(gameDetail);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                List<String> updateList = mProductService.findAllMyGame("1");// 从游戏库获取更新数据
                if (null != updateList) {
                    // The count is replaced by the size of the update rows, not added to.
                    mUpdateCount = updateList.size();
                    mCanUpdatePackage.addAll(updateList);
                }

            } else {
                // 1.如果版本有变化，保存数据到本地
                List<String> allPackageNamefromDB = mProductService.findAllGamePackageName();
                // An empty library table is seeded from the bundled JSON first, so that the
                // contains check below sends known packages to update rather than insert. The seed
                // also writes "versiondath", which the server version overwrites just after.
                if (allPackageNamefromDB.size() == 0) {
                    loadDataFromRaw();
                    allPackageNamefromDB = mProductService.findAllGamePackageName();
                }
                // The stored server version is read back into mOldverison only by initData, so it
                // is sent from the next start of this page.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString("versiondath", dateVersion);
                editor.commit();

                List<GameDetail> gameDetails = myGameDetail.getMygameDetailList();
                // Upsert by package name. For example, with library rows [a] and server games [a,
                // b], a is updated and b is inserted.
                for (GameDetail gameDetail : gameDetails) {
                    if(allPackageNamefromDB.contains(gameDetail.getPackagerName())){
                        mProductService.updateAllGamesFromLibrary(gameDetail);
                    }else{
                        mProductService.saveAllGamesFromLibrary(gameDetail);
                    }
                   
                }

                // 2.获取所有安装软件
                List<GameDetail> myGames = mSession.getAllGames(mContext);
                // Only games whose package is in the Session's installed set go on to the version
                // check and the list.
                for (GameDetail gameDetail : myGames) {
                    if (mSession.getInstalledApps().contains(gameDetail.getPackagerName())) {
                        try {
                            mApplicationInfo = mPackageManager.getApplicationInfo(gameDetail.getPackagerName(),
                                    PackageManager.GET_META_DATA);
                            gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                            gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));

                            // 比较两个包的版本是否相同：服务器下发的版本号 大于 安装包版本号，更新标识为：true
                            String versionName = mPackageManager
                                    .getPackageInfo(gameDetail.getPackagerName(), 0).versionName;

                            // Versions are compared part by part as numbers, so "1.10" is newer
                            // than "1.9".
                            if (StringUtils.isBigger(gameDetail.getVerison(), versionName)) { // 可更新
                                // Status "1" marks the game updatable when the server version is
                                // newer than the installed versionName; otherwise it gets "0".
                                gameDetail.setStatus("1");

                                // A package already in mCanUpdatePackage, from this pass or an
                                // earlier one, adds nothing to mUpdateCount.
                                if (!mCanUpdatePackage.contains(gameDetail.packagerName)) {
                                    mCanUpdatePackage.add(gameDetail.packagerName);
                                    mUpdateCount++;
                                }

                            } else { // 不可更新

                                gameDetail.setStatus("0");
                            }

                            // isExistInMyGame returns a count: above zero means the MyGame row is
                            // updated, zero means it is inserted.
                            if (mProductService.isExistInMyGame(gameDetail.getPackagerName()) > 0) {
                                // 更新MyGame 数据项..
                                mProductService.updateMyGame(gameDetail);
                            } else {
                                mProductService.saveMyGame(gameDetail);
                            }
                            if (!games.contains(gameDetail)) {
                                games.add(gameDetail);
                            }
                            // The running total is written after each game, so the stored
                            // "updateCount" ends up as the final count of this pass.
                            editor = mSharedPreferences.edit();
                            editor.putInt("updateCount", mUpdateCount);
                            editor.commit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

        }
    }

    /**
     * Reads R.raw.json into a buffer sized by available() and filled by one read, then decodes it
     * as UTF-8. Empty text is ignored, and any exception is logged with nothing saved.
     */
    private void loadDataFromRaw() {
        try {
            InputStream is = mContext.getResources().openRawResource(R.raw.json);
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            String res = EncodingUtils.getString(buffer, "UTF-8");
            is.close();
            if (!TextUtils.isEmpty(res)) {
                saveMyGame(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"version": ..., "data": [{"v", "p", "dl"}, ...]}. The version is stored under
     * "versiondath" first, then each entry is written to the game library table, not to MyGame. If
     * a JSONException hits the second of three entries, the version and the first entry stay saved
     * and the rest are dropped.
     */
    private void saveMyGame(String libData) {
        if (!TextUtils.isEmpty(libData)) {
            JSONObject obj;
            try {
                obj = new JSONObject(libData);
                if (null != obj) {
                    String dateVersion = obj.getString("version");
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("versiondath", dateVersion);
                    editor.commit();
                    JSONArray jsonArray = obj.getJSONArray("data");
                    int iSize = jsonArray.length();
                    for (int i = 0; i < iSize; i++) {

                        GameDetail gameDetail = new GameDetail();
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        gameDetail.setVerison(jsonObj.getString("v"));
                        gameDetail.setPackagerName(jsonObj.getString("p"));
                        gameDetail.setUrl(jsonObj.getString("dl"));
                        mProductService.saveAllGamesFromLibrary(gameDetail);

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The failed request's method and status code are ignored. With an empty library table, the
     * table is seeded from raw JSON and the list is built from installed games in the same way as
     * handleList's rebuild branch. Otherwise the stored MyGame rows are used. Either way
     * mGameDetailList is changed directly, not through the handler.
     */
    @Override
    public void onError(int method, int statusCode) {
        mUpdateCount = 0;
        List<String> allPackageNamefromDB = mProductService.findAllGamePackageName();
        // In the branch below that reads existing rows, mUpdateCount stays at the 0 set above, so
        // the update banner ends hidden.
        if (allPackageNamefromDB.size() == 0) {
            loadDataFromRaw();

            // 2.获取所有安装软件
            List<GameDetail> myGames = mSession.getAllGames(mContext);
            for (GameDetail gameDetail : myGames) {
                if (mSession.getInstalledApps().contains(gameDetail.getPackagerName())) {
                    try {
                        mApplicationInfo = mPackageManager.getApplicationInfo(gameDetail.getPackagerName(),
                                PackageManager.GET_META_DATA);
                        gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                        gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));

                        // 比较两个包的版本是否相同：服务器下发的版本号 大于 安装包版本号，更新标识为：true
                        String versionName = mPackageManager
                                .getPackageInfo(gameDetail.getPackagerName(), 0).versionName;

                        if (StringUtils.isBigger(gameDetail.getVerison(), versionName)) { // 可更新
                            gameDetail.setStatus("1");

                            if (!mCanUpdatePackage.contains(gameDetail.packagerName)) {
                                mCanUpdatePackage.add(gameDetail.packagerName);
                                mUpdateCount++;
                            }

                        } else { // 不可更新

                            gameDetail.setStatus("0");
                        }

                        if (mProductService.isExistInMyGame(gameDetail.getPackagerName()) > 0) {
                            // 更新MyGame 数据项..
                            mProductService.updateMyGame(gameDetail);
                        } else {
                            mProductService.saveMyGame(gameDetail);
                        }
                        if (!mGameDetailList.contains(gameDetail)) {
                            mGameDetailList.add(gameDetail);
                        }
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putInt("updateCount", mUpdateCount);
                        editor.commit();
                        // The adapter shares mGameDetailList, so each addition is announced as it
                        // is made.
                        mGridViewAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // Same lookup as handleList's stored-rows branch: uninstalled packages are skipped
            // through NameNotFoundException, and only package name, label and icon are filled in.
            List<String> packageNames = mProductService.findAllMyGame("");

            for (String packageName : packageNames) {
                try {
                    GameDetail gameDetail = new GameDetail();
                    mApplicationInfo = mPackageManager.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                    gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                    gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));
                    gameDetail.setPackagerName(packageName);
                    if (!mGameDetailList.contains(gameDetail)) {
                        mGameDetailList.add(gameDetail);
                    }
                    mGridViewAdapter.notifyDataSetChanged();

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
        // game_update_num is formatted with the count as a string; for example, 3 updatable games
        // put "3" into the resource's placeholder.
        if (mUpdateCount > 0) {
            mUpdate_ll.setVisibility(View.VISIBLE);
            String str = String.format(mContext.getResources().getString(R.string.game_update_num), mUpdateCount + "");
            mUpdateTip_tv.setText(str);
        } else {
            mUpdate_ll.setVisibility(View.GONE);
        }

        // Both outcomes hide the loading view; only the empty view depends on whether any game was
        // found.
        if (mGameDetailList == null || mGameDetailList.size() == 0) {
            mNoGame_ll.setVisibility(View.VISIBLE);
            mLoadMore_ll.setVisibility(View.GONE);
        } else {
            mNoGame_ll.setVisibility(View.GONE);
            mLoadMore_ll.setVisibility(View.GONE);
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * this is where worker-thread results reach the grid's list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLE_DATA_SUCCESS:
                    // 修改已安装数据
                    List<GameDetail> found = (List<GameDetail>) msg.obj;
                    // Games already shown are dropped from the found list, so repeated loads do
                    // not duplicate entries. For example, shown [A, B] and found [B, C] give [A,
                    // B, C], with B keeping its earlier data.
                    found.removeAll(mGameDetailList);
                    mGameDetailList.addAll(found);
                    mGridViewAdapter.notifyDataSetChanged();
                    // Hides both the loading and the error view, whatever the outcome.
                    mLoadMore_ll.setVisibility(View.GONE);
                    mLoadingError_ll.setVisibility(View.GONE);
                    if (mGameDetailList.size() == 0) {
                        mNoGame_ll.setVisibility(View.VISIBLE);
                    } else {
                        mNoGame_ll.setVisibility(View.GONE);
                    }

                    if (mUpdateCount > 0) {
                        mUpdate_ll.setVisibility(View.VISIBLE);
                        String str = String.format(mContext.getResources().getString(R.string.game_update_num),
                                mUpdateCount + "");
                        mUpdateTip_tv.setText(str);
                    } else {
                        mUpdate_ll.setVisibility(View.GONE);
                    }
                    break;
                // Message 1 carries a package name in obj and opens the system uninstall screen
                // for it. A null is replaced so the URI never names a package called "null".
                case 1:// 卸载 msg.obj 指定的应用
                    String packageName = (String) msg.obj;
                    packageName = packageName == null ? "" : packageName;
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                    uninstallIntent.setData(Uri.parse("package:" + packageName));
                    // FLAG_ACTIVITY_NO_HISTORY keeps the uninstall screen out of the back stack
                    // once the user leaves it.
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(uninstallIntent);
                    break;
                // Reloads through findMyGame, whose result is merged with the shown list rather
                // than replacing it.
                case HANDLE_DATA:// 扫描apk 的结束
                    findMyGame();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public void update(Observable observable, Object arg) {
        if (arg instanceof String) {// apk安装、卸载，更新list
            if (null == arg) {
                return;
            }
            String packageName = (String) arg;
            Log.i("MyGamePage", "================packageName=" + arg);
            if (packageName.contains("/del")) {
                GameDetail delGame = new GameDetail();
                int index = packageName.lastIndexOf("/");
                packageName = packageName.substring(0, index);
                delGame.setPackagerName(packageName);
                // The probe GameDetail holds only a package name, so finding it depends on
                // GameDetail equality. If it is not found, the method returns before the banner
                // and the views are refreshed.
                int indexOf = mGameDetailList.indexOf(delGame);
                if (indexOf == -1) {
                    return;
                }
                GameDetail detail = mGameDetailList.get(indexOf);
                // A removed game that was counted as updatable also leaves mCanUpdatePackage and
                // lowers the counter.
                if (mCanUpdatePackage.contains(packageName)) {
                    mCanUpdatePackage.remove(packageName);
                    mUpdateCount--;
                }
                mGameDetailList.remove(detail);
            } else if (!packageName.contains("/refresh")) {
                Log.i("MyGamePage", "===============!packageName.contains(/refresh)=");
                GameDetail gameDetail = new GameDetail();
                try {
                    mApplicationInfo = mPackageManager.getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
                    gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                    gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));
                    gameDetail.setPackagerName(packageName);
                    if (!mGameDetailList.contains(gameDetail)) {
                        boolean existFromdb = mProductService.isExistFromGameLib(gameDetail.packagerName);
                        // A new package joins the grid only when it is also in the game library
                        // table, so non-game installs are ignored.
                        if (existFromdb)// 游戏库中存在的apk 才进行以下处理
                            mGameDetailList.add(gameDetail);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            mGridViewAdapter.notifyDataSetChanged();

            // mUpdateCount is recomputed from the update rows whenever the query returns a list,
            // replacing any change made above.
            List<String> updateList = mProductService.findAllMyGame("1");// 从游戏库获取更新数据
            if (null != updateList) {
                mUpdateCount = updateList.size();
                mCanUpdatePackage.addAll(updateList);
            }

            if (mUpdateCount > 0) {
                mUpdate_ll.setVisibility(View.VISIBLE);
                String str = String.format(mContext.getResources().getString(R.string.game_update_num),
                        mUpdateCount + "");
                mUpdateTip_tv.setText(str);
            } else {
                mUpdate_ll.setVisibility(View.GONE);
            }

            if (mGameDetailList.size() == 0) {
                mNoGame_ll.setVisibility(View.VISIBLE);
            } else {
                mNoGame_ll.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The reverse of onItemLongClick: it clears the adapter's edit flag and mEditStatus, then
     * redraws so the grid leaves uninstall mode.
     */
    public void refreshUI() {
        mGridViewAdapter.setFlag(false);
        mEditStatus = false;
        mGridViewAdapter.notifyDataSetChanged();
    }

    /**
     * This reloads the list from the MyGame table on a worker thread; the handler adds what it
     * finds to the grid's list. The update query runs once per found package but gives the same
     * result each time.
     */
    private void findMyGame() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<GameDetail> games = new ArrayList<GameDetail>();
                List<String> packageNames = mProductService.findAllMyGame("");
                // A package that is no longer installed throws before the update query, so it is
                // neither listed nor counted.
                for (String packageName : packageNames) {
                    try {
                        GameDetail gameDetail = new GameDetail();
                        mApplicationInfo = mPackageManager.getApplicationInfo(packageName,
                                PackageManager.GET_META_DATA);
                        gameDetail.setName(mPackageManager.getApplicationLabel(mApplicationInfo).toString());
                        gameDetail.setDrawable(mPackageManager.getApplicationIcon(mApplicationInfo));
                        gameDetail.setPackagerName(mApplicationInfo.packageName);
                        if (!games.contains(gameDetail)) {
                            games.add(gameDetail);
                        }

                        List<String> updateList = mProductService.findAllMyGame("1");// 从游戏库获取更新数据
                        if (null != updateList) {
                            mUpdateCount = updateList.size();
                            mCanUpdatePackage.addAll(updateList);
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // The message is sent even when nothing was found, so the handler still hides the
                // loading view and shows the empty view when the grid's list is empty.
                Message msg = Message.obtain();
                msg.what = HANDLE_DATA_SUCCESS;
                msg.obj = games;
                handler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * position indexes mGameDetailList directly because the adapter shows that same list. In edit
     * mode a tap opens uninstall; otherwise it launches the game.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String packageName = mGameDetailList.get(position).getPackagerName();
        if (mGridViewAdapter.getFlag()) {
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
            uninstallIntent.setData(Uri.parse("package:" + packageName));
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(uninstallIntent);
        } else {
            // The launch is delayed 1000 ms when today's open-game bonus is not yet used up, so
            // the bonus animation plays first; otherwise the delay is 0.
            int openDelay = 0;
            mPackageManager = mContext.getPackageManager();
            // 开启游戏奖励
            if (!UserManageUtil.isMaxBonusToday(mContext, Constants.USERACTION_OPENGAME)) {
                View bonusTip = mGamePageView.findViewById(R.id.bonusTip);
                UserManageUtil.showBonusAnimation(mContext, bonusTip, Constants.USERACTION_OPENGAME, 2);
                openDelay = 1000;
            }

            try {
                // getLaunchIntentForPackage returns null for a game with no launchable activity;
                // the delayed start then does nothing.
                final Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);
                // This Handler is created during the click, so it runs the delayed start on that
                // same thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (intent != null) {
                            mContext.startActivity(intent);
                        }

                    }
                }, openDelay);

                // The analytics label is the package name alone; the user's token stays out of it.
                String label = packageName;
                // Both analytics agents get a "startgame" event at once, before the delayed
                // launch, and even when the package has no launch intent.
                MobclickAgent.onEvent(mContext, "startgame", label);
                UmsAgent.onEvent(mContext, "startgame", label);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    /**
     * The first long press turns on edit mode and returns true to consume the event. While edit
     * mode is already on, it returns false and consumes nothing.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mGridViewAdapter.getFlag()) {
            mGridViewAdapter.setFlag(true);
            mEditStatus = true;
            mGridViewAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

}
