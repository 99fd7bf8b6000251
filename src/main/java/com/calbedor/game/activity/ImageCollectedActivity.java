/*
 * Pages through the user's favourite pictures from the server and shows them in a multi-column
 * list. It asks for the next page only when the list reaches its end and no request is running.
 * Each page is requested at the offset of the pictures already held and is appended to
 * mCollectList, which the adapter shares. A tap opens the viewer on all held URLs, and the URLs it
 * reports as cancelled are removed on return. The picture fetcher is paused, flushed and closed in
 * step with the activity's lifecycle.
 */
package com.calbedor.game.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.ImageInfo;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.widget.WealAdapter;
import com.calbedor.game.widget.waterfall.MultiColumnListView;
import com.calbedor.game.widget.waterfall.PLA_AdapterView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The logged-in user's favourite pictures, shown as the picture wall, a page at a time. Pictures
 * whose favourite was cancelled in the viewer are dropped on return.
 */
public class ImageCollectedActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener,
        View.OnClickListener, PLA_AdapterView.OnItemClickListener, MultiColumnListView.OnLoadMoreListener {

    /**
     * Also serves as the end test: a page shorter than this means the server has no more.
     */
    private static final int PAGE_SIZE = 30;
    private static final int REQUEST_CODE_DETAIL = 0;
    // PlayerWealDetailActivity's result code for the cancelled favourites
    private static final int RESULT_CODE_COLLECT = 3;
    /**
     * Shared with the adapter, so it must be changed in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<ImageInfo> mCollectList = new ArrayList<ImageInfo>();
    private WealAdapter mAdapter;
    private MultiColumnListView mListView;
    private ImageFetcher mImageFetcher;
    private View mLoadingMore, mLoadingError, mCollectNull;
    /**
     * mIsLoading blocks a second request while one is out; mNoMoreData blocks requests after the
     * last page.
     */
    private boolean mIsLoading;
    private boolean mNoMoreData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weal);
        ((TextView) findViewById(R.id.weal_title)).setText(R.string.collect_title);
        findViewById(R.id.collect).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.reload).setOnClickListener(this);
        mLoadingMore = findViewById(R.id.loading_more);
        mLoadingError = findViewById(R.id.load_erro);
        mCollectNull = findViewById(R.id.collect_null);
        mListView = (MultiColumnListView) findViewById(R.id.weal_list);
        mListView.setOnItemClickListener(this);
        mListView.setOnLoadMoreListener(this);
        // The fetcher scales pictures down to a longest side of 460, the larger of the two sizes.
        mImageFetcher = Utils.getImageFetcher(this, 300, 460, R.drawable.beauty_default);
        mAdapter = new WealAdapter(this, mCollectList, mImageFetcher, getWindowManager().getDefaultDisplay().getWidth());
        mListView.setAdapter(mAdapter);
        loadPage();
    }

    private void loadPage() {
        mIsLoading = true;
        mLoadingMore.setVisibility(View.VISIBLE);
        // The offset is the count already held: with 30 pictures held, the next call sends offset
        // 30 and count 30.
        MarketAPI.getCollectList(this, this, UserManageUtil.getToken(this), mCollectList.size(), PAGE_SIZE);
    }

    @Override
    protected void onResume() {
        mImageFetcher.setExitTasksEarly(false);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Loads waiting on the pause flag are released so they do not stay blocked. With the exit
        // flag set, loads that have not yet fetched are dropped, and pictures in memory are
        // written to disk in the background.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int method, Object obj) {
        ArrayList<ImageInfo> page = (ArrayList<ImageInfo>) obj;
        mCollectList.addAll(page);
        // For example, with pages of 30 and then 12, the second page ends paging because 12 < 30.
        mNoMoreData = page.size() < PAGE_SIZE;
        mAdapter.notifyDataSetChanged();
        onPageDone();
    }

    @Override
    public void onError(int method, int statusCode) {
        // A reply without pictures parses to null and arrives here as a business error: the end
        // of the list. Other errors show the reload panel when nothing is shown yet.
        if (statusCode == ApiAsyncTask.BUSSINESS_ERROR) {
            mNoMoreData = true;
        } else if (mCollectList.isEmpty()) {
            mLoadingError.setVisibility(View.VISIBLE);
        }
        onPageDone();
    }

    private void onPageDone() {
        mIsLoading = false;
        mLoadingMore.setVisibility(View.GONE);
        mListView.onLoadMoreComplete();
        // The empty notice needs both conditions: a finished list with nothing in it, not merely a
        // list still loading.
        mCollectNull.setVisibility(mNoMoreData && mCollectList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadMore() {
        if (!mIsLoading && !mNoMoreData) {
            loadPage();
        }
    }

    @Override
    public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
        ArrayList<String> urls = new ArrayList<String>(mCollectList.size());
        for (ImageInfo img : mCollectList) {
            urls.add(img.getUrl());
        }
        Intent intent = new Intent(this, PlayerWealDetailActivity.class);
        intent.putStringArrayListExtra("weallist", urls);
        // urls keep the order of mCollectList, so the viewer opens at the same index.
        intent.putExtra("position", position);
        intent.putExtra("iscollect", true);
        startActivityForResult(intent, REQUEST_CODE_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CODE_COLLECT && data != null) {
            ArrayList<String> removed = data.getStringArrayListExtra("collect");
            Iterator<ImageInfo> it = mCollectList.iterator();
            // The iterator's own remove lets the list shrink while it is walked, without a
            // ConcurrentModificationException.
            while (it.hasNext()) {
                if (removed.contains(it.next().getUrl())) {
                    it.remove();
                }
            }
            mAdapter.notifyDataSetChanged();
            mCollectNull.setVisibility(mNoMoreData && mCollectList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.reload:
                mLoadingError.setVisibility(View.GONE);
                // Reload asks again from the current offset, which was zero when the error panel
                // was shown.
                loadPage();
                break;
        }
    }
}
