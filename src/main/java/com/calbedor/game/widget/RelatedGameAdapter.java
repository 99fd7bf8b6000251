/*
 * Shows one row per related-game entry: the entry's name plus a 96x96 scaled icon loaded through
 * the shared ImageFetcher. A row view handed back for reuse is filled again instead of inflating a
 * new one. The icon view's tag holds the URL it is meant to show.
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
import com.calbedor.game.modle.RelatedGame;
import com.calbedor.game.util.StringUtils;

import java.util.ArrayList;

/**
 * 产品详情页：相关推荐游戏（图标和名称）
 */
public class RelatedGameAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<RelatedGame> mRelatedGames;
	private ImageFetcher mImageFetcher;

	public RelatedGameAdapter(Context context, ArrayList<RelatedGame> relatedGames, ImageFetcher imageFetcher) {
		mInflater = LayoutInflater.from(context);
		mRelatedGames = relatedGames;
		mImageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		// The list reference passed in is the one counted, so changes to it show up after
		// notifyDataSetChanged.
		return mRelatedGames.size();
	}

	@Override
	public Object getItem(int position) {
		return mRelatedGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.related_game_item, null);
		}
		RelatedGame game = mRelatedGames.get(position);
		((TextView) convertView.findViewById(R.id.related_name)).setText(game.getName());
		ImageView icon = (ImageView) convertView.findViewById(R.id.related_icon);
		String url = StringUtils.getScaledImageUrl(game.getIconUrl(), 96, 96);
		// The tag is updated before loading, so a recycled row's earlier URL is replaced by this
		// row's.
		icon.setTag(url);
		mImageFetcher.loadImage(url, icon, 7);
		return convertView;
	}
}
