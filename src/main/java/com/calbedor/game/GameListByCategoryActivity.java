/*
 * Shows two game lists for one category, new games and hot games, as pages of a ViewPager with a
 * tab bar above them. onCreate reads the category uid and title from the intent, and initView
 * builds both pages around one shared image fetcher. The pager adapter adds a page's view and
 * calls its load hook when the pager creates it, and removes the view and calls its unload hook
 * when the page is destroyed. Tab clicks and swipes both set currentPageIndex and restyle the tabs
 * through setCurrentStatus, and the back key uses that index to let the current page close its
 * sub-page first.
 */
package com.calbedor.game;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.page.HotGamePage;
import com.calbedor.game.page.NewGamePage;
import com.calbedor.game.page.RootPage;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GameListByCategoryActivity extends BaseActivity implements
        View.OnClickListener, ApiAsyncTask.ApiRequestListener {

    /**
     * Pager positions: these values must match the order in which initView adds the pages to
     * pageViews, new games first at 0.
     */
    private static final int HOSTGAMEPAGE = 1;

    private static final int NEWGAMEPAGE = 0;

    /**
     * Pager position last chosen by swipe or tab click; onBackPressed uses it to pick the page.
     */
    private int currentPageIndex = 0;

    private ViewPager viewPager;

    private RelativeLayout myHostGame;

    private RelativeLayout myNewGame;

    private TextView mNewTextView;

    private TextView mHostTextView;

    /**
     * Pages in pager order, the same list object the adapter reads; index 0 is new games and 1 is
     * hot games.
     */
    private ArrayList<RootPage> pageViews;

    private NewGamePage mNewGamePage;

    private HotGamePage mHotGamePage;

    /**
     * Shared by both pages; paused, flushed and closed along with the activity's lifecycle.
     */
    private ImageFetcher mImageFetcher;

    protected static final String TAG = "MyGalleryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_by_category);
        viewPager = (ViewPager) findViewById(R.id.vPager);
        findViewById(R.id.back_icon).setOnClickListener(this);
        findViewById(R.id.download_manager).setOnClickListener(this);
        findViewById(R.id.mserch).setOnClickListener(this);
        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        String name = intent.getStringExtra("name");
        // The title changes only when a name is passed; otherwise the layout's own text stays.
        if (!StringUtils.isEmpty(name)) {
            TextView title = (TextView) this.findViewById(R.id.title_txt);
            title.setText(name);
        }
        initView(uid);
    }

    @Override
    public void onBackPressed() {
        // A page with an open sub-page handles back itself; only a page without one lets back
        // close the activity.
        RootPage currentPage = pageViews.get(currentPageIndex);
        if (currentPage.hasSubPage()) {
            currentPage.back();
        } else {
            super.onBackPressed();
        }
    }

    private void initView(String uid) {
        // Both pages load 96 by 96 px images, with the square loading banner as placeholder.
        mImageFetcher = Utils.getImageFetcher(this, 96, 96,
                R.drawable.banner_loading_square);
        mNewGamePage = new NewGamePage(this, uid, mImageFetcher);
        mHotGamePage = new HotGamePage(this, uid, mImageFetcher);
        pageViews = new ArrayList<RootPage>();
        pageViews.add(mNewGamePage);
        pageViews.add(mHotGamePage);
        viewPager.setAdapter(new MyPagerAdapter(pageViews));
        myNewGame = (RelativeLayout) this.findViewById(R.id.tv_title_bar_new);
        myHostGame = (RelativeLayout) this
                .findViewById(R.id.tv_title_bar_host);
        mNewTextView = (TextView) this.findViewById(R.id.new_text);
        mHostTextView = (TextView) this.findViewById(R.id.hot_text);
        myNewGame.setOnClickListener(this);
        myHostGame.setOnClickListener(this);
        // New games starts selected, matching the pager's first position, 0.
        myNewGame.setSelected(true);
        mNewTextView.setTextColor(mContext.getResources().getColor(
                R.color.task_blue));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int page) {
                // Swipes keep the index and tab styling in step with the page on screen.
                currentPageIndex = page;
                setCurrentStatus(page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
    }

    private void setCurrentPage(int currentPage) {
        // When the page changes, the pager's onPageSelected call repeats the index and styling
        // updates that onClick also makes.
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Adapter over RootPage objects: each page supplies its own view, and that view is also the
     * key object the pager stores, which isViewFromObject compares by identity.
     */
    public class MyPagerAdapter extends PagerAdapter {
        public List<RootPage> mListPages;

        public MyPagerAdapter(List<RootPage> listPages) {
            mListPages = listPages;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Adds the page's view to the pager and then calls onPageLoad, so the page starts its
            // work once its view is attached.
            RootPage myPage = mListPages.get(position);
            View view = myPage.getView();
            ((ViewPager) collection).addView(view);
            myPage.onPageLoad();
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            // Removes the page's view when the pager drops the page and then calls onPageUnLoad.
            RootPage myPage = mListPages.get(position);
            ((ViewPager) collection).removeView(myPage.getView());
            myPage.onPageUnLoad();
        }

        @Override
        public int getCount() {
            return mListPages != null ? mListPages.size() : 0;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;
            case R.id.download_manager:
                // Records the event with both analytics agents before opening the download list;
                // search below does the same.
                MobclickAgent.onEvent(this, "download_list_action", "top_bar");
			    UmsAgent.onEvent(this, "download_list_action", "top_bar");
                Intent downloadIntent = new Intent();
                downloadIntent.setClass(this, DownloadListActivity.class);
                startActivity(downloadIntent);
                break;
            case R.id.mserch:
                MobclickAgent.onEvent(this, "search_action", "top_bar");
			    UmsAgent.onEvent(this, "search_action", "top_bar");
                Intent intent = new Intent(this, MySearchGameActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_title_bar_new:
                currentPageIndex = NEWGAMEPAGE;
                setCurrentPage(currentPageIndex);
                setCurrentStatus(currentPageIndex);
                break;
            case R.id.tv_title_bar_host:
                currentPageIndex = HOSTGAMEPAGE;
                setCurrentPage(currentPageIndex);
                setCurrentStatus(currentPageIndex);
                break;
        }

    }

    /**
     * Marks the chosen tab selected and blue and the other one black; any index other than 0 or 1
     * changes nothing.
     */
    private void setCurrentStatus(int currentPage) {
        if (currentPage == NEWGAMEPAGE) {
            myNewGame.setSelected(true);
            myHostGame.setSelected(false);

            mNewTextView.setTextColor(mContext.getResources().getColor(
                    R.color.task_blue));
            mHostTextView.setTextColor(mContext.getResources().getColor(
                    R.color.new_black));
        } else if (currentPage == HOSTGAMEPAGE) {
            myNewGame.setSelected(false);
            myHostGame.setSelected(true);

            mHostTextView.setTextColor(mContext.getResources().getColor(
                    R.color.task_blue));
            mNewTextView.setTextColor(mContext.getResources().getColor(
                    R.color.new_black));
        }
    }

    @Override
    protected void onResume() {
        mImageFetcher.setExitTasksEarly(false);
        // Both pages refresh on every resume, not only the visible one.
        mNewGamePage.refreshUI();
        mHotGamePage.refreshUI();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While hidden, image work is unpaused but told to quit early, and the cache is flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onSuccess(final int method, final Object obj) {}

    @Override
    public void onError(int method, int statusCode) {
    }
}
