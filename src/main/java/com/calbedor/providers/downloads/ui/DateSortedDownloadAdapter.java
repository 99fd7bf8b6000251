/*
 * Groups the download cursor by its last_modified_timestamp column, using the date-sorted
 * expandable base adapter. Child rows are built and filled by an inner DownloadAdapter over the
 * same cursor. Each child first moves the shared cursor to its row, then lets the delegate bind
 * from that position.
 */
package com.calbedor.providers.downloads.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;

/**
 * ExpandableListAdapter for the Downloads App, which shows downloads
 * sorted by date
 */
public class DateSortedDownloadAdapter extends DateSortedExpandableListAdapter {
    private DownloadAdapter mDelegate;

    public DateSortedDownloadAdapter(Context context, Cursor cursor,
    		DownloadItem.DownloadSelectListener selectionListener,ProductService db, ImageFetcher imageFetcher) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks this column.
        super(context, cursor, cursor.getColumnIndexOrThrow("last_modified_timestamp"));
        mDelegate = new DownloadAdapter(context, cursor, selectionListener,db,imageFetcher);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View v, ViewGroup parent) {
        View view = v;
    	// A recycled view that is not a RelativeLayout is thrown away and a new item view is
    	// inflated.
    	if(view == null || !(view instanceof RelativeLayout)) {
            view = mDelegate.newView();
        }
        
        // Both adapters hold the same Cursor object, so this move decides which row bindView
        // reads. If the move fails, the view is returned unbound.
        if (moveCursorToChildPosition(groupPosition, childPosition)) {
            mDelegate.bindView(view);
        }

        return view;
    }
}
