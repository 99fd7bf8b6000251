/*
 * A list row that reports its checkbox to a DownloadSelectListener. The adapter side must call
 * setDownloadId and setSelectListener before the row can be clicked, and each click passes the
 * stored id with the box's new checked state.
 */
package com.calbedor.providers.downloads.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.calbedor.game.R;

/**
 * The root of a download_list_item row: its checkbox selects the row's download.
 */
public class DownloadItem extends RelativeLayout implements View.OnClickListener {
	private long mDownloadId;
	private DownloadSelectListener mSelectListener;

	public interface DownloadSelectListener {
		void onDownloadSelectionChanged(long downloadId, boolean isSelected);

		boolean isDownloadSelected(long downloadId);
	}

	public DownloadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The checkbox only exists once the children are inflated, so the listener is attached
		// here rather than in the constructor.
		findViewById(R.id.download_checkbox).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		mSelectListener.onDownloadSelectionChanged(mDownloadId, ((CheckBox) v).isChecked());
	}

	public void setDownloadId(long downloadId) {
		mDownloadId = downloadId;
	}

	public void setSelectListener(DownloadSelectListener listener) {
		mSelectListener = listener;
	}
}
