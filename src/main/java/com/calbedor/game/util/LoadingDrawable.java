/*
 * Draws a full ring and, on top of it, a 90-degree arc sized to the smaller side of the bounds
 * minus padding. While running, run re-posts itself every FRAME ms through the Drawable callback.
 * Each step advances the arc by elapsed time times speed, so the spin rate holds even when frames
 * arrive late. start and stop switch that loop on and off, and the alpha applies to both strokes.
 */
package com.calbedor.game.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Indeterminate spinner: an arc turning on a ring. A ProgressBar starts and stops it.
 */
public class LoadingDrawable extends Drawable implements Animatable, Runnable {
	/**
	 * Frame delay in ms, roughly 60 frames per second.
	 */
	private static final int FRAME = 16;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mPadding;
	private final int mColor;
	private final int mRingColor;
	private final int mSpeed;
	private float mAngle;
	private long mLastTime;
	private boolean mRunning;
	private int mAlpha = 255;

	public LoadingDrawable(Context context) {
		this(context, 0, android.R.color.holo_blue_light, android.R.color.darker_gray, 360);
	}

	/**
	 * @param padding inset in px
	 * @param colorRes the turning arc's colour
	 * @param ringColorRes the ring's colour
	 * @param speed degrees per second
	 */
	public LoadingDrawable(Context context, int padding, int colorRes, int ringColorRes, int speed) {
		mPadding = padding;
		mColor = context.getResources().getColor(colorRes);
		mRingColor = context.getResources().getColor(ringColorRes);
		mSpeed = speed;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// For example, 100x80 bounds with padding 5 give size 70 and a 7 px stroke.
		float size = Math.min(b.width(), b.height()) - 2 * mPadding;
		float stroke = size / 10;
		RectF oval = new RectF(b.exactCenterX() - size / 2, b.exactCenterY() - size / 2,
				b.exactCenterX() + size / 2, b.exactCenterY() + size / 2);
		// A stroke straddles its path, so insetting by half the stroke keeps the stroke's outer
		// edge inside the square.
		oval.inset(stroke / 2, stroke / 2);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(mRingColor);
		// setColor also replaces the alpha with the colour's own, so the alpha is reapplied after
		// each colour change.
		mPaint.setAlpha(mAlpha);
		canvas.drawArc(oval, 0, 360, false, mPaint);
		mPaint.setColor(mColor);
		mPaint.setAlpha(mAlpha);
		canvas.drawArc(oval, mAngle, 90, false, mPaint);
	}

	public void run() {
		long now = SystemClock.uptimeMillis();
		// For example, 32 ms at 360 degrees per second adds 11.52 degrees. The modulo keeps the
		// angle within [0, 360).
		mAngle = (mAngle + (now - mLastTime) * mSpeed / 1000f) % 360;
		mLastTime = now;
		invalidateSelf();
		// scheduleSelf does nothing without an attached Callback, such as the hosting view, so the
		// loop stops once the drawable is detached.
		scheduleSelf(this, now + FRAME);
	}

	public void start() {
		// The guard keeps a single chain of scheduled frames running.
		if (!mRunning) {
			mRunning = true;
			// mLastTime is reset here so the first step does not count the time spent stopped.
			mLastTime = SystemClock.uptimeMillis();
			scheduleSelf(this, mLastTime + FRAME);
		}
	}

	public void stop() {
		mRunning = false;
		// The angle is kept, so a restart resumes from where the arc stopped.
		unscheduleSelf(this);
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent because the strokes leave the rest of the bounds clear.
		return PixelFormat.TRANSLUCENT;
	}
}
