package com.calbedor.game.loadimage;

import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;

import com.calbedor.game.util.BuildConfig;

public class Utils {
	private static final String IMAGE_CACHE_DIR = "images";

	/** In a debug build, logs slow work on the UI thread and leaked objects. */
	public static void enableStrictMode() {
		// StrictMode exists from API 9 (Gingerbread).
		if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
		}
	}

	/** A fetcher for pictures of about width x height, showing loadingRes while they load. */
	public static ImageFetcher getImageFetcher(FragmentActivity activity, int width, int height, int loadingRes) {
		// Only the longer side counts, e.g. 300 x 460 gives 460.
		ImageFetcher fetcher = new ImageFetcher(activity, Math.max(width, height));
		fetcher.setLoadingImage(loadingRes);
		// Every fetcher made here shares the "images" folder and its files.
		fetcher.addImageCache(activity.getSupportFragmentManager(),
				new ImageCache.ImageCacheParams(activity, IMAGE_CACHE_DIR));
		return fetcher;
	}
}
