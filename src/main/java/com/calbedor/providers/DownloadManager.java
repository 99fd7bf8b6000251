package com.calbedor.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.calbedor.providers.downloads.DownloadService;
import com.calbedor.providers.downloads.Downloads;

import java.io.File;

/**
 * The app's download manager: enqueues downloads into the provider behind
 * Downloads.CONTENT_URI, which DownloadService runs, and reads them back.
 */
public class DownloadManager {
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_LOCAL_URI = "local_uri";

	/**
	 * The public statuses are distinct powers of two; a raw 198 maps to 32, which has no constant
	 * here.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_PAUSED = 4;
	public static final int STATUS_SUCCESSFUL = 8;
	public static final int STATUS_FAILED = 16;

	/**
	 * The columns a query returns, made from the provider's raw ones. Raw statuses: 190 pending,
	 * 192 running, 198 unzipping (read as 32), 200 done, 400 and up failed (the reason).
	 */
	private static final String[] COLUMNS = { "_id", "total_bytes AS total_size",
			"current_bytes AS bytes_so_far", "'file://' || _data AS local_uri",
			"lastmod AS last_modified_timestamp",
			"CASE status WHEN 190 THEN 1 WHEN 192 THEN 2 WHEN 198 THEN 32 WHEN 200 THEN 8 ELSE 16 END AS status",
			"CASE WHEN status >= 400 THEN status ELSE 0 END AS reason" };

	private ContentResolver mResolver;
	private String mPackageName;

	public DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	/**
	 * Records the download as pending and wakes DownloadService; the file is the request's
	 * folder plus the last segment of its URL.
	 */
	public long enqueue(Context context, Request request, String productUid) {
		ContentValues values = new ContentValues();
		values.put("uri", request.mUri.toString());
		// The folder URI ends in "/", so the name is appended directly. For example, /sdcard/x/
		// and .../a.apk give /sdcard/x/a.apk. The request must have a destination, as getFileUri()
		// is otherwise null.
		values.put("_data", request.getFileUri().getPath() + request.mUri.getLastPathSegment());
		// With no title set, String.valueOf stores "null".
		values.put("title", String.valueOf(request.mTitle));
		values.put("notificationpackage", mPackageName);
		values.put("product_uid", productUid);
		// 190 is the raw pending status that DownloadService picks up.
		values.put("status", 190);
		values.put("lastmod", System.currentTimeMillis());
		long id = ContentUris.parseId(mResolver.insert(Downloads.CONTENT_URI, values));
		// Each start queues another pass over the rows that are still pending or running.
		context.startService(new Intent(context, DownloadService.class));
		return id;
	}

	/** Newest first. */
	public Cursor query(Query query) {
		// A negative id, the default, means no filter: all downloads are returned.
		String[] args = query.mId < 0 ? null : new String[] { String.valueOf(query.mId) };
		return mResolver.query(Downloads.CONTENT_URI, COLUMNS, args == null ? null : "_id=?", args,
				"lastmod DESC");
	}

	/** Deletes the download and its file. */
	public void remove(long id) {
		String[] args = { String.valueOf(id) };
		Cursor c = mResolver.query(Downloads.CONTENT_URI, new String[] { "_data" }, "_id=?", args, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// The file goes first, while its path can still be read from the row.
				new File(c.getString(0)).delete();
			}
			c.close();
		}
		// If DownloadService is writing this row, its next progress update changes nothing, so it
		// stops and deletes its file too.
		mResolver.delete(Downloads.CONTENT_URI, "_id=?", args);
	}

	/** Sets the raw status: 198 while unzipping, 200 when done. */
	public void updateUnzipStatus(int status, long id) {
		update("status", status, id);
	}

	/**
	 * Unzip progress reuses current_bytes, so bytes_so_far reports it while unzipping.
	 */
	public void updateUnzipProgress(long progress, long id) {
		update("current_bytes", progress, id);
	}

	private void update(String column, long value, long id) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		mResolver.update(Downloads.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
	}

	public static class Request {
		private Uri mUri;
		private Uri mFileUri;
		private CharSequence mTitle;

		public Request(Uri uri) {
			mUri = uri;
		}

		/** The folder is external storage + dirType + subPath. */
		public Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType + "/" + subPath);
			// Appending an empty segment makes the URI end in "/", which enqueue relies on.
			mFileUri = Uri.withAppendedPath(Uri.fromFile(dir), "");
			return this;
		}

		public Request setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		/** The destination folder, ending in "/"; null until one is set. */
		public Uri getFileUri() {
			return mFileUri;
		}
	}

	public static class Query {
		/**
		 * -1 means every download.
		 */
		private long mId = -1;

		public Query setFilterById(long id) {
			mId = id;
			return this;
		}
	}
}
