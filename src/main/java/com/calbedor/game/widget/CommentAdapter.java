/*
 * Binds Comment items to list rows: author, creation time and text as strings, the avatar loaded
 * through the ImageFetcher, a level badge as the header background, and one of five score images
 * chosen from the score. Rows are recycled through a holder kept as the view tag. The inflater is
 * created lazily for the first new row and reused after that.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbedor.game.R;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.Comment;
import com.calbedor.game.util.PicUtil;
import com.calbedor.game.util.StringUtils;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private CommentItemViewHolder viewHolder;
	private LayoutInflater inflater = null;
	private Context context;
	private List<Comment> commentList;

	private ImageFetcher mImageFetcher;

	public CommentAdapter(Context c, List<Comment> _commentList,
			ImageFetcher imageFetcher) {
		this.context = c;
		this.commentList = _commentList;
		this.mImageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		return commentList != null ? commentList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Comment.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (inflater == null)
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent the layout root's own layout params are dropped, and the list
			// supplies defaults.
			convertView = inflater.inflate(R.layout.comment_list_item, null);
			viewHolder = new CommentItemViewHolder();
			viewHolder.comment_author = (TextView) convertView
					.findViewById(R.id.tv_author);
			viewHolder.comment_date = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.comment_text = (TextView) convertView
					.findViewById(R.id.tv_comment);
			viewHolder.userHeadView = (ImageView) convertView.findViewById(R.id.user_avator_img);
			viewHolder.userRealView = (RelativeLayout) convertView.findViewById(R.id.comment_headview);
			viewHolder.comment_score = (ImageView) convertView
					.findViewById(R.id.rb_app_rating);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CommentItemViewHolder) convertView.getTag();
		}
		if (commentList != null) {
			viewHolder.comment_author.setText(commentList.get(position)
					.getName());
			viewHolder.comment_date.setText(commentList.get(position)
					.getCreateTime());
			viewHolder.comment_text.setText(commentList.get(position)
					.getContent());
			String levelName = commentList.get(position).getLevelName();
			Log.i("level","=========levelName="+levelName);
			if (!StringUtils.isEmpty(levelName)) {
				// The background is set only when a level name is present; a row without a level
				// has none, so a recycled row drops the previous row's badge.
				viewHolder.userRealView.setBackgroundResource(PicUtil.getLevelId(context, levelName));	
			} else {
				viewHolder.userRealView.setBackgroundResource(0);
			}
			
			// The tag ties the avatar view to this row's picture URL before the load starts, since
			// the view may be recycled.
			viewHolder.userHeadView.setTag(commentList.get(position).getPicture());
			mImageFetcher.loadImage(commentList.get(position).getPicture(), viewHolder.userHeadView, 5);
			int score = commentList.get(position).getScore();
			// Scores map in bands of 20: 15 picks comment_score1_v1, 55 comment_score3_v1, 100
			// comment_score5_v1; negative scores fall into the first band, and a score above 100
			// matches no branch, so a recycled row keeps the previous image.
			if (score <= 20) {
				viewHolder.comment_score
						.setImageResource(R.drawable.comment_score1_v1);
			} else if (score <= 40) {
				viewHolder.comment_score
						.setImageResource(R.drawable.comment_score2_v1);
			} else if (score <= 60) {
				viewHolder.comment_score
						.setImageResource(R.drawable.comment_score3_v1);
			} else if (score <= 80) {
				viewHolder.comment_score
						.setImageResource(R.drawable.comment_score4_v1);
			} else if (score <= 100) {
				viewHolder.comment_score
						.setImageResource(R.drawable.comment_score5_v1);
			}
		}
		return convertView;
	}

	static class CommentItemViewHolder {
		TextView comment_author;
		TextView comment_date;
		TextView comment_text;
		ImageView comment_score;
		ImageView userHeadView;
		RelativeLayout userRealView;
	}
}
