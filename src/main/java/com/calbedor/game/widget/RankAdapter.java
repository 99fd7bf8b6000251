/*
 * Adapter for rows of ProductDetail, used on a ranking list and, with a different layout, on a
 * special page. Each row shows a name, a comment count, an icon, a score image, a size, a progress
 * bar and an action button. The button's state comes from lists held in the shared Session, from
 * the Downloads provider, and from the installed and downloading package lists. The adapter
 * observes Session, and update() edits those lists and then redraws. notifyDataSetChanged is
 * overridden so that the pre-install and unzip lists are rebuilt before each redraw. Button clicks
 * either send messages to the host Handler (what=8 to install, what=1 to download) or launch the
 * installed game after an optional bonus delay.
 */
package com.calbedor.game.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.usermanage.UserManageUtil;
import com.calbedor.game.util.DialogUtil;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.providers.downloads.Downloads;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 排行榜adapter
 *
 */
public class RankAdapter extends BaseAdapter implements Observer {

	private BaseActivity mBaseActivity;
	private ArrayList<ProductDetail> rankList;
	/**
	 * When true, names are shown with a 1-based rank prefix, for example "3. Name" for position 2.
	 */
	public boolean isRankPage = false;
	LayoutInflater inflater = null; // 设置布局的
	private Handler mHandler;
	private static final String TAG = RankAdapter.class.getSimpleName();
	private ImageFetcher mImageFetcher;
	/**
	 * A single holder field, reassigned on every getView call; the click listeners capture
	 * position and packageName, not this holder.
	 */
	ViewHolder viewHolder;
	/**
	 * Used as the event label in uploadDownloadAction; an empty string turns that reporting off.
	 */
	private String mDownloadClickPath;
	/**
	 * Taken from Session in the constructor; this adapter removes entries from it when a launch
	 * fails.
	 */
	private ArrayList<String> installApps;
	/**
	 * Taken from Session; update() adds packages here when a download starts and removes them when
	 * it finishes or is refreshed.
	 */
	private List<String> mDownLoadingApps;
	/**
	 * Rebuilt by handlePreInstallAppList on every notifyDataSetChanged: packages whose download
	 * finished with status 200.
	 */
	private ArrayList<String> mPreInstallPackageNames;
	private ArrayList<DownLoadStauts> mPreInstallApps;
	/**
	 * Also rebuilt on every notifyDataSetChanged: packages whose download record has status 198.
	 */
	private ArrayList<String> mUnzipPackageNames;
	private ProductService mProductService;
	
	private Session session;
	
    public RankAdapter(BaseActivity baseActivity,
            ArrayList<ProductDetail> _rankList, Handler _mHandler,
            ListView _listView, String path,ImageFetcher imageFetcher) {
		super();
		mBaseActivity = baseActivity;
		rankList = _rankList;
		mHandler = _mHandler;
		mDownloadClickPath = path;
		mImageFetcher = imageFetcher;
		if (mBaseActivity instanceof SpecialPageActivity && mImageFetcher != null) {
			mImageFetcher.setLoadingImage(R.drawable.banner_loading_square);
		}
		mPreInstallPackageNames = new ArrayList<String>();
		mUnzipPackageNames = new ArrayList<String>();
		session = Session.get(mBaseActivity);
        installApps = session.getInstalledApps();
        mDownLoadingApps = session.getDownloadingApp();
        // Registers the adapter so that Session notifications reach update().
        session.addObserver(this);
		mProductService = ProductService.getInstance(mBaseActivity);
	}

	/**
	 * 刷新数据
	 * @param _list
	 */
	public void refreshListData(ArrayList<ProductDetail> _list) {
		// Goes through the overridden notifyDataSetChanged, so the provider is queried again on
		// every refresh.
		rankList = _list;
		notifyDataSetChanged();
	}
	
	/**
	 * 处理预装应用列表
	 * mPreInstallPackageNames
	 */
	private void handlePreInstallAppList() {
		// Each pre-install record is looked up in the Downloads provider. Records whose path is
		// empty are skipped. Records whose file is gone are removed everywhere. Otherwise status
		// 200 sorts the record into the pre-install list and 198 into the unzip list, and any
		// other status adds it to neither.
		mPreInstallApps = session.getPreInstallApps();
		mPreInstallPackageNames.clear();
		mUnzipPackageNames.clear();
		if (mPreInstallApps != null && mPreInstallApps.size() > 0) {
			
			for (int i = 0; i < mPreInstallApps.size(); i++) {
				Object[] apkInfo = getApkUrl(mPreInstallApps.get(i).getFilenameid());
				String apkUrl = (String) apkInfo[0];
				int status = (Integer) apkInfo[1];
				String packageName = mPreInstallApps.get(i).getPackage_name();
				if (!StringUtils.isEmpty(apkUrl)) {
				    File file = new File(apkUrl);
                    if (!file.exists()) {
                        // Removing shifts the next record into index i, so i is stepped back;
                        // without that, the record after a missing file would be skipped.
                        mPreInstallApps.remove(i);
                        i--;
                        mPreInstallPackageNames.remove(packageName);
                        mUnzipPackageNames.remove(packageName);
                        mProductService.deleteDownloadPackage(packageName);
                    } else if (200 == status) {
                        if (!mPreInstallPackageNames.contains(packageName)) {
                            mPreInstallPackageNames.add(packageName);
                        }
                    } else if (198 == status) {
                        if (!mUnzipPackageNames.contains(packageName)) {
                            //正在解压缩程序
                            mUnzipPackageNames.add(packageName);
                        }
                    }
                }
            }
		}
	}
	
	/**
	 * Returns a two-element array of the cleaned file path and the status. If no row matches or
	 * the query throws, it returns "" and 0, and the cursor is closed in every case.
	 */
	private Object[] getApkUrl(long downloadId) {
		String apkUrl = "";
		int status = 0;
		Cursor cursor = null;
		try {
			cursor = mBaseActivity.getContentResolver().query(Downloads.CONTENT_URI,
					new String[] { "_data", "status" }, "_id=?", new String[] { downloadId + "" }, null);
			if (cursor.moveToNext()) {
				apkUrl = cursor.getString(0);
				status = cursor.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new Object[]{handleUrl(apkUrl), status};
	}
	
	/**
	 * 有的获取的url中包含//
	 * @param url
	 * @return
	 */
	private String handleUrl(String url) {
		if (!StringUtils.isEmpty(url)) {
			// Each pair of slashes is collapsed in a single pass, so "/sdcard//a.apk" becomes
			// "/sdcard/a.apk".
			return url.replace("//", "/");
		}
		return url;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// For a string such as "com.x.y/refresh", the text before the last slash, "com.x.y", is
		// taken out of the downloading list. The "/refresh" check runs before the "/del" check.
		if (data instanceof String && data != null && ((String) data).contains("/refresh")) {
			String packageName = (String) data;
			packageName = packageName.substring(0, packageName.lastIndexOf("/"));
			mDownLoadingApps.remove(packageName);
			refreshListData(rankList);
		} else if (data instanceof DownLoadStauts) {
		    // Only status 0 is handled: it marks the package as downloading without adding
		    // duplicates; other statuses are ignored.
		    DownLoadStauts stauts = (DownLoadStauts) data;
		    if (stauts != null) {
		        if (0 == stauts.getStatus()) {
		            if (!mDownLoadingApps.contains(stauts.getPackage_name())) {
	                    mDownLoadingApps.add(stauts.getPackage_name());
	                }
	                refreshListData(rankList);
		        }
		    }
        } else if (data instanceof String && data != null && ((String) data).contains("/del")) {
            // A "/del" notification only triggers a redraw.
            refreshListData(rankList);
        } else if (rankList != null && data instanceof String && !TextUtils.isEmpty((String) data)) {
            
            // Any other non-empty string is treated as a package name. Rows whose trimmed package
            // name equals it are taken out of the downloading list and have their download record
            // deleted.
            String packageName = (String) data;
            // A name containing "unzip" triggers an extra redraw before the loop, so the unzip
            // state shown is refreshed at once.
            if (!StringUtils.isEmpty(packageName) && packageName.contains("unzip")) {
                notifyDataSetChanged();
            }
            
            for (int i = 0; i < rankList.size(); i++) {
                String itemPackageName = rankList.get(i).getPackageName();
                // Only the row's name is trimmed, so an incoming name with surrounding spaces
                // never matches.
                if (itemPackageName != null && itemPackageName.trim() != null && itemPackageName.trim().equals(packageName)) {
                    if (mDownLoadingApps.contains(packageName)) {
                        mDownLoadingApps.remove(packageName);
                    }
                    mProductService.deleteDownloadPackage(rankList.get(i)
                            .getPackageName());
                }
            }
            refreshListData(rankList);
        }
    }

	@Override
    public void notifyDataSetChanged() {
	    // Rebuilt first so that getView checks the button state against the provider's current
	    // records.
	    handlePreInstallAppList();
	    super.notifyDataSetChanged();
    }

    @Override
	public int getCount() {
		int size = 0;
		if (rankList != null) {
			size = rankList.size();
		}
		return size;
	}

	/**
	 * Returns the position rather than the ProductDetail.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) mBaseActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			// The special page uses its own row layout; both layouts are expected to contain the
			// same view ids.
			if (mBaseActivity instanceof SpecialPageActivity) {
				convertView = inflater.inflate(R.layout.special_page_list_item,
						null);
			} else {
				convertView = inflater.inflate(R.layout.rank_game_page_item, null);
			}
			// new出来一个viewHolder对象出来
			viewHolder = new ViewHolder();
			viewHolder.classify_text_name = (TextView) convertView
					.findViewById(R.id.classify_text_name);
			viewHolder.classify_text_number = (TextView) convertView
					.findViewById(R.id.classify_text_number);
			viewHolder.classify_icon_image = (ImageView) convertView
					.findViewById(R.id.classify_icon_image);
			viewHolder.classify_icon_next = (ImageView) convertView
					.findViewById(R.id.classify_icon_next);
			viewHolder.app_rank_iamge = (ImageView) convertView.findViewById(R.id.rb_app_rating);
			viewHolder.progress = (ProgressBar) convertView
					.findViewById(R.id.downloadProgress);
			viewHolder.appsize = (TextView) convertView.findViewById(R.id.appsize);
			// The bonus tip view is kept as the button's tag, and the click handlers pass it to
			// showBonusAnimation as the view to animate.
			viewHolder.classify_icon_next.setTag(convertView.findViewById(R.id.bonusTip));
			// 将viewHolder存到convertView中
			convertView.setTag(viewHolder);
		} else {
		    // 通过getTag，取出viewHolder
			viewHolder = (ViewHolder) convertView.getTag();
			// Clears any image left on a recycled button; the state shown below is set through its
			// background.
			viewHolder.classify_icon_next.setImageResource(0);
		}

		if (rankList != null) {
		    final String packageName = rankList.get(position).getPackageName();
		    // The first match wins, in this order: downloading, downloaded and ready to install,
		    // unzipping, installed, and then download. So a package that is both downloading and
		    // installed shows the installing background.
		    if (mDownLoadingApps != null && mDownLoadingApps.contains(packageName)) {
		        viewHolder.classify_icon_next.setClickable(false);
		        viewHolder.classify_icon_next.setBackgroundResource(R.drawable.installing);
		    } else if (mPreInstallPackageNames != null && mPreInstallPackageNames.contains(packageName)) {
		        // The row's file is downloaded but not installed, so a tap asks the host to
		        // install it with what=8 and the position.
		        viewHolder.classify_icon_next.setClickable(true);
                viewHolder.classify_icon_next.setBackgroundResource(R.drawable.download_new_selector);
                viewHolder.classify_icon_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 8;
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }
                });
            } else if (mUnzipPackageNames != null && mUnzipPackageNames.contains(packageName)) {
                viewHolder.classify_icon_next.setClickable(false);
                viewHolder.classify_icon_next.setBackgroundResource(R.drawable.unziping);
            } else if (installApps.contains(packageName)) {
		        viewHolder.classify_icon_next.setClickable(true);
                viewHolder.classify_icon_next.setBackgroundResource(R.drawable.open_selector);
                viewHolder.classify_icon_next.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // When a bonus can still be earned today, its animation plays and the
                        // launch waits 1000 ms; otherwise the launch runs at once.
                        int delay = 0;
                        if (!UserManageUtil.isMaxBonusToday(mBaseActivity, 1)) {
                            UserManageUtil.showBonusAnimation(mBaseActivity,
                                    (View) v.getTag(),
                                    1,
                                    2);
                            delay = 1000;
                        }
                        
                        // The analytics label becomes "package|token" when a token is saved, and
                        // just the package name otherwise.
                        String label = packageName;
                        SharedPreferences userinfo = mBaseActivity
                                .getSharedPreferences("userinfo",
                                        Context.MODE_PRIVATE);
                        if (userinfo.contains("token")) {
                            label = label + "|"
                                    + userinfo.getString("token", "");
                        }
                        
                        MobclickAgent.onEvent(mBaseActivity, "startgame", packageName);
                        UmsAgent.onEvent(mBaseActivity, "startgame", label);
                        
                        mHandler.postDelayed(new Runnable() {
                            
                            @Override
                            public void run() {
                                PackageManager pm = mBaseActivity.getPackageManager();
                                Intent intent = new Intent();
                                try {
                                    // The package is read again from rankList when the delayed
                                    // task runs, not from the captured packageName.
                                    intent = pm.getLaunchIntentForPackage(rankList.get(position).getPackageName());
                                    mBaseActivity.startActivity(intent);
                                } catch (Exception e) {
                                    Log.i("other", e.toString());
                                    // A failed launch means the package is treated as not
                                    // installed: it is dropped from the installed list and the
                                    // button is redrawn.
                                    installApps.remove(rankList.get(position).getPackageName());
                                    notifyDataSetChanged();
                                }
                                
                            }
                        }, delay);
                    }
                });
		    } else {
		        viewHolder.classify_icon_next.setClickable(true);
                viewHolder.classify_icon_next.setBackgroundResource(R.drawable.pre_download_selector);
                viewHolder.classify_icon_next.setOnClickListener(new View.OnClickListener() {

                    // Each bound listener keeps its own click time, so the 500 ms guard applies
                    // per listener.
                    private long mTime = 0;
                    
                    @Override
                    public void onClick(View v) {
                        
                        // 500毫秒内的重复点击忽略
                        if (System.currentTimeMillis() - mTime < 500) {
                            return;
                        }
                        mTime = System.currentTimeMillis();
                        
                        // The row is marked as loading before the network check, so it stays
                        // marked even when there is no network.
                        rankList.get(position).loading = true;
                        if (false == HttpUtils.isNetworkAvailable(mBaseActivity)) {
                            Toast.makeText(mBaseActivity, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
                        } else {
                            if (!UserManageUtil.isMaxBonusToday(mBaseActivity, 2)) {
                                UserManageUtil.showBonusAnimation(mBaseActivity,
                                        (View) v.getTag(),
                                        2,
                                        2);
                            }
                            
                            // isShowLevelTip returning true starts the download directly;
                            // otherwise a level dialog is shown with this adapter and the
                            // position.
                            if (isShowLevelTip(rankList.get(position).getModelLevel())) {
                                startDownload(position);
                            } else {
                                DialogUtil.showLevelTipDialog(mBaseActivity, RankAdapter.this, position);
                            }
                        }
                    }
                });
            }
			// The progress bar's visibility, maximum and value are all taken from the row's data,
			// so a recycled view shows this row's progress.
			viewHolder.progress.setVisibility(rankList.get(position).getShow());
			viewHolder.progress.setMax(rankList.get(position).getMaxProgress());
			viewHolder.progress.setProgress(rankList.get(position).getProgress());
			// 文本
			if (isRankPage) {
				viewHolder.classify_text_name.setText((position + 1) + ". "
						+ rankList.get(position).getName());
			} else {
				viewHolder.classify_text_name.setText(rankList.get(position).getName());
			}
			
			viewHolder.classify_text_number.setText(String.format(mBaseActivity.getResources().getString(R.string.total_comments_info), rankList.get(position).getCommentsCount() + ""));
            viewHolder.classify_icon_image.setTag(rankList.get(position).getIconUrl());
            
            String url = rankList.get(position).getIconUrl();
            url = StringUtils.getScaledImageUrl(url, 96, 96);
            // The tag is overwritten with the 96x96 scaled URL, which is the same URL handed to
            // the image fetcher.
            viewHolder.classify_icon_image.setTag(url);
            mImageFetcher.loadImage(url,
                    viewHolder.classify_icon_image, 7);
            // Scores fall into buckets of 20: for example, 55 selects comment_score3_v1. A score
            // above 100 sets no background, so a recycled view keeps its previous image.
            int rank = Integer.valueOf(rankList.get(position).getScore());
            if (rank <= 20) {
                viewHolder.app_rank_iamge
                        .setBackgroundResource(R.drawable.comment_score1_v1);
            } else if (rank <= 40) {
                viewHolder.app_rank_iamge
                        .setBackgroundResource(R.drawable.comment_score2_v1);
            } else if (rank <= 60) {
                viewHolder.app_rank_iamge
                        .setBackgroundResource(R.drawable.comment_score3_v1);
            } else if (rank <= 80) {
                viewHolder.app_rank_iamge
                        .setBackgroundResource(R.drawable.comment_score4_v1);
            } else if (rank <= 100) {
                viewHolder.app_rank_iamge
                        .setBackgroundResource(R.drawable.comment_score5_v1);
            }
            viewHolder.appsize.setText(StringUtils.formatSize(rankList.get(position).getAppSize()));
        }
        return convertView;
    }
	
	/**
	 * 真正开始下载
	 * @param position
	 */
	public void startDownload(int position) {
	    // Reports the click first, then asks the host to download with what=1 and the position in
	    // the bundle.
	    uploadDownloadAction();
	    
        Message msg = mHandler.obtainMessage();
        
        msg.what = 1;
        Bundle b = new Bundle();
        b.putInt("position", position);
        
        msg.setData(b);
        mHandler.sendMessage(msg);
	}
	
	/**
	 * 手机的等级不高于应用的等级时，不弹出对话框
	 * @param gameLevel
	 * @return
	 */
	private boolean isShowLevelTip(int gameLevel) {
	    // Every "l" is stripped from the stored level before it is parsed. The result is true when
	    // the phone level is at most the game level; for example, a phone level of 2 and a game
	    // level of 3 give true, so no dialog is shown.
	    String phoneLevel = SharedPreferencesUtils.getModeLevel(mBaseActivity).replace("l", "");
	    return (Integer.parseInt(phoneLevel) <= gameLevel);
	}
	
	/**
     * 上传下载按钮点击事件
     */
    private void uploadDownloadAction() {
        // An empty path skips both analytics events.
        if (!mDownloadClickPath.isEmpty()) {
            UmsAgent.onEvent(mBaseActivity, "download_action", mDownloadClickPath);
            MobclickAgent.onEvent(mBaseActivity, "download_action", mDownloadClickPath);
        }
    }
	
    /**
     * 缓存列表项中的控件
     */
    static class ViewHolder {
        TextView classify_text_name;
        TextView classify_text_number;
        ImageView classify_icon_image;
        ImageView classify_icon_next;
        ImageView app_rank_iamge;
        ProgressBar progress;
        TextView appsize;
    }
}
