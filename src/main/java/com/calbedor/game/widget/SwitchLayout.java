/*
 * Places each child one width apart horizontally and shows the current page by scrolling the whole
 * view, so turning a page is a scrollTo and the children never move. Touches are intercepted once
 * a move passes the touch slop; moves then drag the content, and on release the page is chosen by
 * how far the finger went since the down.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.calbedor.game.listener.OnViewChangeListener;

/**
 * Its children as full-size pages side by side, turned by a sideways swipe; each swipe reports
 * the page it goes to, and a swipe on past the last page reports the child count.
 */
public class SwitchLayout extends ViewGroup {
	private OnViewChangeListener mOnViewChangeListener;
	private int mCurScreen;
	private final int mTouchSlop;
	private float mDownX;
	private float mLastX;

	public SwitchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// Child i spans i*width to (i+1)*width; with width 480, child 2 sits at 960 to 1440.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Applied on every layout so the current page stays in view after a size change.
		scrollTo(mCurScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			// mLastX is seeded here because when a child takes the down, onTouchEvent sees the
			// gesture only from the intercepted move on.
			mLastX = mDownX;
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastX - x), 0);
			break;
		case MotionEvent.ACTION_UP:
			// a swipe over a quarter of the width turns the page
			int width = getWidth();
			int page = mDownX - x > width / 4 ? mCurScreen + 1 : x - mDownX > width / 4 ? mCurScreen - 1 : mCurScreen;
			// With 3 children on the last page, a swipe left gives page 3, reported as is, while
			// mCurScreen stays 2.
			page = Math.max(0, Math.min(page, getChildCount()));
			mCurScreen = Math.min(page, getChildCount() - 1);
			scrollTo(mCurScreen * width, 0);
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.onViewChange(page);
			}
			break;
		}
		mLastX = x;
		return true;
	}
}
