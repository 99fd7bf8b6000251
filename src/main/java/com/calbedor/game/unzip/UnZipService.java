/*
 * Runs zip extractions one at a time as an Android service, queueing requests in a list kept on
 * the application object. onStartCommand appends a request and starts an UnzipThread at once only
 * if the queue was empty; otherwise the download is marked as waiting. When a thread finishes it
 * messages mHandler. The handler drops the finished entry, opens the package installer for any
 * extracted apk, then starts the next queued entry or stops the service.
 */
package com.calbedor.game.unzip;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.calbedor.game.KeleApp;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.util.FileUtils;
import com.calbedor.game.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class UnZipService extends Service {
	
	private static final String TAG = "UnZipService";
	private ArrayList<UnzipObject> unzipList;
	private UnzipManager mUnzipManager;
	private KeleApp app;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "========onCreate()=");
		app = (KeleApp) getApplication();
		unzipList = new ArrayList<UnzipObject>();
		mUnzipManager = new UnzipManager(this);
		super.onCreate();
	}
	
	private void notifySessionChanged(String tipStr){
		Session session = Session.get(this);
		if (session != null) {
			session.updateUnzipStatus(tipStr);
		}
	}

	/**
	 * Built on the main thread, so completion handling and queue edits run on the same thread as
	 * onStartCommand. The "fielurl" key must match the spelling UnzipThread writes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String fileUrl = bundle.getString("fielurl");
				final String apkpath = bundle.getString("apkpath");
				notifySessionChanged("unzip_completed");
				if (app != null) {
					ArrayList<UnzipObject> unzipList = app.getUnzipList();
					if (unzipList != null) {
						if (unzipList.size() > 0) {
							for (int i = 0; i < unzipList.size(); i++) {
								// Queue URLs are unique because onStartCommand checks isInTask
								// before appending, so at most one entry matches.
								if (unzipList.get(i).getUrl().equals(fileUrl)) {
									unzipList.remove(i);
									if (!StringUtils.isEmpty(apkpath)) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setDataAndType(Uri.fromFile(new File(apkpath)), "application/vnd.android.package-archive");
										startActivity(intent);
									}
								}
							}
						}
						// Finished entries have been removed, so the head of the list is the
						// oldest waiting request.
						if (unzipList.size() > 0) {
							UnzipObject unzipObj = unzipList.get(0);
							if (unzipObj != null) {
								startUnzipTask(unzipObj.getUrl(), unzipObj.getDownloadId());
							}
						} else {
							stopSelf();
						}
					}
				}
			}
		}
	};

	private String getZipPath(String fileUrl) {
		String path = StringUtils.isEmpty(fileUrl) ? fileUrl : fileUrl.replace("file://", "").replace("//", "/");
		return path;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String fileUrl = intent.getStringExtra("fileurl");
			long downloadId = intent.getLongExtra("downloadid", 0);
			if (!StringUtils.isEmpty(fileUrl)) {
				fileUrl = getZipPath(fileUrl);
				unzipList = app.getUnzipList();
				if (unzipList == null) {
					unzipList = new ArrayList<UnzipObject>();
				}
				UnzipObject obj = new UnzipObject();
				obj.setUrl(fileUrl);
				obj.setDownloadId(downloadId);
				if (unzipList.size() == 0) {
					unzipList.add(obj);
					app.setUnzipList(unzipList);
					// An empty queue means no extraction is running, so this request starts
					// immediately.
					startUnzipTask(fileUrl, downloadId);
				} else {
					if (!isInTask(unzipList, fileUrl)) {
						unzipList.add(obj);
						app.setUnzipList(unzipList);
						mUnzipManager.startUnzipStatus(downloadId);
					} else {
						Toast.makeText(this, R.string.unziping_tip, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		// If the system kills the service, it restarts it and redelivers the last intent.
		return START_REDELIVER_INTENT;
	}

	private void startUnzipTask(String fileUrl, long downloadId) {
		UnzipThread unzipThread = new UnzipThread(this, mHandler, downloadId, fileUrl, FileUtils.SDCARD_PATH + "/", FileUtils.APK_PATH);
		unzipThread.start();
	}

	private boolean isInTask(ArrayList<UnzipObject> unzipList, String url) {
		if (unzipList != null && unzipList.size() > 0) {
			for (int i = 0; i < unzipList.size(); i++) {
				String u = unzipList.get(i).getUrl();
				if (u.equals(url)) {
					return true;
				}
			}
		}
		return false;
	}
}
