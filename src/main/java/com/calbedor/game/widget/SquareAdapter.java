/*
 * Binds a list of SquareObject activity entries to rows of the square_page_item layout. getView
 * inflates or recycles a row and stores its ViewHolder in the shared viewHolder field. It then
 * fills in the game title and icon, calls setCommentShow for the action or comment area, and calls
 * setPlayerInfo for the player name, up to three avatars and a relative time. Every private helper
 * writes through that shared field, so a helper works only while getView is binding a row, after
 * the field has been set. Game icons and avatars are requested through two separate ImageFetcher
 * instances passed in by the caller.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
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
import com.calbedor.game.modle.SquareObject;
import com.calbedor.game.modle.UserInfo;
import com.calbedor.game.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SquareAdapter extends BaseAdapter {

	/**
	 * Fetcher used only for game icons, called with 96 by 96 scaled URLs.
	 */
	private ImageFetcher mImageFetcher;
	/**
	 * Fetcher used only for avatars, called with 52 by 52 scaled URLs or the "BackgroundResource"
	 * key.
	 */
	private ImageFetcher mAvatorFether;

	private static final String TAG = "SquareAdapter";
	private Context context;
	private ArrayList<SquareObject> mSquareList;
	/**
	 * Holder of the row being bound right now; getView overwrites it on each call and every helper
	 * reads it.
	 */
	private ViewHolder viewHolder;
	/**
	 * Used only for entries two or more days old: it gives year, month, day, hour, minute and
	 * second, each followed by a literal character, in the default locale and time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH时mm分ss秒");

	/**
	 * The list is kept by reference as passed, so changes the caller makes to it appear at the
	 * next rebind.
	 */
	public SquareAdapter(Context context, ArrayList<SquareObject> list,
			ImageFetcher imageWorker, ImageFetcher avatorFether) {
		this.context = context;
		this.mSquareList = list;
		mImageFetcher = imageWorker;
		mAvatorFether = avatorFether;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for a position in that case.
		return mSquareList == null ? 0 : mSquareList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the SquareObject; getItemId below likewise returns the
		// position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so layout parameters from the parent are not applied to
			// the root view.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.square_page_item, null);
			viewHolder = new ViewHolder();
			viewHolder.game_icon_image = (ImageView) convertView
					.findViewById(R.id.game_icon);
			viewHolder.user_action = (ImageView) convertView
					.findViewById(R.id.action_image);
			viewHolder.game_title = (TextView) convertView
					.findViewById(R.id.game_name);
			viewHolder.commnt_content_rl = (RelativeLayout) convertView
					.findViewById(R.id.content_detail_rl);
			viewHolder.player_member = (TextView) convertView
					.findViewById(R.id.player_member);
			viewHolder.commnt_content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.player_name = (TextView) convertView
					.findViewById(R.id.player_name);
			viewHolder.time_tip = (TextView) convertView
					.findViewById(R.id.time_tip);
			viewHolder.avator1 = (ImageView) convertView
					.findViewById(R.id.avator1);
			viewHolder.avator2 = (ImageView) convertView
					.findViewById(R.id.avator2);
			viewHolder.avator3 = (ImageView) convertView
					.findViewById(R.id.avator3);
			convertView.setTag(viewHolder);
		} else {
			// On a recycled row the three avatars are cleared. Without this, a row that loads no
			// avatar (empty nickname or null avatar URL) would keep showing the previous row's
			// pictures.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.avator1.setImageResource(0);
			viewHolder.avator2.setImageResource(0);
			viewHolder.avator3.setImageResource(0);
		}

		if (mSquareList != null) {
			Log.i(TAG, "=============mSquareList.size="
					+ mSquareList.size());
			// position comes from getCount, so it is within the list size when the list is
			// unchanged.
			SquareObject squareObject = mSquareList.get(position);
			if (squareObject != null) {
				if (squareObject.getProductDetail() != null) {
					viewHolder.game_title.setText(squareObject
							.getProductDetail().getName());
					String currentUrl = StringUtils.getScaledImageUrl(
							squareObject.getProductDetail().getIconUrl(), 96,
							96);
					// The view's tag is set to the same URL that is requested for it, so the tag
					// records which image this row was last bound to.
					viewHolder.game_icon_image.setTag(currentUrl);
					mImageFetcher.loadImage(currentUrl,
							viewHolder.game_icon_image, 7);
				} else {
					// Without a product detail, the title, the icon image and the icon tag are all
					// cleared, so no text or picture from a recycled row remains.
					viewHolder.game_title.setText("");
					viewHolder.game_icon_image.setTag(null);
					viewHolder.game_icon_image.setImageResource(0);
				}
				// Rows whose action is not startgame, download or comment show no action line and no
				// comment.
				setCommentShow(squareObject);
				// Called after setCommentShow and reads the same viewHolder.
				setPlayerInfo(squareObject);
			}
		}

		return convertView;
	}

	/**
	 * Shows the first user's nickname followed by the square_player string, or an empty name when
	 * that nickname is empty. Avatars are shown only when at least one user exists. The time tip
	 * is set in every case, even with a null or empty user list.
	 */
	private void setPlayerInfo(SquareObject squareObject) {
		ArrayList<UserInfo> userUserInfos = squareObject.getUserInfoList();
		if (userUserInfos != null && userUserInfos.size() > 0) {
			String nickname = userUserInfos.get(0).getNickname();
			if (!StringUtils.isEmpty(nickname)) {
				// An exact "unlogin" nickname is replaced by the unlogin_player string before
				// square_player is appended.
				nickname = getUnloginPlayerName(nickname);
				viewHolder.player_name.setText(nickname
						+ context.getString(R.string.square_player));
			} else {
				viewHolder.player_name.setText("");
			}
			setPlayerAvator(userUserInfos);
		}
		viewHolder.time_tip.setText(getTimeTip(squareObject.getTime()));
	}

	/**
	 * Shows one, two or three avatar views to match the list size, then loads the images. For any
	 * other size, visibility and images are left as they were.
	 */
	private void setPlayerAvator(ArrayList<UserInfo> userUserInfos) {
		switch (userUserInfos.size()) {
		case 1:
			viewHolder.avator1.setVisibility(View.VISIBLE);
			viewHolder.avator2.setVisibility(View.GONE);
			viewHolder.avator3.setVisibility(View.GONE);
			setthreeAvator(userUserInfos);
			break;
		case 2:
			viewHolder.avator1.setVisibility(View.VISIBLE);
			viewHolder.avator2.setVisibility(View.VISIBLE);
			viewHolder.avator3.setVisibility(View.GONE);
			setthreeAvator(userUserInfos);
			break;
		case 3:
			viewHolder.avator1.setVisibility(View.VISIBLE);
			viewHolder.avator2.setVisibility(View.VISIBLE);
			viewHolder.avator3.setVisibility(View.VISIBLE);
			setthreeAvator(userUserInfos);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the exact string "unlogin" is replaced; any other nickname is returned unchanged.
	 */
	private String getUnloginPlayerName(String nickname) {
		if ("unlogin".equals(nickname)) {
			nickname = context.getString(R.string.unlogin_player);
		}
		return nickname;
	}

	/**
	 * Turns the gap between now and lasttime (both in milliseconds) into a label. For example, 5
	 * min 30 s gives 5 in square_minute_tip, 3 h 40 min gives 3 in square_hour_tip, and 50 hours
	 * falls through to the full date.
	 */
	private String getTimeTip(long lasttime) {
		long currentTime = System.currentTimeMillis();
		long time = currentTime - lasttime;
		long minute = 60 * 1000;
		long hour = 60 * minute;
		long day = 24 * hour;
		if (time < minute) {
			// Gaps under one minute land here, and so do negative gaps when lasttime is in the
			// future.
			return context.getString(R.string.square_time_tip1);
		} else if (time >= minute && time < 15 * minute) {
			return String.format(context.getString(R.string.square_minute_tip),
					(time / minute));
		} else if (time >= 15 * minute && time < 30 * minute) {
			// Every gap from 15 up to 29 minutes shows 15; for example, 20 minutes is shown as 15.
			return String.format(context.getString(R.string.square_minute_tip),
					15);
		} else if (time >= 30 * minute && time < hour) {
			// Every gap from 30 up to 59 minutes shows 30.
			return String.format(context.getString(R.string.square_minute_tip),
					30);
		} else if (time >= hour && time < day) {
			return String.format(context.getString(R.string.square_hour_tip),
					(time / hour));
		} else if (time >= day && time < 2 * day) {
			// Every gap from 24 up to 47 hours shows 1.
			return String.format(context.getString(R.string.square_day_tip), 1);
		} else {
			return dateFormat.format(new Date(lasttime));
		}
	}

	/**
	 * Loads avatars for list indices 0, 1 and 2. The caller guarantees that index 0 exists. A
	 * missing index 1 or 2 is caught as IndexOutOfBoundsException, and that avatar view then gets
	 * the "BackgroundResource" key instead of a URL.
	 */
	private void setthreeAvator(ArrayList<UserInfo> userUserInfos) {
		UserInfo userInfo = userUserInfos.get(0);
		if (userInfo != null) {
			String name = userInfo.getNickname();
			// With an empty nickname nothing is requested, so the view stays as getView cleared
			// it. A null avatar URL has the same effect.
			if (!StringUtils.isEmpty(name)) {
				if (!"unlogin".equals(name)) {
					if (userInfo.getAvatar() != null) {
						viewHolder.avator1.setTag(StringUtils
								.getScaledImageUrl(userInfo.getAvatar(), 52,
										52));
						mAvatorFether.loadImage(StringUtils.getScaledImageUrl(
								userInfo.getAvatar(), 52, 52), viewHolder.avator1, 5);
					}
				} else {
					// An "unlogin" user gets the "BackgroundResource" key in place of a scaled
					// avatar URL, both as the tag and as the load request.
					viewHolder.avator1.setTag("BackgroundResource");
					mAvatorFether.loadImage("BackgroundResource",
							viewHolder.avator1, 5);
				}
			}
		} else {
			viewHolder.avator1.setTag("BackgroundResource");
			mAvatorFether.loadImage("BackgroundResource", viewHolder.avator1, 5);
		}
		try {
			// With a one-user list this throws, and the catch below requests "BackgroundResource"
			// for avator2 even though that view is hidden.
			userInfo = userUserInfos.get(1);
			if (userInfo != null) {
				String name = userInfo.getNickname();
				Log.i(TAG, "====userInfo2======name=" + name);
				if (!StringUtils.isEmpty(name)) {
					if (!"unlogin".equals(name)) {
						if (userInfo.getAvatar() != null) {
							Log.i(TAG,
									"====加载头像了="
											+ userInfo.getAvatar());
							viewHolder.avator2.setTag(StringUtils
									.getScaledImageUrl(userInfo.getAvatar(), 52,
											52));
							mAvatorFether.loadImage(StringUtils.getScaledImageUrl(
									userInfo.getAvatar(), 52, 52), viewHolder.avator2, 5);
						}
					} else {
						viewHolder.avator2.setTag("BackgroundResource");
						mAvatorFether.loadImage("BackgroundResource",
								viewHolder.avator2, 5);
					}
				}
			} else {
				viewHolder.avator2.setTag("BackgroundResource");
				mAvatorFether.loadImage("BackgroundResource", viewHolder.avator2, 5);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			viewHolder.avator2.setTag("BackgroundResource");
			mAvatorFether.loadImage("BackgroundResource", viewHolder.avator2, 5);
		}
		try {
			// The same as the second slot: with fewer than three users, the catch below fills
			// avator3 with "BackgroundResource".
			userInfo = userUserInfos.get(2);
			if (userInfo != null) {
				String name = userInfo.getNickname();
				Log.i(TAG, "====userInfo3======name=" + name);
				if (!StringUtils.isEmpty(name)) {
					if (!"unlogin".equals(name)) {
						if (userInfo.getAvatar() != null) {
							Log.i(TAG,
									"====加载头像了="
											+ userInfo.getAvatar());
							viewHolder.avator3.setTag(StringUtils
									.getScaledImageUrl(userInfo.getAvatar(), 52,
											52));
							mAvatorFether.loadImage(StringUtils.getScaledImageUrl(
									userInfo.getAvatar(), 52, 52), viewHolder.avator3, 5);
						}
					} else {
						viewHolder.avator3.setTag("BackgroundResource");
						mAvatorFether.loadImage("BackgroundResource",
								viewHolder.avator3, 5);
					}
				}
			} else {
				viewHolder.avator3.setTag("BackgroundResource");
				mAvatorFether.loadImage("BackgroundResource", viewHolder.avator3, 5);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			viewHolder.avator3.setTag("BackgroundResource");
			mAvatorFether.loadImage("BackgroundResource", viewHolder.avator3, 5);
		}
	}

	/**
	 * First hides the action icon, the action text and the comment area, so a recycled row starts
	 * blank. Then, by action: "startgame" shows the play icon and action text built with
	 * isStartGame true; "download" shows the download icon and text built with false; "comment"
	 * shows only the first user's comment.
	 */
	private void setCommentShow(SquareObject squareObject) {
		String action = squareObject.getAction();
		viewHolder.user_action.setVisibility(View.GONE);
		viewHolder.player_member.setVisibility(View.GONE);
		viewHolder.commnt_content_rl.setVisibility(View.GONE);
		if (!StringUtils.isEmpty(action)) {
			if ("startgame".equals(action)) {
				viewHolder.user_action.setVisibility(View.VISIBLE);
				viewHolder.user_action.setBackgroundResource(R.drawable.action_paly);
				viewHolder.commnt_content_rl.setVisibility(View.GONE);
				viewHolder.player_member.setVisibility(View.VISIBLE);
				viewHolder.player_member.setText(getActionString(squareObject,
						true));
			} else if ("download".equals(action)) {
				viewHolder.user_action.setVisibility(View.VISIBLE);
				viewHolder.user_action
						.setBackgroundResource(R.drawable.action_download);
				viewHolder.commnt_content_rl.setVisibility(View.GONE);
				viewHolder.player_member.setVisibility(View.VISIBLE);
				viewHolder.player_member.setText(getActionString(squareObject,
						false));
			} else if ("comment".equals(action)) {
				viewHolder.player_member.setVisibility(View.GONE);
				viewHolder.user_action.setVisibility(View.GONE);
				viewHolder.commnt_content_rl.setVisibility(View.VISIBLE);
				viewHolder.commnt_content.setVisibility(View.VISIBLE);
				viewHolder.commnt_content
						.setText(getCommentString(squareObject));
			}
		}
	}

	/**
	 * Returns the first user's comment passed through StringUtils.replaceBlank, or "" when the
	 * user list is null or empty.
	 */
	private String getCommentString(SquareObject squareObject) {
		String content = "";
		ArrayList<UserInfo> userUserInfos = squareObject.getUserInfoList();
		if (userUserInfos != null && userUserInfos.size() > 0) {
			content = StringUtils.replaceBlank(userUserInfos.get(0).getComment());
		}
		return content;
	}

	/**
	 * Joins the names of all users that have a nickname and passes them with the game title to
	 * StringUtils.getActionString. The result is then parsed as HTML through Html.fromHtml.
	 */
	private Spanned getActionString(SquareObject squareObject,
			boolean isStartGame) {
		ArrayList<UserInfo> userUserInfos = squareObject.getUserInfoList();
		// A row without a product detail (a game the server no longer names) has no title.
		String gameTitle = squareObject.getProductDetail() == null ? "" : squareObject.getProductDetail().getName();
		String nickname = "";
		if (userUserInfos != null && userUserInfos.size() > 0) {
			for (int i = 0; i < userUserInfos.size(); i++) {
				String nick = userUserInfos.get(i).getNickname();
				if (!StringUtils.isEmpty(nick)) {
					nick = getUnloginPlayerName(nick);
					// Each name adds 「name」, a space, a comma and a space. For example, users "a"
					// and "unlogin" give 「a」 , 「<unlogin_player>」 followed by " , ", and the trim
					// below removes the final comma and space, leaving a trailing space.
					nickname = nickname + "「" + nick + "」" + " , ";
				}
			}
			// If every nickname is empty, nickname stays "" and no player is named.
			nickname = nickname.substring(0, Math.max(0, nickname.length() - 2));
		}
		return Html.fromHtml(StringUtils.getActionString(context, nickname,
				gameTitle, isStartGame));
	}

	/**
	 * Caches a row's child views so that findViewById runs only when the row is first inflated;
	 * the holder is attached to the row as its tag.
	 */
	static class ViewHolder {
		ImageView game_icon_image;
		ImageView user_action;
		TextView game_title;
		RelativeLayout commnt_content_rl;
		TextView player_member;
		TextView download_count;
		TextView commnt_content;
		TextView player_name;
		TextView time_tip;
		ImageView avator1;
		ImageView avator2;
		ImageView avator3;
	}

}
