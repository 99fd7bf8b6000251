/*
 * Persists small app settings in SharedPreferences, each group in its own private file: mode
 * level, update info, four badge flags, a first-start flag and a last id. Every method does
 * nothing, or returns a default, when context is null. Writes use commit, which is synchronous,
 * and its result is ignored. The four isShow...New getters return false until the matching set
 * call stores true, so they report whether that call has happened.
 */
package com.calbedor.game.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	/**
	 * A null level is skipped, so the previous value stays.
	 */
	public static void saveModeLevel (Context context, String level) {
		if (context != null && level != null) {
			SharedPreferences sh = context.getSharedPreferences("modelevel",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sh.edit();

			if (editor != null) {
				editor.putString("modelevel", level);
				editor.commit();
			}
		}
	}

	/**
	 * Returns "0" both when nothing was saved and when context is null.
	 */
	public static String getModeLevel(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("modelevel",
					Context.MODE_PRIVATE);
			return sh.getString("modelevel", "0");
		}
		return "0";
	}

	/**
	 * currentVersion and url must be non-null, but message is not checked. hasupgrade is set to
	 * true only here and is cleared only by clearUpdateData.
	 */
	public static void saveUpdateInfo(Context context, String currentVersion,
			String url, String message) {
		if (context != null && currentVersion != null && url != null) {
			SharedPreferences sh = context.getSharedPreferences("update",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sh.edit();
			if (editor != null) {
				editor.putString("latestVersion", currentVersion);
				editor.putString("downloadurl", url);
				editor.putString("message", message);
				editor.putBoolean("hasupgrade", true);
				editor.commit();
			}
		}
	}

	public static String getUpdateUrl(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("update",
					Context.MODE_PRIVATE);
			// An empty string means no update info has been saved or it was cleared.
			return sh.getString("downloadurl", "");
		}
		return "" ;
	}

	/**
	 * clear wipes the whole "update" file, including hasupgrade and message, not only the URL.
	 */
	public static void clearUpdateData(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("update",
					Context.MODE_PRIVATE);
			sh.edit().clear().commit();
		}
	}

	/**
	 * Returns true only after setSpecialHideStatus has stored true.
	 */
	public static boolean isShowSpecialNew(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("specialnew", Context.MODE_PRIVATE);
			return sh.getBoolean("specialnew", false);
		}
		return false;
	}

	public static void setSpecialHideStatus(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("specialnew", Context.MODE_PRIVATE);
			sh.edit().putBoolean("specialnew", true).commit();
		}
	}

	public static boolean isShowLoginNew(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("loginnew", Context.MODE_PRIVATE);
			return sh.getBoolean("loginnew", false);
		}
		return false;
	}

	public static void setLoginHideStatus(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("loginnew", Context.MODE_PRIVATE);
			sh.edit().putBoolean("loginnew", true).commit();
		}
	}

	public static boolean isShowClassicsNew(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("classicsnew", Context.MODE_PRIVATE);
			return sh.getBoolean("classicsnew", false);
		}
		return false;
	}

	public static void setClassicsHide(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("classicsnew", Context.MODE_PRIVATE);
			sh.edit().putBoolean("classicsnew", true).commit();
		}
	}
	
	public static boolean isShowWealNew(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("wealnew", Context.MODE_PRIVATE);
			return sh.getBoolean("wealnew", false);
		}
		return false;
	}
	
	public static void setWealNewHide(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("wealnew", Context.MODE_PRIVATE);
			sh.edit().putBoolean("wealnew", true).commit();
		}
	}
	
	/**
	 * A missing key reads as true, so this stays true until setFirestStartApp runs; a null context
	 * returns false.
	 */
	public static boolean isFirstStartApp(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("firststart", Context.MODE_PRIVATE);
			return sh.getBoolean("firststart", true);
		}
		return false;
	}
	
	public static void setFirestStartApp(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("firststart", Context.MODE_PRIVATE);
			sh.edit().putBoolean("firststart", false).commit();
		}
	}

	public static void setBeautyLastId(Context context, long lastId) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("beauty_lastid", Context.MODE_PRIVATE);
			sh.edit().putLong("lastid", lastId).commit();
		}
	}

	/**
	 * Returns 0 until setBeautyLastId has stored a value, or when context is null.
	 */
	public static long getBeautyLastId(Context context) {
		if (context != null) {
			SharedPreferences sh = context.getSharedPreferences("beauty_lastid", Context.MODE_PRIVATE);
			return sh.getLong("lastid", 0);
		}
		return 0;
	}

}
