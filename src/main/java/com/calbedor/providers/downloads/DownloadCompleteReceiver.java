/*
 * Reacts to a finished-download broadcast by settling that download's record in the product
 * database and the session lists. A successful download is marked as downloaded and queued for
 * install. A failed one has its record deleted so it can be fetched again. Either way, the package
 * leaves the in-progress list. The receiver also registers itself with the Session as an observer.
 * When the session later reports a package name, download-manager entries that are already
 * successful for that package are removed.
 */
package com.calbedor.providers.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.DownloadManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DownloadCompleteReceiver extends BroadcastReceiver implements Observer {
	private static final String TAG = "DownloadCompleteReceiver";
	private DownloadManager mDownloadManager;
	private ProductService mProductService;
	private DataEngine mDataEngine;
	private Session mSession;
	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast builds a new DownloadManager and re-initialises the DataEngine with it.
		// The fields are only valid after onReceive has run.
		mDownloadManager = new DownloadManager(context.getContentResolver(),context.getPackageName());
		mProductService = ProductService.getInstance(context);
		mDataEngine = DataEngine.getInstance();
		mDataEngine.init(context, mDownloadManager);
		mSession = Session.get(context);
		// Registration happens on every broadcast. After this, update can be called with this
		// instance's fields already set.
		mSession.addObserver(this);
		// Without the extra, the id falls back to 0.
		long downloadId = intent.getLongExtra("extra_download_id", 0);
		mDataEngine.queryInstallapk(downloadId,context);
		updateDownloadStatus(downloadId);
	}
	
	/**
	 * Does nothing if no record matches the id or the record has no package name.
	 */
	private void updateDownloadStatus(long downloadId){
		DownLoadManagerInfo info = mProductService.findDownloadManager(downloadId);
		if (info!=null) {
			String packageName = info.getPackage_name();
			if (!StringUtils.isEmpty(packageName)) {
				//	只有下载成功的才标为已下载、待安装；失败的删去下载记录，可重新下载
				Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
				// An empty cursor counts as not successful, so the record is deleted.
				boolean successful = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
				c.close();
				if (successful) {
					mProductService.updateDownloadStatus(packageName,"1");
					//	将此downloadAPK添加到待安装的应用列表中
					mSession.addPreInstallApp(packageName);
				} else {
					mProductService.deleteDownloadPackage(packageName);
				}
				//	将此downloadAPK从正在下载app的列表中删除
				mSession.deleteDownloadApp(packageName);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only String notifications are handled. Names containing "/del" are ignored.
		if (data instanceof String) {
			String packageName = (String) data;
			if (!packageName.contains("/del")) {
				List<DownLoadManagerInfo> infos = mProductService.findDownloadManagerInfo(packageName);
				if (infos.size()>0) {
					for (DownLoadManagerInfo downLoadManagerInfo : infos) {
						// Records with an empty item name are skipped.
						if (!TextUtils.isEmpty(downLoadManagerInfo.getItemName())) {
							Cursor c = null;
							try {
								DownloadManager.Query query = new DownloadManager.Query();
								query.setFilterById(downLoadManagerInfo.getFilenameid());
								c = mDownloadManager.query(query);
								// A null or empty cursor leaves the entry alone. Any exception is
								// printed, and the cursor is still closed in finally.
								if (c!=null&&c.moveToFirst()) {
									int status = c.getInt(c.getColumnIndex("status"));
									switch (status) {
									case DownloadManager.STATUS_SUCCESSFUL:
										//	当已经下载成功，就将此downloadid跟apk当中去除
										mDownloadManager.remove(downLoadManagerInfo.getFilenameid());
										break;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								if (c!=null) {
									c.close();
									c = null;
								}
							}
						}
					}
				}
			}
		}
	}
}
