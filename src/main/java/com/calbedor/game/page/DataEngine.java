/*
 * Singleton that follows package downloads. After init it subscribes to the Session observable and
 * queries the download provider by id. When a download has succeeded, it either opens the system
 * package installer for the file or passes zip files to UnZipUtil. When the session reports a
 * package name, it looks up that package's stored download records and removes the finished ones
 * from the download manager. Callers take the instance from getInstance and must call init before
 * any query, because the manager and database handle are created there.
 */
package com.calbedor.game.page;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.unzip.UnZipUtil;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.DownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DataEngine implements Observer {

	private static final String TAG = "DataEngine";
	private static DataEngine mInstance = null;
	/**
	 * Static, and it also works as the init guard: once it is set, later init calls do nothing.
	 */
	private static Context mContext = null;
	private final ArrayList<Long> mDownIDList = new ArrayList<Long>();
	DownloadManager mDownloadManager;
	ProductService db;
	private Session session;

	public interface IDataListener {
		public void onDataUpdate(Object data);
	}

	private DataEngine() {
	}

	public static DataEngine getInstanceIfExsit() {
		return mInstance;
	}

	public static DataEngine getInstance() {
		if (mInstance == null) {
			mInstance = new DataEngine();
		}
		return mInstance;
	}

	/**
	 * Only the first call does any work. It keeps the application context and builds its own
	 * DownloadManager from the content resolver and package name rather than keeping the argument.
	 */
	public void init(Context context, DownloadManager downloadManager) {
		if (mContext == null) {
			mContext = context.getApplicationContext();
			db = ProductService.getInstance(mContext);
			session = Session.get(mContext);
			session.addObserver(this);
			mDownloadManager = new DownloadManager(mContext.getContentResolver(),
					mContext.getPackageName());
		}
	}

	public void onDestroy() {

		if (mContext != null) {

		}
	}

	public void downloadApk(String apkUrl) {

		File desFile = new File(mContext.getExternalFilesDir(null) + "/download/"
				+ apkUrl.substring(apkUrl.lastIndexOf("/")));
		if (!desFile.exists()) {
			long id = Utils.downloadApk(mContext, apkUrl);
			mDownIDList.add(id);

		}

	}

	/**
	 * 
	 * @Description ：查询安装包
	 * @param downloadId
	 *            安装包的id mDownloadManager 为下载的管理器
	 * 
	 */
	public void queryInstallapk(long downloadId, Context context) {

		// 创建一个查询对象
		Cursor cursor = null;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		// mDownloadManager exists only after init, so this query needs init to have run first.
		cursor = mDownloadManager.query(query);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					String url = cursor.getString(cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					// Only a row with a local URI is acted on. Of the statuses, only
					// STATUS_SUCCESSFUL does anything; the others leave the download alone.
					if (!StringUtils.isEmpty(url)) {
						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							// The zip check picks the route: plain packages go to the system
							// installer by intent, and zip files go to UnZipUtil along with the
							// download id.
							if(!StringUtils.isZip(url)){
								installOtherApk(context,url);
							}else{
								UnZipUtil.unZipFileToInstall(url, context,downloadId);
							}
							
							break;
						case DownloadManager.STATUS_FAILED:
						case DownloadManager.STATUS_RUNNING:
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_PENDING:
							break;
						default:
							break;
						}
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed whether the query succeeded or threw.
			if (cursor != null) {
				cursor.close();

			}
		}

	}

	/**
	 * Same steps as queryInstallapk: it finds the row for downloadId and, if that download
	 * finished, installs or unzips the file. If there is no cursor or no row, nothing is done.
	 */
	public void queryDownloadStatus(long downloadId, Context context) {
		// 创建一个查询对象
		Cursor cursor = null;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		cursor = mDownloadManager.query(query);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					String url = cursor.getString(cursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (!StringUtils.isEmpty(url)) {
						switch (status) {
						case DownloadManager.STATUS_SUCCESSFUL:
							if(!StringUtils.isZip(url)){
								installOtherApk(context,url);
							}else{
								UnZipUtil.unZipFileToInstall(url, context,downloadId);
							}
							
							break;
						case DownloadManager.STATUS_FAILED:
						case DownloadManager.STATUS_RUNNING:
						case DownloadManager.STATUS_PAUSED:
						case DownloadManager.STATUS_PENDING:
							break;
						default:
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();

			}
		}
	}

	/**
	 * 
	 * @Description安装除.zip以外的其他apk
	 */
	public void installOtherApk(Context context, String url) {
		// FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity, such as the
		// application context.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 执行的数据类型
		intent.setDataAndType(Uri.parse(url),
				"application/vnd.android.package-archive");
		context.startActivity(intent);// 启动安装管理服务
	}

	/**
	 * Runs "pm install -r" on the URI's path in a separate process; -r replaces an already
	 * installed package. Exceptions from exec are only logged, and the process result is never
	 * read.
	 */
	public void installApk(String url) {
		Uri packageURI = Uri.parse(url);
		try {
			Runtime.getRuntime().exec(
					new String[] { "/system/bin/pm", "install", "-r",
							packageURI.getPath() });
		} catch (Exception e) {
			Log.i(TAG, "install apk exception");
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Session notifications carry a package name. Values containing "/del" are ignored; any
		// other name starts cleanup of that package's stored downloads.
		if (data instanceof String) {
			String packageName = (String) data;
			if (packageName != null) {
				if (packageName.contains("/del")) {

				} else {
					List<DownLoadManagerInfo> list = db.findDownloadManagerInfo(packageName);
					// Each stored record with an item name has its manager row checked by file id.
					// Only finished downloads are removed from the manager, so queued, paused or
					// running ones continue.
					if (list.size() > 0) {
						for (DownLoadManagerInfo info : list) {
							if (!TextUtils.isEmpty(info.getItemName())) {
								try {
									Cursor cursor = null;
									DownloadManager.Query query = new DownloadManager.Query();
									query.setFilterById(info.getFilenameid());
									cursor = mDownloadManager.query(query);
									try {
										if (cursor != null) {
											if (cursor.moveToFirst()) {
												int status = cursor
														.getInt(cursor
																.getColumnIndex(DownloadManager.COLUMN_STATUS));
												switch (status) {
												case DownloadManager.STATUS_SUCCESSFUL:
													mDownloadManager.remove(info
															.getFilenameid());
													break;
												case DownloadManager.STATUS_FAILED:
													break;
												case DownloadManager.STATUS_RUNNING:
													break;
												case DownloadManager.STATUS_PAUSED:
													break;
												case DownloadManager.STATUS_PENDING:
													break;
												default:
													break;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									} finally {
										if (cursor != null) {
											cursor.close();

										}
									}

								} catch (Exception e) {
								}

							}

						}
					}
				}
			}
		}
	}

}
