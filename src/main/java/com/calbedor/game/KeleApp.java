/*
 * Application object that installs the crash handler, keeps the application context and starts the
 * game service at launch. It also holds process-wide state that activities read and set: a list of
 * activities, a started flag, a downloading flag and a list of unzip entries, along with a static
 * download-warning flag.
 */
package com.calbedor.game;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calbedor.game.unzip.UnzipObject;
import com.calbedor.sdk.ana.common.KeleCrashHandler;

import java.util.ArrayList;

public class KeleApp extends Application {

	public Context mContext;

	public ArrayList<BaseActivity> activities = new ArrayList<BaseActivity>();

	public boolean started = false;

	private boolean isDownloading = false;

	private ArrayList<UnzipObject> unzipList;

	public static boolean warnForDownload = false;

	@Override
	public void onCreate() {
		KeleCrashHandler.getInstance().init(getApplicationContext());
		mContext = getApplicationContext();
		Intent intent = new Intent(this, MyGameService.class);
		mContext.startService(intent);
		super.onCreate();
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.isDownloading = isDownloading;
	}

	public ArrayList<UnzipObject> getUnzipList() {
		return unzipList;
	}

	public void setUnzipList(ArrayList<UnzipObject> unzipList) {
		this.unzipList = unzipList;
	}

}
