/*
 * Shared helper for the analytics classes, which use it to put the running app's own version name
 * into client records and crash reports.
 */
package com.calbedor.sdk.ana.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class CommonUtil {

	/**
	 * 应用的版本名（清单中的 versionName）；取不到时为空串。
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
