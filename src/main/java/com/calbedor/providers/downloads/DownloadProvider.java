/*
 * Backs the downloads content URI with one SQLite table, passing projection, selection and sort
 * order straight to the database. The URI selects neither table nor rows, so every call reads or
 * writes the same table. Each write notifies observers of the given URI, and query cursors watch
 * that URI, so cursors from earlier queries learn of inserts, updates and deletes.
 */
package com.calbedor.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the downloads table behind Downloads.CONTENT_URI from a database of its own.
 */
public class DownloadProvider extends ContentProvider {
	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Version 1 of downloads.db; the table is created on first open, with total_bytes at -1
		// until a size is known.
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, _data TEXT,"
						+ " title TEXT, notificationpackage TEXT, product_uid TEXT, status INTEGER,"
						+ " total_bytes INTEGER DEFAULT -1, current_bytes INTEGER DEFAULT 0, lastmod INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// only version 1 exists
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mOpenHelper.getReadableDatabase().query("downloads", projection, selection, selectionArgs,
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert("downloads", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the URI so callers can read it back with
		// ContentUris.parseId.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update("downloads", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete("downloads", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is given for every URI.
		return "vnd.android.cursor.dir/download";
	}
}
