/*
 * Every public entry point turns its arguments into one text entry and appends it, stamped with
 * the current milliseconds, to a private log file. uploadLog later drains that file into logcat
 * and deletes it. Page timing relies on onResume and onPause being called alternately, since both
 * share one static start time.
 */
package com.calbedor.sdk.ana;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.calbedor.sdk.ana.common.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * 本地统计：事件、页面停留时长和客户端信息逐行记入应用 files 目录下的 ums_log。
 * 代码中没有统计服务器，uploadLog 把积累的记录交给系统日志后清空。
 */
public class UmsAgent {

	private static final String TAG = "UmsAgent";
	private static final String LOG_FILE = "ums_log";
	/**
	 * One value for the whole process: a second onResume before onPause overwrites it, and an
	 * onPause with no earlier onResume measures from 0.
	 */
	private static long sResumeTime;

	public static void onEvent(Context context, String eventId, String label) {
		record(context, "event " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		sResumeTime = System.currentTimeMillis();
	}

	public static void onPause(Context context) {
		record(context, "page " + context.getClass().getSimpleName() + " "
				+ (System.currentTimeMillis() - sResumeTime) + "ms");
	}

	public static void postClientData(Context context) {
		record(context, "client " + Build.MODEL + " android " + Build.VERSION.RELEASE
				+ " version " + CommonUtil.getVersion(context));
	}

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "no online config server, local settings kept");
	}

	public static synchronized void uploadLog(Context context) {
		File file = new File(context.getFilesDir(), LOG_FILE);
		try {
			if (file.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					Log.i(TAG, line);
				}
				reader.close();
				// The file is deleted only after every line was read; a read failure leaves it in
				// place for the next call.
				file.delete();
			}
		} catch (Exception e) {
			Log.e(TAG, "read " + file, e);
		}
	}

	private static synchronized void record(Context context, String entry) {
		String line = System.currentTimeMillis() + " " + entry;
		Log.d(TAG, line);
		try {
			FileWriter writer = new FileWriter(new File(context.getFilesDir(), LOG_FILE), true);
			writer.write(line + "\n");
			writer.close();
		} catch (Exception e) {
			Log.e(TAG, "write " + line, e);
		}
	}
}
