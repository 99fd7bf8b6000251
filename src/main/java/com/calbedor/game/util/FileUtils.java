/*
 * Helpers around external storage: mount-state checks, an existence test and a recursive delete.
 * The APK folder is built from the storage root once, when the class loads.
 */
package com.calbedor.game.util;

import android.os.Environment;

import java.io.File;

public class FileUtils {
	/** SD卡根目录 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/** 游戏APK下载目录 */
	public static final String APK_PATH = SDCARD_PATH + "/calbedor/game/";

	public static boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSDCardMountedReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	public static boolean isFileExit(String path) {
		return new File(path).exists();
	}

	/** 删除文件或整个目录 */
	public static void deleteFile(File file) {
		// Children are deleted first because deleting a directory fails while it still holds
		// entries.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
