/*
 * Shows a three-column grid of game categories, fetched with MarketAPI.getCategory. The view is
 * inflated in the constructor and reused by onCreateView, and onActivityCreated looks up the grid
 * and panels and sends the first request once per instance. onSuccess drops categories whose count
 * is zero or below and hands the rest to handleList, which appends them to mCategoryList and
 * installs a new CategoryAdapter. onError shows the reload panel. A tap opens
 * GameListByCategoryActivity for that category, with a 500 ms guard against repeated taps.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.GameListByCategoryActivity;
import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.Category;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.CategoryAdapter;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplitGamePage extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ApiAsyncTask.ApiRequestListener {

    /**
     * Passed to CategoryAdapter as the number of columns.
     */
    private static final int COLUMN_COUNT = 3;
    private GridView mGameGridView;
    private LinearLayout mLoadingMore_ll, mLoadingError_ll;
    private BaseActivity mContext;
    private boolean mIsInitialized = false;
    /**
     * When true, handleList replaces the list instead of appending. Each successful non-empty
     * response or error resets it to false.
     */
    private boolean mIsPullRefresh = false;
    private View mSplitGameView;
    /**
     * Holds the categories the grid shows; grid positions index into it.
     */
    private ArrayList<Category> mCategoryList;
    private List<Category> mCategorys;
    /**
     * Time of the last accepted grid tap in milliseconds. It starts at 0, so the first tap always
     * passes.
     */
    private long lastTime;

    private ImageFetcher mImageFetcher;

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException.
     */
    public SplitGamePage(Context context) {
        mContext = (BaseActivity) context;
        mSplitGameView = View.inflate(context, R.layout.split_page, null);
    }

    public View getContentView() {
        return mSplitGameView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------SplitGamePage--onCreateView-");
        return mSplitGameView;
    }

    /**
     * Empties the shown list before asking again, so the next onSuccess fills it from scratch
     * rather than adding to the old entries.
     */
    public void reloadData() {
        if(mCategoryList == null) {
            mCategoryList = new ArrayList<Category>();
        }else {
            mCategoryList.clear();
        }
        MarketAPI.getCategory(mContext, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------SplitGamePage--onActivityCreated-");
        if (!mIsInitialized) {
            // Category icons are fetched at 96 by 96 with a square placeholder.
            mImageFetcher = Utils.getImageFetcher(mContext, 96, 96, R.drawable.banner_loading_square);
            mCategoryList = new ArrayList<Category>();
            mGameGridView = (GridView) mSplitGameView.findViewById(R.id.classify_list);
            mGameGridView.setOnItemClickListener(this);
            mLoadingMore_ll = (LinearLayout) mSplitGameView.findViewById(R.id.loading_more);
            mLoadingError_ll = (LinearLayout) mSplitGameView.findViewById(R.id.loading_errors);
            mSplitGameView.findViewById(R.id.reload).setOnClickListener(this);
            MarketAPI.getCategory(mContext, this);
            mIsInitialized = true;
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Lets the fetcher run tasks again. Does nothing before onActivityCreated has created it.
     */
    public void imageFethcerResume() {
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    /**
     * Makes pending image work stop early and writes the cache out.
     */
    public void imageFethcerPause() {
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    public void imageFethcerDestroy() {
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload:
                // Hides the error panel and repeats the category request.
                mLoadingError_ll.setVisibility(View.GONE);
                MarketAPI.getCategory(mContext, this);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int method, Object obj) {
        mLoadingMore_ll.setVisibility(View.GONE);
        mCategorys = (List<Category>) obj;
        // A null or empty response leaves the grid and mIsPullRefresh unchanged.
        if (mCategorys != null && mCategorys.size() > 0) {
            // Removes categories with a count of zero or less through the iterator, which changes
            // the list the response handed over. Example: counts 5, 0 and 3 leave two categories.
            Iterator<Category> iter = mCategorys.iterator();
            while (iter.hasNext()) {
                Category entry = iter.next();
                if (entry.getCounts() <= 0) {
                    iter.remove();
                }
            }
            handleList(mCategorys);
            mIsPullRefresh = false;
        }
    }

    private void handleList(List<Category> categorys) {
        if(mIsPullRefresh) {
            mCategoryList.clear();
        }
        mCategoryList.addAll(categorys);
        // A new adapter is built on every response rather than notifying the old one.
        CategoryAdapter categoryAdapter = new CategoryAdapter(mContext, mCategoryList, COLUMN_COUNT, mImageFetcher);
        mGameGridView.setAdapter(categoryAdapter);
    }

    @Override
    public void onError(int method, int statusCode) {
        // The error panel is shown even when categories are already in the grid.
        mLoadingError_ll.setVisibility(View.VISIBLE);
        mIsPullRefresh = false;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps less than 500 ms after the last accepted one are dropped. Example: a tap at t and
        // another at t+300 open one screen, and only an accepted tap restarts the window.
        if(System.currentTimeMillis() - lastTime >= 500){
            lastTime=System.currentTimeMillis();
            if(HttpUtils.isNetworkAvailable(mContext)){
                Intent intent = new Intent(mContext, GameListByCategoryActivity.class);
                // The position indexes mCategoryList, the list the grid shows.
                intent.putExtra("uid", mCategoryList.get(position).getCategoryId());
                intent.putExtra("name", mCategoryList.get(position).getName());
                mContext.startActivity(intent);
                // The tap is reported to both analytics agents under the event "categoryList" with
                // the category id.
                MobclickAgent.onEvent(mContext, "categoryList", mCategoryList.get(position).getCategoryId());
                UmsAgent.onEvent(mContext, "categoryList", mCategoryList.get(position).getCategoryId());
            }else {
                Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
