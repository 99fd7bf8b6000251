/*
 * Runs one zip extraction off the main thread and mirrors its state into the download provider and
 * the session. The constructor, on the creating thread, marks the download as unzipping and builds
 * the progress callback. run then extracts, and onPostExecute writes the final progress and status
 * 200. It then messages the service's handler with the zip path and the apk path, which is empty
 * when there was none or on failure.
 */
package com.calbedor.game.unzip;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.providers.DownloadManager;

import java.io.File;

public class UnzipThread extends Thread {

	private UnzipProgressListener callBack;
	private DownloadManager mDownloadManager;
	private Context mContext;
	private Handler mHandler;
	private long mDownloadId;
	private static final String TAG = "UnzipThread";
	private String mZipFile;
	private String mDataPackagePath;
	private String mApkPath;
	private long mTotalSize;

	public UnzipThread(Context context, Handler handler, long downloadId, String zipFile, String dataPackagePath, String apkPath) {
		this.mContext = context;
		this.mHandler = handler;
		this.mDownloadId = downloadId;
		this.mZipFile = zipFile;
		this.mDataPackagePath = dataPackagePath;
		this.mApkPath = apkPath;
		onPreExecute();
	}
	
	private void onPreExecute() {
		Log.i(TAG, "===========onPreExecute");
		mDownloadManager = new DownloadManager(mContext.getContentResolver(), mContext.getPackageName());
		if (mDownloadManager != null) {
			mDownloadManager.updateUnzipStatus(198, mDownloadId);
			// mTotalSize is still 0 here, so the recorded progress starts at zero.
			mDownloadManager.updateUnzipProgress(mTotalSize, mDownloadId);
		}
		notifySessionChanged("unzip_start");
		callBack = new UnzipProgressListener() {
			@Override
			public void run(long totalSize, long progress) {
				mTotalSize = totalSize;
				progressUpdate((int) totalSize, (int) (progress));
			}
		};
	}
	
	private void notifySessionChanged(String tipStr){
		Session session = Session.get(mContext);
		if (session != null) {
			session.updateUnzipStatus(tipStr);
		}
	}

	@Override
	public void run() {
		String result = UnZipFile.unZipFiles(mZipFile, mDataPackagePath, mApkPath, callBack);
		//	解压很快时进度回调一次也没有，完成时按整个文件计
		mTotalSize = new File(mZipFile).length();
		onPostExecute(result);
		// This thread has no Runnable target, so this call does nothing.
		super.run();
	}

	/**
	 * Progress is written only while it does not exceed the total, so with a total of 1000 a
	 * report of 1200 is dropped. A zero total shows an error toast instead, posted to the handler
	 * because a Toast needs a looper thread.
	 */
	private void progressUpdate(Integer... values) {
		int totalSize = values[0];
		int currentSize = values[1];
		if (mDownloadManager != null) {
			if (totalSize != 0) {
				if (currentSize <= totalSize) {
					mDownloadManager.updateUnzipProgress(currentSize, mDownloadId);
				}
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, R.string.unzip_erro, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	private void onPostExecute(String result) {
		if (mDownloadManager != null) {
			mDownloadManager.updateUnzipProgress(mTotalSize, mDownloadId);
			mDownloadManager.updateUnzipStatus(200, mDownloadId);
		}
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("fielurl", mZipFile);
		bundle.putString("apkpath", result);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
