/*
 * Adapts a list of Category items to a grid with a column count fixed at construction. Each cell
 * shows the name, a count line and a 96x96 scaled icon loaded through the ImageFetcher, and gets
 * one of three divider backgrounds chosen by its grid position. The row count is computed once in
 * the constructor, so backgrounds follow the list size at construction time.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.Category;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;

/**
 * 分类界面顶部移动效果和底部列表效果之分页适配器
 */
public class CategoryAdapter extends BaseAdapter {
	private Context context;
	private ViewHolder viewHolder;
	private ArrayList<Category> categoryList;
	private ImageFetcher mImageFetcher;
	private int columnCount;
	private int rowCount;
	private Drawable divider1,divider2,divider3;
	public CategoryAdapter(Context c, ArrayList<Category> _categoryList,
			int columnCount, ImageFetcher imageFetcher) {
		this.context = c;
		this.categoryList = _categoryList;
		this.columnCount = columnCount;
		this.mImageFetcher = imageFetcher;
		this.mImageFetcher.setLoadingImage(R.drawable.banner_loading_square);
		// Ceiling division: 10 items in 3 columns give 4 rows, 9 items give 3; a columnCount of 0
		// throws ArithmeticException here.
		rowCount = _categoryList.size() % columnCount == 0 ? _categoryList
				.size() / columnCount : _categoryList.size() / columnCount + 1;
		divider1 = context.getResources().getDrawable(R.drawable.gameclassify_divider_1_v1);
		divider2 = context.getResources().getDrawable(R.drawable.gameclassify_divider_2_v1);
		divider3 = context.getResources().getDrawable(R.drawable.gameclassify_divider_3_v1);
	}

	@Override
	public int getCount() {
		return categoryList != null ? categoryList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Category, so callers that need the item must index
		// the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.split_page_item, null);
			viewHolder = new ViewHolder();
			viewHolder.classify_title = (TextView) convertView.findViewById(R.id.classify_title);
			viewHolder.classify_count = (TextView) convertView.findViewById(R.id.classify_count);
			viewHolder.classify_icon_image = (ImageView) convertView.findViewById(R.id.classify_icon_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		if (categoryList != null) {
			setBgImage(position,convertView);
			viewHolder.classify_title.setText(categoryList.get(position)
					.getName());
			viewHolder.classify_count.setText("总数："
					+ categoryList.get(position).getCounts());
			// A failure while scaling the URL or starting the load is printed, and the row still
			// shows its text.
			try {
				String url = StringUtils.getScaledImageUrl(
						categoryList.get(position).getImageUrl(), 96, 96);
				// The tag records which URL this recycled icon view currently belongs to.
				viewHolder.classify_icon_image.setTag(url);
				mImageFetcher.loadImage(url,
						viewHolder.classify_icon_image,
						7);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}
	
	private void setBgImage(int postion,View iconBg ){
		// rowNum is 1-based and columnNum 0-based: with 3 columns, position 4 is row 2, column 1.
		int rowNum = postion / columnCount + 1;
		int columnNum = postion % columnCount;
		// Cells in the last row get divider2, cells ending any other row get divider3, and the
		// rest get divider1; with 7 items in 3 columns, position 6 gets divider2, positions 2 and
		// 5 divider3, and the others divider1.
		if (rowNum == rowCount) {//最后一行
			if (postion != categoryList.size()) {
				iconBg.setBackgroundDrawable(divider2);
			}
		}else if (columnNum == columnCount -1) {
			iconBg.setBackgroundDrawable(divider3);
		}else {
			iconBg.setBackgroundDrawable(divider1);
		}
	}

	static class ViewHolder {
		TextView classify_title;
		TextView classify_count;
		ImageView classify_icon_image;
	}
}
