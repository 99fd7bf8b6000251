/*
 * Feeds a grid of ProductDetail banners, each cell a single ImageView filled through
 * ImageUtils.downloadDrawable with the icon URL scaled to 309x153. The ImageFetcher constructor
 * argument is not stored; loading goes through ImageUtils with the saved context instead.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.ImageUtils;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;

public class FocusGridViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private ArrayList<ProductDetail> mProductDetails;
	private Context mContext;

	public FocusGridViewAdapter(Context context,
			ArrayList<ProductDetail> productDetails, ImageFetcher imageFetcher) {
		mContext = context;
		mProductDetails = productDetails;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// Dereferences the list directly, so the list must be non-null even though getView checks
		// for null.
		return mProductDetails.size();
	}

	public Object getItem(int position) {
		return mProductDetails.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder gridHolder;

		// For an empty or null list, convertView is returned unchanged, and it may be null.
		if ((mProductDetails == null) || (mProductDetails.size() == 0)) {
			return convertView;
		}

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.focus_gridview_item, null);

			gridHolder = new GridHolder();

			gridHolder.gameImage = (ImageView) convertView
					.findViewById(R.id.focus_imageview);

			convertView.setTag(gridHolder);
		} else {
			gridHolder = (GridHolder) convertView.getTag();
		}

		String imageUrl = mProductDetails.get(position).getIconUrl();
		// An empty icon URL skips the download, so a recycled cell keeps the image it showed
		// before.
		if (!imageUrl.isEmpty()) {
			ImageUtils.downloadDrawable(
					mContext,
					StringUtils.getScaledImageUrl(imageUrl, 309, 153),
					gridHolder.gameImage, false, 6);
		}

		return convertView;
	}

	static class GridHolder {
		ImageView gameImage;
	}
}
