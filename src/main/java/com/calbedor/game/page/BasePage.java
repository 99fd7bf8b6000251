/*
 * Base for screens shown inside a RootPage. Each page owns one content view, and startPage swaps
 * pages in the root's view. initPage runs at most once, the first time the page is attached.
 * Subclasses supply initPage, onPageLoad and onPageUnLoad. Anything that uses mMyRootPage needs
 * the two-argument constructor, because the one-argument form leaves it null.
 */
package com.calbedor.game.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.calbedor.game.BaseActivity;

public abstract class BasePage {

	private static final String TAG = "MyPage";
	// UI
	protected View mContentView;
	// 进入编辑状态
	public boolean editStatus = false;
	/**
	 * Cleared by initFirstPage, so any later attachment skips initPage.
	 */
	private boolean isFirstRun = true;

	protected RootPage mMyRootPage;
	protected BaseActivity mMyActivity;
	protected Context mContext;

	protected BasePage(BaseActivity myActivity) {
		mMyActivity = myActivity;
		mContext = mMyActivity.getApplicationContext();
	}
	
	public View getContentView(){
		return mContentView;
	}

	public BasePage(BaseActivity myActivity, RootPage myRootPage) {
		this(myActivity);
		mMyRootPage = myRootPage;
	}

	/**
	 * 设置页面数据
	 */
	public abstract void initPage();
	
	/**
	 * 设置ContentView
	 * 
	 * @param view
	 */
	public void setContentView(View view) {
		mContentView = view;
	}

	public void setContentView(int viewRid) {
		View view = LayoutInflater.from(mContext).inflate(viewRid, null);
		setContentView(view);
	}

	protected void distachFromRootView() {
		mMyRootPage.getView().removeView(mContentView);
	}

	protected void attachToRootView(View view) {
		mMyRootPage.getView().addView(view);
		initFirstPage();
	}

	protected void initFirstPage() {
		if (isFirstRun) {
			isFirstRun = false;
			initPage();
		}
	}

	public RootPage getMyRootPage() {
		return mMyRootPage;
	}

	/**
	 * 启动页面并执行生命周期回调
	 * 
	 * @param myPage
	 */
	public void startPage(BasePage myPage) {
		onPageUnLoad();
	
		distachFromRootView();

		mMyRootPage.push(myPage);
		mMyRootPage.getView().addView(myPage.getContentView());
		myPage.initFirstPage();
		myPage.onPageLoad();
	}

	public void onDestroy() {
		mContentView = null;
	}

	public abstract void onPageLoad();

	public abstract void onPageUnLoad();

	public void refreshUI() {
	}
}
