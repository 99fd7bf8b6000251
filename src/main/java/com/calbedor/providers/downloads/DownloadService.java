/*
 * Each start queues one pass on a single worker thread, so passes never overlap; a pass walks the
 * rows whose status is pending or running, in id order, and fetches each over HttpURLConnection. A
 * row is marked running with its progress reset before its request, progress is written at most
 * every half second, and the final status and time are written at the end. If that last write
 * finds no row, the download was removed and its file is deleted; otherwise a broadcast carries
 * the row's id.
 */
package com.calbedor.providers.downloads;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the pending downloads one after another on a background thread, records their progress
 * and final status, and then tells DownloadCompleteReceiver.
 */
public class DownloadService extends Service implements Runnable {
	public static final String ACTION_DOWNLOAD_COMPLETE = "com.calbedor.providers.downloads.DOWNLOAD_COMPLETE";
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mExecutor.execute(this);
		// START_STICKY asks the system to restart the service if its process is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Interrupts the worker, so the loop in run stops before the next row.
		mExecutor.shutdownNow();
		super.onDestroy();
	}

	/** A row left running here was cut off when the process died: it starts over. */
	@Override
	public void run() {
		Cursor c = getContentResolver().query(Downloads.CONTENT_URI,
				new String[] { "_id", "uri", "_data", "notificationpackage" }, "status IN (190, 192)", null, "_id");
		try {
			while (c.moveToNext() && !Thread.currentThread().isInterrupted()) {
				download(c.getLong(0), c.getString(1), new File(c.getString(2)), c.getString(3));
			}
		} finally {
			c.close();
		}
	}

	private void download(long id, String url, File file, String packageName) {
		ContentValues values = new ContentValues();
		values.put("status", 192);
		values.put("current_bytes", 0);
		update(id, values);
		int status = 495; // the body did not arrive in full
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != 200) {
				// A non-200 HTTP code becomes the row's status, e.g. 404.
				status = conn.getResponseCode();
			} else {
				// getContentLength is -1 when the server sends no length.
				values.put("total_bytes", conn.getContentLength());
				file.getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				long done = 0;
				long last = 0;
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						if (System.currentTimeMillis() - last > 500) {
							last = System.currentTimeMillis();
							values.put("current_bytes", done);
							// After this break the final update also finds no row, so the partial
							// file is deleted below.
							if (update(id, values) == 0) {
								break; // removed meanwhile
							}
						}
					}
				} finally {
					in.close();
					out.close();
				}
				values.put("current_bytes", done);
				values.put("total_bytes", done);
				status = 200;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		values.put("status", status);
		values.put("lastmod", System.currentTimeMillis());
		if (update(id, values) > 0) {
			sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).setPackage(packageName).putExtra("extra_download_id", id));
		} else {
			file.delete();
		}
	}

	private int update(long id, ContentValues values) {
		return getContentResolver().update(Downloads.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
	}
}
