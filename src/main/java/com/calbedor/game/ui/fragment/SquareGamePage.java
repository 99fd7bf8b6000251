/*
 * Shows the square feed in a pull-to-refresh list, loaded through MarketAPI.getSquareList with a
 * time anchor and a mode argument. The first request and a reload use anchor 0 with mode 0. A pull
 * refresh anchors just after the first shown item with mode 1, and reaching the footer anchors
 * just before the last shown item with mode 2. Every answer goes through onSuccess, where
 * handleList puts refreshed entries in front or appends paged ones to mSquareList, or through
 * onError. mIsLoading blocks paging and pull refresh while a request is out, and two image
 * fetchers serve pictures and avatars.
 */
package com.calbedor.game.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.PreloadActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.SquareObject;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.PullToRefreshListView;
import com.calbedor.game.widget.SquareAdapter;

import java.util.ArrayList;

public class SquareGamePage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ApiAsyncTask.ApiRequestListener, AbsListView.OnScrollListener {

    public static final String TAG_CACHE = "image_cache";
    private static final String TAG = "SquareGamePage";
    private int mPage;
    private boolean mIsInitialized = false;
    /**
     * Set only by a pull refresh. It tells handleList to put the new entries before the old ones.
     */
    private boolean mIsPullRefresh = false;
    /**
     * Set before the first request, reloads, paging and pull refresh, and cleared in onSuccess or
     * onError.
     */
    private boolean mIsLoading = false;
    private BaseActivity mContext;
    private View mSquareGameView;
    private LinearLayout mLoadingMore_ll;
    private LinearLayout mLoadingError_ll;
    private ProgressBar mFootProgress;
    private TextView mFootMore_tv;
    private View mFooterView;
    private SquareAdapter mSquareAdapter;
    private ArrayList<SquareObject> mSquareList;
    /**
     * Set when a first or paged response brings fewer than 20 entries. A pull refresh clears it.
     */
    private boolean mIsNoMoreData;
    private PullToRefreshListView mSquareListView;
    private ImageFetcher mImageFetcher;
    /**
     * Second fetcher, for avatars at 52 by 52, kept apart from the 96 by 96 picture fetcher.
     */
    private ImageFetcher mAvatorFether;

    /**
     * The context must be a BaseActivity, or the cast throws.
     */
    public SquareGamePage(Context context) {
        mContext = (BaseActivity) context;
        mSquareGameView = View.inflate(context, R.layout.square_game_page, null);
    }

    public View getContentView() {
        return mSquareGameView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return mSquareGameView;
    }

    public void reloadData() {
    }

    /**
     * Lets both fetchers run tasks again, each only if it has been created.
     */
    public void handleImageFetherResume() {
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
        if (mAvatorFether != null) {
            mAvatorFether.setExitTasksEarly(false);
        }
    }

    /**
     * Stops pending work early and flushes the cache of both fetchers.
     */
    public void handleImageFetherPause() {
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }

        if (mAvatorFether != null) {
            mAvatorFether.setPauseWork(false);
            mAvatorFether.setExitTasksEarly(true);
            mAvatorFether.flushCache();
        }
    }

    public void handleImageFetherDestroy() {
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }

        if (mAvatorFether != null) {
            mAvatorFether.closeCache();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------SquareGamePage--onActivityCreated-");
        if (!mIsInitialized) {
            mImageFetcher = Utils.getImageFetcher(mContext, 96, 96, R.drawable.banner_loading_square);
            mAvatorFether = Utils.getImageFetcher(mContext, 52, 52,
                    R.drawable.user_head_default);
            mSquareList = new ArrayList<SquareObject>();
            initView();
            // First request, with time 0 and mode 0. mIsLoading is set so neither paging nor a
            // pull refresh starts a second request before it returns.
            MarketAPI.getSquareList(mContext, this, mPage, 0, 0);
            mIsInitialized = true;
            mIsLoading = true;
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        mLoadingMore_ll = (LinearLayout) mSquareGameView.findViewById(R.id.loading_more);
        mLoadingError_ll = (LinearLayout) mSquareGameView.findViewById(R.id.loading_error);
        mFooterView = mContext.getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootMore_tv = (TextView) mFooterView.findViewById(R.id.listview_foot_more);
        mFootProgress = (ProgressBar) mFooterView.findViewById(R.id.listview_foot_progress);
        mSquareGameView.findViewById(R.id.reload).setOnClickListener(this);
        mSquareListView = (PullToRefreshListView) mSquareGameView.findViewById(R.id.square_list);
        mSquareListView.setOnItemClickListener(this);
        mSquareListView.setOnScrollListener(this);
        mSquareListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (HttpUtils.isNetworkAvailable(mContext)) {
                    // Pull refresh needs an anchor entry and no load in flight; otherwise nothing is
                    // requested and the refresh indicator is closed at once.
                    if (mSquareList != null && mSquareList.size() > 0 && !mIsLoading) {
                        mIsPullRefresh = true;
                        mIsNoMoreData = false;
                        mIsLoading = true;
                        // fetch entries newer than the first one shown
                        long time = mSquareList.get(0).getTime();
                        // Example: if the first item's time is 1000, the request carries 1001 with
                        // mode 1.
                        MarketAPI.getSquareList(mContext, SquareGamePage.this, mPage, time + 1, 1);
                    } else {
                        mSquareListView.onRefreshComplete();
                    }
                } else {
                    mSquareListView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * These lifecycle hooks act on mImageFetcher alone and need onActivityCreated to have created
     * it. The avatar fetcher is handled only through the handleImageFether methods.
     */
    @Override
    public void onDestroy() {
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        mImageFetcher.setExitTasksEarly(false);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload:
                mLoadingError_ll.setVisibility(View.GONE);
                // Shows the loading panel and repeats the first request with time 0 and mode 0.
                mLoadingMore_ll.setVisibility(View.VISIBLE);
                mIsLoading = true;
                MarketAPI.getSquareList(mContext, this, mPage, 0, 0);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int method, Object obj) {
        Log.i("SquareGamePage", "===============onSuccess=obj=" + obj);
        mLoadingMore_ll.setVisibility(View.GONE);
        // The footer and the refresh indicator are closed for every kind of response.
        mSquareListView.removeFooterView(mFooterView);
        mSquareListView.onRefreshComplete();
        ArrayList<SquareObject> newList = (ArrayList<SquareObject>) obj;
        handleList(newList);
        // The adapter is made on the first answer and reused afterwards, since it shares
        // mSquareList.
        if (mSquareAdapter == null) {
            mSquareAdapter = new SquareAdapter(mContext, mSquareList, mImageFetcher, mAvatorFether);
            mSquareListView.setAdapter(mSquareAdapter);
        }
        mSquareAdapter.notifyDataSetChanged();
        mIsLoading = false;
        mIsPullRefresh = false;
    }

    private void handleList(ArrayList<SquareObject> newList) {
        Log.i("SquareGamePage", "===================newList=" + newList.size());
        if (mSquareList != null) {
            // Example: old [A, B] and refreshed [X] give [X, A, B]. A refresh never sets
            // mIsNoMoreData.
            if (mIsPullRefresh) {
                // newer entries go in front of the existing ones
                ArrayList<SquareObject> oldList = new ArrayList<SquareObject>();
                oldList.addAll(mSquareList);
                mSquareList.clear();
                mSquareList.addAll(newList);
                mSquareList.addAll(oldList);
            } else {
                mSquareList.addAll(newList);
                // A first or paged response with fewer than 20 entries ends paging, so an empty
                // answer also stops it.
                if (newList.size() < 20)
                    mIsNoMoreData = true;
            }
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        Log.i("SquareGamePage", "========onError=");
        mLoadingMore_ll.setVisibility(View.GONE);
        // The error panel with its reload button appears only when nothing is shown. Otherwise a
        // failure just closes the footer and the refresh state.
        if (mSquareList == null || mSquareList.size() == 0)
            mLoadingError_ll.setVisibility(View.VISIBLE);
        mSquareListView.removeFooterView(mFooterView);
        mSquareListView.onRefreshComplete();
        mIsPullRefresh = false;
        mIsLoading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the pull-to-refresh header
        if (position == 0)
            return;
        // A tap on the footer row opens nothing.
        if (view == mFooterView)
            return;
        // Shifts past the header so the position indexes mSquareList; position 1 opens the first
        // entry.
        position--;
        if (HttpUtils.isNetworkAvailable(mContext)) {
            Intent intent = new Intent(mContext, PreloadActivity.class);
            // PreloadActivity receives the pid of the entry's product detail and the download
            // click path.
            intent.putExtra("productUid", mSquareList.get(position).getProductDetail().getPid());
            intent.putExtra("download_click_path", "square_gamedetail_download");
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The list's own scroll handling runs first, even when mSquareList is empty.
        mSquareListView.onScrollStateChanged(view, scrollState);
        if (mSquareList.isEmpty()) {
            return;
        }
        boolean scrollEnd = false;
        // With at least 20 entries and more to come, the footer is re-added. Removing it first
        // keeps one copy.
        if (mSquareList.size() >= 20 && !mIsNoMoreData) {
            mSquareListView.removeFooterView(mFooterView);
            mSquareListView.addFooterView(mFooterView);
        }
        try {
            // An unattached footer gives an invalid position, so scrollEnd stays false. Exceptions
            // are ignored the same way.
            if (view.getPositionForView(mFooterView) == view.getLastVisiblePosition())
                scrollEnd = true;
        } catch (Exception e) {
        }
        if (scrollEnd) {
            // The loading text is set only while the footer is on screen.
            if (mFooterView.isShown()) {
                mFootMore_tv.setText(R.string.load_ing);
                mFootProgress.setVisibility(View.VISIBLE);
            }
            if (!mIsNoMoreData && !mIsLoading) {
                if (HttpUtils.isNetworkAvailable(mContext)) {
                    mIsLoading = true;
                    // Example: if the last item's time is 1000, the request carries 999 with mode
                    // 2.
                    long time = mSquareList.get(mSquareList.size() - 1).getTime();
                    Log.i("SquareGamePage", "================time=" + time);
                    MarketAPI.getSquareList(mContext, this, mPage, time - 1, 2);
                } else {
                    Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                    mSquareListView.removeFooterView(mFooterView);
                }
            } else if (mIsNoMoreData) {
                // Once paging has ended, a toast says there is no more data and the footer is
                // removed.
                Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                mSquareListView.removeFooterView(mFooterView);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Passes scroll events back to the list, because this fragment is registered as its scroll
        // listener.
        mSquareListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

}
