/*
 * Shows a paged list of special pages in a fragment whose view is inflated once in the constructor
 * and returned from every onCreateView. onActivityCreated wires the list and asks MarketAPI for
 * page mPage. Answers come back through onSuccess, which appends to mDataList and refreshes the
 * adapter, or through onError. Further pages are requested from onScrollStateChanged when the
 * footer row is the last visible item; mIsLoading blocks a second scroll request and mNoMoreData
 * ends the paging. A tap opens SpecialPageActivity for the chosen entry, and the imageFethcer
 * methods let the host pause, resume and close the image fetcher.
 */
package com.calbedor.game.ui.fragment;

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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.SpecialPage;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.SpecialPageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialGamePage extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ApiAsyncTask.ApiRequestListener {

    private static final String TAG = "SpecialGamePage";
    private BaseActivity mBaseActivity;
    private View mSpecialGameView;
    private ListView mListView;
    /**
     * Set once the first setup has run, so a repeated onActivityCreated on the same instance
     * neither rebuilds the list nor sends the first request again.
     */
    private boolean mIsInitialized = false;
    /**
     * Backs the adapter directly: onSuccess appends to it and calls notifyDataSetChanged, and it
     * is never replaced.
     */
    private List<SpecialPage> mDataList = new ArrayList<SpecialPage>(20);
    private View mFooter;
    private TextView mFootMore;
    private ProgressBar mFootProgress;
    private LinearLayout mLoadingMore;
    private LinearLayout mLoadingMoreBottom;
    private LinearLayout mLoadingError;
    private SpecialPageListAdapter mAdapter;
    /**
     * Set when a page comes back shorter than its page size, or empty. After that, reaching the
     * footer removes it instead of loading.
     */
    private boolean mNoMoreData = false;
    /**
     * True from the moment a scroll request is sent until onSuccess with entries or onError, so
     * paging cannot fire twice for the same page.
     */
    private boolean mIsLoading = false;
    /**
     * Next page to request. It starts at 1 and goes up by one for each response that carries
     * entries.
     */
    private int mPage = 1;
    private ImageFetcher mImageFetcher;

    public SpecialGamePage(BaseActivity baseActivity) {
        mBaseActivity = baseActivity;
        mSpecialGameView = View.inflate(mBaseActivity, R.layout.special_page_list, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------SpecialGamePage--onCreateView-");
        return mSpecialGameView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------SpecialGamePage--onActivityCreated-");
        if (!mIsInitialized) {
            initView();
            // Images are fetched at 640 by 240, with loading_bg as the placeholder.
            mImageFetcher = Utils.getImageFetcher(mBaseActivity, 640, 240, R.drawable.loading_bg);
            mAdapter = new SpecialPageListAdapter(mBaseActivity, mDataList, mImageFetcher);
            // The footer is added before setAdapter and removed right after, so the list wraps the
            // adapter in a way that lets the footer be added and removed later while scrolling.
            mListView.addFooterView(mFooter);
            mListView.setAdapter(mAdapter);
            mListView.removeFooterView(mFooter);
            // First request. Its answer arrives in onSuccess or onError on this listener.
            MarketAPI.getSpecialPageList(mBaseActivity, this, mPage);
            mIsInitialized = true;
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        mListView = (ListView) mSpecialGameView.findViewById(R.id.specialPagelist);
        mLoadingMore = (LinearLayout) mSpecialGameView.findViewById(R.id.loading_more);
        mLoadingMoreBottom = (LinearLayout) mSpecialGameView.findViewById(R.id.loading_more_bottom);
        mSpecialGameView.findViewById(R.id.reload).setOnClickListener(this);
        mLoadingError = (LinearLayout) mSpecialGameView
                .findViewById(R.id.loading_error);
        mFooter = mBaseActivity.getLayoutInflater().inflate(R.layout.listview_footer, null);
        mFootMore = (TextView) mFooter.findViewById(R.id.listview_foot_more);
        mFootProgress = (ProgressBar) mFooter.findViewById(R.id.listview_foot_progress);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
    }

    /**
     * Lets the fetcher run its tasks again and redraws the rows. Does nothing before
     * onActivityCreated has created the fetcher.
     */
    public void imageFethcerResume() {
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes pending image work stop early and flushes the cache. Pairs with imageFethcerResume.
     */
    public void imageFethcerPause() {
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    /**
     * Closes the fetcher's cache if the fetcher was ever created.
     */
    public void imageFethcerDestroy() {
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int method, Object obj) {
        mLoadingMore.setVisibility(View.GONE);
        mLoadingMoreBottom.setVisibility(View.GONE);
        // The response is a map holding the page size under "pagesize" and the entries under
        // "list". A missing pagesize would throw when it is unboxed.
        HashMap<String, Object> result = (HashMap<String, Object>) obj;
        int pageSize = (Integer)result.get("pagesize");
        List<SpecialPage> specials = (List<SpecialPage>) result.get("list");
        if (null != specials && specials.size() > 0) {
            mPage += 1;
            // Example: with pagesize 20 and 12 entries returned, mPage goes from 1 to 2 and
            // mNoMoreData becomes true, so no further page is requested.
            if (specials.size() < pageSize) {
                mNoMoreData = true;
            }
            for (SpecialPage spbean : specials) {
                // Null entries and entries already in the list (by equals) are skipped, so an
                // overlapping page does not show rows twice.
                if (!mDataList.contains(spbean) && null != spbean) {
                    mDataList.add(spbean);
                }
            }
            // The footer is dropped after each loaded page. onScrollStateChanged puts it back on
            // the next scroll if more data may follow.
            mListView.removeFooterView(mFooter);
            mAdapter.notifyDataSetChanged();
            mIsLoading = false;
        } else {
            // An empty or missing list ends paging.
            mNoMoreData = true;
        }
    }

    public View getContentView() {
        return mSpecialGameView;
    }

    @Override
    public void onError(int method, int statusCode) {
        // The error panel with its reload button is shown only when nothing has loaded yet. With
        // data on screen, a failed page just removes the footer.
        if (mDataList != null && mDataList.size() == 0) {
            mLoadingError.setVisibility(View.VISIBLE);
            mLoadingMoreBottom.setVisibility(View.GONE);
        }
        mIsLoading = false;
        mListView.removeFooterView(mFooter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions past the data, such as the footer row.
        if (position < mDataList.size()) {
            if(!HttpUtils.isNetworkAvailable(mBaseActivity)) {
                Toast.makeText(mBaseActivity, mBaseActivity.getString(R.string.no_net_msg), Toast.LENGTH_SHORT).show();
            }else {
                // SpecialPageActivity receives the entry's type and uid in a bundle, plus the
                // download click path.
                Intent intent = new Intent(mBaseActivity, SpecialPageActivity.class);
                SpecialPage sp = mDataList.get(position);
                Bundle b = new Bundle();
                b.putInt("type", sp.getType());
                b.putString("uid", sp.getUid());
                intent.putExtras(b);
                intent.putExtra("download_click_path", "speciallist_download");
                mBaseActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload:
                mLoadingError.setVisibility(View.GONE);
                mLoadingMoreBottom.setVisibility(View.GONE);
                // Retries the same mPage that failed, since mPage only advances on a successful
                // response.
                MarketAPI.getSpecialPageList(mBaseActivity, this, mPage);
                break;
            default:
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Without a network, the footer is removed and no paging happens.
        if (!HttpUtils.isNetworkAvailable(mBaseActivity)) {
            mListView.removeFooterView(mFooter);
            return;
        }
        if (mDataList.isEmpty())
            return;
        boolean scrollEnd = false;
        // The footer is shown only once at least 20 entries are loaded and more may follow.
        // Removing it before adding keeps a single copy in the list.
        if (mDataList.size() >= 20 && !mNoMoreData) {
            mListView.removeFooterView(mFooter);
            mListView.addFooterView(mFooter);
        }
        try {
            // getPositionForView gives an invalid position when the footer is not attached, so
            // scrollEnd stays false. Any exception is ignored with the same result.
            if (view.getPositionForView(mFooter) == view
                    .getLastVisiblePosition())
                scrollEnd = true;
        } catch (Exception e) {
        }
        if (scrollEnd) {
            mFootMore.setText(R.string.load_ing);
            mFootProgress.setVisibility(View.VISIBLE);
            // Only one page request runs at a time. Once paging has ended, the footer is removed
            // instead.
            if (!mNoMoreData && !mIsLoading) {
                mIsLoading = true;
                MarketAPI.getSpecialPageList(mBaseActivity, this, mPage);
            } else if (mNoMoreData) {
                mListView.removeFooterView(mFooter);
            }
        }
    }

}
