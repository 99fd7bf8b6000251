/*
 * Thin wrapper that hands the context straight to HttpUtils.isNetworkAvailable.
 */
package com.calbedor.game.util;

import android.content.Context;

public class ConnUtilities {
	/** 是否有可用网络 */
	public static boolean getConnStatus(Context context) {
		return HttpUtils.isNetworkAvailable(context);
	}
}
