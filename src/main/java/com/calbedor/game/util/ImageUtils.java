package com.calbedor.game.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageUtils {

	/** 居中裁成圆形 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// Takes the centred square with side min(width, height). For 200x100 that is x 50..150 at
		// full height, with radius 50, which gives a circle.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return roundCorner(Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size), size / 2f);
	}

	/** corners rounded by radius px */
	public static Bitmap roundCorner(Bitmap bitmap, float radius) {
		// ARGB_8888 keeps the area outside the rounded shape transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The rectangle matches the source size exactly, so the CLAMP shader never has to stretch
		// edge pixels.
		new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
		return output;
	}

	/**
	 * Loads the picture off the UI thread into the view, cut round, or else with corners of
	 * radius dp.
	 */
	public static void downloadDrawable(Context context, String url, ImageView view, boolean round, int radius) {
		download(context, url, view, round, radius, null);
	}

	/**
	 * Loads the avatar round into the view and keeps it in StreamUtil's cache; the callback
	 * hears REQUEST_GETAVATAR.
	 */
	public static void downloadAvatar(Context context, String url, ImageView view, ImageRequestCallback callback) {
		download(context, url, view, true, 0, callback);
	}

	private static void download(final Context context, final String url, final ImageView view,
			final boolean round, final int radius, final ImageRequestCallback callback) {
		// The tag marks the latest URL asked for this view. A result arriving for an older URL is
		// not shown.
		view.setTag(url);
		// made here: it holds a Handler, so it needs the UI thread's looper
		final BaseImageDownloader downloader = new BaseImageDownloader(context, null);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = downloader.getBitmap(url);
				if (bitmap == null) {
					return null;
				}
				// radius is in dp. For example, 8 dp at density 2 gives 16 px.
				bitmap = round ? toRoundBitmap(bitmap)
						: roundCorner(bitmap, radius * context.getResources().getDisplayMetrics().density);
				// Only the avatar path saves the rounded picture into the cache, under its
				// URL-derived name.
				if (callback != null) {
					PicUtil.saveMyBitmap(StreamUtil.DOWNLOAD_IMG_CACHE, StreamUtil.getCacheName(url), bitmap);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
				// The callback hears the result even when the view has since moved on to another
				// URL.
				if (callback != null && bitmap != null) {
					callback.getImageSuccess(ImageRequestCallback.REQUEST_GETAVATAR, bitmap);
				} else if (callback != null) {
					callback.getImageFailed(ImageRequestCallback.REQUEST_GETAVATAR, ImageRequestCallback.ERR_DOWNLOAD_FAILED);
				}
			}
		}.execute();
	}
}
