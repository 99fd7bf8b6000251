/*
 * Base scroll view for adapter-backed layouts: a subclass supplies setAdapter and calls
 * performItemClick when an item is tapped, which forwards the view, position and id to the one
 * registered listener.
 */
package com.calbedor.game.widget.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.ScrollView;

/**
 * A scrolling view of the items of an adapter that tells a listener which item was clicked.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ScrollView {
	private OnItemClickListener mOnItemClickListener;

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	protected void performItemClick(View view, int position, long id) {
		// With no listener set, clicks are dropped.
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, view, position, id);
		}
	}
}
