/*
 * Marks a download that must wait for another unzip: writes unzip status 198, the value
 * UnzipThread also writes on start, and progress 0.
 */
package com.calbedor.game.unzip;

import android.content.Context;

import com.calbedor.providers.DownloadManager;

public class UnzipManager {

	private DownloadManager mDownloadManager;
	private Context mContext;

	public UnzipManager(Context context) {
		this.mContext = context;
	}

	public void startUnzipStatus(long downloadId) {
		mDownloadManager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
		if (mDownloadManager != null) {
			mDownloadManager.updateUnzipStatus(198, downloadId);
			mDownloadManager.updateUnzipProgress(0, downloadId);
		}
	}
}
