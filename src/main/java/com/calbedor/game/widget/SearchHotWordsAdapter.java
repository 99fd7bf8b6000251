/*
 * Shows each string of the given list as one row, filling a reused or newly inflated row's text
 * view with the word at its position.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbedor.game.R;

import java.util.ArrayList;

/**
 * 搜索页：热词列表，每项的根布局 id 为 hotword_ll，点击时据此与结果列表区分
 */
public class SearchHotWordsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<String> mHotWords;

	public SearchHotWordsAdapter(Context context, ArrayList<String> hotWords) {
		mInflater = LayoutInflater.from(context);
		// The caller's list is held by reference, so later changes to it show once the adapter is
		// notified.
		mHotWords = hotWords;
	}

	@Override
	public int getCount() {
		return mHotWords.size();
	}

	@Override
	public Object getItem(int position) {
		return mHotWords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the row root's layout params are not applied from the
			// list.
			convertView = mInflater.inflate(R.layout.search_hotwords_item, null);
		}
		((TextView) convertView.findViewById(R.id.hotwords)).setText(mHotWords.get(position));
		return convertView;
	}
}
