/*
 * Pages full-screen through a list of image URLs passed in the intent, starting at the tapped
 * position. Each page is an `ImageDetailFragment` built from one URL and the collect-page flag,
 * and `getImageFetcher` exposes the single shared fetcher. When opened with "iscollect", the URLs
 * gathered through `addCancelList` and `removeCancelList` are returned on back press under result
 * code 3. A login result is answered by requesting the user's info with the returned token and
 * saving it when it arrives.
 */
package com.calbedor.game.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.calbedor.game.R;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageCache;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.usermanage.UserManageUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class PlayerWealDetailActivity extends FragmentActivity implements View.OnClickListener,
        ApiAsyncTask.ApiRequestListener {

    /**
     * Name of the disk cache folder handed to `ImageCacheParams`.
     */
    private static final String IMAGE_CACHE_DIR = "images";
    public static final String EXTRA_IMAGE = "extra_image";
    /**
     * A custom result code, not `RESULT_OK`, so the calling collection screen must compare against
     * 3.
     */
    private static final int RESULT_CODE = 3;
    private ImagePagerAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    private ViewPager mPager;
    /**
     * Matched in `onActivityResult` to recognise a returning login screen.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Keeps insertion order and may hold duplicates, because `addCancelList` does not check for
     * existing entries.
     */
    private ArrayList<String> cancelList; // 取消收藏记录
    private boolean isFromCollectPage;
    private ArrayList<String> mBeautyList;
    /**
     * Is -1 when the intent carries no "position"; the pager then stays on page 0.
     */
    private int mIndex;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Utils.enableStrictMode();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);
        // Must run before the adapter is built, since the page count comes from `mBeautyList`; the
        // intent is required to carry "weallist".
        initData();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Half of the longer screen side becomes the fetcher's image size; for example, 1920x1080
        // gives 960.
        int longest = (height > width ? height : width) / 2;

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
                                                   // app memory

        // The ImageFetcher takes care of loading images into our ImageView
        // children asynchronously
        mImageFetcher = new ImageFetcher(this, longest);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);

        // The page count is fixed here, so later changes to `mBeautyList` do not change the number
        // of pages.
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mBeautyList.size());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        // Keeps one page on each side alive, so neighbouring images are already loaded when
        // swiping.
        mPager.setOffscreenPageLimit(1);

        // Set up activity to go full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // -1 means no position was passed, so the pager keeps its default first page.
        if (mIndex != -1) {
            mPager.setCurrentItem(mIndex);
        }

    }

    private void initData() {
        Intent intent = getIntent();
        mBeautyList = intent.getStringArrayListExtra("weallist");
        mIndex = intent.getIntExtra("position", -1);
        isFromCollectPage = intent.getBooleanExtra("iscollect", false);
        cancelList = new ArrayList<String>();
    }

    @Override
    public void onResume() {
        super.onResume();
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors `onResume`: pending image tasks are told to stop and the cache is flushed while
        // the screen is hidden.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A result is set only for the collection page; a normal browse just finishes with the
        // default result.
        if (isFromCollectPage) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("collect", cancelList);
            setResult(RESULT_CODE, intent);
        }
        this.finish();
    }

    /**
     * Appends without checking for duplicates; does nothing if the list is null.
     */
    public void addCancelList(String url) {
        if (cancelList != null) {
            cancelList.add(url);
        }
    }

    /**
     * Removes only the first matching URL, then returns at once, so the iterator is never advanced
     * after the list has been changed.
     */
    public void removeCancelList(String url) {
        if (cancelList != null) {
            Iterator<String> it = cancelList.iterator();
            while (it.hasNext()) {
                String imageUrl = it.next();
                if (imageUrl.equals(url)) {
                    cancelList.remove(imageUrl);
                    return;
                }
            }
        }
    }


    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result with data is handled; for the login request, the token is read
        // from "mc_access_token" in the extras.
        if (resultCode == RESULT_OK) {
            if (null != data) {
                switch (requestCode) {
                    case REQUEST_CODE_LOGIN:
                        MarketAPI.getUserInfo(this, this,
                                data.getExtras().getString("mc_access_token"),
                                "gamecenter");
                        break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        // Toggles low-profile mode: if the flag is set, it is cleared with `STATUS_BAR_VISIBLE`,
        // which is 0; otherwise low profile is turned on.
        int vis = mPager.getSystemUiVisibility();
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            mPager.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
        } else {
            mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            if ((mBeautyList.size() - position) < 2 && isFromCollectPage) {

            }
            // Builds the page's fragment from the URL at this position and the collect flag; the
            // state adapter may destroy and rebuild it as pages move off screen.
            return ImageDetailFragment.newInstance(mBeautyList.get(position), isFromCollectPage);
        }
    }

    @Override
    public void onSuccess(int method, Object obj) {
        // 11: user info request
        if (MarketAPI.ACTION_GET_USERINFO == method) {
            // A null result leaves the stored user info unchanged.
            UserInfo userInfo = (UserInfo) obj;
            if (userInfo != null) {
                UserManageUtil.saveUserInfo(PlayerWealDetailActivity.this, userInfo);
            }
        }
    }

    @Override
    public void onError(int method, int statusCode) {
        // Any failed request, including the user-info call, shows the same generic error toast.
        Toast.makeText(PlayerWealDetailActivity.this, R.string.err_info, Toast.LENGTH_SHORT).show();
    }

}
