/*
 * Keeps a row of indicator radio buttons in step with a screenshot ViewPager. On each page
 * selection it rebuilds the group with mTotalScreenPage fresh buttons. It then marks the button at
 * position modulo that count as selected and clears the two neighbours. Scroll callbacks are
 * ignored.
 */
package com.calbedor.game.listener;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calbedor.game.R;
import com.calbedor.game.page.Utils;

/**
 * 游戏截图界面ViewPagerListener 控制RadioButton选中
 */
public class ScreenShotOnPageChangeListener implements ViewPager.OnPageChangeListener {
	
	private static final String TAG = "SpecialOnPageChangeListener";
	
	private RadioGroup    mRadioGroup;        // guid group
	/**
	 * Number of indicator buttons and the modulo divisor in onPageSelected; a zero value makes the
	 * modulo throw ArithmeticException.
	 */
	private int           mTotalScreenPage;   // 总页数
	private Context       mContext;

	/**
	 * constructor
	 * @param radioGroup
	 */
	public ScreenShotOnPageChangeListener(RadioGroup radioGroup, int totalPage, Context ctx){
		mRadioGroup    = radioGroup;
		mTotalScreenPage = totalPage;
		mContext       = ctx;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected()--------arg0="+position);
		// Rebuilding first means the buttons from any earlier selection are discarded before the
		// new one is marked.
		updateRadioButton(mTotalScreenPage);
		if (null != mRadioGroup) {
			// 上一个
			RadioButton preRadioButton = (RadioButton) mRadioGroup
					.getChildAt((position - 1) % mTotalScreenPage);
			
			// 下一个
			RadioButton nextRadioButton = (RadioButton) mRadioGroup
					.getChildAt((position + 1) % mTotalScreenPage);
			
			// 当前
			RadioButton currentRadioButton = (RadioButton) mRadioGroup
					.getChildAt(position % mTotalScreenPage);
			
			// At position 0, (0 - 1) % n is -1 in Java, and getChildAt(-1) returns null, which
			// this check skips.
			if (preRadioButton != null) {
				preRadioButton.setSelected(false);
			}

			if (nextRadioButton != null) {
				nextRadioButton.setSelected(false);
			}
			// For example, with 4 pages and position 5, button 5 % 4 = 1 is selected.
			if (currentRadioButton != null) {
				currentRadioButton.setSelected(true);
			}
		}
	}
	
	/**
	 * 重建截图指示radioButton
	 * @param showCount
	 */
	private void updateRadioButton(int showCount) {
		// Removes all children and adds showCount new buttons, each using the screenshot indicator
		// selector and a width converted from 16 by Utils.convertDipWithPx. Nothing is added when
		// showCount is 0 or less.
		if (null != mRadioGroup) {
			mRadioGroup.removeAllViews();
			for (int i = 0; i < showCount; i++) {
				// -----------------------------------------------------------
				// RadioButton Template
				RadioButton radioButton = new RadioButton(mContext);
				radioButton.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				radioButton.setButtonDrawable(R.drawable.screen_shot_guid_selector);
				radioButton.setWidth(Utils.convertDipWithPx(mContext, 16));
				mRadioGroup.addView(radioButton);
			}
		}
	}
}
