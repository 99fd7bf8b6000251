/*
 * Shows a list of images, each scaled to a fixed width. Each row is sized in proportion to the
 * image's width and height, and its picture is loaded through the shared ImageFetcher. On every
 * getView call, the ImageInfo at that position is turned into a resized-image URL by transImgUrl.
 * The row's ImageView gets its layout size, its tag set to that URL, and is then handed to the
 * fetcher.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.ImageInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class WealAdapter extends BaseAdapter {

	private ArrayList<ImageInfo> mImageList;

	private LayoutInflater mInflater = null;

	private ViewHolder mViewHolder;

	// 图片项宽度
	private int mItemWidth;
	
	private Context mContext;
	private ImageFetcher mImageFetcher;

	/**
	 * rowwidth is split into three columns after taking off 72 pixels. For example, 1080 gives
	 * (1080 - 72) / 3 = 336 per item.
	 */
	public WealAdapter(Context context, ArrayList<ImageInfo> imageList, ImageFetcher imagefetcher, int rowwidth) {
		mContext = context;
		mImageList = imageList;
		mImageFetcher = imagefetcher;
		// 每行三张图，扣除边距后平分宽度
		mItemWidth = (rowwidth - 72) / 3;
	}

	public int getCount() {
		return (mImageList != null) ? mImageList.size() : 0;
	}

	public Object getItem(int position) {
		// When the list is null this returns null, but a position outside a non-null list throws
		// from ArrayList.get.
		return (mImageList != null) ? mImageList.get(position) : null;
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		// Only newly inflated rows get a ViewHolder, stored as the view's tag. Recycled rows take
		// theirs back from that tag. mViewHolder is only scratch for the current call.
		if (rowView == null) {
			if (mInflater == null) {
				mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			rowView = mInflater.inflate(R.layout.weal_list_item, null);

			mViewHolder = new ViewHolder();

			mViewHolder.image = (ImageView) rowView.findViewById(R.id.weal_image);

			rowView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) rowView.getTag();
		}

		// 对列表中的item赋值
		if (mImageList != null && mImageList.size() > 0) {
			ImageInfo imageInfo = mImageList.get(position);

			// 转换url为目标尺寸的图片
			String url = imageInfo.getUrl();
			try {
				// If the URL cannot be parsed, the exception is printed and the unchanged original
				// URL is loaded instead.
				url = transImgUrl(url, mItemWidth);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			mViewHolder.image.setBackgroundColor(Color.parseColor("#f8f9fa"));
			// 加载图片
			ViewGroup.LayoutParams params = mViewHolder.image.getLayoutParams();
			// The height keeps the image's aspect ratio. A 600x400 image at item width 336 gives
			// 400 * 336 / 600 = 224. Integer division truncates, and a stored width of 0 throws
			// ArithmeticException.
			params.height = (imageInfo.getHeight() * mItemWidth / imageInfo.getWidth());
			params.width = mItemWidth;
			mViewHolder.image.setLayoutParams(params);
			// The tag records which URL this ImageView was last asked to show.
			mViewHolder.image.setTag(url);
			mImageFetcher.loadImage(url, mViewHolder.image, 2);
		}

		return rowView;
	}

	// 转换图片url为目标url
	private String transImgUrl(String originURL, int width) throws MalformedURLException {
		URL url = new URL(originURL);
		return url.getProtocol() + "://" + url.getHost() + "/s/" + url.getPath() + "_" + width + "x0.jpg";
	}

	static class ViewHolder {
		ImageView image;			// 封面
	}
}
