/*
 * Binds ProductDetail items to grid cells that show the name, the long description and a 96x96
 * scaled icon fetched through the ImageFetcher. Cells are recycled through a holder stored as the
 * view tag. setData swaps the backing list without notifying the view, so a refresh needs
 * notifyDataSetChanged after it.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;

/**
 * 通用的GridView适配器
 * 
 */
public class GeneralGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<ProductDetail> mProductDetails;

	/**
	 * 用来获取列表中的图片
	 */
	private ImageFetcher mImageFetcher = null;

	public GeneralGridViewAdapter(Context context,
			ArrayList<ProductDetail> productDetails, ImageFetcher imageFetcher) {
		this.mImageFetcher = imageFetcher;
		this.mProductDetails = productDetails;
		this.mInflater = LayoutInflater.from(context);
		// The fetcher is dereferenced here, so a null fetcher fails at construction rather than on
		// the first getView.
		this.mImageFetcher.setLoadingImage(R.drawable.banner_loading_square);
	}

	@Override
	public int getCount() {
		// Needs a non-null list; a null list would throw here before getView's own null check is
		// reached.
		return mProductDetails.size();

	}

	public void setData(ArrayList<ProductDetail> productDetails) {
		// Replaces the reference only; the grid keeps showing old rows until notifyDataSetChanged
		// is called.
		mProductDetails = productDetails;
	}

	@Override
	public Object getItem(int position) {
		return mProductDetails.get(position);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder gridHolder;
		if ((mProductDetails == null) || (mProductDetails.size() == 0)) {
			// For an empty or null list, convertView is returned unchanged, and it may be null.
			return convertView;
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.general_gridview_item,
					null);

			gridHolder = new GridHolder();
			gridHolder.general_image = (ImageView) convertView
					.findViewById(R.id.general_image);
			gridHolder.general_title = (TextView) convertView
					.findViewById(R.id.general_title);
			gridHolder.general_content = (TextView) convertView
					.findViewById(R.id.general_content);

			convertView.setTag(gridHolder);
		} else {
			gridHolder = (GridHolder) convertView.getTag();
		}
		gridHolder.general_title.setText(mProductDetails.get(position)
				.getName());
		gridHolder.general_content.setText(mProductDetails.get(position)
				.getLongDescription());
		String url = StringUtils.getScaledImageUrl(mProductDetails.get(position).getIconUrl(), 96, 96);
		// The tag marks which scaled URL the reused image view is now waiting for, before the load
		// begins.
		gridHolder.general_image.setTag(url);
		mImageFetcher.loadImage(url, gridHolder.general_image,
				7);

		return convertView;
	}

	static class GridHolder {
		ImageView general_image;
		TextView general_title;
		TextView general_content;
	}
}
