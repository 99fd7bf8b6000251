/*
 * Shows the adapter's items in a row of vertical LinearLayout columns inside a scroll view,
 * rebuilding every column whenever the adapter's data changes. Each item is measured at the column
 * width and goes to the column whose summed height is least, which keeps the columns balanced.
 * Views from the last build are passed back to the adapter by position for reuse. Reaching the
 * bottom calls the load-more listener, and a flag blocks further calls until onLoadMoreComplete
 * clears it.
 */
package com.calbedor.game.widget.waterfall;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.calbedor.game.R;

import java.util.ArrayList;

/**
 * Columns of the adapter's items, each item going to the shortest column, scrolled together;
 * scrolling to the bottom asks the listener for more, once until onLoadMoreComplete.
 */
public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {
	private final LinearLayout mColumns;
	private ListAdapter mAdapter;
	private ArrayList<View> mItems = new ArrayList<View>();
	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mLoadingMore;

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinterestLikeAdapterView);
		// The column count comes from the layout attributes, defaulting to 3 in landscape and 2
		// otherwise, and is fixed at construction.
		int count = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? a.getInt(R.styleable.PinterestLikeAdapterView_plaLandscapeColumnNumber, 3)
				: a.getInt(R.styleable.PinterestLikeAdapterView_plaColumnNumber, 2);
		mColumns = new LinearLayout(context);
		mColumns.setPadding(a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingLeft, 0), 0,
				a.getDimensionPixelSize(R.styleable.PinterestLikeAdapterView_plaColumnPaddingRight, 0), 0);
		a.recycle();
		for (int i = 0; i < count; i++) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			mColumns.addView(column, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(mColumns);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				fill();
			}
		});
		fill();
	}

	/** Lays all items out again, each view given back to the adapter for its position. */
	private void fill() {
		int[] heights = new int[mColumns.getChildCount()];
		for (int c = 0; c < heights.length; c++) {
			((ViewGroup) mColumns.getChildAt(c)).removeAllViews();
		}
		// Before the first layout the width is still 0, so the screen width is used instead.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		width = MeasureSpec.makeMeasureSpec((width - mColumns.getPaddingLeft() - mColumns.getPaddingRight())
				/ heights.length, MeasureSpec.EXACTLY);
		ArrayList<View> items = new ArrayList<View>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			int shortest = 0;
			for (int c = 1; c < heights.length; c++) {
				// Strict less-than keeps ties on the leftmost column, so equal heights fill from
				// left to right.
				if (heights[c] < heights[shortest]) {
					shortest = c;
				}
			}
			ViewGroup column = (ViewGroup) mColumns.getChildAt(shortest);
			// All item views were removed from their columns above, so the old view at this index
			// can be handed back and added to whichever column is shortest now.
			final View item = mAdapter.getView(i, i < mItems.size() ? mItems.get(i) : null, column);
			final int position = i;
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					performItemClick(item, position, mAdapter.getItemId(position));
				}
			});
			item.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			heights[shortest] += item.getMeasuredHeight();
			column.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			items.add(item);
		}
		mItems = items;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The bottom is in view when the scroll offset plus the visible height reaches the
		// columns' height.
		if (!mLoadingMore && mOnLoadMoreListener != null && t + getHeight() >= mColumns.getHeight()) {
			mLoadingMore = true;
			mOnLoadMoreListener.onLoadMore();
		}
	}
}
