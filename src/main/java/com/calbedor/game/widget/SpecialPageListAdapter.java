/*
 * Binds each special page of the list to a row: the title, the heat and game count formatted
 * through string resources, the publish date, and a big image fetched from a scaled URL. Rows are
 * reused when the list passes one back, so every field is set again on each call and nothing from
 * a row's earlier position remains.
 */
package com.calbedor.game.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.SpecialPage;
import com.calbedor.game.util.StringUtils;

import java.util.List;

/**
 * 专题列表：专题大图、标题、热度、游戏数量和发布日期
 */
public class SpecialPageListAdapter extends BaseAdapter {

	private BaseActivity mActivity;
	private List<SpecialPage> mSpecialPages;
	private ImageFetcher mImageFetcher;

	public SpecialPageListAdapter(BaseActivity activity, List<SpecialPage> specialPages, ImageFetcher imageFetcher) {
		mActivity = activity;
		mSpecialPages = specialPages;
		mImageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		return mSpecialPages.size();
	}

	@Override
	public Object getItem(int position) {
		return mSpecialPages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated from the activity's inflater, without a parent, only when no
			// row is passed back for reuse.
			convertView = mActivity.getLayoutInflater().inflate(R.layout.special_page_item, null);
		}
		SpecialPage sp = mSpecialPages.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(sp.getTitle());
		((TextView) convertView.findViewById(R.id.game_heat)).setText(mActivity.getString(R.string.game_heat, sp.getGameHeat()));
		((TextView) convertView.findViewById(R.id.game_count)).setText(mActivity.getString(R.string.game_count, sp.getGameCount()));
		((TextView) convertView.findViewById(R.id.publish_date)).setText(sp.getPublishDate());
		// The tag is set to the requested URL before the load starts, so a reused row's image view
		// always carries the URL for its current position.
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// 与专题详情页的头图相同尺寸 640x240
		String url = StringUtils.getScaledImageUrl(sp.getBigImageUrl(), 640, 240);
		image.setTag(url);
		mImageFetcher.loadImage(url, image, 6);
		return convertView;
	}
}
