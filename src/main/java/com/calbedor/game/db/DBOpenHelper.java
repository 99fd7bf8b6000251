/*
 * Defines the schema of the app's local SQLite database and rebuilds it when the schema version
 * changes. onCreate creates five tables: download, product, mygame, messager and
 * product_downloadMananger. onUpgrade drops all five and calls onCreate again, so moving to a new
 * version discards every stored row.
 */
package com.calbedor.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
	public DBOpenHelper(Context context) {
		// The database file name is fixed, and schema version 8 is stored in the file; opening an
		// older file with this version runs onUpgrade.
		super(context, "calbedor.db", null, 8);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE download(id integer primary key autoincrement, url varchar(220),filePath varchar(220),package_name varchar(220), filenameid long(200),postion int(10),status VARCHAR(12) NULL)");

		db.execSQL("CREATE TABLE product(id integer primary key autoincrement, version varchar(220),package_name varchar(220),url varchar(1000))");

		db.execSQL("CREATE TABLE mygame(id integer primary key autoincrement, version varchar(220),package_name varchar(220),url varchar(1000),status VARCHAR(2))");

		db.execSQL("CREATE TABLE messager(id integer primary key autoincrement, pid varchar(220),dataInter integer(220))");

		db.execSQL("CREATE TABLE product_downloadMananger(id integer primary key autoincrement, filenameid long(200),url varchar(220),itemName varchar(220),package_name varchar(220))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each drop uses IF EXISTS, so the upgrade also works when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS download");
		db.execSQL("DROP TABLE IF EXISTS product");
		db.execSQL("DROP TABLE IF EXISTS mygame");
		db.execSQL("DROP TABLE IF EXISTS messager");
		db.execSQL("DROP TABLE IF EXISTS product_downloadMananger");
		// The tables are rebuilt empty; without this call the upgraded database would have no
		// tables at all.
		onCreate(db);
	}

}
