/*
 * Keeps one process-wide record of installed, downloading and downloaded-but-not-installed
 * packages, and reports changes to observers. Each adder and remover reaches its list through the
 * getter, so the list is loaded before it is changed. Notices reach observers synchronously on the
 * calling thread.
 */
package com.calbedor.game;

import android.content.Context;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * 全局会话：已安装、正在下载、已下载待安装的应用。变化时通知观察者：
 * "包名" 已安装，"包名/del" 已卸载，"包名/refresh" 下载完成，
 * DownLoadStauts（状态 0）开始下载，"unzip_start"/"unzip_completed" 解压开始/完成。
 * 三个列表在首次读取时从系统和数据库装入（SlidingActivity 退出时将其清空）。
 */
public class Session extends Observable {

	private static Session mInstance;
	private final Context mContext;
	ArrayList<String> mInstalledApps;
	ArrayList<String> mDownLoadingApp;
	ArrayList<DownLoadStauts> mPreInstallApp;

	private Session(Context context) {
		// Only the application context is kept, since this singleton outlives any activity that
		// first asked for it.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances; later calls ignore
	 * their context.
	 */
	public static synchronized Session get(Context context) {
		if (mInstance == null) {
			mInstance = new Session(context);
		}
		return mInstance;
	}

	public ArrayList<String> getInstalledApps() {
		if (mInstalledApps == null) {
			// 经 setInstalledApps 记下所有已安装的包名
			Tools.getAllInstalledApps(mContext);
		}
		return mInstalledApps;
	}

	public void setInstalledApps(ArrayList<String> installedApps) {
		mInstalledApps = installedApps;
	}

	public void addInstalledApp(String packageName) {
		// A name that is already listed is not added again, yet observers are still told.
		if (!getInstalledApps().contains(packageName)) {
			mInstalledApps.add(packageName);
		}
		changed(packageName);
	}

	public void delInstalledApp(String packageName) {
		// Removing an absent name changes nothing but still notifies.
		getInstalledApps().remove(packageName);
		changed(packageName + "/del");
	}

	public ArrayList<String> getDownloadingApp() {
		if (mDownLoadingApp == null) {
			mDownLoadingApp = ProductService.getInstance(mContext).findPackageName("0");
		}
		return mDownLoadingApp;
	}

	public void addDownloadingApp(String packageName) {
		if (!getDownloadingApp().contains(packageName)) {
			mDownLoadingApp.add(packageName);
		}
		// Observers get a status record holding only the package name and status 0; its other
		// fields keep their defaults.
		DownLoadStauts stauts = new DownLoadStauts();
		stauts.setPackage_name(packageName);
		stauts.setStatus(0);
		changed(stauts);
	}

	public void deleteDownloadApp(String packageName) {
		getDownloadingApp().remove(packageName);
		changed(packageName + "/refresh");
	}

	public ArrayList<DownLoadStauts> getPreInstallApps() {
		if (mPreInstallApp == null) {
			mPreInstallApp = ProductService.getInstance(mContext).find("1");
		}
		return mPreInstallApp;
	}

	public void addPreInstallApp(String packageName) {
		// Unlike the other adders, this one notifies no one, and a package already listed is
		// skipped by name.
		for (DownLoadStauts stauts : getPreInstallApps()) {
			if (packageName.equals(stauts.getPackage_name())) {
				return;
			}
		}
		DownLoadStauts stauts = ProductService.getInstance(mContext).findDownloadStatus(packageName);
		stauts.setPackage_name(packageName);
		mPreInstallApp.add(stauts);
	}

	/**
	 * 游戏库中的所有游戏（包名与最新版本）。
	 */
	public List<GameDetail> getAllGames(Context context) {
		return ProductService.getInstance(context).findAllGamesFromdb();
	}

	public void updateUnzipStatus(String status) {
		changed(status);
	}

	private void changed(Object data) {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag again, so every notice needs this pair.
		setChanged();
		notifyObservers(data);
	}
}
