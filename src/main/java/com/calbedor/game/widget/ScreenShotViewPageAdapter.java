/*
 * Splits screenshot URLs into pages of two. Each page is a freshly inflated grid whose inner
 * adapter loads its images through the shared ImageFetcher. instantiateItem adds the page to the
 * container and returns that same view as its key, and destroyItem removes it. Taps on a grid go
 * to a listener built with that page's position and the product detail.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.calbedor.game.R;
import com.calbedor.game.listener.ScreenShotItemClickListener;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.ProductDetail;

import java.util.ArrayList;

/**
 * 产品详情页：游戏截图，每页两张，点击打开大图浏览
 */
public class ScreenShotViewPageAdapter extends PagerAdapter {

	private ArrayList<String> mUrls;
	private Context mContext;
	private ImageFetcher mImageFetcher;
	private ProductDetail mProductDetail;

	public ScreenShotViewPageAdapter(ArrayList<String> urls, Context context,
			ImageFetcher imageFetcher, ProductDetail productDetail) {
		mUrls = urls;
		mContext = context;
		mImageFetcher = imageFetcher;
		mProductDetail = productDetail;
	}

	@Override
	public int getCount() {
		// Rounds up: 5 URLs give (5 + 1) / 2 = 3 pages, the last holding one, and an empty list
		// gives 0.
		return (mUrls.size() + 1) / 2;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This works because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = LayoutInflater.from(mContext).inflate(R.layout.screen_shot_girdview, null);
		// With 5 URLs, page 2 shows subList(4, 5), the fifth URL alone. subList is a view, so the
		// URL list must not be resized while pages are shown.
		GridView gridView = (GridView) page.findViewById(R.id.screen_shot_gv);
		// 本页的截图：第 position*2 张起最多两张
		gridView.setAdapter(new ArrayAdapter<String>(mContext, 0,
				mUrls.subList(position * 2, Math.min(position * 2 + 2, mUrls.size()))) {
			// The layout id 0 passed to ArrayAdapter is never used, because this override inflates
			// its own row.
			@Override
			public View getView(int index, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.screen_shot_gridview_item, null);
				}
				ImageView image = (ImageView) convertView.findViewById(R.id.screen_shot_icon_iv);
				String url = getItem(index);
				image.setTag(url);
				mImageFetcher.loadImage(url, image, 6);
				return convertView;
			}
		});
		// Each page gets its own listener, built with that page's position.
		gridView.setOnItemClickListener(new ScreenShotItemClickListener(mContext, position, mProductDetail));
		// The pager shows only what instantiateItem attaches, so the page has to be added here.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
