/*
 * Shows a multi-column waterfall grid of images loaded from the server page by page, and opens a
 * full-screen pager when one is tapped. The first request uses the last id kept in shared
 * preferences. After any page arrives, `isRandom` turns on and every later load-more asks for
 * random images instead. `mIsLoading` is set when a request goes out and cleared in both
 * `onSuccess` and `onError`, so scrolling cannot start a second request while one is in flight.
 * The `ImageFetcher` is resumed, paused and closed alongside the activity, and leaving by either
 * back path scans the saved-image folder and reports how long the screen was open.
 */
package com.calbedor.game.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.ImageInfo;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.DialogUtil;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.widget.WealAdapter;
import com.calbedor.game.widget.waterfall.MultiColumnListView;
import com.calbedor.game.widget.waterfall.PLA_AdapterView;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class PlayerWealActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener,
        View.OnClickListener, PLA_AdapterView.OnItemClickListener, MultiColumnListView.OnLoadMoreListener {

    private ArrayList<ImageInfo> mWealList;
    private WealAdapter mAdapter;
    private MultiColumnListView mListView;
    private ImageFetcher mImageFetcher;
    /**
     * Stays false until the first successful page; after that `onLoadMore` calls the random
     * endpoint instead of the id-based one.
     */
    private boolean isRandom;
    /**
     * Guards `onLoadMore`: true from the moment a request is issued until `onSuccess` or `onError`
     * clears it.
     */
    private boolean mIsLoading;
    private LinearLayout mLoadingMore_ll;
    private LinearLayout mLoadingError_ll;
    /**
     * Millisecond timestamp taken in `onCreate`; `upload` subtracts it from the current time to
     * get the browse duration.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weal);
        initView();
        // One fetcher, with a 300x460 size and a placeholder drawable, is shared with the adapter
        // built in `onSuccess`.
        mImageFetcher = Utils.getImageFetcher(this, 300, 460, R.drawable.beauty_default);
        startTime = System.currentTimeMillis();
        // The event value is the start timestamp as a decimal string, sent under the same event
        // name to both analytics agents.
        UmsAgent.onEvent(this, "player_weal_browse", startTime+"");
        MobclickAgent.onEvent(this, "player_weal_browse", startTime+"");
        // The first page starts from the stored last id; `mIsLoading` is raised right after so a
        // scroll cannot trigger `onLoadMore` before this request answers.
        MarketAPI.getWealImageDataNormal(this, this, SharedPreferencesUtils.getBeautyLastId(this));
        mIsLoading = true;
    }

    private void initView() {
        mLoadingMore_ll = (LinearLayout) findViewById(R.id.loading_more);
        mLoadingError_ll = (LinearLayout) findViewById(R.id.load_erro);
        mListView = (MultiColumnListView) findViewById(R.id.weal_list);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.reload).setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnLoadMoreListener(this);
        mWealList = new ArrayList<ImageInfo>();
    }

    @Override
    protected void onResume() {
        // Undoes the early-exit flag that `onPause` sets, so image loading resumes when the screen
        // returns.
        mImageFetcher.setExitTasksEarly(false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    private void upload() {
        // Elapsed time since `onCreate`; for example, start 1000 and now 61000 give "60000".
        long stopTime = System.currentTimeMillis() - startTime;
        UmsAgent.onEvent(this, "player_weal_browse_time", stopTime+"");
        MobclickAgent.onEvent(this, "player_weal_browse_time", stopTime+"");
    }

    @Override
    protected void onPause() {
        // Unpauses work before telling tasks to exit early, so no worker stays blocked while the
        // screen is hidden, then flushes the fetcher's cache.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onSuccess(int method, Object obj) {
        // Hides the footer spinner that the reload button shows while waiting.
        if (mLoadingMore_ll.isShown()) {
            mLoadingMore_ll.setVisibility(View.GONE);
        }
        mIsLoading = false;
        // Tells the list view the pending load-more is finished so it can fire `onLoadMore` again
        // on the next scroll.
        mListView.onLoadMoreComplete();
        ArrayList<ImageInfo> newList = (ArrayList<ImageInfo>) obj;
        // New items are appended to the same list the adapter holds, so `notifyDataSetChanged`
        // below is enough to show them.
        mWealList.addAll(newList);
        isRandom = true;

        // The adapter is created on the first success only, sized by the screen width in pixels;
        // later pages reuse it.
        if (mAdapter == null) {
            int width = getWindowManager().getDefaultDisplay().getWidth();
            mAdapter = new WealAdapter(this, mWealList, mImageFetcher, width);
            mListView.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onError(int method, int statusCode) {
        // The error panel appears only when nothing has loaded yet; a failed later page keeps the
        // existing grid and just hides the footer.
        if (mWealList == null || mWealList.size() == 0) {
            mLoadingError_ll.setVisibility(View.VISIBLE);
        }
        mLoadingMore_ll.setVisibility(View.GONE);
        mIsLoading = false;
        mListView.onLoadMoreComplete();
    }

    @Override
    public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
        // Passes the URLs of all loaded images plus the tapped position, so the detail pager can
        // swipe across the whole list starting at that image.
        if (mWealList != null && mWealList.size() > 0) {
            Intent intent = new Intent(this, PlayerWealDetailActivity.class);
            ArrayList<String> urls = new ArrayList<String>(mWealList.size());
            for (ImageInfo img : mWealList) {
                urls.add(img.getUrl());
            }
            intent.putStringArrayListExtra("weallist", urls);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore() {
        // Skipped while a request is pending or there is no network; nothing is queued, so the
        // next scroll to the end simply tries again.
        if (!mIsLoading && HttpUtils.isNetworkAvailable(mContext)) {
            if (isRandom) {
                MarketAPI.getWealImageDataRandom(this, this);
            } else {
                // Reached only before any page has succeeded (for example after the first request
                // failed), and asks for the page after the stored last id.
                MarketAPI.getWealImageDataNormal(this, this,
                        SharedPreferencesUtils.getBeautyLastId(this) + 1L);
            }
            mIsLoading = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The on-screen back button runs the same scan, report and finish sequence as
            // `onBackPressed`.
            case R.id.back_btn:
                scanImage();
                upload();
                this.finish();
                break;
            case R.id.collect:
                // Collected images require a logged-in user; otherwise a login dialog is shown
                // instead.
                if (UserManageUtil.isLogined(this)) {
                    Intent intent = new Intent(this, ImageCollectedActivity.class);
                    startActivity(intent);
                } else {
                    DialogUtil.showLoginDialog(this);
                }
                break;
            case R.id.reload:
                mLoadingError_ll.setVisibility(View.GONE);
                mLoadingMore_ll.setVisibility(View.VISIBLE);
                // Reload starts from id 0, not the stored last id, and shows the footer spinner
                // until a callback hides it.
                MarketAPI.getWealImageDataNormal(this, this, 0L);
                mIsLoading = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        scanImage();
        upload();
        this.finish();
        super.onBackPressed();
    }

    /**
     * Hands each file of the saved image folder to the media scanner so the gallery picks up
     * downloaded images.
     */
    private void scanImage() {
        // `listFiles` returns null when the folder does not exist; the loop condition checks for
        // that, so the loop then does nothing.
        File[] files = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/calbedor/beautyimage").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Each file is scanned on its own, with no MIME type and no completion callback.
            MediaScannerConnection.scanFile(this, new String[] {files[i].getAbsolutePath()}, null, null);
        }
    }
}
