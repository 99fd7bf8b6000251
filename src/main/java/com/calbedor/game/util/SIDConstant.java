package com.calbedor.game.util;

import android.content.Context;

/**
 * 渠道号: Constants.SID is this build's channel; every channel but the default one is a target
 * channel.
 */
public class SIDConstant {
	public static final String DEFAULT_SID = "0";

	public static boolean isTargetSID(Context context) {
		// Decided from Constants.SID alone: any value other than "0" is a target channel.
		return !DEFAULT_SID.equals(Constants.SID);
	}
}
