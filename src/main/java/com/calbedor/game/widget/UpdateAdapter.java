/*
 * Lists games that have a newer version, showing the name, the icon, the current and newest
 * versions, and one button whose look and click action depend on the game's state. It keeps two
 * sets of package names. mDownLoadingApp is seeded from ProductService, then updated through
 * addDownload and through update(), which Session calls as an observable. mPreInstallPackageNames
 * is rebuilt from Session's pre-install apps each time notifyDataSetChanged runs. Clicks do no
 * work here; they post a message with the row position to the Handler passed to the constructor.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.downloads.Downloads;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class UpdateAdapter extends BaseAdapter implements Observer {

	/**
	 * When set, each name is prefixed with its 1-based rank.
	 */
	public boolean isRankPage = false;
	private ArrayList<ProductDetail> rankList;
	private Handler mHandler;
	private Context context;
	private LayoutInflater inflater = null;
	private ViewHolder viewHolder;
	private Session session;
	private ArrayList<DownLoadStauts> mPreInstallApps;
	private ArrayList<String> mPreInstallPackageNames;
	private ArrayList<String> mDownLoadingApp;
	private ProductService db;

	/**
	 * Registers with Session as an observer, so update() can receive download events from the
	 * moment of construction.
	 */
	public UpdateAdapter(Context context, ArrayList<ProductDetail> rankList,
			Handler mHandler) {
		this.context = context;
		this.rankList = rankList;
		this.mHandler = mHandler;
		session = Session.get(context);
		session.addObserver(this);

		mPreInstallPackageNames = new ArrayList<String>();
		db = ProductService.getInstance(context);
		// The package names ProductService returns for the argument "0" are treated as downloading
		// and shown with the installing background.
		mDownLoadingApp = this.db.findPackageName("0");
	}

	public void addDownload(String packageName) {
		// Appends without checking for duplicates; the button shows installing from the next bind
		// onward.
		mDownLoadingApp.add(packageName);
	}

	/**
	 * Replaces the list and goes through the overridden notifyDataSetChanged, so the pre-install
	 * set is rebuilt as well.
	 */
	public void refreshListData(ArrayList<ProductDetail> list) {
		this.rankList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rankList == null ? 0 : rankList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// The pre-install set is rebuilt before the views are asked to rebind, so getView sees the
		// current state.
		handlePreInstallAppList();
		super.notifyDataSetChanged();
	}

	/**
	 * For each pre-install app, looks up the APK path through its download id. A missing file
	 * drops the entry from the list that Session returned, removes its package name and deletes
	 * its download record. An existing file adds its package name once.
	 */
	private ArrayList<DownLoadStauts> handlePreInstallAppList() {
		mPreInstallApps = session.getPreInstallApps();
		mPreInstallPackageNames.clear();
		if (mPreInstallApps != null && mPreInstallApps.size() > 0) {
			for (int i = 0; i < mPreInstallApps.size(); i++) {
				String filePath = getApkUrl(mPreInstallApps.get(i).getFilenameid());
				String packageName = mPreInstallApps.get(i).getPackage_name();
				// An entry whose path comes back empty is neither removed nor added, so its
				// package is treated as neither pre-installed nor missing.
				if (!StringUtils.isEmpty(filePath)) {
					File file = new File(filePath);
					if (!file.exists()) {
						mPreInstallApps.remove(i);
						// the next entry has shifted into index i
						i--;
						mPreInstallPackageNames.remove(packageName);
						db.deleteDownloadPackage(packageName);
					} else {
						if (!mPreInstallPackageNames.contains(packageName)) {
							mPreInstallPackageNames.add(packageName);
						}

					}
				}
			}
		}
		return mPreInstallApps;
	}

	/**
	 * 通过下载Id 获取apk url
	 * 
	 * @param downloadId
	 */
	private String getApkUrl(long downloadId) {
		String apkUrl = "";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Downloads.CONTENT_URI,
					new String[] { "_data", "status" },
					"_id=?", new String[] { downloadId + "" }, null);

			if (cursor.moveToNext()) {
				apkUrl = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return handleUrl(apkUrl);
	}

	private String handleUrl(String apkUrl) {
		if (!StringUtils.isEmpty(apkUrl)) {
			// Collapses doubled slashes; for example, "/sdcard//a.apk" becomes "/sdcard/a.apk".
			apkUrl = apkUrl.replace("//", "/");
		}
		return apkUrl;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (inflater == null)
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.update_game_page_item, null);
			viewHolder = new ViewHolder();
			viewHolder.classify_icon_image = (ImageView) convertView
					.findViewById(R.id.classify_icon_image);
			viewHolder.classify_text_name = (TextView) convertView
					.findViewById(R.id.classify_text_name);
			viewHolder.newest_version = (TextView) convertView
					.findViewById(R.id.update_game_newest_version);
			viewHolder.update_game_btn = (ImageView) convertView
					.findViewById(R.id.update_game_btn);
			viewHolder.current_version = (TextView) convertView
					.findViewById(R.id.update_game_current_version);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Only the image is cleared; the button's look comes from the background resource set
			// below.
			viewHolder.update_game_btn.setImageResource(0);
		}
		if (rankList != null) {
			
			// The checks run in order: downloading, then pre-installed, then everything else. A
			// package found in both sets is shown as installing.
			if (mDownLoadingApp != null && mDownLoadingApp.contains(rankList.get(position).getPackageName())) {
				viewHolder.update_game_btn.setClickable(false);
			    viewHolder.update_game_btn.setBackgroundResource(R.drawable.installing);
			 
			}else if (mPreInstallPackageNames != null
					&& mPreInstallPackageNames.contains(rankList.get(position)
							.getPackageName())) {
				viewHolder.update_game_btn.setClickable(true);
				viewHolder.update_game_btn
						.setBackgroundResource(R.drawable.download_new_selector);
				viewHolder.update_game_btn
						.setOnClickListener(new View.OnClickListener() {
							// Each listener keeps its own last-click time, starting at 0, so the
							// first click always passes and any click within 500 ms of the last
							// accepted one is dropped.
							private long mTime;

							@Override
							public void onClick(View view) {
								if (System.currentTimeMillis() - mTime < 500) {
									return;
								}
								mTime = System.currentTimeMillis();
								if (!HttpUtils
										.isNetworkAvailable(context)) {
									Toast.makeText(context, R.string.no_net_msg,
											Toast.LENGTH_SHORT).show();
									return;
								}
								Message message = mHandler.obtainMessage();
								// The message carries what = 8 and the row position; the Handler
								// decides what to do with it.
								message.what = 8;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								mHandler.sendMessage(message);
							}
						});
			} else {
				viewHolder.update_game_btn.setClickable(true);
				viewHolder.update_game_btn
						.setBackgroundResource(R.drawable.update_selector);

				viewHolder.update_game_btn
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								if (!HttpUtils
										.isNetworkAvailable(context)) {
									Toast.makeText(context, R.string.no_net_msg,
											Toast.LENGTH_SHORT).show();
									return;
								}
								// The ProductDetail is marked as loading before what = 1 is posted
								// with the row position.
								rankList.get(position).loading = true;
								Message message = mHandler.obtainMessage();
								message.what = 1;
								Bundle bundle = new Bundle();
								bundle.putInt("position", position);
								message.setData(bundle);
								mHandler.sendMessage(message);
							}
						});
			}
			if (isRankPage) {
				// For example, position 0 with the name "Foo" is shown as "1. Foo".
				viewHolder.classify_text_name.setText(position + 1 + ". "
						+ rankList.get(position).getName());
			} else {
				viewHolder.classify_text_name.setText(rankList.get(position)
						.getName());
			}
			viewHolder.newest_version.setText("最新版本："
					+ rankList.get(position).getVersionName());
			// The newest version is always drawn in red.
			viewHolder.newest_version.setTextColor(Color.RED);
			viewHolder.classify_icon_image.setBackgroundDrawable(rankList.get(
					position).getDrawable());
			viewHolder.current_version.setText("当前版本："
					+ rankList.get(position).getOldversionName());
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView classify_icon_image;
		TextView classify_text_name;
		TextView newest_version;
		ImageView update_game_btn;
		TextView current_version;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof DownLoadStauts) {
			DownLoadStauts stauts = (DownLoadStauts) data;
			if (stauts != null && stauts.getStatus() == 0) {
				if (!mDownLoadingApp.contains(stauts.getPackage_name())) {
					mDownLoadingApp.add(stauts.getPackage_name());
				}

				// notifyDataSetInvalidated does not go through the overridden
				// notifyDataSetChanged, so the pre-install set is not rebuilt on this path.
				notifyDataSetInvalidated();
			}
		}else if (data instanceof String) {
			String packageName = (String) data;
			if (packageName != null && packageName.contains("/refresh")) {
				// For example, "com.x.game/refresh" becomes "com.x.game"; only the first matching
				// entry is removed from the downloading set.
				packageName = packageName.substring(0, packageName.lastIndexOf("/"));
				mDownLoadingApp.remove(packageName);
				refreshListData(rankList);
			}
		}
	}
}
