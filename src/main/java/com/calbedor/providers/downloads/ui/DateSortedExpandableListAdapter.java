/*
 * Groups a newest-first cursor's rows by DateSorter range without copying them: it stores only
 * where each range starts in the cursor and moves the cursor on demand. The map is rebuilt and
 * views are notified whenever the cursor reports a data change. Child views are left to
 * subclasses, which read the row after moveCursorToChildPosition.
 */
package com.calbedor.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ExpandableListAdapter over a cursor sorted newest first: one group for each date range
 * (today, yesterday, ... as DateSorter names them) that holds rows, the rows in it as children.
 */
public abstract class DateSortedExpandableListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private Cursor mCursor;
	private int mDateColumn;
	private int mIdColumn;
	private DateSorter mDateSorter;
	/** For each group: its DateSorter range and the cursor position of its first row. */
	private ArrayList<int[]> mGroups = new ArrayList<int[]>();

	public DateSortedExpandableListAdapter(Context context, Cursor cursor, int dateColumn) {
		mContext = context;
		mCursor = cursor;
		mDateColumn = dateColumn;
		mIdColumn = cursor.getColumnIndexOrThrow("_id");
		mDateSorter = new DateSorter(context);
		cursor.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				buildMap();
				notifyDataSetChanged();
			}
		});
		buildMap();
	}

	/**
	 * One pass over the cursor: a new group starts whenever the range index differs from the
	 * previous row's, so rows must come sorted by date or one range would show up as several
	 * groups.
	 */
	private void buildMap() {
		mGroups.clear();
		if (mCursor.moveToFirst()) {
			do {
				int range = mDateSorter.getIndex(mCursor.getLong(mDateColumn));
				if (mGroups.isEmpty() || mGroups.get(mGroups.size() - 1)[0] != range) {
					mGroups.add(new int[] { range, mCursor.getPosition() });
				}
			} while (mCursor.moveToNext());
		}
	}

	public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
		// Child c of group g sits at cursor position start(g)+c; false if the cursor is closed or
		// that position is past the end.
		return !mCursor.isClosed() && mCursor.moveToPosition(mGroups.get(groupPosition)[1] + childPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group ends where the next starts and the last at the cursor's end; starts 0, 3 and 7
		// with 9 rows give counts 3, 4 and 2.
		int end = groupPosition + 1 < mGroups.size() ? mGroups.get(groupPosition + 1)[1] : mCursor.getCount();
		return end - mGroups.get(groupPosition)[1];
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mDateSorter.getLabel(mGroups.get(groupPosition)[0]);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return Long.valueOf(getChildId(groupPosition, childPosition));
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The range index serves as the group id, unique among groups when the rows are sorted.
		return mGroups.get(groupPosition)[0];
	}

	/** The download id. */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Returns -1 when the cursor cannot be moved to that row.
		return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor.getLong(mIdColumn) : -1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(mContext).inflate(
				android.R.layout.simple_expandable_list_item_1, parent, false));
		view.setText((String) getGroup(groupPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
