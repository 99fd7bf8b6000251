package com.calbedor.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbedor.game.R;

/**
 * A ListView whose row 0 is a header that a pull down at the top of the list draws out; let go
 * once it shows whole, the listener refreshes until onRefreshComplete folds it away. Pages that
 * set their own scroll listener pass its calls on to onScroll and onScrollStateChanged.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * DONE hides the header, PULL and RELEASE follow the finger, and REFRESHING holds the header
	 * open.
	 */
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private final View mHeader;
	private final View mArrow;
	private final View mProgress;
	private final TextView mTips;
	private final int mHeaderHeight;
	private int mState;
	private int mFirstVisibleItem;
	/** Y where the pull began, or -1 while the list is not at its top */
	private float mStartY = -1;
	private OnRefreshListener mOnRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
		mArrow = mHeader.findViewById(R.id.head_arrowImageView);
		mProgress = mHeader.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeader.findViewById(R.id.head_tipsTextView);
		// Measured before layout to learn its height, which setState uses as a negative top
		// padding to hide it.
		mHeader.measure(0, 0);
		mHeaderHeight = mHeader.getMeasuredHeight();
		// Header is row 0 and cannot be selected.
		addHeaderView(mHeader, null, false);
		// The list listens to its own scrolling. A later setOnScrollListener replaces this, hence
		// the rule of passing calls on.
		setOnScrollListener(this);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	private void setState(int state) {
		mState = state;
		mArrow.setVisibility(state == PULL || state == RELEASE ? VISIBLE : GONE);
		mProgress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
		mTips.setText(state == RELEASE ? R.string.pull_to_refresh_release_label
				: state == REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_pull_label);
		// PULL and RELEASE leave the padding to onTouchEvent, which sets it from the finger.
		if (state == DONE || state == REFRESHING) {
			mHeader.setPadding(0, state == DONE ? -mHeaderHeight : 0, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each touch starts with no anchor. The first move while row 0 is at the top sets it.
			mStartY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored while refreshing, so the header stays fully open.
			if (mState == REFRESHING) {
				break;
			}
			if (mStartY < 0) {
				if (mFirstVisibleItem == 0) {
					mStartY = y;
				}
				break;
			}
			// the header comes out at half the finger's speed
			int pull = (int) (y - mStartY) / 2;
			// Dragging back to or above the start folds the header away.
			if (pull <= 0) {
				if (mState != DONE) {
					setState(DONE);
				}
				break;
			}
			setState(pull >= mHeaderHeight ? RELEASE : PULL);
			mHeader.setPadding(0, pull - mHeaderHeight, 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a pull that showed the whole header starts a refresh. A partial one snaps back.
			if (mState == RELEASE) {
				setState(REFRESHING);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else if (mState == PULL) {
				setState(DONE);
			}
			break;
		}
		// Always passed to ListView, so the list still scrolls and clicks as usual.
		return super.onTouchEvent(ev);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
	}

	/** A pull still showing when the list comes to rest (its touch ended elsewhere) folds away. */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && (mState == PULL || mState == RELEASE)) {
			setState(DONE);
		}
	}
}
