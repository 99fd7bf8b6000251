/*
 * Hosts a page's content inside a full-size RelativeLayout root and keeps a stack of sub-pages
 * opened over it. back pops the top page, removes its view, unloads and destroys it, then attaches
 * and loads the next stacked page, or the root page itself when the stack is empty. onDestroy
 * unloads and destroys each stacked page before the base cleanup.
 */
package com.calbedor.game.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calbedor.game.BaseActivity;

import java.util.Stack;

public abstract class RootPage extends BasePage {

	private static final String TAG = "MyRootPage";

	private ViewGroup mRootView;
	public BaseActivity baseActivity;
	
	public RootPage(BaseActivity myActivity) {
		super(myActivity);
		baseActivity = myActivity;
		mRootView = new RelativeLayout(myActivity);
		mRootView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// back falls back to this page when no sub-page is left.
		mMyRootPage = this;
	}

	@Override
	public void setContentView(View view) {
		mContentView = view;
		attachToRootView(mContentView);
	}

	@Override
	public void setContentView(int viewRid) {
		View view = LayoutInflater.from(mContext).inflate(viewRid, null);
		setContentView(view);
	}

	@Override
	protected void attachToRootView(View view) {
		mRootView.addView(view);
	}

	/**
	 * Created on the first push; pop and peek return null while it is absent or empty.
	 */
	private Stack<BasePage> mPages = null;

	public void push(BasePage page) {
		if (mPages == null) {
			mPages = new Stack<BasePage>();
		}
		mPages.push(page);
	}

	public BasePage pop() {
		return mPages != null && !mPages.isEmpty() ? mPages.pop() : null;
	}

	public BasePage peek() {
		return mPages != null && !mPages.isEmpty() ? mPages.peek() : null;
	}

	public boolean hasSubPage() {
		return mPages != null && !mPages.isEmpty();
	}

	/**
	 * initFirstPage runs on every call, including the two calls inside back.
	 */
	public ViewGroup getView() {
		// 首页加载
		initFirstPage();
		return mRootView;
	}

	public void back() {

		// 弹出保存的摸一页面
		BasePage myPage = pop();

		// 在mRootView中移除摸一页面
		if (myPage != null) {
			getView().removeView(myPage.getContentView());
			myPage.onPageUnLoad();

			myPage.onDestroy();
		}

		// 取出下一页
		myPage = peek();
		// The root page's own content is attached again when the stack is empty.
		if (myPage == null) {
			myPage = mMyRootPage;
		}
		// 在mRootView中增加下一页面
		getView().addView(myPage.getContentView());
		myPage.onPageLoad();

	}

	@Override
	public void onDestroy() {
		if (mPages != null) {
			if (mPages.size() > 0) {
				do {
					BasePage page = mPages.pop();
					if (page != null) {
						page.onPageUnLoad();
						page.onDestroy();
					}
				} while (mPages.size() > 0);
			}

		}
		super.onDestroy();
	}
	
	
}
