/*
 * Sets the content first, then converts the dp size to px with the screen density and writes it to
 * the window attributes. For example, 300 dp at density 2 gives 600 px, and the int cast drops any
 * fraction.
 */
package com.calbedor.game.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/** 以layout为内容、width x height (dp) 大小的对话框 */
public class CustomDialog extends Dialog {
	public CustomDialog(Context context, int width, int height, int layout, int style) {
		super(context, style);
		setContentView(layout);
		float density = context.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = (int) (width * density);
		params.height = (int) (height * density);
		getWindow().setAttributes(params);
	}
}
