/*
 * Device, network and process helpers plus string replacement and HTML entity decoding. The
 * network checks read ConnectivityManager state on each call and cache nothing. Listing installed
 * packages also records their names in the Session. exitApp shuts the app down in a fixed order:
 * services, tracked activities, engine and database singletons, update preferences, then the
 * process.
 */
package com.calbedor.game.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.KeleApp;
import com.calbedor.game.MyGameService;
import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.page.DataEngine;
import com.calbedor.providers.downloads.DownloadService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Tools {

	private static final String TAG = "Tools";

	public final static String _COMMENT_URL = "commenturl";
	public final static String _BODY = "body";
	public final static String _COMMENT_COUNT = "commentcount";
	public final static String _BOARD_ID = "boardid";
	public final static String _TITLE = "title";
	public final static String _TIME = "time";
	public final static String _DOCURL = "docURL";
	public final static String _BAR = "bar";

	/**
	 * 获取所有安装——应用列表
	 * 
	 * @param context
	 * @return
	 */
	public static List<PackageInfo> getAllInstalledApps(Context context) {
		// Flags of 0 request basic package info only; the returned list is a new list holding
		// every package the manager reports.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		List<PackageInfo> installedApps = new ArrayList<PackageInfo>();
		ArrayList<String> packageNames = new ArrayList<String>();
		for (PackageInfo pInfo : packageInfos) {
			installedApps.add(pInfo);
			packageNames.add(pInfo.packageName);
		}
		// 记录所有安装的应用包名
		Session.get(context).setInstalledApps(packageNames);
		return installedApps;
	}

	public static String jsonToString(JSONObject obj) {
		if (obj != null) {
			return obj.toString();
		} else {
			return "";
		}
	}

	/**
	 * 过滤指定的字符串
	 * 
	 * @param src
	 * @param fnd
	 * @param rep
	 * @return
	 * @throws Exception
	 */
	public static String replaceAll(String src, String fnd, String rep) throws Exception {
		// Null or empty src gives an empty string rather than null.
		String dst = "";
		if (src != null && !src.equals("")) {
			dst = src;
			int idx = dst.indexOf(fnd);
			while (idx >= 0) {
				dst = dst.substring(0, idx) + rep + dst.substring(idx + fnd.length(), dst.length());
				// Searching resumes after the inserted replacement, so a replacement that contains
				// the pattern is not matched again: "aaa" with "a" to "aa" gives "aaaaaa".
				idx = dst.indexOf(fnd, idx + rep.length());
			}
		}
		return dst;
	}

	/**
	 * HTML解码
	 * 
	 * @param s
	 * @return
	 * @throws Exception
	 */
	public static String htmlDecoder(String s) throws Exception {
		String dst = "";
		if (s != null && !s.equals("")) {
			dst = s;
			// The order matters. "&nbsp;" must be replaced before the bare "&nbsp", or a leftover
			// ';' would remain.
			dst = replaceAll(dst, "&lt;", "<");
			dst = replaceAll(dst, "&gt;", ">");
			dst = replaceAll(dst, "&quot;", "\"");
			dst = replaceAll(dst, "&#039;", "'");
			dst = replaceAll(dst, "&nbsp;", " ");
			dst = replaceAll(dst, "&nbsp", " ");
			// Entities are decoded before "<br>", so an encoded "&lt;br&gt;" also ends up as a
			// newline.
			dst = replaceAll(dst, "<br>", "\n");
			// Runs after the "<br>" step, so Windows line endings and converted breaks all end as
			// a single "\n".
			dst = replaceAll(dst, "\r\n", "\n");
			dst = replaceAll(dst, "&#8826;", "•");
			dst = replaceAll(dst, "&#8226;", "•");
			dst = replaceAll(dst, "&#9642;", "•");
		} 
		return dst;
	}

	/**
	 * 过滤指定的字符串
	 * 
	 * @param s
	 * @param srcString
	 * @param dstString
	 * @return
	 */
	public static String replace(String s, String srcString, String dstString) {
		// On an exception from replaceAll the stack trace is printed and the input is returned
		// unchanged; null or empty input gives "".
		String dst = "";
		if (s != null && !s.equals("")) {
			dst = s;
			try {
				dst = replaceAll(dst, srcString, dstString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return dst;
	}

	/**
	 * 判断是否网络漫游模式（目前总是返回false）
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkRoaming(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				int networkType = networkInfo.getType();
				if (networkType == ConnectivityManager.TYPE_MOBILE) {
				}
			}
		}
		return false;
	}

	/**
	 * 检测网络是否连通
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetwork(Context context) {
		boolean ret = false;
		ConnectivityManager conMag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false; otherwise the result is the availability flag of the
		// active network info.
		if (conMag.getActiveNetworkInfo() != null) {
			ret = conMag.getActiveNetworkInfo().isAvailable();
		}

		return ret;
	}

	/**
	 * 是否为wifi连接
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active network of Wi-Fi type counts; mobile or other types, or no active
		// network, give false.
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 获取wap状态，非wap、移动/联通wap、电信wap
	 * 
	 * @param context
	 * @return 0、非wap 1、移动或联通wap 2、电信wap
	 */
	public static int getWapStatus(Context context) {
		int status = 0;
		ConnectivityManager mag = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mag != null) {
			// Reads the mobile network's extra-info string whether or not mobile is the active
			// network; matching is exact and case-sensitive, so "CMWAP" yields 0.
			NetworkInfo mobInfo = mag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobInfo != null) {
				if ("cmwap".equals(mobInfo.getExtraInfo()) || "uniwap".equals(mobInfo.getExtraInfo())) {
					status = 1;
				} else if ("ctwap".equals(mobInfo.getExtraInfo())) {
					status = 2;
				}
			}
		}
		return status;
	}

	/**
	 * 是否为移动或联通wap连接
	 * 
	 * @param mContext
	 * @return
	 */
	public static boolean isCMWAPMobileNet(Context mContext) {
		boolean isCMWAPState = false;
		// When Wi-Fi is active the answer is false even if the mobile extra-info would match,
		// unlike getWapStatus, which ignores the active network.
		if (!isWifi(mContext)) {
			ConnectivityManager mag = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mag != null) {
				NetworkInfo mobInfo = mag
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobInfo != null) {
					if ("cmwap".equals(mobInfo.getExtraInfo())
							|| "uniwap".equals(mobInfo.getExtraInfo())) {
						isCMWAPState = true;
					}
				}
			}
		}
		return isCMWAPState;
	}

	/**
	 * 退出应用
	 */
	public static void exitApp(KeleApp keleApp, boolean stopDownloadService) {
		// A null app object makes the whole shutdown a no-op.
		if (keleApp != null) {

			// 停止下载service
			if (stopDownloadService) {
				Intent downloadService = new Intent(keleApp,
						DownloadService.class);
				keleApp.stopService(downloadService);
			}

			// Every activity the app tracked is finished before the singletons below are torn
			// down.
			ArrayList<BaseActivity> activities = keleApp.activities;
			Iterator<BaseActivity> iterator = activities.iterator();
			while (iterator.hasNext()) {
				Activity activity = iterator.next();
				activity.finish();
			}

			// The if-exists accessors avoid creating an engine or database instance just to
			// destroy it; absent ones are skipped.
			DataEngine dataEngine = DataEngine.getInstanceIfExsit();
			if (dataEngine != null) {
				dataEngine.onDestroy();
			}

			ProductService productService = ProductService
					.getInstanceIfExsit();
			if (productService != null) {
				productService.releaseDB();
			}

			// 清除更新数据
			SharedPreferencesUtils.clearUpdateData(keleApp);
			android.os.Process.killProcess(android.os.Process.myPid());
			Intent mIntent = new Intent(keleApp, MyGameService.class);
			keleApp.stopService(mIntent);
			System.exit(0);
		}
	}
}
