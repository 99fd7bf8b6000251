/*
 * Opens ImageDetailActivity for a tapped screenshot in a grouped list, passing the product and the
 * screenshot's overall index as extras.
 */
package com.calbedor.game.listener;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.calbedor.game.activity.ImageDetailActivity;
import com.calbedor.game.modle.ProductDetail;

/**
 * 产品详情页：游戏截图列表点击事件
 */
public class ScreenShotItemClickListener implements AdapterView.OnItemClickListener {
	private Context mContext;
	/**
	 * Index of the group this listener serves. Each group holds two screenshots, so onItemClick
	 * adds twice this value to the tapped position.
	 */
	private int     mCurrentGroupPostion;
	private ProductDetail mProductDetail;
	
	/**
	 * constructor
	 * @param ctx
	 * @param groupPosition
	 * @param productDetail
	 */
	public ScreenShotItemClickListener(Context ctx, int groupPosition,
			ProductDetail productDetail){
		mContext              = ctx;
		mCurrentGroupPostion = groupPosition;
		mProductDetail = productDetail;
	}
	
	/**
	 * Overall index = group * 2 + position; for example, group 3 at position 1 gives screenshot 7.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 当前真实选中的图片位置
		int truePosition = mCurrentGroupPostion * 2 + position;
		Intent screenShotIntent = new Intent(mContext, ImageDetailActivity.class);
		// putExtra accepts the ProductDetail only because it is Serializable or Parcelable.
		screenShotIntent.putExtra("extra.product.detail", mProductDetail);
		screenShotIntent.putExtra("extra.screenshot.id", truePosition);
		mContext.startActivity(screenShotIntent);
	}

}
