package com.calbedor.game.loadimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.PicUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures by URL into ImageViews on pool threads, through an ImageCache. The view shows
 * the loading image meanwhile, and takes the picture only if its tag still names that URL.
 */
public class ImageFetcher {
	/**
	 * One pool of 3 threads is shared by all fetchers. Flush and close are queued on it too, so
	 * they run after the loads queued before them.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private final Context mContext;
	private final int mImageSize;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseLock = new Object();
	private ImageCache mImageCache;
	private int mLoadingImage;
	private boolean mFadeIn = true;
	private boolean mPauseWork;
	/**
	 * Volatile, because pool threads read it while the main thread sets it.
	 */
	private volatile boolean mExitTasksEarly;

	/** imageSize: the longest side a downloaded picture is scaled down to. */
	public ImageFetcher(Context context, int imageSize) {
		mContext = context.getApplicationContext();
		mImageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	/** While true, loads wait before they start. */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseLock) {
			mPauseWork = pauseWork;
			mPauseLock.notifyAll();
		}
	}

	/** While true, loads are dropped: nothing is fetched nor shown. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		final ImageCache cache = mImageCache;
		sExecutor.execute(new Runnable() {
			public void run() {
				cache.flush();
			}
		});
	}

	public void closeCache() {
		final ImageCache cache = mImageCache;
		sExecutor.execute(new Runnable() {
			public void run() {
				cache.close();
			}
		});
	}

	/**
	 * Shows data's picture in imageView, its corners rounded by corner dp. Data that is no http
	 * URL (the callers pass "BackgroundResource") leaves the loading image shown.
	 */
	public void loadImage(Object data, final ImageView imageView, final int corner) {
		// A null data becomes "null", which is no http URL, so the loading image stays.
		final String url = String.valueOf(data);
		// The tag is set first, so an older load into this view finds it changed and is dropped.
		imageView.setTag(url);
		// A picture found in memory is shown at once, with no fade.
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mLoadingImage);
		if (!url.startsWith("http")) {
			return;
		}
		sExecutor.execute(new Runnable() {
			public void run() {
				synchronized (mPauseLock) {
					// Rechecked after each wake. An interrupted task just ends.
					while (mPauseWork) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				final Bitmap result = mExitTasksEarly ? null : fetch(url, corner);
				if (result != null) {
					mHandler.post(new Runnable() {
						public void run() {
							// Checked again on the main thread, because the exit flag or the
							// view's URL may change during the download.
							if (!mExitTasksEarly && url.equals(imageView.getTag())) {
								show(imageView, result);
							}
						}
					});
				}
			}
		});
	}

	/** From the disk cache, else downloaded, scaled and rounded; kept in memory either way. */
	private Bitmap fetch(String url, int corner) {
		Bitmap bitmap = mImageCache.getBitmapFromDiskCache(url);
		if (bitmap == null) {
			bitmap = PicUtil.getBitMapForStringURL(url, mContext);
			if (bitmap == null) {
				return null;
			}
			// For example, with mImageSize 460 a 920x600 picture becomes 460x300.
			int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longest > mImageSize) {
				bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * mImageSize / longest,
						bitmap.getHeight() * mImageSize / longest, true);
			}
			// The corner in dp times the density gives pixels, e.g. 2 dp at density 1.5 is 3 px.
			// Disk pictures are not rounded here, since flush saves them from memory, where they
			// are already rounded.
			bitmap = ImageUtils.roundCorner(bitmap, corner * mContext.getResources().getDisplayMetrics().density);
		}
		mImageCache.addBitmapToCache(url, bitmap);
		return bitmap;
	}

	private void show(ImageView imageView, Bitmap bitmap) {
		if (mFadeIn) {
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(drawable);
			// A 200 ms fade in from transparent.
			drawable.startTransition(200);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}
}
