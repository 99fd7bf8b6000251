/*
 * Lists installed games that have a stored game record and lets the user download and install the
 * stored build of each. A background task builds the rows from the local game database and the
 * package manager, then creates the adapter with this activity's handler. The adapter and download
 * code post numbered messages that the handler dispatches on the main thread. Downloads are
 * enqueued on a worker thread and recorded through ProductService; progress, completion and
 * install requests come back as further messages. The activity observes the shared Session and
 * drops a row when notified with that row's package name.
 */
package com.calbedor.game;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.widget.UpdateAdapter;
import com.calbedor.providers.DownloadManager;
import com.calbedor.providers.downloads.ui.DownloadListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 检查更新
 */

public class UpdateAPK extends BaseActivity implements Observer, View.OnClickListener {
    private String TAG = "LocalPage";

    /**
     * Minimum milliseconds between progress redraws in message 2.
     */
    private static final int UPDATE_GAP = 1000;
    private long mLastUpdatedTime = 0;

    /**
     * Positions carried in handler messages are indexes into this list, and update() can remove
     * entries from it.
     */
    private ArrayList<ProductDetail> mRankList = new ArrayList<ProductDetail>();
    private UpdateAdapter mUpdateAdapter;
    /**
     * One status object reused for every completion message; each use overwrites its fields before
     * saving.
     */
    private DownLoadStauts mDownloadStauts;
    private ProductService mProductService;

    private ListView mListView;
    private LinearLayout noUpdataData;

    public String mPackageName = "";

    private ApplicationInfo appInfo;
    private PackageManager pm;
    private DataEngine mDataEngine;
    private Session mSession;

    /**
     * Dispatches on msg.what; every case except 6 reads its data from the message Bundle, mostly
     * an int "position".
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Out-of-range positions are ignored; without mounted external storage the
                    // user gets a toast instead of a download.
                    final int pos = msg.getData().getInt("position");
                    if (pos < mRankList.size()) {
                        final ProductDetail item = mRankList.get(pos);
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            // The worker first posts message 7 so the main thread marks the
                            // package as downloading, then enqueues the download and records it
                            // twice: a download-manager record and a status row with status 0 at
                            // this position.
                            new Thread() {
                                @Override
                                public void run() {
                                    Message msg = Message.obtain();
                                    msg.what = 7;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("position", pos);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);

                                    mDownloadManager = getDownloadManagerFromInt();
                                    String mUrl = item.getFilePath();
                                    Uri srcUri = Uri.parse(getFinalUrl(mUrl));
                                    DownloadManager.Request request = new DownloadManager.Request(srcUri);
                                    // Files go into the "/calbedor/game" folder of public external
                                    // storage.
                                    request.setDestinationInExternalPublicDir("/calbedor/game", "/");
                                    request.setTitle(item.getName());

                                    // The returned id ties the enqueued download to both saved
                                    // records and to later status queries.
                                    long filenameid = mDownloadManager.enqueue(UpdateAPK.this, request, item.getPid());
                                    DownLoadManagerInfo downLoadManagerInfo = new DownLoadManagerInfo();
                                    downLoadManagerInfo.setFilenameid(filenameid);

                                    downLoadManagerInfo.setUrl(item.getIconUrl());
                                    downLoadManagerInfo.setPackage_name(item.getPackageName());
                                    downLoadManagerInfo.setItemName(item.getName());

                                    mProductService.saveDownloadManager(downLoadManagerInfo);

                                    DownLoadStauts downLoadStauts = new DownLoadStauts();
                                    // The path joins the request's destination path with the last
                                    // segment of the source URL, and is set only when the request
                                    // reports a file URI.
                                    if (request.getFileUri() != null)
                                        downLoadStauts.setFilePath(request.getFileUri().getPath() + srcUri.getLastPathSegment());
                                    downLoadStauts.setPackage_name(item.getPackageName());
                                    downLoadStauts.setUrl(item.getFilePath());
                                    downLoadStauts.setStatus(0);
                                    downLoadStauts.setPostion(pos);
                                    downLoadStauts.setFilenameid(filenameid);
                                    mProductService.save(downLoadStauts);
                                }
                            }.start();

                        } else {
                            Toast.makeText(mContext, getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case 7:
                    int position = msg.getData().getInt("position");
                    // Runs on the main thread, so the session is changed from the UI thread rather
                    // than the download worker.
                    mSession.addDownloadingApp(mRankList.get(position).getPackageName());
                    break;
                case 3:
                    // Marks the row complete at 100 of 100, stores status 1 under the finished
                    // download's id, queries that download through the data engine and refreshes
                    // the list.
                    int finishedPosition = msg.getData().getInt("position");
                    Log.i("other", "-------------------------" + finishedPosition);
                    long file = msg.getData().getLong("file");
                    Log.i("anzhuan", "---------" + file);
                    mRankList.get(finishedPosition).setMaxProgress(100);
                    mRankList.get(finishedPosition).setProgress(100);

                    mDownloadStauts.setPostion(finishedPosition);
                    mDownloadStauts.setStatus(1);
                    mDownloadStauts.setPackage_name(mRankList.get(finishedPosition).getPackageName());
                    mDownloadStauts.setFilenameid(file);
                    mProductService.update(mDownloadStauts);
                    mDataEngine.queryDownloadStatus(file, mContext);
                    mListView.requestLayout();
                    mUpdateAdapter.refreshListData(mRankList);
                    break;

                case 8:
                    int installPosition = msg.getData().getInt("position");
                    // The install lookup runs off the main thread inside installApk.
                    installApk(installPosition);
                    break;
                case 6:
                    mListView.requestLayout();
                    mUpdateAdapter.refreshListData(mRankList);
                    break;
                case 2:
                    // Redraws only when the row is loading, lies in the visible range and more
                    // than UPDATE_GAP ms passed since the last redraw; with the last redraw at
                    // 10,000 ms, a message at 10,600 is skipped and one at 11,200 redraws.
                    int progressPosition = msg.getData().getInt("position");
                    ProductDetail item = mRankList.get(progressPosition);

                    if (item.loading && progressPosition >= mListView.getFirstVisiblePosition()
                            && progressPosition <= mListView.getFirstVisiblePosition() + mListView.getChildCount()) {

                        if (System.currentTimeMillis() - mLastUpdatedTime > UPDATE_GAP) {
                            mUpdateAdapter.notifyDataSetChanged();
                            mLastUpdatedTime = System.currentTimeMillis();
                        }
                    }
                    break;
                case 5:
                    // Queries the download named by the long "fileId" extra.
                    long fid = msg.getData().getLong("fileId");
                    mDataEngine.queryDownloadStatus(fid, mContext);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the download id saved for the row's package and passes it to queryDownloadStatus;
     * the position is resolved on the worker thread.
     */
    private void installApk(final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String packageName = mRankList.get(position).getPackageName();
                long filenameId = mProductService.findNameId(packageName);
                mDataEngine.queryDownloadStatus(filenameId, UpdateAPK.this);
            }
        }).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_page);

        findViewById(R.id.back_icon).setOnClickListener(this);
        findViewById(R.id.mserch).setOnClickListener(this);
        findViewById(R.id.download_manager).setOnClickListener(this);

        ((TextView) findViewById(R.id.title_txt)).setText(R.string.game_update);

        mListView = (ListView) findViewById(R.id.rank_list);

        noUpdataData = (LinearLayout) findViewById(R.id.no_update);
        mDownloadStauts = new DownLoadStauts();
        mProductService = ProductService.getInstance(mContext);
        mDataEngine = DataEngine.getInstance();
        // Initialised with the download manager field inherited from the base class.
        mDataEngine.init(mContext, mDownloadManager);
        mSession = Session.get(mContext);
        // Undone in onDestroy so the session stops notifying a destroyed activity.
        mSession.addObserver(this);
        pm = mContext.getPackageManager();

        // The list has no adapter until this task finishes.
        new CheckUpdateAsyncTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mSession.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof String && data != null) {
            String packageName = (String) data;
            Log.i("other", "update=" + data);
            // mUpdateAdapter is null until the task finishes, so earlier notifications are
            // dropped.
            if (mRankList == null || packageName == null || mUpdateAdapter == null)
                return;
            // Compares each trimmed stored name with the argument and removes only the first
            // match; a stored " com.x " matches "com.x".
            int index = -1;
            for (int i = 0; i < mRankList.size(); i++) {
                String pn = mRankList.get(i).getPackageName();
                if (pn != null && pn.trim() != null) {
                    if (pn.trim().equals(packageName)) {
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                mRankList.remove(index);
            }
            mUpdateAdapter.refreshListData(mRankList);
            // The empty view is shown when the last row goes, but nothing here hides it again.
            if (mRankList.size() == 0) {
                noUpdataData.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_manager:
                Intent downloadList = new Intent();
                downloadList.setClass(this, DownloadListActivity.class);
                startActivity(downloadList);
                break;
            case R.id.back_icon:
                finish();
                break;
            case R.id.mserch:
                Intent searchIntent = new Intent(this, MySearchGameActivity.class);
                startActivity(searchIntent);
                break;
            default:
                break;
        }
    }

    /**
     * For each package the database lists under "1", builds a row only if its game record exists;
     * any exception from the package manager, such as for a package no longer installed, skips
     * that row.
     */
    private class CheckUpdateAsyncTask extends AsyncTask<Object, Object, ArrayList<ProductDetail>> {
        @Override
        protected ArrayList<ProductDetail> doInBackground(Object... params) {
            ArrayList<ProductDetail> list = new ArrayList<ProductDetail>();
            List<String> allInstallApp = db.findAllMyGame("1");
            for (String packageName : allInstallApp) {
                GameDetail findMyGameFromdb = db.findMyGameFromdb(packageName);
                if (findMyGameFromdb != null) {
                    try {
                        ProductDetail mRankItem = new ProductDetail();
                        mRankItem.setPackageName(packageName);
                        mRankItem.setFilePath(findMyGameFromdb.getUrl());
                        mRankItem.setVersionName(findMyGameFromdb.getVerison());
                        // Label, icon and installed version name come from the package manager,
                        // while URL and version name come from the stored record, so each row
                        // carries both versions.
                        appInfo = pm.getApplicationInfo(findMyGameFromdb.getPackagerName(), PackageManager.GET_META_DATA);
                        String oldVersion = pm.getPackageInfo(findMyGameFromdb.getPackagerName(), 0).versionName;
                        mRankItem.setName(pm.getApplicationLabel(appInfo).toString());
                        mRankItem.setOldversionName(oldVersion);
                        mRankItem.setDrawable(pm.getApplicationIcon(appInfo));
                        list.add(mRankItem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ProductDetail> result) {
            if (result != null) {
                // The field is replaced, so the adapter and later handler messages refer to this
                // new list.
                mRankList = result;
                mUpdateAdapter = new UpdateAdapter(mContext, mRankList, handler);
                mListView.setAdapter(mUpdateAdapter);
                mListView.requestLayout();
                mUpdateAdapter.notifyDataSetChanged();
                // The empty view shows exactly when no rows were built.
                noUpdataData.setVisibility(mRankList.isEmpty() ? View.VISIBLE : View.GONE);
            }
            super.onPostExecute(result);
        }
    }
}
