/*
 * Lists downloads from a DownloadManager cursor through a date-grouped adapter and keeps the set
 * of checked download ids. DownloadItem rows report their checks through
 * onDownloadSelectionChanged, which fills mSelectedIds and shows the selection menu; the menu's
 * two buttons act on that set and then empty it. The cursor and image fetcher opened in onCreate
 * are released in onDestroy.
 */
package com.calbedor.providers.downloads.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.page.DataEngine;
import com.calbedor.providers.DownloadManager;

import java.util.HashSet;

/**
 * The downloads screen: every download grouped by date. A finished one opens on a click; checked
 * ones can be deleted.
 */
public class DownloadListActivity extends BaseActivity implements DownloadItem.DownloadSelectListener,
		ExpandableListView.OnChildClickListener, View.OnClickListener {
	private Cursor mCursor;
	private ImageFetcher mImageFetcher;
	private DateSortedDownloadAdapter mAdapter;
	private View mSelectionMenu;
	/**
	 * Holds each checked id once, so checking the same id twice leaves one entry; the menu is
	 * visible exactly while the set is non-empty.
	 */
	private HashSet<Long> mSelectedIds = new HashSet<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_list);
		mSelectionMenu = findViewById(R.id.selection_menu);
		findViewById(R.id.selection_delete).setOnClickListener(this);
		findViewById(R.id.deselect_all).setOnClickListener(this);
		mImageFetcher = Utils.getImageFetcher(this, 100, 100, R.drawable.banner_loading_square);
		mCursor = mDownloadManager.query(new DownloadManager.Query());
		mAdapter = new DateSortedDownloadAdapter(this, mCursor, this, db, mImageFetcher);
		ExpandableListView list = (ExpandableListView) findViewById(R.id.date_ordered_list);
		list.setEmptyView(findViewById(R.id.empty));
		list.setAdapter(mAdapter);
		list.setOnChildClickListener(this);
		// Every group present when the screen opens is expanded, so all rows show at once.
		for (int i = 0; i < mAdapter.getGroupCount(); i++) {
			list.expandGroup(i);
		}
	}

	@Override
	protected void onDestroy() {
		mCursor.close();
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	/** A finished download opens: an APK in the installer, a zip in the unzip service. */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		DataEngine engine = DataEngine.getInstance();
		// The engine singleton is initialised again on every click with this activity's manager,
		// then given the adapter's child id of the clicked row.
		engine.init(this, mDownloadManager);
		engine.queryInstallapk(id, this);
		return true;
	}

	/** selection_delete removes the checked downloads, deselect_all only unchecks them. */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selection_delete) {
			// Each checked id is removed from the download manager and then through db.
			for (Long id : mSelectedIds) {
				mDownloadManager.remove(id);
				db.deleDownloadManager(id);
			}
		}
		// Both buttons end here: the set is emptied, the menu hidden and the adapter told to
		// redraw its rows.
		mSelectedIds.clear();
		mSelectionMenu.setVisibility(View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadSelectionChanged(long downloadId, boolean isSelected) {
		if (isSelected) {
			mSelectedIds.add(downloadId);
		} else {
			mSelectedIds.remove(downloadId);
		}
		// Example: checking 5 then 7 shows the menu; unchecking both leaves the set empty and
		// hides it again.
		mSelectionMenu.setVisibility(mSelectedIds.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isDownloadSelected(long downloadId) {
		return mSelectedIds.contains(downloadId);
	}
}
