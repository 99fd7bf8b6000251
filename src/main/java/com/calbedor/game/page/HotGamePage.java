/*
 * Shows the "hot" game list for one category uid. Pages are loaded through MarketAPI into rankList
 * and displayed by a RankAdapter in a pull-to-refresh list. initPage wires the views, builds the
 * adapter with this page's handler and requests page 1. onSuccess and onError then update the list
 * and the loading, error and footer views. Download work goes through the handler by message code:
 * start a download and store its records, throttle progress redraws, and mark a finished download
 * so DataEngine can install it. Tapping an item opens PreloadActivity for that product.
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

/**
 * 游戏分类二级(游戏)列表
 * 
 * 
 */
public class HotGamePage extends RootPage implements ApiAsyncTask.ApiRequestListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Time of the last accepted item tap; taps within 500 ms of it are dropped.
	 */
	private long mTime;// 防止一段时间之内多次点击ITEM
	private PullToRefreshListView listView;
	private LinearLayout loadingMore;
	private LinearLayout loadingMoreBottom;
	private View footer;
	private TextView footMore;
	/**
	 * Milliseconds between progress-driven list redraws.
	 */
	private static final int UPDATE_GAP = 1000;// 离上次更新间隔
	private long lastUpdatedTime = 0;
	private ProgressBar footProgress;
	private RankAdapter adapter;
	private ArrayList<ProductDetail> rankList = new ArrayList<ProductDetail>();
	private boolean isPullRefresh;
	private boolean isLoading;
	/**
	 * Next page to request. It starts at 1, goes back to 1 on pull-refresh, and rises after each
	 * non-empty result.
	 */
	private int page = 1;
	private LinearLayout loadingError;
	private Session session; // singleton held object
	private String uid;
	private String TAG = "LocalPage";
	/**
	 * Set when a result holds fewer than 20 items. It stops further loads and makes the footer go
	 * away.
	 */
	private boolean mNoMoreData = false;

	private ImageFetcher mImageFetcher;
	private DownloadManager mDownloadManager;
	private DownLoadManagerInfo info;
	private ProductService productService;
	private DataEngine dataEngine;
	/**
	 * Shared record that each finished-download message overwrites and writes back.
	 */
	private DownLoadStauts stauts;

	public HotGamePage(BaseActivity myActivity, String _uid ,ImageFetcher imageFetcher) {
		super(myActivity);
		setContentView(R.layout.game_subcategory__page);
		session = Session.get(mContext);
		uid = _uid;
		this.mImageFetcher = imageFetcher;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The position indexes rankList. A download starts only when external storage is
				// mounted. The enqueue and database writes run on a worker thread, which first
				// posts message 6 so the session marks the package as downloading.
				final int pos = msg.getData().getInt("position");
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					final ProductDetail p = rankList.get(pos);
					new Thread() {
						@Override
						public void run() {
							DownLoadManagerInfo info = new DownLoadManagerInfo();
							DownLoadStauts stauts = new DownLoadStauts();
							Message msg = Message.obtain();
							msg.what = 6;
							Bundle b = new Bundle();
							b.putInt("position", pos);
							msg.setData(b);
							handler.sendMessage(msg);
							mDownloadManager = baseActivity.getDownloadManagerFromInt();
							// The URL is the product file path plus a type query, passed through
							// BaseActivity.getFinalUrl. The returned id links the DownloadManager
							// row to the saved DownLoadManagerInfo and DownLoadStauts records.
							String url = p.getFilePath()
									+ "?type=classify_hottest_download";
							Uri srcUri = Uri.parse(BaseActivity.getFinalUrl(url));
							DownloadManager.Request request = new DownloadManager.Request(srcUri);
							request.setDestinationInExternalPublicDir("/calbedor/game", "/");
							request.setTitle(p.getName());
							long fileid = mDownloadManager.enqueue(baseActivity, request, p.getPid());
							info.setUrl(p.getIconUrl());
							info.setPackage_name(p.getPackageName());
							info.setItemName(p.getName());
							info.setFilenameid(fileid);
							productService.saveDownloadManager(info);
							// The file path is stored only when the request has a file URI: that
							// URI's path followed by the source URL's last segment.
							if (request.getFileUri() != null) {
								stauts.setFilePath(request.getFileUri().getPath()
										+ srcUri.getLastPathSegment());
							}
							stauts.setPackage_name(p.getPackageName());
							stauts.setUrl(p.getFilePath());
							stauts.setStatus(0);
							stauts.setPostion(pos);
							stauts.setFilenameid(fileid);
							productService.save(stauts);
						}
					}.start();
				} else {
					Toast.makeText(mContext, "sd卡不存在", Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				int progressPos = msg.getData().getInt("position");
				// The list redraws only when the row is on screen and more than UPDATE_GAP has
				// passed. For example, first visible 5 with 8 children accepts positions 5 to 13,
				// and an update 400 ms after the last redraw is dropped.
				if (progressPos >= listView.getFirstVisiblePosition()
						&& (progressPos <= listView.getFirstVisiblePosition() + listView.getChildCount())) {
					if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_GAP) {
						adapter.notifyDataSetChanged();
						lastUpdatedTime = System.currentTimeMillis();
					}
				}
				break;
			case 3:
				int finishedPos = msg.getData().getInt("position");
				Log.i("other", "-------------------------" + finishedPos);
				long fileName = msg.getData().getLong("file");
				Log.i("anzhuan", "---------" + fileName);
				// Marks the row complete and writes status 1 for this download id. Then DataEngine
				// installs or unzips the file if the provider reports the download successful.
				rankList.get(finishedPos).setMaxProgress(100);
				rankList.get(finishedPos).setProgress(100);
				stauts.setPostion(finishedPos);
				stauts.setStatus(1);
				stauts.setPackage_name(rankList.get(finishedPos).getPackageName());
				stauts.setFilenameid(fileName);
				productService.update(stauts);
				dataEngine.queryDownloadStatus(fileName, mContext);
				adapter.refreshListData(rankList);
				break;
			case 5:
				long fileId = msg.getData().getLong("fileId");
				dataEngine.queryDownloadStatus(fileId, mContext);
				break;
			case 6:
				int position = msg.getData().getInt("position");
				session.addDownloadingApp(rankList.get(position).getPackageName());
				break;
			case 8:
				int installPos = msg.getData().getInt("position");
				installApk(installPos);
				break;
			default:
				break;
			}
		}
	};

	private void installApk(final int position) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String packageName = rankList.get(position).getPackageName();
				// Looks up the stored download id for this package off the UI thread, then runs
				// the same status query as message 5.
				long downloadId = productService.findNameId(packageName);
				dataEngine.queryDownloadStatus(downloadId, mContext);

			}
		}).start();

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
		// initData must run before the handler can use productService or dataEngine, and the views
		// must exist before the adapter is built. isLoading blocks a scroll-triggered load while
		// page 1 is in flight.
		initData();
		initView();
		adapter = new RankAdapter(mMyActivity, rankList, handler, listView,
				"classify_hottest_download",mImageFetcher);
		listView.setAdapter(adapter);
		MarketAPI.getAllByCategory(mContext, this, uid, page, "hot");
		isLoading = true;
	}

	/**
	 * 初始化所有View
	 */
	private void initView() {
		View view = getContentView();
		listView = (PullToRefreshListView) view.findViewById(R.id.rank_list);
		loadingMore = (LinearLayout) view.findViewById(R.id.loading_more);
		loadingMoreBottom = (LinearLayout) view.findViewById(R.id.loading_more_bottom);
		footer = View.inflate(mContext, R.layout.listview_footer, null);
		footMore = (TextView) footer.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) footer.findViewById(R.id.listview_foot_progress);
		loadingError = (LinearLayout) view.findViewById(R.id.loading_error);
		view.findViewById(R.id.reload).setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offline, a pull only ends the refresh animation. Online, it resets paging and
				// clears mNoMoreData, so the reply replaces the list.
				if (HttpUtils.isNetworkAvailable(mContext)) {
					isPullRefresh = true;
					mNoMoreData = false;
					page = 1;
					MarketAPI.getAllByCategory(mContext, HotGamePage.this, uid, page, "hot");
				} else {
					listView.onRefreshComplete();
				}
			}
		});
	}

	private void initData() {

		stauts = new DownLoadStauts();
		productService = ProductService.getInstance(mContext);
		info = new DownLoadManagerInfo();
		dataEngine = DataEngine.getInstance();
		// DataEngine initialises only on its first call, so later pages share that first setup.
		dataEngine.init(mContext, mDownloadManager);
	}

	@Override
	public void onSuccess(int method, Object obj) {
		Log.i("other", "onSuccess");
		loadingMore.setVisibility(View.GONE);
		loadingMoreBottom.setVisibility(View.GONE);
		loadingError.setVisibility(View.GONE);
		List<ProductDetail> ranks = (List<ProductDetail>) obj;
		if (ranks != null) {
			handleList(ranks);
			isLoading = false;
			listView.onRefreshComplete();
			isPullRefresh = false;
		}
	}

	private void handleList(List<ProductDetail> comments) {
		// The list must be an ArrayList, since it is cast to one. Example: a first reply of 20
		// items moves page to 2 and keeps mNoMoreData false. A following reply of 7 moves page to
		// 3 and sets the flag, so the next scroll to the footer removes it instead of loading.
		ArrayList<ProductDetail> tmpList = (ArrayList<ProductDetail>) comments;
		if (tmpList != null && tmpList.size() > 0) {
			page++;
			Log.i("other", page + "----------------");

			// A pull-refresh reply replaces the list. Otherwise items are appended, skipping any
			// that rankList already contains by equals.
			if (isPullRefresh) {
				rankList.clear();
			}
			for (ProductDetail spbean : tmpList) {
				if (!rankList.contains(spbean)) {
					rankList.add(spbean);
				}
			}
			listView.removeFooterView(footer);
			adapter.notifyDataSetChanged();
		}
		if (tmpList != null) {
			if (tmpList.size() < 20) {
				mNoMoreData = true;
			}
		}
	}

	@Override
	public void onError(int method, int statusCode) {
		Log.i("other", "error");
		loadingError.setVisibility(View.VISIBLE);
		loadingMore.setVisibility(View.GONE);
		loadingMoreBottom.setVisibility(View.GONE);
		isLoading = false;
		listView.onRefreshComplete();
		isPullRefresh = false;
		listView.removeFooterView(footer);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps within 500 ms of the last accepted one are ignored.
		if (System.currentTimeMillis() - mTime < 500) {
			return;
		}
		// Position 0 never opens anything. Position n opens rankList entry n - 1, so tapping 1
		// opens the first product.
		if (view != footer && position != 0) {
			mTime = System.currentTimeMillis();
			if (!HttpUtils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(mContext, PreloadActivity.class);
			intent.putExtra("productUid", rankList.get(position - 1).getPid());
			intent.putExtra("download_click_path", "classify_hottest_gamedetail_download");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		listView.onScrollStateChanged(view, scrollState);
		if (!HttpUtils.isNetworkAvailable(mContext)) {
			listView.removeFooterView(footer);
			return;
		}
		if (rankList.isEmpty()) {
			return;
		}
		// The footer appears only once at least 20 items are listed and more may exist. Removing
		// it first keeps it from being added twice.
		if (rankList.size() >= 20 && !mNoMoreData) {
			listView.removeFooterView(footer);
			listView.addFooterView(footer);
		}
		boolean scrollEnd = false;
		try {
			// The list counts as at the end when the footer is the last visible row. An error from
			// getPositionForView counts as not at the end.
			if (view.getPositionForView(footer) == view.getLastVisiblePosition()) {
				scrollEnd = true;
			}
		} catch (Exception ex) {

		}

		if (scrollEnd) {
			footMore.setText(R.string.load_ing);
			footProgress.setVisibility(View.VISIBLE);
			if (mNoMoreData) {
				listView.removeFooterView(footer);
			} else {
				// isLoading keeps repeated scroll events from requesting the same page twice.
				if (!isLoading) {
					isLoading = true;
					MarketAPI.getAllByCategory(mContext, this, uid, page, "hot");
				}
			}
		}
	}

	@Override
	public void refreshUI() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.refreshUI();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reload:
			// Retry requests the current page again and shows the loading view in place of the
			// error view.
			MarketAPI.getAllByCategory(mContext, this, uid, page, "hot");
			loadingMore.setVisibility(View.VISIBLE);
			loadingError.setVisibility(View.GONE);
			isLoading = true;
			break;
		}
		
	}

}
