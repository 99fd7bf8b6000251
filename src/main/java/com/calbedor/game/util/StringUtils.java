/*
 * Formatting, parsing and HTML-fragment helpers for the game screens. They turn byte counts,
 * download counts, timestamps and version strings into display or comparison values, and parse
 * JSON and integers without throwing. They also build coloured HTML snippets from string
 * resources. Every member is static and keeps no state between calls, so they can be called in any
 * order.
 */
package com.calbedor.game.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.TextView;

import com.calbedor.game.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
	public final static String userAgent="Games Android";
	public StringUtils() {

	}
	/**
	 * Returns everything after the last '/', the whole string if there is none, or an empty string
	 * for null or empty input; "a/b/c.apk" gives "c.apk".
	 */
	public static String getFileNameFromUrl(String url) {
		String fileName = "";
		if (TextUtils.isEmpty(url))
			return fileName;

		fileName = url.substring(url.lastIndexOf("/") + 1);

		return fileName;
	}
	
	/**
	 * A blank or null url is treated as not a zip; the suffix check is case-sensitive, so ".ZIP"
	 * gives false.
	 */
	public static boolean isZip(String url) {
		if (isEmpty(url)) {
			return false;
		}
		return url.endsWith(".zip");
	}

	/**
	 * Picks the unit by thresholds and divides in float: 2048 gives "2K", 1572864 gives "1.5M"
	 * (two decimals at most), and anything from 1073741824 up gives gigabytes. Values under 1024
	 * round to "0K" or "1K".
	 */
	public static String formatSize(long size) {
		DecimalFormat df = null;
		if (size < 1024 * 1024) {
			df = new DecimalFormat("##0");
			return df.format((float) size / 1024) + "K";
		} else if (size < 1024 * 1024 * 1024) {
			df = new DecimalFormat("###0.##");
			return df.format((float) size / (1024 * 1024)) + "M";
		} else {
			df = new DecimalFormat("#######0.##");
			return df.format((float) size / (1024 * 1024 * 1024)) + "G";
		}
	}

	/**
	 * Maps a raw count to a fixed bucket label whose lower bound is inclusive; 120 gives "100 -
	 * 500", and 250000 and above falls through to the last label, as do no counts below 50, which
	 * hit the first branch, negatives included.
	 */
	public static String getDownloadInterval(int downloadNum) {
		if (downloadNum < 50) {
			return "小于50";
		} else if (downloadNum >= 50 && downloadNum < 100) {
			return "50 - 100";
		} else if (downloadNum >= 100 && downloadNum < 500) {
			return "100 - 500";
		} else if (downloadNum >= 500 && downloadNum < 1000) {
			return "500 - 1,000";
		} else if (downloadNum >= 1000 && downloadNum < 5000) {
			return "1,000 - 5,000";
		} else if (downloadNum >= 5000 && downloadNum < 10000) {
			return "5,000 - 10,000";
		} else if (downloadNum >= 10000 && downloadNum < 50000) {
			return "10,000 - 50,000";
		} else if (downloadNum >= 50000 && downloadNum < 250000) {
			return "50,000 - 250,000";
		} else {
			return "大于250,000";
		}
	}

	/**
	 * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss 格式
	 */
	public static String getDateTimeByMillisecond(String millisecond) {
		// Long.valueOf throws NumberFormatException for null or non-numeric input; the format uses
		// the device's default time zone and locale.
		Date date = new Date(Long.valueOf(millisecond));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}

	/**
	 * Null gives 0; anything else is parsed through its toString, so "12.5" or "abc" also give 0.
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		return toInt(obj.toString(), 0);
	}

	/**
	 * Any failure, including a null string, returns defValue instead of throwing.
	 */
	public static int toInt(String str, int defValue) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * Returns null both for null input and for text that is not a valid JSON object, so callers
	 * cannot tell the two apart.
	 */
	public static JSONObject stringToJson(String str) {
		JSONObject jsonObject = null;
		try {
			jsonObject = null != str ? new JSONObject(str) : null;
		} catch (JSONException e) {

		}
		return jsonObject;
	}

	public static JSONArray stringToJsonArray(String str) {
		JSONArray jsonArray = null;
		try {
			jsonArray = null != str ? new JSONArray(str) : null;
		} catch (JSONException exception) {
		}
		return jsonArray;
	}

	/**
	 * Negative sizes give an empty string rather than a formatted value; non-negative sizes use
	 * the platform's locale-aware file-size formatting.
	 */
	public static String getSizeText(Context mContext, long totalBytes) {

		String totalSizeText = "";

		if (totalBytes >= 0) {
			totalSizeText = Formatter.formatFileSize(mContext, totalBytes);
		}

		return totalSizeText;
	}

	/**
	 * Compares versions part by part ("2.0" beats "1.10", "1.10" beats "1.9"); a missing part counts
	 * as 0, parts that are not numbers are compared as text. Null on either side returns false.
	 */
	public static boolean isBigger(String serverVersion, String hostVersion) {
		boolean bigger = false;
		if (serverVersion != null && hostVersion != null) {
			String[] parts1 = serverVersion.trim().split("\\.");
			String[] parts2 = hostVersion.trim().split("\\.");
			// Worked case: "1.2" against "1.2.0" pads the missing part with "0", every part
			// compares equal, and the result stays false, as it does for any two equal versions.
			for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
				String p1 = i < parts1.length ? parts1[i] : "0";
				String p2 = i < parts2.length ? parts2[i] : "0";
				// The 1 to 18 digit limit keeps Long.parseLong from overflowing; longer or mixed
				// parts such as "3beta" fall back to case-insensitive text order.
				int c = p1.matches("\\d{1,18}") && p2.matches("\\d{1,18}")
						? Long.compare(Long.parseLong(p1), Long.parseLong(p2))
						: p1.compareToIgnoreCase(p2);
				if (c != 0) {
					bigger = c > 0;
					break;
				}
			}
		}
		return bigger;
	}

	/**
	 * 判断给定字符串是否空白串。
	 */
	public static boolean isEmpty(String input) {
		// Whitespace-only strings count as empty, not just null or zero-length ones.
		if (input == null || input.trim().length() == 0)
			return true;

		return false;
	}

	/**
	 * 得到缩放图片的URL
	 * 
	 * @param imgsrc
	 * @param width
	 * @param height
	 * @return
	 */
	public static String getScaledImageUrl(String imgsrc, int width, int height) {
		if (isEmpty(imgsrc))
			return "";
		// Only addresses matching this host and image pattern are rewritten; others come back
		// unchanged. With width 100 and height 80, a path ending "a.jpg" becomes
		// "s/a.jpg_100x80.jpg".
		imgsrc = imgsrc.replaceAll("http://dfs(\\d+).cdn.example/(.*).(jpg|png)",
				"http://dfs$1.cdn.example/s/$2.$3_" + width + "x" + height + ".$3");
		return imgsrc;
	}

	/**
	 * 游戏详情-》详情规则（第一部分）
	 */
	public static String getDetailedRule1(Context context) {
		// Builds HTML intended for Html.fromHtml. The &nbsp; runs indent continuation lines,
		// because plain spaces would collapse.
		StringBuffer sb = new StringBuffer();
		// Dark and grey font runs alternate so labels and their explanations are coloured
		// differently, in the order of the numbered resources.
		sb.append("<font color='#202020'>" + context.getString(R.string.detailed_rules1)
				+ "<br/> &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules2) + "</font>"
				+ "<font color='#6a717c'>" + context.getString(R.string.detailed_rules3) + "</font>"
				+ "<font color='#202020'><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules4) + "</font>");
		sb.append("<font color='#6a717c'>" + context.getString(R.string.detailed_rules5) + "<br/></font>");
		sb.append("<font color='#202020'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules6) + "</font>"
				+ "<font color='#6a717c'>" + context.getString(R.string.detailed_rules7) + "</font>"
				+ "<font color='#202020'><br/>   &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + context.getString(R.string.detailed_rules8) + "</font>");
		sb.append("<font color='#6a717c'>" + context.getString(R.string.detailed_rules9) + "</font>");
		return sb.toString();
	}

	/**
	 * 游戏详情-》游戏动态
	 */
	public static String getActionString(Context context, String playerName, String gameName, boolean isStartGame) {
		StringBuffer sb = new StringBuffer();
		// The fragment reads player name, action phrase, game name, closing phrase; names are
		// inserted as given, with no escaping.
		sb.append("<font color='#2c3a4c'>" + playerName + "</font>");
		// isStartGame picks between the two action phrases; the closing phrase is the same for
		// both.
		if (isStartGame) {
			sb.append("<font color='#2c3a4c'>" + context.getString(R.string.square_startgame_tip1) + "</font>");
		} else {
			sb.append("<font color='#2c3a4c'>" + context.getString(R.string.square_startgame_tip3) + "</font>");
		}
		sb.append("<font color='#2c3a4c'>" + gameName + "</font>");
		sb.append("<font color='#2c3a4c'>" + context.getString(R.string.square_startgame_tip2) + "</font>");
		return sb.toString();
	}

	/**
	 * 游戏详情-》详情规则（第二部分）
	 */
	public static String getDetailedRule2(Context context) {
		StringBuffer sb = new StringBuffer();
		sb.append("<font color='#202020'>" + context.getString(R.string.detailed_rules10) + "<br/></font>");
		sb.append("<font color='#6a717c'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules11) + "<br/></font>");
		sb.append("<font color='#6a717c'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules12) + "<br/></font>");
		sb.append("<font color='#6a717c'>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
				+ context.getString(R.string.detailed_rules13) + "<br/></font>");
		return sb.toString();
	}

	/**
	 * 改版赚金币(任务提示,5)
	 */
	public static String getTaskTipRefacted(Context context, int goldNum) {
		StringBuffer sb = new StringBuffer();
		sb.append("<font color='#2c3a4c'>" + context.getString(R.string.task_tip_pre) + "</font>");
		// Only the gold amount gets the blue accent colour, between the two resource texts.
		sb.append("<font color='#4ea6fc'>" + goldNum + "</font>");
		sb.append("<font color='#2c3a4c'>" + context.getString(R.string.task_tip_next) + "</font>");
		return sb.toString();
	}

	/**
	 * 改版赚金币(经验提示 LV2,2)
	 */
	public static String getExperienceTip(Context context, int level, int experienceNum) {
		StringBuffer sb = new StringBuffer();
		// The level is spliced in as "LV" plus the number, e.g. level 2 gives "LV2", between the
		// prefix and middle resources.
		sb.append("<font color='#9ca9b9'>" + context.getString(R.string.experience_tip_pre) + "LV" + level
				+ context.getString(R.string.experience_tip_mid) + "</font>");
		sb.append("<font color='#4ea6fc'>" + experienceNum + "</font>");
		sb.append("<font color='#9ca9b9'>" + context.getString(R.string.experience_tip_next) + "</font>");
		return sb.toString();
	}

	/**
	 * 改版赚金币(经验值)
	 */
	public static String getExperienceValue(int myExperienceNum, int origExperienceNum) {
		StringBuffer sb = new StringBuffer();
		// Renders as "current/target", e.g. 30 and 100 give a blue "30" followed by a light
		// "/100".
		sb.append("<font color='#4da6fc'>" + myExperienceNum + "</font>");
		sb.append("<font color='#e1e2e5'>/" + origExperienceNum + "</font>");
		return sb.toString();
	}

	/**
	 * 改版赚金币(完成)
	 */
	public static String getTaskStatusCompleted(Context context, int myTaskNum, int origTaskNum) {
		StringBuffer sb = new StringBuffer();
		// A completed task shows the whole count and label in one grey run, while the incomplete
		// variant below highlights the player's own count.
		sb.append("<font color='#cccccc'>&nbsp;&nbsp;" + myTaskNum + "/" 
				+ origTaskNum + "&nbsp;" + context.getString(R.string.completed) + "</font>");
		return sb.toString();
	}

	/**
	 * 改版赚金币(未完成)
	 */
	public static String getTaskStatusIncompleted(Context context, int myTaskNum, int origTaskNum) {
		StringBuffer sb = new StringBuffer();
		sb.append("<font color='#2084fa'>&nbsp;&nbsp;" + myTaskNum + "</font>");
		sb.append("<font color='#cccccc'>/" + origTaskNum + "</font>");
		sb.append("<font color='#6a717c'>&nbsp;" + context.getString(R.string.incomplete) + "</font>");
		return sb.toString();
	}
	
	/**
	 * 目标渠道时设置TextView文字
	 * @param context
	 * @param target
	 * @param text
	 */
	public static void setOtherChannelText(Context context, TextView target, String text) {
		if (context != null && target != null) {
			// Text is set only for the target channel; otherwise, and when context or target is
			// null, the view keeps whatever text it had.
			if (SIDConstant.isTargetSID(context)) {
				target.setText(text);
			}
		}
	}
	/**
	 * 去除空白字符
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		// Null input yields an empty string, not null.
		String dest = "";
		if (null != str) {
			// Removes every whitespace run, tabs and line breaks included, so "a b\tc\n" becomes
			// "abc".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
}
