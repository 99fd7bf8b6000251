/*
 * Shows a paged list of the newest games in one category, loaded with MarketAPI.getAllByCategory
 * and the "new" key, and starts downloads from it. Each reply arrives in onSuccess or onError;
 * handleList appends it to rankList, which RankAdapter shares, and moves page forward. Pulling
 * down resets page to 1 so the next reply replaces the list, and scrolling to the footer asks for
 * the next page, with isLoading holding back a second request. The Handler, also given to the
 * adapter, runs the download steps by message code: enqueue and record the download, throttle
 * progress redraws, mark completion and query status. initPage must run before any of this, since
 * it builds the views, services and adapter.
 */
package com.calbedor.game.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.PreloadActivity;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.PullToRefreshListView;
import com.calbedor.game.widget.RankAdapter;
import com.calbedor.providers.DownloadManager;

import java.util.ArrayList;
import java.util.List;

public class NewGamePage extends RootPage implements ApiAsyncTask.ApiRequestListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private String TAG = "LocalPage";
	private PullToRefreshListView listView;
	private RankAdapter adapter;
	private View footer;
	private TextView footMore;
	private ProgressBar footProgress;
	private Session session;
	private ImageFetcher mImageFetcher;
	private String uid;
	/**
	 * Next page to request. It starts at 1, goes up only when a non-empty page arrives and is set
	 * back to 1 by a pull refresh.
	 */
	private int page = 1;
	private long lastUpdatedTime = 0;
	/**
	 * Least time in milliseconds between two progress redraws in message case 2.
	 */
	private static final int UPDATE_GAP = 1000;
	/**
	 * Time of the last accepted item click, used to ignore clicks less than 500 ms apart.
	 */
	private long mTime;
	// 是否正在加载
	private boolean isLoading;
	/**
	 * Set by a pull refresh so handleList clears the list before appending; cleared again once a
	 * reply arrives.
	 */
	private boolean isPullRefresh;
	// 所有数据是否已经加载完
	private boolean mNoMoreData = false;
	private DataEngine dataEngine;
	private LinearLayout loadingMore;// 内容加载进度条
	private LinearLayout loadingMoreBottom;// 刷新加载进度条
	private LinearLayout loadingError;// 错误加载
	private ProductService productService;
	private DownLoadManagerInfo info;
	private DownLoadStauts stauts;
	private DownloadManager mDownloadManager;
	/**
	 * Backing list for the adapter; every "position" carried in a handler message is an index into
	 * it.
	 */
	private ArrayList<ProductDetail> rankList = new ArrayList<ProductDetail>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the page, so these
	 * cases run there, not on the download threads.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Starts a download for the row at "position", but only when external storage is
			// mounted; otherwise a toast is shown.
			case 1:
				final int pos = msg.getData().getInt("position");
				String state = Environment.getExternalStorageState();
				if ((Environment.MEDIA_MOUNTED.equals(state))) {
					// 添加到Session
					final ProductDetail p = rankList.get(pos);
					// The enqueue and database writes run on a new thread. The info and stauts
					// objects here are locals, so they are not the page fields of the same names.
					new Thread() {
						public void run() {
							DownLoadManagerInfo info = new DownLoadManagerInfo();
							DownLoadStauts stauts = new DownLoadStauts();

							// Message 6 goes back to the handler so the package is added to the
							// session on the handler's thread.
							Message msg = Message.obtain();
							msg.what = 6;
							Bundle b = new Bundle();
							b.putInt("position", pos);
							msg.setData(b);
							handler.sendMessage(msg);

							mDownloadManager = baseActivity
									.getDownloadManagerFromInt();
							// The download URL is the product file path plus a type query, passed
							// through BaseActivity.getFinalUrl.
							final String url = p.getFilePath()
									+ "?type=classify_newest_download";
							Uri srcUri = Uri
									.parse(BaseActivity.getFinalUrl(url));
							DownloadManager.Request request = new DownloadManager.Request(srcUri);
							request.setDestinationInExternalPublicDir(
									"/calbedor/game", "/");
							request.setTitle(p.getName());
							long fileid = mDownloadManager.enqueue(
									baseActivity, request, p
											.getPid());
							// Stores the download id with the package name, icon URL and item name
							// so later lookups by package can find it.
							info.setFilenameid(fileid);
							info.setUrl(p.getIconUrl());
							info.setPackage_name(p
									.getPackageName());
							info.setItemName(p.getName());
							productService.saveDownloadManager(info);
							// The saved file path is set only when the request reports a file URI;
							// it is that path with the source URI's last segment appended.
							if (request.getFileUri() != null) {
								stauts.setFilePath(request.getFileUri()
										.getPath()
										+ srcUri.getLastPathSegment());

							}
							stauts.setPackage_name(p
									.getPackageName());
							stauts.setUrl(p.getFilePath());
							// New downloads are saved with status 0; case 3 later writes status 1
							// for the same file id.
							stauts.setStatus(0);
							stauts.setPostion(pos);
							stauts.setFilenameid(fileid);
							productService.save(stauts);
							
						}
					}.start();

				} else {
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.no_sdcard),
							Toast.LENGTH_LONG).show();
				}
				break;
			// Redraws only when the row is on screen, and then at most once per UPDATE_GAP. With
			// first visible 10 and 8 children, positions 10 through 18 pass.
			case 2:
				int progressPos = msg.getData().getInt("position");
				if (progressPos >= listView.getFirstVisiblePosition()
						&& progressPos <= listView.getFirstVisiblePosition()
								+ listView.getChildCount()) {
					if ((System.currentTimeMillis() - lastUpdatedTime) > UPDATE_GAP) {
						adapter.notifyDataSetChanged();
						lastUpdatedTime = System.currentTimeMillis();
					}
				}

				break;

			// Download finished: progress is set to 100 of 100, the database row for this file id
			// is updated with status 1 through the shared stauts field, and the download status is
			// queried.
			case 3:
				int finishedPos = msg.getData().getInt("position");
				Log.i("other","-------------------------" + finishedPos);
				long file = msg.getData().getLong("file");
				Log.i("anzhuan","---------"+file);
				 rankList.get(finishedPos).setMaxProgress(100);
				 rankList.get(finishedPos).setProgress(100);			
				// 更新数据库进行相关的设置
				 stauts.setPostion(finishedPos);
				stauts.setStatus(1);
				 stauts.setPackage_name(rankList.get(finishedPos)
				 .getPackageName());
				 //获取查询关键值
				stauts.setFilenameid(file);
				productService.update(stauts);
				// 检查。下载状态
				dataEngine.queryDownloadStatus(file, mContext);
				adapter.refreshListData(rankList);
				break;

			// Queries the status of the download id sent as "fileId".
			case 5:
				long downloadid = msg.getData().getLong("fileId");
				dataEngine.queryDownloadStatus(downloadid, mContext);
				break;

			case 6:
				int position = msg.getData().getInt("position");
				session.addDownloadingApp(rankList.get(position)
						.getPackageName());
				break;
			// Install request for a row; the lookup runs on another thread in installApk.
			case 8:
				int installPos = msg.getData().getInt("position");
				installApk(installPos);
				break;

			default:
				break;

			}

		}

	};

		/**
		 * Finds the stored download id for the row's package name on a background thread, then
		 * asks DataEngine to query that download's status.
		 */
		private void installApk(final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 安装
				String packageName = rankList.get(position).getPackageName();
				long id = productService.findNameId(packageName);
				dataEngine.queryDownloadStatus(id, mContext);
			}
		}).start();
	}


	/**
	 * Only inflates the layout and keeps the arguments; views and services are bound later, in
	 * initPage.
	 */
	public NewGamePage(BaseActivity myActivity, String _uid,
			ImageFetcher imageFetcher) {
		super(myActivity);
		setContentView(R.layout.game_subcategory__page);
		session = Session.get(mContext);
		uid = _uid;
		mImageFetcher = imageFetcher;
	}

	@Override
	public void onPageLoad() {
		Log.i(TAG, "--onPageLoad---");
	}

	@Override
	public void onPageUnLoad() {
		Log.i(TAG, "--onPageUnLoad---");
	}

	@Override
	public void initPage() {
		Log.i("other", "3");
		Log.i(TAG, "--initPage---");

		// initData comes first for the services, and initView must run before the adapter is built
		// because the adapter is given listView.
		initData();
		initView();
		adapter = new RankAdapter(mMyActivity, rankList, handler, listView,
				"classify_newest_download", mImageFetcher);

		listView.setAdapter(adapter);

		MarketAPI.getAllByCategory(mContext, this, uid, page, "new");

		// Marks the first request as in flight so scrolling can't send another before its reply.
		isLoading = true;
	}

	private void initView() {
		View view = getContentView();
		 listView = (PullToRefreshListView) view
		.findViewById(R.id.rank_list);
		loadingMore = (LinearLayout) view.findViewById(R.id.loading_more);
		// The top loading bar stays visible until the first reply hides it.
		loadingMore.setVisibility(View.VISIBLE);
		loadingMoreBottom = (LinearLayout) view
				.findViewById(R.id.loading_more_bottom);

		loadingError = (LinearLayout) view.findViewById(R.id.loading_error);
		view.findViewById(R.id.reload).setOnClickListener(this);

		// 设置加载更多标签
		footer = View.inflate(mContext, R.layout.listview_footer, null);
		footMore = (TextView) footer.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) footer
				.findViewById(R.id.listview_foot_progress);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// PullToRefreshListView
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a network the refresh header is closed at once and nothing is requested.
				if (HttpUtils.isNetworkAvailable(mContext)) {
					isPullRefresh = true;
					mNoMoreData = false;
					page = 1;
					MarketAPI.getAllByCategory(mContext, NewGamePage.this,
							uid, page,"new");
				} else {
					listView.onRefreshComplete();
				}
			}
		});

	}

	private void initData() {
		stauts = new DownLoadStauts();
		info = new DownLoadManagerInfo();
		productService = ProductService.getInstance(mContext);
		dataEngine = DataEngine.getInstance();
		dataEngine.init(mContext, mDownloadManager);

	}

	/**
	 * 后台数据返回
	 */
	@Override
	public void onSuccess(int method, Object obj) {
		Log.i("other", "onSuccess");
		// Any success hides the top, bottom and error panels, even when the list is null.
		loadingMore.setVisibility(View.GONE);
		loadingMoreBottom.setVisibility(View.GONE);
		loadingError.setVisibility(View.GONE);
		@SuppressWarnings("unchecked")
		List<ProductDetail> ranks = (List<ProductDetail>) obj;
		// An empty page ends loading and refreshing too; handleList takes it as the last one.
		if (ranks != null) {
			handleList(ranks);

			isLoading = false;
			listView.onRefreshComplete();
			isPullRefresh = false;

		}

	}

	/**
	 * Appends items not already present, as judged by contains and so by equals, and moves page on
	 * only for a non-empty reply. A reply of fewer than 20 items marks the end: 20 items leave
	 * more to load, 7 set mNoMoreData.
	 */
	private void handleList(List<ProductDetail> comments) {
		@SuppressWarnings("unchecked")
		ArrayList<ProductDetail> tmpList = (ArrayList<ProductDetail>) comments;
		if (tmpList != null && tmpList.size() > 0) {
			page++;
			if (isPullRefresh) {
				rankList.clear();
			}
			for (ProductDetail spbean : tmpList) {
				if (!rankList.contains(spbean)) {
					rankList.add(spbean);
				}
			}

			// Drops the footer after each load; the next scroll event adds it back if more pages
			// remain.
			listView.removeFooterView(footer);
			adapter.notifyDataSetChanged();// 重要必须加
		}
		if (tmpList != null && tmpList.size() < 20) {
			mNoMoreData = true;

		}

	}

	/**
	 * 失败返回
	 */
	@Override
	public void onError(int method, int statusCode) {
		// page is unchanged here, so the reload button asks for the same page again.
		Log.i("other", "error");
		loadingMore.setVisibility(View.GONE);
		loadingError.setVisibility(View.VISIBLE);
		loadingMoreBottom.setVisibility(View.GONE);

		isLoading = false;
		listView.onRefreshComplete();
		isPullRefresh = false;

		listView.removeFooterView(footer);
	}

	/**
	 * 点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (System.currentTimeMillis() - mTime < 500) {
			return;
		}
		if (position == 0 || view == footer) {
			return;
		}

		mTime = System.currentTimeMillis();
		// Row 0 is ignored above, and subtracting 1 turns a row number into an index in rankList.
		position = position - 1;

		if (!(HttpUtils.isNetworkAvailable(mContext))) {
			Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(mContext, PreloadActivity.class);
			intent.putExtra("productUid", rankList.get(position).getPid());
			intent.putExtra("download_click_path",
					"classify_newest_gamedetail_download");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

	}

	/**
	 * Opens the given URL with the APK MIME type so the system package installer handles it.
	 */
	public void install(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse(url),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * 点击事件滑动监听
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Forwarded first so the pull-to-refresh list still tracks scroll state.
		listView.onScrollStateChanged(view,scrollState);
		if (!(HttpUtils.isNetworkAvailable(mContext))) {
			listView.removeFooterView(footer);
		} else {
			if (rankList.isEmpty()) {
				return;
			}

			// The footer appears only once at least 20 items are loaded and more remain; removing
			// it before adding keeps it from being added twice.
			if (rankList.size() >= 20 && !mNoMoreData) {
				listView.removeFooterView(footer);
				listView.addFooterView(footer);
			}

			boolean scrollEnd = false;
			try {
				// The end is reached when the footer is the last visible row; any exception from
				// the lookup counts as not at the end.
				if (view.getPositionForView(footer) == view
						.getLastVisiblePosition()) {
					scrollEnd = true;
				}
			} catch (Exception e) {
				scrollEnd = false;
			}
			if (scrollEnd) {
				footMore.setText(R.string.load_ing);
				footProgress.setVisibility(View.VISIBLE);

				// The next page is requested only when none is loading; once all data is in, the
				// footer is removed instead.
				if (!mNoMoreData && !isLoading) {
					// 加载更多
					isLoading = true;
					MarketAPI.getAllByCategory(mContext, NewGamePage.this,
							uid, page , "new");
				} else if (mNoMoreData) {
					listView.removeFooterView(footer);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		listView.onScroll(view, firstVisibleItem, visibleItemCount,
				totalItemCount);
	}

	@Override
	public void refreshUI() {

		// adapter is null until initPage has run.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.refreshUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reload:
			// Requests the current page again and shows the loading bar in place of the error
			// panel.
			MarketAPI.getAllByCategory(mContext, NewGamePage.this, uid, page,"new");
			loadingMore.setVisibility(View.VISIBLE);
			loadingError.setVisibility(View.GONE);
			isLoading = true;
			break;
		}
	}

}
