/*
 * Hosts a ViewPager over six game pages, each paired with a tab TextView. Both swipes and tab taps
 * end in setCurrentPage and setCurrentStatus, which keeps the pager position, mCurrentPageIndex
 * and the tab highlight in step. The pages are never added through a fragment transaction: the
 * inner adapter calls their onActivityCreated itself and puts their content views straight into
 * the pager. The lifecycle callbacks pass resume, pause and destroy on to the pages' image
 * fetchers. onResume also posts a start-app user action and reloads the first page when two
 * resumes are more than five minutes apart.
 */
package com.calbedor.game.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.MySearchGameActivity;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.SlidingActivity;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.Constants;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ViewPageFragment extends Fragment implements View.OnClickListener,ApiAsyncTask.ApiRequestListener{
	
	private static final String TAG = "ViewPageFragment";
	
	/**
	 * Page positions; each must match both its place in mPagerItemList and its slot in mViewArray.
	 */
	public static final int COMPETITIVEGAMEPAGE = 0;
	public static final int CLASSIFYGAMEPAGE = 1;
	public static final int SPECIALGAMEPAGE = 2;
	public static final int RANKGAMEPAGE = 3;
	public static final int SQUAREGAMEPAGE = 4;
	public static final int MYGAMEPAGE = 5;
	
	/**
	 * Mirrors the pager's selected item and is written by both the swipe listener and onClick.
	 */
	private int mCurrentPageIndex = 0;
	private View mViewPageFragmentView;
	private MyPageAdapter mAdapter;
	public ViewPager mPager;
	/**
	 * The order of the adds in onCreateView fixes the pager positions, and isEnd relies on the
	 * list's size.
	 */
	private ArrayList<Fragment> mPagerItemList = new ArrayList<Fragment>();
	private GoodGamePage mGoodGamePage;
	private SplitGamePage mSplitGamePage;
	private SpecialGamePage mSpecialGamePage; // 专题
	
	private RankGamePage mRankGamePage;
	private SquareGamePage mSquareGamePage;
	private MyGamePage myGamePage;
	private MyPageChangeListener myPageChangeListener;
	private TextView mGreateTextView;
	private TextView mSpliteTextView;
	private TextView mSpecialTextView;
	private TextView mRankTextView;
	private TextView mSquareTextView;
	private TextView mMygameTextView;
	/**
	 * Indexed by the page constants, and setCurrentStatus touches all six slots, so every slot
	 * must be filled before the first page change.
	 */
	private TextView mViewArray[] = new TextView[6];
	
	/**
	 * Time of the previous onResume in milliseconds. It stays 0 until the first resume, which
	 * makes isReloadData return false on that first call.
	 */
	private long mStartTime = 0;
	
	public MyGamePage getMyGamePage() {
		return myGamePage;
	}

	public int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewPageFragmentView = inflater.inflate(R.layout.view_pager, null);
		mViewPageFragmentView.findViewById(R.id.mserch).setOnClickListener(this);
		mViewPageFragmentView.findViewById(R.id.download_manager).setOnClickListener(this);
		mViewPageFragmentView.findViewById(R.id.msetting).setOnClickListener(this);
		mPager = (ViewPager) mViewPageFragmentView.findViewById(R.id.pager);
		mGreateTextView = (TextView) mViewPageFragmentView.findViewById(R.id.great_text);
		mSpliteTextView = (TextView) mViewPageFragmentView.findViewById(R.id.splite_text);
		mSpecialTextView = (TextView) mViewPageFragmentView.findViewById(R.id.special_text);
		mRankTextView = (TextView) mViewPageFragmentView.findViewById(R.id.rank_text);
		mSquareTextView = (TextView) mViewPageFragmentView.findViewById(R.id.square_text);
		mMygameTextView = (TextView) mViewPageFragmentView.findViewById(R.id.my_text);
		mGreateTextView.setOnClickListener(this);
		mSpliteTextView.setOnClickListener(this);
		mSpecialTextView.setOnClickListener(this);
		mRankTextView.setOnClickListener(this);
		mSquareTextView.setOnClickListener(this);
		mMygameTextView.setOnClickListener(this);
		mViewArray[COMPETITIVEGAMEPAGE]=mGreateTextView;
		mViewArray[CLASSIFYGAMEPAGE]=mSpliteTextView;
		mViewArray[SPECIALGAMEPAGE]=mSpecialTextView;
		mViewArray[RANKGAMEPAGE]=mRankTextView;
		mViewArray[SQUAREGAMEPAGE]=mSquareTextView;
		mViewArray[MYGAMEPAGE]=mMygameTextView;
		// The listener is attached after setAdapter, so no onPageSelected fires for the initial
		// page 0; its tab is highlighted here by hand instead.
		mGreateTextView.setSelected(true);
		mGreateTextView.setTextColor(getActivity().getResources().getColor(R.color.task_blue));

		// The host must be a BaseActivity, or the cast throws ClassCastException. All six pages
		// are built against that activity.
		BaseActivity baseActivity = (BaseActivity) getActivity();
		mGoodGamePage = new GoodGamePage(baseActivity);
		mSplitGamePage = new SplitGamePage(baseActivity);
		mSpecialGamePage = new SpecialGamePage(baseActivity);
		mRankGamePage = new RankGamePage(baseActivity);
		mSquareGamePage = new SquareGamePage(baseActivity);
		
		myGamePage = new MyGamePage(baseActivity);
		mPagerItemList.add(mGoodGamePage);	
		mPagerItemList.add(mSplitGamePage);		
		mPagerItemList.add(mSpecialGamePage);
		mPagerItemList.add(mRankGamePage);
		mPagerItemList.add(mSquareGamePage);
		mPagerItemList.add(myGamePage);

		// The adapter keeps this same list reference, so the pages and their order come from
		// mPagerItemList.
		mAdapter = new MyPageAdapter(mPagerItemList);
		mPager.setAdapter(mAdapter);

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// The outside listener is told first; the index and tab state are updated after it.
			public void onPageSelected(int position) {
				if(myPageChangeListener!=null)
					myPageChangeListener.onPageSelected(position);
				mCurrentPageIndex = position;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {

			}
		});

		return mViewPageFragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public boolean isFirst() {
		// True only when item 0 is showing.
		return mPager.getCurrentItem() == 0;
	}

	public boolean isEnd() {
		// With six pages this is true only when item 5 is showing.
		return mPager.getCurrentItem() == mPagerItemList.size() - 1;
	}

	public interface MyPageChangeListener{
		void onPageSelected(int position);
	}
	public void setMyPageChangeListener(MyPageChangeListener l){
		myPageChangeListener = l;
	}
	/**
	 * Walks every tab and reads the colours from resources on each call. For example, position 2
	 * selects the special tab in task_blue, and the other five become unselected in new_black.
	 */
	private void  setCurrentStatus(int position){
		for(int index=0;index<mViewArray.length;index++){
			if(index == position){
				mViewArray[index].setSelected(true);
				mViewArray[index].setTextColor(getActivity().getResources().getColor(R.color.task_blue));
			}else{
				mViewArray[index].setSelected(false);
				mViewArray[index].setTextColor(getActivity().getResources().getColor(R.color.new_black));
			}
		}
	}
	@Override
	public void onClick(View v) {
		
		// The top-bar buttons log an event to both analytics agents and then start an activity. A
		// tab tap moves the pager directly; when the item actually changes, the pager's
		// onPageSelected then runs the same index and highlight updates again.
		switch (v.getId()) {
		case R.id.download_manager:
			MobclickAgent.onEvent(getActivity(), "download_list_action", "top_bar");
			UmsAgent.onEvent(getActivity(), "download_list_action", "top_bar");
			Intent downloadIntent = new Intent();
			downloadIntent.setClass(getActivity(), DownloadListActivity.class);
			startActivity(downloadIntent);
			break;
		case R.id.mserch:
			MobclickAgent.onEvent(getActivity(), "search_action", "top_bar");
			UmsAgent.onEvent(getActivity(), "search_action", "top_bar");
			Intent searchIntent = new Intent();
			searchIntent.setClass(getActivity(), MySearchGameActivity.class);
			startActivity(searchIntent);
			break;
		case R.id.msetting:
			((SlidingActivity) getActivity()).showLeft();
			break;
		case R.id.great_text:
				mCurrentPageIndex = COMPETITIVEGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		case R.id.splite_text:
				mCurrentPageIndex = CLASSIFYGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		case R.id.special_text:
				mCurrentPageIndex = SPECIALGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		case R.id.rank_text:
				mCurrentPageIndex = RANKGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		case R.id.square_text:
				mCurrentPageIndex = SQUAREGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		case R.id.my_text:
				mCurrentPageIndex = MYGAMEPAGE;
				setCurrentPage(mCurrentPageIndex);
				setCurrentStatus(mCurrentPageIndex);
			break;
		default:
			break;
		}

	}
	private void setCurrentPage(int currentPage) {
		mPager.setCurrentItem(currentPage);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Posts only while the daily bonus cap for the start-app action is not reached. The token
		// is null when none is stored and is passed on as is. The reply arrives in onSuccess or
		// onError because this fragment is the listener.
		if (!UserManageUtil.isMaxBonusToday(getActivity(), Constants.USERACTION_STARTAPP)) {
			SharedPreferences settings = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            String token= settings.getString("token", null);
			MarketAPI.postUserOpt(getActivity(), this, token, Constants.USERACTION_STARTAPP);
		}
		
		// Must run before mStartTime is overwritten below; otherwise the measured gap would always
		// be close to zero and the first page would never reload.
		if(isReloadData()){
			mGoodGamePage.reloadData();
		}
		
		mStartTime = System.currentTimeMillis();
		// Unlike the first page, the rank page is refreshed on every resume.
		mRankGamePage.refreshData();
		
		handleImageFether();
	}	
	
	/**
	 * The square page uses differently named fetcher methods. No fetcher call is made here for the
	 * my-games page.
	 */
	private void handleImageFether(){
		if(mSquareGamePage!=null){
			mSquareGamePage.handleImageFetherResume();
		}
		
		if (mGoodGamePage != null) {
			mGoodGamePage.imageFethcerResume();
		}

		if (mSplitGamePage != null) {
			mSplitGamePage.imageFethcerResume();
		}

		if (mSpecialGamePage != null) {
			mSpecialGamePage.imageFethcerResume();
		}
		
		{
			if (mRankGamePage != null) {
				mRankGamePage.imageFethcerResume();
			}
			
		}
	}
	
	@Override
	public void onDestroy() {
		if(mSquareGamePage!=null){
			mSquareGamePage.handleImageFetherDestroy();
		}
		
		if (mGoodGamePage != null) {
			mGoodGamePage.imageFethcerDestroy();
		}

		if (mSplitGamePage != null) {
			mSplitGamePage.imageFethcerDestroy();
		}

		if (mSpecialGamePage != null) {
			mSpecialGamePage.imageFethcerDestroy();
		}
		
		{
			if (mRankGamePage != null) {
				mRankGamePage.imageFethcerDestroy();
			}
			
		}
		// the session outlives this screen: the my games page stops observing it
		if (myGamePage != null) {
			Session.get(getActivity()).deleteObserver(myGamePage);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		
		if(mSquareGamePage!=null){
			mSquareGamePage.handleImageFetherPause();
		}
		
		if (mGoodGamePage != null) {
			mGoodGamePage.imageFethcerPause();
		}

		if (mSplitGamePage != null) {
			mSplitGamePage.imageFethcerPause();
		}

		if (mSpecialGamePage != null) {
			mSpecialGamePage.imageFethcerPause();
		}
		
		{
			if (mRankGamePage != null) {
				mRankGamePage.imageFethcerPause();
			}
		}
		MobclickAgent.onPageEnd(mPageName);	
		super.onPause();
	}
	
	/**
	 * Compares the current time with the previous resume. A second resume 6 minutes after the
	 * first gives 360000 > 300000, so it returns true; a gap of exactly 300000 ms returns false.
	 */
	private boolean isReloadData () {
		
		if (mStartTime <= 0) return false;
		
		long currentTime = System.currentTimeMillis();
		
		if (currentTime - mStartTime > 300000L) { // 超过5分钟
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Page name reported to MobclickAgent in onResume and onPause.
	 */
	private final String mPageName = "ViewPageFragment";

	/**
	 * Works with plain views, not fragment transactions. instantiateItem returns the page's
	 * content view itself as the key object, so isViewFromObject is an identity check, and
	 * destroyItem removes that same view. A page of any other type leaves pageView null.
	 */
	public class MyPageAdapter extends PagerAdapter {

		public List<Fragment> mListPages;

		public MyPageAdapter(List<Fragment> listPages) {
			this.mListPages = listPages;
		}

		@Override
		public void destroyItem(View v, int position, Object obj) {
			// The page is looked up by position, so the list must not change order while the pager
			// holds views.
			Fragment page = mListPages.get(position);
			View pageView = null;
			if (page instanceof GoodGamePage) {
				GoodGamePage myPage = (GoodGamePage) page;
				pageView = myPage.getContentView();
			}else if (page instanceof SplitGamePage) {
				SplitGamePage myPage = (SplitGamePage) page;
				pageView = myPage.getContentView();
			}else if (page instanceof SpecialGamePage) {
				SpecialGamePage myPage = (SpecialGamePage) page;
				pageView = myPage.getContentView();
			} else if (page instanceof RankGamePage) {
				RankGamePage myPage = (RankGamePage) page;
				pageView = myPage.getContentView();
			} else if (page instanceof SquareGamePage) {
				SquareGamePage myPage = (SquareGamePage) page;
				pageView = myPage.getContentView();
			}else if (page instanceof MyGamePage) {
				MyGamePage myPage = (MyGamePage) page;
				pageView = myPage.getContentView();
			}
			((ViewPager) v).removeView(pageView);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {

			// A null list gives zero pages.
			return mListPages != null ? mListPages.size() : 0;
		}

		@Override
		public Object instantiateItem(View v, int position) {
			Fragment page = mListPages.get(position);
			
			View pageView = null;
			
			if(page instanceof GoodGamePage) {
				GoodGamePage myPage = (GoodGamePage) page;
				// Runs each time the pager instantiates this position, which can happen more than
				// once as a page leaves and re-enters the pager's offscreen range. getContentView
				// must return a view with no parent here, or addView fails.
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			}else if(page instanceof SplitGamePage) {
				SplitGamePage myPage = (SplitGamePage) page;
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			}else if(page instanceof SpecialGamePage) {
				SpecialGamePage myPage = (SpecialGamePage) page;
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			} else if (page instanceof RankGamePage) {
				RankGamePage myPage = (RankGamePage) page;
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			} else if (page instanceof SquareGamePage) {
				SquareGamePage myPage = (SquareGamePage) page;
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			}else if(page instanceof MyGamePage) {
				MyGamePage myPage = (MyGamePage) page;
				myPage.onActivityCreated(null);
				pageView = myPage.getContentView();
			}
			((ViewPager) v).addView(pageView);

			return pageView;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	public void onSuccess(int method, Object obj) {
		
	}
	@Override
	public void onError(int method, int errorCode) {
		// Only a failed start-app post is handled: the "user_action_3" entry in the "bonus"
		// preferences is set back to 0, and commit writes it synchronously.
		if(method == MarketAPI.ACTION_POST_USEROPT){
			SharedPreferences userSettings = getActivity().getSharedPreferences("bonus", Context.MODE_PRIVATE);
			userSettings.edit().putInt("user_action_3", 0).commit();
		}
	}
}
