/*
 * Shows a game home page with a header image, a "focus" grid and a "general" grid inside a
 * ScrollView, and fills them from the market API. The view is inflated in the constructor and
 * wired once in onActivityCreated; a reload click requests the home recommend data, and onSuccess
 * or onError handle each reply by its method id. Dragging the ScrollView to its bottom requests
 * further general entries, which are appended to the general list and pushed to its adapter. Taps
 * on the header or on grid items open an activity chosen by the prefix of the product id. The host
 * drives the image cache through the imageFethcer methods.
 */
package com.calbedor.game.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.GameListByCategoryActivity;
import com.calbedor.game.PreloadActivity;
import com.calbedor.game.R;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.activity.UnknownActivity;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.GoodGameObject;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.widget.FocusGridViewAdapter;
import com.calbedor.game.widget.GeneralGridViewAdapter;
import com.calbedor.game.widget.GoodGameGridView;

import java.util.ArrayList;

public class GoodGamePage extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ApiAsyncTask.ApiRequestListener, View.OnTouchListener {

    /**
     * Number of entries asked for by each load-more request made from onTouch.
     */
    private static final int GAMENUMBER = 20;

    private View mGoodPageView;
    private BaseActivity mContext;

    private GoodGameGridView mFocusGridView;

    private FocusGridViewAdapter mFocusAdapter;

    private GoodGameGridView mGeneralGridView;

    private GeneralGridViewAdapter mGeneralAdapter;

    private ImageView reloadView;

    private LinearLayout loadingMore;
    private LinearLayout loadingError;

    private ScrollView mScrollView;

    private ImageFetcher mImageFetcher;

    private ArrayList<ProductDetail> mHeaderDetails;

    private ArrayList<ProductDetail> mFocusDetails;

    private ArrayList<ProductDetail> mGeneralDetails;

    private ImageView mHeaderImage;

    /**
     * Keeps view binding, listener setup and the first fetch to a single run, even if
     * onActivityCreated is called again for the same instance.
     */
    private boolean mIsInitialized = false;

    private LinearLayout mLoadingMoreFoot;

    /**
     * Counts ACTION_MOVE events in the current gesture, so a plain tap (an ACTION_UP with no
     * moves) never starts a load-more request.
     */
    private int moveCount = 0;
    /**
     * Set by reloadData; the next home result then asks for one more general page if mHasNextPage
     * is set, and clears this flag so that happens once.
     */
    private boolean mIsShowSecondPage = false;
    /**
     * Becomes true after the first touch-triggered load-more request and is not reset in this
     * class.
     */
    private boolean mHasNextPage = false;
    /**
     * Blocks a second load-more request while one is pending; cleared when a non-empty page
     * arrives or when the page request fails.
     */
    private boolean isRepeat = false;

    /**
     * The context must be a BaseActivity, or the cast throws. Inflating here lets getContentView
     * return the view before the fragment is attached.
     */
    public GoodGamePage(Context context) {
        super();
        mContext = (BaseActivity) context;
        mGoodPageView = View.inflate(context, R.layout.good_game_page, null);
    }

    public View getContentView() {
        return mGoodPageView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returns the same view on every call, so the widgets bound in initPageView stay valid.
        return mGoodPageView;
    }

    /**
     * Refetches the home data and arms the one-time follow-up page request handled in onSuccess.
     */
    public void reloadData() {
        Log.i("ViewPageFragment", "--------GoodGamePage--reloadData-");
        mIsShowSecondPage = true;
        MarketAPI.getHomeRecommend(mContext,this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void imageFethcerResume() {
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
    }

    /**
     * Lets paused work go on but tells the fetcher to drop pending tasks, then writes its cache
     * out.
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

    /**
     * Setup order matters: views must be bound before listeners are set, and initData may click
     * reload, which needs both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("ViewPageFragment", "--------GoodGamePage--onActivityCreated-");
        if (!mIsInitialized) {
            initPageView();
            setListener();
            initData();
            mIsInitialized = true;
        }

        super.onActivityCreated(savedInstanceState);
    }

    private void initPageView() {
    	mLoadingMoreFoot = (LinearLayout) mGoodPageView.findViewById(R.id.loading_more_foot);
    	mScrollView =(ScrollView) mGoodPageView.findViewById(R.id.good_game_scrollview);
    	loadingMore = (LinearLayout) mGoodPageView
                .findViewById(R.id.loading_mores);
    	loadingError = (LinearLayout) mGoodPageView
    			.findViewById(R.id.loading_errors);
        reloadView = (ImageView) mGoodPageView.findViewById(R.id.reload);

        mHeaderImage = (ImageView) mGoodPageView.findViewById(R.id.header_image);

        mFocusGridView = (GoodGameGridView) mGoodPageView
                .findViewById(R.id.focus_game);
        mGeneralGridView = (GoodGameGridView) mGoodPageView
                .findViewById(R.id.general_game);
    }

    private void setListener() {
    	reloadView.setOnClickListener(this);
        mHeaderImage.setOnClickListener(this);
        mFocusGridView.setOnItemClickListener(this);
        mGeneralGridView.setOnItemClickListener(this);
        mScrollView.setOnTouchListener(this);
    }

    /**
     * The three lists are new and empty here, so with a network the size check always holds and
     * the reload click path starts the first fetch, showing the loading view. Without a network
     * only the error view is shown, and the user must tap reload.
     */
    private void initData() {
    	mImageFetcher =Utils.getImageFetcher(mContext, 96, 96, R.drawable.banner_loading_square);

        mHeaderDetails = new ArrayList<ProductDetail>();

        mFocusDetails = new ArrayList<ProductDetail>();

        mGeneralDetails = new ArrayList<ProductDetail>();

        if (!HttpUtils.isNetworkAvailable(mContext)) {

        	loadingError.setVisibility(View.VISIBLE);
        } else {
        	loadingError.setVisibility(View.GONE);
        	if(mHeaderDetails.size()==0||mFocusDetails.size()==0){
            	reloadView.performClick();
            }
        }
    }

    /**
     * Picks the target by id prefix: "GM_" opens the preload screen, "CA_" a category list with id
     * and name, "SG_" a special page, and any other prefix the fallback activity. The id must not
     * be null, as startsWith is called on it.
     */
    private void focusPicRedirect(ProductDetail detail) {
        String productUid = detail.getPid();
        Intent it = null;
        if (productUid.startsWith("GM_")) {
            it = new Intent(mContext,
                    PreloadActivity.class);
            it.putExtra("productUid", detail.getPid());
            it.putExtra("download_click_path", "greatestgame_gamedetail_download");
        } else if (productUid.startsWith("CA_")) {
            it = new Intent(mContext, GameListByCategoryActivity.class);
            it.putExtra("uid", detail.getPid());
            it.putExtra("name",detail.getName());
        } else if(productUid.startsWith("SG_")){
        	it = new Intent(mContext, SpecialPageActivity.class);
        	it.putExtra("download_click_path", "greatestgame_speciallist_download");
    		it.putExtra("uid", detail.getPid());
        } else {
            it = new Intent(mContext, UnknownActivity.class);
        }
        mContext.startActivity(it);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reload) {
        	loadingMore.setVisibility(View.VISIBLE);
        	loadingError.setVisibility(View.GONE);
            MarketAPI.getHomeRecommend(mContext, this);
        } else if (v.getId() == R.id.header_image) {//点击头条的处理
            // The header always shows the first header entry, so a tap opens that same entry.
            if (mHeaderDetails != null && mHeaderDetails.size() > 0) {
                ProductDetail detail = mHeaderDetails.get(0);
                focusPicRedirect(detail);
            }
        }
    }

    @Override
    public void onSuccess(int method, Object obj) {
        switch (method) {
        case MarketAPI.ACTION_GET_HOME_RECOMMEND:// 游戏首页

        	loadingMore.setVisibility(View.GONE);
        	loadingError.setVisibility(View.GONE);
            GoodGameObject goodGameObject = (GoodGameObject) obj;
            // The lists are replaced with the server's lists; the adapters are given the new ones.
            mHeaderDetails = goodGameObject.getHeaders();
            mFocusDetails = goodGameObject.getFocuses();
            mGeneralDetails = goodGameObject.getGenerals();

            if (mHeaderDetails != null && mHeaderDetails.size() > 0) {
                loadHeaderData();
            }

            if (mFocusDetails != null && mFocusDetails.size() > 0) {
                loadFocusData();
            }

            if (mGeneralDetails != null && mGeneralDetails.size() > 0) {
                loadGeneralData();
                // The follow-up page is requested only when a reload armed it and a load-more has
                // already happened; the flag is cleared first so later home results do not repeat
                // it.
                if (mIsShowSecondPage) {
                    if (mHasNextPage) {
                        mIsShowSecondPage = false;
                        MarketAPI.getGeneralPageDetailList(mContext, this, 10,
                                20);
                    }
                }
            }

            break;

        // A page reply hides the footer; entries are appended to the current general list, so
        // positions used by onItemClick still match the grid. An empty page only shows a toast.
        case MarketAPI.ACTION_GET_GENERALDETAILLIST:
			mLoadingMoreFoot.setVisibility(View.GONE);
			ArrayList<ProductDetail> generalDetails = (ArrayList<ProductDetail>) obj;
			int length =generalDetails.size();
			if(length>0){
				isRepeat = false;
				mGeneralDetails.addAll(generalDetails);
				mGeneralAdapter.setData(mGeneralDetails);
				mGeneralAdapter.notifyDataSetChanged();			
			}else{
				Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_SHORT).show();
			}
			break;
        }
    }

    /**
     * Asks for the first header's icon scaled to 680 by 340 and loads it into the header image.
     */
    private void loadHeaderData() {
    	String imgUrl = StringUtils.getScaledImageUrl(mHeaderDetails.get(0).getIconUrl(), 680, 340);
    	ImageUtils.downloadDrawable(mContext, imgUrl, mHeaderImage,false,
				4);
    }

    private void loadFocusData() {
        // Built on each home result, so the grid shows the list that taps index.
        mFocusAdapter = new FocusGridViewAdapter(mContext, mFocusDetails,
                null);
        mFocusGridView.setAdapter(mFocusAdapter);
    }

    /**
     * The general adapter is created once and reused, so the load-more appends in onSuccess keep
     * working on the same adapter after a reload.
     */
    private void loadGeneralData() {

        if (mGeneralAdapter == null) {
        	mGeneralAdapter = new GeneralGridViewAdapter(mContext,mGeneralDetails,mImageFetcher);
        	mGeneralGridView.setAdapter(mGeneralAdapter);
        } 
        mGeneralAdapter.setData(mGeneralDetails);
        mGeneralAdapter.notifyDataSetChanged();

    }

    @Override
    public void onError(int method, int errCode) {
    	// The footer is hidden for either request, since a failure ends any pending load-more.
    	mLoadingMoreFoot.setVisibility(View.GONE);
        switch (method) {
        case MarketAPI.ACTION_GET_HOME_RECOMMEND:
        	loadingMore.setVisibility(View.GONE);
        	loadingError.setVisibility(View.VISIBLE);

            break;
        case MarketAPI.ACTION_GET_GENERALDETAILLIST:
        	isRepeat = false;
        	Toast.makeText(mContext, R.string.load_erro, Toast.LENGTH_SHORT).show();
        	break;

        }
    }

    /**
     * Dispatches on the id of the tapped item view, and the position indexes the list that backs
     * that grid.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        int viewId = view.getId();
        ProductDetail detail = null;
        switch (viewId) {
        case R.id.focus_game_ll:
            detail = mFocusDetails.get(position);
            focusPicRedirect(detail);
            break;
        case R.id.general_game_ll:
            detail = mGeneralDetails.get(position);
            focusPicRedirect(detail);
            break;
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every move in the gesture is counted; only the count being above zero matters at
		// ACTION_UP.
		if(event.getAction()== MotionEvent.ACTION_MOVE){
			moveCount++;
		}
		if(event.getAction()==MotionEvent.ACTION_UP){
				if(moveCount>0){
					moveCount =0;
					// Bottom test: with a view height of 800 and scrollY of 1200 the visible
					// bottom is 2000, so content 2000 pixels tall or shorter counts as reached.
					int scroolheight = v.getHeight()+((ScrollView)v).getScrollY();
					int contentheight = ((ScrollView)v).getChildAt(0).getMeasuredHeight();
					if(contentheight<=scroolheight&&!isRepeat){
						if(mGeneralAdapter!=null){
							isRepeat = true;
							int generalsize = mGeneralAdapter.getCount();
							// The offset is the adapter's current item count, so with 30 entries
							// shown the request asks for 20 entries starting at 30.
							MarketAPI.getGeneralPageDetailList(mContext, this, generalsize, GAMENUMBER);
							mHasNextPage = true;
							mLoadingMoreFoot.setVisibility(View.VISIBLE);
						}
					}
				}
		}
		// Returning false leaves the event to the ScrollView, so scrolling still works.
		return false;
	}
}
