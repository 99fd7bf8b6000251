package com.calbedor.game.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Pictures kept by URL in the app's image cache folder (a file per URL, named from the whole URL).
 */
public class StreamUtil {
	public static final String DOWNLOAD_IMG_CACHE = Environment.getExternalStorageDirectory() + "/"
			+ Constants.IMAGE_CACHE_DIR + "/";

	static String getCacheName(String url) {
		return url.replaceAll("\\W", "_");
	}

	public static boolean isLocalPicExit(String url) {
		// A null URL gives false instead of throwing.
		return url != null && PicUtil.isLocalPicExit(DOWNLOAD_IMG_CACHE, getCacheName(url));
	}

	public static Bitmap fitSizeImg(String url) {
		return PicUtil.readLocalJPEGFile(DOWNLOAD_IMG_CACHE, getCacheName(url));
	}

	/** 读取本地图片文件, 不存在时为null */
	public static Bitmap getBitmapFromLoacal(String path) {
		// decodeFile can still give null when the file exists but is not a picture.
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}
}
