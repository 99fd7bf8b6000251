package com.calbedor.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Caches bitmaps in three tiers: a per-instance LRU hard cache, a static soft-reference cache and
 * local files through PicUtil. The local file name is the URL part after the last '/', so two URLs
 * ending in the same segment share one file.
 */
public class BaseImageDownloader {

	public static enum Mode {
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
	}
	private String cut;		//判断图片是否需要裁边
	/*
	 * 设置默认图片
	 */
	private Bitmap mDefaultBm = null;
	/**
	 * 上下文对象
	 */
	private Context mContext = null;
	private Mode mode = Mode.CORRECT;
	private Thread mThread;
	
	public void setThread(Thread mThread) {
		this.mThread = mThread;
	}
	
	public BaseImageDownloader(Context context,Bitmap defaultPic) {
		this.mContext = context;
		this.mDefaultBm = defaultPic;
	}

	// 此构造器里多加2个参数 一个是确定要显示图片的宽度,一个是高度
	public BaseImageDownloader(Context context, Bitmap defaultPic,
			int bitmapW, int bitmapH, String cut) {
		this.mContext = context;
		this.mDefaultBm = defaultPic;
		this.bitmapW = bitmapW;
		this.bitmapH = bitmapH;
		this.cut = cut;
	}
	
	//同步获取图片，本地不存在则下载
	public Bitmap getBitmap(String imgUrl){
		Bitmap bitmap = null;
		StringBuilder img = new StringBuilder();
		img.append(imgUrl);

		// lastIndexOf returns -1 when there is no '/', and +1 then makes the whole string the file
		// name.
		if (PicUtil.isLocalPicExit(img.substring(img.lastIndexOf("/")+1,
				img.length()))) {

			bitmap = PicUtil.readTempJPEGFile(img.substring(
					img.lastIndexOf("/")+1, img.length()));

		} else { // 不存在的话 进行下载并存入本地

			bitmap = forceDownload(imgUrl);

		}
		return bitmap;
	}

	/**
	 * The download is asynchronous,下载期间ImageView显示默认图片
	 * 
	 * @param url
	 * @param imageView
	 */
	public void download(String url, ImageView imageView) {
		// Every request pushes the automatic cache clear back by DELAY_BEFORE_PURGE.
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			if (PicUtil.isLocalPicExit(url.substring(url.lastIndexOf("/")+1,
					url.length()))) {
				WeakReference<Bitmap> cacheBitmap;
				// Scaling is applied only when both target sizes are set; a zero in either loads
				// the file as stored.
				if (bitmapW != 0 && bitmapH != 0) {
					// 图片缩放
					cacheBitmap = new WeakReference<Bitmap>(PicUtil
							.resizeBitmap(mContext, PicUtil
									.readTempJPEGFile(url.substring(url
											.lastIndexOf("/")+1, url.length())),
									bitmapW, bitmapH));
				} else {
					cacheBitmap = new WeakReference<Bitmap>(PicUtil
							.readTempJPEGFile(url.substring(
									url.lastIndexOf("/")+1, url.length())));
				}
				// The bitmap from disk is not added to the memory cache, so the next request reads
				// the file again.
				bitmap = cacheBitmap.get();
			}
		}
		// cancelPotentialDownload drops any download still bound to this view for a different URL,
		// so a late result cannot overwrite the image shown here.
		if (bitmap == null) {
			forceDownload(url, imageView);
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * @param imgUrl
	 *            图片的网络地址
	 * @param imgView
	 * @param bitmapW
	 *            所需要的图片宽度
	 * @param bitmapH
	 *            所需要的图片高度
	 * @param cut
	 *            是否需要裁边
	 * @param defaultBitmap
	 *            传进来的显示默认图片
	 */

	public void downloadPictures(String imgUrl, ImageView imgView, int bitmapW,
			int bitmapH, String cut, Bitmap defaultBitmap, String bitmapName) {
		// These values overwrite instance fields, so later calls on the same downloader use this
		// size and cut setting.
		this.bitmapW = bitmapW;// 图片的宽度
		this.bitmapH = bitmapH;// 图片的高度
		this.cut = cut;
		this.mDefaultBm = defaultBitmap;
		
		if(imgUrl != null && !imgUrl.equals("")){

			resetPurgeTimer();
			Bitmap bitmap;
			WeakReference<Bitmap> cacheBitmap;

			StringBuilder img = new StringBuilder();
			if (imgUrl.startsWith("http://")) {
				img.append(imgUrl);
			} else {
				img.append("http://" + imgUrl);
			}

			img.insert("http://".length(), "s.cimg.163.com/i/");
			img.append(".").append(bitmapW).append("x").append(bitmapH)
					.append(".auto.jpg");

			bitmap = getBitmapFromCache(img.toString());
			
			if (bitmap == null) {// 缓存中不存在
				if (PicUtil.isLocalPicExit(img.substring(img.lastIndexOf("/")+1,
						img.length()))) {// 本地存在
					cacheBitmap = new WeakReference<Bitmap>(PicUtil
							.readTempJPEGFile(img.substring(
									img.lastIndexOf("/")+1, img.length())));

					bitmap = cacheBitmap.get();

				}
			}

			if (bitmap == null) { // 既不存在缓存中，也不存在本地中
									// 进行下载
				forceDownload(img.toString(), imgView);
			} else {
				cancelPotentialDownload(img.toString(), imgView);
				imgView.setImageBitmap(bitmap);

			}
		}
		else{
			imgView.setImageBitmap(defaultBitmap);
		}

	}

	public void downloadVoteImage(String url, ImageView imageView) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(url);

		if (bitmap == null) {
			if (PicUtil.isLocalPicExit(url.substring(url.lastIndexOf("/")+1,
					url.length()))) {
				WeakReference<Bitmap> cacheBitmap;
				// Crops instead of scaling, unlike download().
				if (bitmapW != 0 && bitmapH != 0) {
					// cutPicture
					cacheBitmap = new WeakReference<Bitmap>(PicUtil.cutBitmap(
							PicUtil.readTempJPEGFile(url.substring(
									url.lastIndexOf("/")+1, url.length())),
							bitmapW, bitmapH));
				} else {
					cacheBitmap = new WeakReference<Bitmap>(PicUtil
							.readTempJPEGFile(url.substring(
									url.lastIndexOf("/")+1, url.length())));
				}
				bitmap = cacheBitmap.get();
				
			}
		}
		if (bitmap == null) {
			forceDownload(url, imageView);
		} else {
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}

	/*
	 * 下载图片并绑定到ImageView
	 */
	private void forceDownload(String url, ImageView imageView) {
		if (url == null) {
			imageView.setImageBitmap(mDefaultBm);
			return;
		}
		/**
		 * 取消潜在的下载，download an image
		 */
		if (cancelPotentialDownload(url, imageView)) {
			try {

				switch (mode) {
				case NO_ASYNC_TASK:
					Bitmap bitmap = downloadBitmap(url);
					addBitmapToCache(url, bitmap);
					imageView.setImageBitmap(bitmap);
					break;
				case NO_DOWNLOADED_DRAWABLE:
					BitmapDownloaderTask task1 = new BitmapDownloaderTask(
							imageView);
					task1.execute(url);
					break;
				case CORRECT:
					BitmapDownloaderTask task = new BitmapDownloaderTask(
							imageView);
					// The placeholder drawable carries a weak link to the task, which lets later
					// calls find and cancel it through the view.
					DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
							task, mDefaultBm);
					imageView.setImageDrawable(downloadedDrawable);
					task.execute(url);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private Bitmap forceDownload(String url) {
		Bitmap bitmap = null;
		if (url != null) {
			try {
				bitmap = downloadBitmap(url);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	/**
	 * Returns true if the current download has been canceled or if there was no
	 * download in progress on this image view. Returns false if the download in
	 * progress deals with the same url. The download is not stopped in that
	 * case.
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
		if ((bitmapDownloaderTask != null)) {
			String bitmapUrl = bitmapDownloaderTask.url;

			// A task that has not yet reached doInBackground still has a null url and is cancelled
			// even for the same address.
			if ((bitmapUrl != null) && (bitmapUrl.equals(url))) {
				return false;
			} else {
				bitmapDownloaderTask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active download task (if any) associated
	 *         with this imageView. null if there is no such task.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	Bitmap downloadBitmap(String url) {
		try {
			if (url != null && !url.equals("")) {
				Bitmap bitmap = null;
				InputStream is = null;

				final DefaultHttpClient client = new DefaultHttpClient();
				
				// Routes the request through the carrier proxy when the device is on a CMWAP
				// connection.
				if (Tools.isCMWAPMobileNet(mContext)) {// 如果是cmwap接入方式的话 那么就需要配置代理
					HttpHost proxy = new HttpHost(
							"10.0.0.172", 80, "http");
					client.getParams().setParameter("http.route.default-proxy",
							proxy);
				}
				final HttpGet getRequest = new HttpGet(url);
				HttpResponse response = client.execute(getRequest);
				is = response.getEntity().getContent();
				if (is == null) {
					return mDefaultBm;
				}
				
				bitmap = BitmapFactory
						.decodeStream(new FlushedInputStream(is));

				// Scaling happens only when cut is null; with cut "Y" the image is cropped
				// instead, and any other non-null value leaves it unchanged.
				if (bitmapW != 0 && bitmapH != 0 && cut == null) { // 这里要确保cut没有值

					bitmap = PicUtil.resizeBitmap(mContext, bitmap, bitmapW,
							bitmapH);
				}

				if ("Y".equals(cut)) { // 这里进行裁边
					bitmap = PicUtil.cutBitmap(bitmap, bitmapW, bitmapH);
				}

				// The file name comes from the requested URL, so download() looks up the same name
				// on a later call.
				PicUtil.saveMyBitmap(
						url.substring(url.lastIndexOf("/")+1, url.length()), bitmap); // 保存到本地
				is.close();
				 return bitmap;
			}
		} catch (Exception e) {
		}

		// Any failure, or an empty URL, returns the default bitmap, so callers cannot tell a
		// failed download from a successful one.
		return mDefaultBm;
	}

	/**
	 * Changing the mode empties both caches.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		clearCache();
	}

	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null && bitmap != mDefaultBm) {
			synchronized (mHardBitmapCache) {
				mHardBitmapCache.put(url, bitmap);
			}
		}
	}

	// 从缓存中获取图片
	private Bitmap getBitmapFromCache(String url) {
		synchronized (mHardBitmapCache) {

			final Bitmap bitmap = mHardBitmapCache.get(url);
			if (bitmap != null) {
				// Remove and put move the entry to the newest end. The map is access-ordered, so
				// get alone would already do this.
				mHardBitmapCache.remove(url);
				mHardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}

		SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
		if (bitmapReference != null) {
			final Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				return bitmap;
			} else {
				// 已被回收，从软引用缓存中删除
				sSoftBitmapCache.remove(url);
			}
		}

		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously download the image.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * 后台正在下载
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadBitmap(url);
		}

		/**
		 * 下载完成后，通过 {@link #getBitmapDownloaderTask(ImageView) } 检查该ImageView
		 * 是否仍绑定当前任务，是则显示图片
		 * 
		 * @param bitmap
		 *            The downloaded bitmap
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = mDefaultBm;
			}

			// The default bitmap of a cancelled or failed task is not cached under its URL, so a
			// later lookup loads the picture again.
			addBitmapToCache(url, bitmap);

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// The image is set only if this task is still the one bound to the view. It also
				// needs mThread to be set and equal to the current thread, so nothing is displayed
				// until setThread is called with the thread that runs onPostExecute.
				if (this == bitmapDownloaderTask&& mThread != null && mThread.equals(Thread.currentThread())) {
					
					try {
						imageView.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download
	 * is in progress.
	 * 
	 * <p>
	 * Contains a reference to the actual download task, so that a download task
	 * can be stopped if a new binding is required, and makes sure that only the
	 * last started download process can bind its result, independently of the
	 * download finish order.
	 * </p>
	 */
	static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask,
				Bitmap bm) {
			super(bm);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	/** 缓存图片 */
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			30);

	private final HashMap<String, Bitmap> mHardBitmapCache = new LinkedHashMap<String, Bitmap>(
			30, 0.75f, true) {
			@Override
		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// Past 60 entries the oldest entry moves to the soft cache instead of being dropped,
			// and the collector may free it there.
			if (size() > HARD_CACHE_CAPACITY) {
				// Entries push-out of hard reference cache are transferred to soft
				// reference cache
				sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(
						eldest.getValue()));
				return true;
			} else {
				return false;
			}
		}
	};

	/** 缓存容量*/
	private static final int HARD_CACHE_CAPACITY = 60;
	/**
	 * 60 seconds without a request clears both caches.
	 */
	private static final int DELAY_BEFORE_PURGE = 60 * 1000;
	private final Handler purgeHandler = new Handler();

	private final Runnable purger = new Runnable() {
		public void run() {
			clearCache();
		}
	};

	/**
	 * Allow a new delay before the automatic cache clear is done.
	 */
	private void resetPurgeTimer() {
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	/**
	 * Clears the image cache used internally to improve performance. Note that
	 * for memory efficiency reasons, the cache will automatically be cleared
	 * after a certain inactivity delay.
	 */
	public void clearCache() {
		mHardBitmapCache.clear();
		sSoftBitmapCache.clear();
	}

	/*
	 * 处理下载图片流的优化
	 */
	public static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// An InputStream may skip fewer bytes than asked, or zero bytes before EOF. A
			// zero-byte skip is turned into a single read so the loop still moves forward, and it
			// stops only at EOF.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // 到达EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	private int bitmapW = 0; // 图片的宽度

	private int bitmapH = 0; // 图片的高度

	public void setBitmapWandH(int width, int height, String cut) {

		this.bitmapW = width;
		this.bitmapH = height;
		this.cut = cut;
	}
}
