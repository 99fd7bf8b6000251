package com.calbedor.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.calbedor.game.ui.fragment.LeftFragment;

/**
 * A left menu, a centre and a right menu side by side; the centre fills the screen and moves
 * aside (by scrolling this view) to show a menu, by a call or by dragging it sideways.
 */
public class SlidingMenu extends ViewGroup {
	private View mLeft;
	private View mRight;
	private View mCenter;
	private LeftFragment mLeftFragment;
	private boolean mCanSlideLeft = true;
	private boolean mCanSlideRight;
	/** 1: the left menu is open, -1: the right one, 0: neither */
	private int mOpen;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setLeftView(View view) {
		mLeft = view;
		addView(view);
		view.setVisibility(INVISIBLE);
	}

	public void setRightView(View view) {
		mRight = view;
		addView(view);
		view.setVisibility(INVISIBLE);
	}

	public void setCenterView(View view) {
		mCenter = view;
		addView(view);
	}

	/** The left menu's fragment, whose user info is shown afresh each time the menu opens. */
	public void setLeftFragment(LeftFragment fragment) {
		mLeftFragment = fragment;
	}

	/** Whether a drag on the centre may open the left and the right menu. */
	public void setCanSliding(boolean left, boolean right) {
		mCanSlideLeft = left;
		mCanSlideRight = right;
	}

	public boolean isLeftVisible() {
		return mOpen == 1;
	}

	/** Opens the left menu, or closes an open one. */
	public void showLeftView() {
		show(mOpen == 1 ? 0 : 1);
	}

	/** Opens the right menu, or closes an open one. */
	public void showRightView() {
		show(mOpen == -1 ? 0 : -1);
	}

	private int menuWidth() {
		// Each menu is four fifths of the width; for example, 480 px wide gives 384 px menus.
		return getWidth() * 4 / 5;
	}

	private void show(int open) {
		mOpen = open;
		// The fragment must be set before the left menu opens. Before its view exists, the user
		// info refresh is skipped.
		if (open == 1 && mLeftFragment.getView() != null) {
			mLeftFragment.showUserInfo();
		}
		// A negative scroll brings in the left menu. For example, open 1 with 384 px menus scrolls
		// to -384.
		slide(-open * menuWidth());
	}

	private void slide(int x) {
		scrollTo(x, 0);
		// Only the menu on the side that has been scrolled into view is visible.
		mLeft.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
		mRight.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The menus are measured at the same four fifths that menuWidth() returns.
			child.measure(MeasureSpec.makeMeasureSpec(child == mCenter ? width : width * 4 / 5,
					MeasureSpec.EXACTLY), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int menuWidth = menuWidth();
		// The menus sit off screen on either side of the centre, so only scrolling shows them.
		mLeft.layout(-menuWidth, 0, 0, b - t);
		mCenter.layout(0, 0, width, b - t);
		mRight.layout(width, 0, width + menuWidth, b - t);
		// This is skipped mid-drag, so a relayout does not snap the centre back under the finger.
		if (!mDragging) {
			slide(-mOpen * menuWidth);
		}
	}

	private boolean onCenter(float x) {
		// Adding the scroll turns a view x into a content x, where the centre spans 0 to the
		// width.
		return x + getScrollX() >= 0 && x + getScrollX() <= getWidth();
	}

	/** True once this gesture moves the centre, or when it begins on the centre beside an open menu. */
	private boolean track(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mLastX = x;
			mDownY = ev.getY();
			mDragging = false;
			// A down on the centre beside an open menu is taken here, so the tap closes the menu
			// instead of reaching the centre's children.
			return mOpen != 0 && onCenter(x);
		case MotionEvent.ACTION_MOVE:
			float dx = x - mDownX;
			// A drag begins past the touch slop and more sideways than upright. It must also head
			// to a menu that may open, unless one is already open (dx > 0 heads left).
			if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)
					&& (mOpen != 0 || (dx > 0 ? mCanSlideLeft : mCanSlideRight))) {
				mDragging = true;
			}
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging) {
				int menuWidth = menuWidth();
				// Moving right lowers the scroll. For example, from 0, a 30 px move right gives
				// -30 and shows the left menu.
				int scroll = (int) (getScrollX() + mLastX - x);
				// A side that may not slide is held at 0, unless its menu is already open.
				scroll = Math.min(scroll, mCanSlideRight || mOpen == -1 ? menuWidth : 0);
				slide(Math.max(scroll, mCanSlideLeft || mOpen == 1 ? -menuWidth : 0));
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int half = menuWidth() / 2;
			if (mDragging) {
				// Past half a menu width the nearer menu opens; otherwise both close. For example,
				// with 384 px menus, a release at -200 opens the left one.
				show(getScrollX() < -half ? 1 : getScrollX() > half ? -1 : 0);
			} else if (onCenter(mDownX)) {
				show(0);
			}
			mDragging = false;
			break;
		}
		return true;
	}
}
