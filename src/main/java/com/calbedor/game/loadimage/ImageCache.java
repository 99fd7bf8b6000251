package com.calbedor.game.loadimage;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.StreamUtil;

import java.util.Map;

/**
 * Pictures by URL: a memory LruCache, and PNG files in a folder of the app's image cache folder.
 * Files are written by flush(), for the pictures memory holds and the folder lacks.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemoryCache;
	private final String mDiskDir;

	public ImageCache(ImageCacheParams params) {
		mDiskDir = params.mDiskDir;
		mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSize) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				// The size is in bytes, like the limit. For example, a 460x460 ARGB_8888 picture
				// is 1840 * 460 = 846,400 bytes.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	/** The file kept for url, or null; reads the disk, so not on the UI thread. */
	public Bitmap getBitmapFromDiskCache(String url) {
		String name = fileName(url);
		return PicUtil.isLocalPicExit(mDiskDir, name) ? BitmapFactory.decodeFile(mDiskDir + name) : null;
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	/** Writes the pictures in memory that have no file yet; not on the UI thread. */
	public void flush() {
		// snapshot() is a copy, so pictures added by other threads during the loop do not affect
		// it.
		for (Map.Entry<String, Bitmap> entry : mMemoryCache.snapshot().entrySet()) {
			String name = fileName(entry.getKey());
			if (!PicUtil.isLocalPicExit(mDiskDir, name)) {
				PicUtil.saveMyBitmap(mDiskDir, name, entry.getValue());
			}
		}
	}

	/** Flushes, then lets the memory go. */
	public void close() {
		flush();
		mMemoryCache.evictAll();
	}

	private static String fileName(String url) {
		return url.replaceAll("\\W", "_") + ".jpg";
	}

	public static class ImageCacheParams {
		private final String mDiskDir;
		private final int mMemoryClass;
		private int mMemCacheSize;

		/** uniqueName: the folder under StreamUtil.DOWNLOAD_IMG_CACHE. */
		public ImageCacheParams(Context context, String uniqueName) {
			mDiskDir = StreamUtil.DOWNLOAD_IMG_CACHE + uniqueName + "/";
			mMemoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// By default the memory cache gets one eighth of the memory class.
			setMemCacheSizePercent(0.125f);
		}

		/** The memory cache's share of the app's memory class, e.g. 0.25f for a quarter. */
		public void setMemCacheSizePercent(float percent) {
			// The memory class is in MB. For example, 0.125 * 64 MB = 8 MB = 8,388,608 bytes.
			mMemCacheSize = Math.round(percent * mMemoryClass * 1024 * 1024);
		}
	}
}
