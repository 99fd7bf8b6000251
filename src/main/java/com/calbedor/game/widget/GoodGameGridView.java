/*
 * A GridView that, unless setHaveScrollbar(true) is called, measures itself tall enough to lay out
 * every row, so it can sit inside a scrolling parent without scrolling on its own; with the flag
 * set it measures normally.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自定义gridView
 *
 */
public class GoodGameGridView extends GridView {

	private boolean IsHaveScrollbar = false;

	public GoodGameGridView(Context context) {
		super(context);
	}

	public GoodGameGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoodGameGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// 是否出现滚动条 对外设置
	public void setHaveScrollbar(boolean haveScrollbar) {
		IsHaveScrollbar = haveScrollbar;
	}

	/**
	 * 重写该方法，达到使GridView适应ScrollView的效果
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!IsHaveScrollbar) {
			/**
			 * 用AT_MOST模式和一个极大的高度重新测量，
			 * 使GridView展开显示全部内容，而不是只显示一行或自身滚动
			 */
			int expandSpec = MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			// Shifting Integer.MAX_VALUE right by two keeps the size inside the bits a MeasureSpec
			// leaves for size, since its top two bits hold the mode.
			super.onMeasure(widthMeasureSpec, expandSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
