/*
 * A single instance is created eagerly. init must run first: it stores the context and puts this
 * handler in front of whatever default handler was installed. uncaughtException then writes the
 * report and forwards the exception.
 */
package com.calbedor.sdk.ana.common;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * 进程的未捕获异常处理：把崩溃报告写入应用 files 目录（crash_时间.log），
 * 再交给原来的默认处理者结束进程。
 */
public class KeleCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "KeleCrashHandler";
	private static final KeleCrashHandler INSTANCE = new KeleCrashHandler();
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static KeleCrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		// 重复 init 时不把自己记成原来的处理者
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Every step of the report is inside the try, so a failure there is only logged and the
		// exception still reaches the previous handler.
		try {
			StringWriter report = new StringWriter();
			PrintWriter writer = new PrintWriter(report);
			writer.println(new Date() + " thread " + thread.getName() + " version "
					+ CommonUtil.getVersion(mContext));
			ex.printStackTrace(writer);
			writer.close();
			// Millisecond file names keep successive crash reports apart instead of overwriting
			// one file.
			FileOutputStream out = mContext.openFileOutput("crash_" + System.currentTimeMillis()
					+ ".log", Context.MODE_PRIVATE);
			out.write(report.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "crash report not saved", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
