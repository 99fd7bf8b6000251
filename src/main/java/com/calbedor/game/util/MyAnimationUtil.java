/*
 * Plays a one-second rise-and-fade on a view. The view is forced visible while it runs, and a post
 * delayed by the same duration puts back its earlier visibility.
 */
package com.calbedor.game.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class MyAnimationUtil {
	private static final int BONUS_DURATION = 1000;

	/** 奖币动画: 目标视图显示, 上飘并淡出, 结束后恢复原来的可见性 */
	public static void showBonusAnimation(final View targetView) {
		final int visibility = targetView.getVisibility();
		AnimationSet set = new AnimationSet(true);
		// The Y offset of -1 is relative to the view itself, so it rises exactly its own height.
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1));
		set.addAnimation(new AlphaAnimation(1, 0));
		set.setDuration(BONUS_DURATION);
		targetView.setVisibility(View.VISIBLE);
		targetView.startAnimation(set);
		targetView.postDelayed(new Runnable() {
			public void run() {
				targetView.setVisibility(visibility);
			}
		}, BONUS_DURATION);
	}
}
