/*
 * Shows one topic page: a header with title, introduction and banner image above a list of games,
 * fetched page by page through MarketAPI.getSpecialPageDetail, which answers through onSuccess or
 * onError. onCreate reads the topic uid from the intent, sends the first request and sets
 * isLoading, and onTouch asks for the next page when a drag ends at the bottom of the scroll view.
 * The RankAdapter gets the handler and posts numbered messages that start downloads, record them
 * through ProductService, throttle progress redraws and query download status. gameList is shared
 * by the adapter, the handler and the worker threads, and page advances only after a successful
 * non-empty load.
 */
package com.calbedor.game.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.BaseActivity;
import com.calbedor.game.MySearchGameActivity;
import com.calbedor.game.PreloadActivity;
import com.calbedor.game.R;
import com.calbedor.game.Session;
import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.modle.SpecialPage;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.StringUtils;
import com.calbedor.game.util.Utility;
import com.calbedor.game.widget.RankAdapter;
import com.calbedor.providers.DownloadManager;
import com.calbedor.providers.downloads.ui.DownloadListActivity;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 专题详情的Activity
 */
public class SpecialPageActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener, ApiAsyncTask.ApiRequestListener,
		AdapterView.OnItemClickListener {

	private Session session;

	private DataEngine dataEngine;

	private TextView	introduce, title;

	/**
	 * Set while a page request is in flight so onTouch does not send a second one; cleared in
	 * onSuccess only when games arrive, and always in onError.
	 */
	private boolean		isLoading;

	/**
	 * Time of the last progress-driven redraw, compared with UPDATE_GAP in handler message 2.
	 */
	private long				lastUpdatedTime	= System.currentTimeMillis();

	private ImageView		headerImg;

	/**
	 * Minimum milliseconds between those redraws, so a stream of progress messages causes at most
	 * about one notifyDataSetChanged per second.
	 */
	private static final int	UPDATE_GAP				= 1000;

	private int							mLastY						= 0;

	/**
	 * Next page number to request; page 1 (or a pull refresh) clears the list and refills the
	 * header.
	 */
	private int							page							= 1;

	private ScrollView	mScrollView;

	/**
	 * All games loaded so far, in arrival order and without duplicates; this same list object is
	 * handed to the adapter, so it is cleared and refilled in place, never replaced.
	 */
	private ArrayList<ProductDetail>	gameList					= new ArrayList<ProductDetail>(
																							20);

	private ProductService		productService;

	private RankAdapter				adapter;

	private String						uid;

	private LinearLayout			loadingMore, loadingMoreBottom, loadingError;

	private ListView					mSpecialListView;

	/**
	 * Counts ACTION_MOVE events since the last ACTION_UP, so a plain tap without dragging never
	 * triggers loading more.
	 */
	private int								moveCount;

	private DownLoadStauts		status;

	private DownLoadManagerInfo	info;

	/**
	 * When isPullRefresh is set, the next successful result replaces the list as page 1 does;
	 * mNoMoreData keeps the "nomore" flag of the last result.
	 */
	private boolean				isPullRefresh, mNoMoreData;
	/** 应用在首页详情页中的点击下载位置 */
	private String						mDownloadClickPath;
	private ImageFetcher			mImageFetcher, mHeaderFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_page_detail);
		// initData must run first because it sets uid and the helpers used by the handler.
		initData();
		initView();
		// Created before the request so it exists when onSuccess builds the adapter and loads the
		// header image.
		mImageFetcher = Utils.getImageFetcher(this, 640, 240,
																					R.drawable.loading_bg);
		// If the intent had no extras, finish() has already been called but this request still
		// runs, with a null uid.
		MarketAPI.getSpecialPageDetail(this, this, page, uid);
		isLoading = true;
	}

	private void initView() {
		((TextView) findViewById(R.id.title_txt)).setText(R.string.special_pages);
		findViewById(R.id.back_icon).setOnClickListener(this);
		findViewById(R.id.mserch).setOnClickListener(this);
		findViewById(R.id.download_manager).setOnClickListener(this);

		introduce = (TextView) findViewById(R.id.introduce);

		title = (TextView) findViewById(R.id.title);

		headerImg = (ImageView) findViewById(R.id.header_img);

		mSpecialListView = (ListView) findViewById(R.id.specialPagelist);
		loadingMore = (LinearLayout) findViewById(R.id.loading_more);
		loadingMoreBottom = (LinearLayout) findViewById(R.id.loading_foot);
		findViewById(R.id.reload).setOnClickListener(this);
		loadingError = (LinearLayout) findViewById(R.id.loading_error);

		mSpecialListView.setOnItemClickListener(this);

		mScrollView = (ScrollView) findViewById(R.id.special_scroll);
		mScrollView.setOnTouchListener(this);
	}

	private void initData() {
		Intent intent = getIntent();
		mDownloadClickPath = intent.getStringExtra("download_click_path");
		// An absent click path becomes an empty string, so later concatenation and comparisons
		// never see null.
		if (mDownloadClickPath == null){
			mDownloadClickPath = "";
		}
		Bundle bundle = intent.getExtras();
		// The helpers below are only created when extras exist; otherwise the activity closes
		// itself.
		if (bundle != null && !bundle.isEmpty()) {
			uid = bundle.getString("uid");
			dataEngine = DataEngine.getInstance();
			session = Session.get(mContext);
			status = new DownLoadStauts();
			info = new DownLoadManagerInfo();
			productService = ProductService.getInstance(mContext);
		} else {
			finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows so download state changed while the screen was hidden shows up; the adapter
		// stays null until the first non-empty load.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unpauses queued image work but makes running fetches stop early and writes the cache
		// out; onResume turns early exit off again.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_icon:// 返回键
			finish();
			break;
		case R.id.download_manager:// 下载管理
			MobclickAgent.onEvent(this, "download_list_action", "top_bar");
			UmsAgent.onEvent(this, "download_list_action", "top_bar");
			Intent intent = new Intent(this,
																 DownloadListActivity.class);
			startActivity(intent);
			break;
		case R.id.mserch:// 搜索框
			MobclickAgent.onEvent(this, "search_action", "top_bar");
			UmsAgent.onEvent(this, "search_action", "top_bar");
			Intent searchIntent = new Intent(this, MySearchGameActivity.class);
			startActivity(searchIntent);
			break;
		// Retries the same page after a failure, since page is only advanced on success.
		case R.id.reload:
			loadingError.setVisibility(View.GONE);
			loadingMoreBottom.setVisibility(View.GONE);
			MarketAPI.getSpecialPageDetail(this, this, page, uid);
			break;
		}
	}
	
	/**
	 * Skips empty URLs and missing views; the view is tagged with the 640x240 scaled URL before
	 * the fetch starts.
	 */
	private void loadImage(String imgUrl, ImageView imageView) {
		if (!StringUtils.isEmpty(imgUrl) && imageView != null) {
			imgUrl = StringUtils.getScaledImageUrl(imgUrl, 640, 240);
			imageView.setTag(imgUrl);
			
			mImageFetcher.loadImage(imgUrl, imageView, 6);
		}
	}

	/* 获取专题列表数据 */
	@Override
	public void onSuccess(int method, Object obj) {
		loadingMore.setVisibility(View.GONE);
		loadingMoreBottom.setVisibility(View.GONE);

		@SuppressWarnings("unchecked")
		HashMap<String, Object> result = (HashMap<String, Object>) obj;
		// The result map carries a "nomore" flag and the "specialpage" object.
		mNoMoreData = (Boolean) result.get("nomore");
		SpecialPage sp = (SpecialPage) result.get("specialpage");
		if (sp != null) {

			// Only the first page (or a refresh) resets the list and fills the header text and
			// banner.
			if (isPullRefresh || page == 1) {
				gameList.clear();

				// set header data
				introduce.setText(sp.getIntroduce());

				title.setText(sp.getTitle());

				loadImage(sp.getBigImageUrl(), headerImg);
			}
			if (sp.getGameList() != null && !sp.getGameList().isEmpty()) {
				List<ProductDetail> productData = sp.getGameList();
				for (ProductDetail spbean : productData) {
					// Duplicates are detected with ProductDetail equality and null entries are
					// dropped, so a game repeated on page 2 is not shown twice.
					if (!gameList.contains(spbean) && spbean != null) {
						gameList.add(spbean);
					}
				}
				// The adapter is built once, on the first non-empty page, with the handler so its
				// rows can post download messages; later pages only notify it.
				if (adapter == null) {
					adapter = new RankAdapter(this, gameList, handler,
																	 mSpecialListView, mDownloadClickPath, mImageFetcher);
					adapter.isRankPage = true;
					mSpecialListView.setAdapter(adapter);
					// The vertical offset is 0, so the scroll view moves back to the top once the
					// first rows appear.
					mScrollView.smoothScrollTo(720, 0);
				}
				adapter.notifyDataSetChanged();
				// The list sits inside a ScrollView, so its height is set to fit every row;
				// onTouch relies on that full height to detect the bottom.
				Utility.setListViewHeightBasedOnChildren(mSpecialListView);
				isLoading = false;
				isPullRefresh = false;
				page++;
			} else {
				// An empty page leaves page and isLoading unchanged.
				Toast.makeText(this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onError(int method, int statusCode) {
		// The error panel with its reload button appears only when nothing has loaded yet; later
		// failures just clear the flags so the next drag to the bottom retries the same page.
		if (gameList != null && gameList.size() == 0) {
			loadingError.setVisibility(View.VISIBLE);
			loadingMoreBottom.setVisibility(View.GONE);
		}
		isLoading = false;
		isPullRefresh = false;
	}
	private Handler	handler					= new Handler() {

																public void handleMessage(android.os.Message msg) {
																	switch (msg.what) {
																	// A download at position finished: the row is set to
																	// full progress, its stored status becomes 1 for
																	// that package and file id, the download status is
																	// queried and the list refreshed.
																	case 3:// 更新进度
																		final int finishedPos = msg.getData()
																												.getInt("position");
																		Log.i("other", "-------------------------"
																										+ finishedPos);
																		final long finishedFileId = msg.getData()
																															.getLong("file");
																		Log.i("anzhuan", "---------" + finishedFileId);
																		gameList.get(finishedPos).setMaxProgress(100);
																		gameList.get(finishedPos).setProgress(100);
																		/** 更改数据库中的状态 */
																		status.setPostion(finishedPos);
																		status.setStatus(1);
																		status.setPackage_name(gameList.get(finishedPos)
																																	 .getPackageName());
																		status.setFilenameid(finishedFileId);
																		productService.update(status);
																		/** 开始查询下载状态 */
																		dataEngine.queryDownloadStatus(finishedFileId,
																																	 mContext);
																		adapter.refreshListData(gameList);
																		break;
																	case 2:
																		int newpos = msg.getData().getInt(
																																			"position");
																		// Redraws only when the position lies in the visible
																		// range, first visible to first visible plus child
																		// count; with first visible 4 and 6 children,
																		// positions 4 through 10 qualify.
																		if (newpos >= mSpecialListView
																										.getFirstVisiblePosition()
																				&& newpos <= mSpecialListView
																												.getFirstVisiblePosition()
																												+ mSpecialListView
																														.getChildCount()) {
																			if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_GAP) {
																				adapter.notifyDataSetChanged();
																				lastUpdatedTime = System	.currentTimeMillis();
																			}
																		}
																		break;
																	case 5: // 查询下载状态
																		long fileId = msg.getData().getLong("fileId");
																		dataEngine.queryDownloadStatus(fileId,
																																	 mContext);
																		break;
																	// Installation looks the file id up in the database
																	// on a worker thread, through installApk.
																	case 8: // 安装app

																		int position = msg.getData()
																											.getInt("position");
																		installApk(position); // 安装apk
																		break;
																	// Posted by the download thread of case 1; marks the
																	// package as downloading in the session.
																	case 6: // 成功启动APK下载
																		int successPos = msg.getData().getInt("position");
																		session.addDownloadingApp(gameList.get(successPos).getPackageName());
																		break;
																	// Starts a download for the row at position; without
																	// mounted external storage only a toast is shown.
																	case 1:
																		final int pos = msg.getData().getInt("position");
																		final ProductDetail p = gameList.get(pos);
																		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
																		   // Enqueueing and the database writes run off the
																		   // handler's thread, on the game read here and on
																		   // records of their own.
																		   new Thread() {
																			
																			@Override
																			public void run() {																				
																				DownLoadManagerInfo info = new DownLoadManagerInfo();
																				DownLoadStauts status = new DownLoadStauts();
																				// Message 6 is posted before enqueueing, so the
																				// session records the package as downloading even
																				// while the enqueue is still running.
																				Message msg = Message.obtain();
																				msg.what = 6;
																				Bundle b = new Bundle();
																				b.putInt("position", pos);
																				msg.setData(b);
																				handler.sendMessage(msg);
																				
																				mDownloadManager = getDownloadManagerFromInt();
																				String url = p.getFilePath() + "?type=" + mDownloadClickPath;
																				Uri srcUri = Uri.parse(getFinalUrl(url));
																				DownloadManager.Request request = new DownloadManager.Request(srcUri);
																				request.setDestinationInExternalPublicDir(
																																	 "/calbedor/game", 
																																	 "/");
																				//显示下载通知
																				request.setTitle(p.getName());
																				//开始下载，返回下载文件fileId。
																				long fileid = mDownloadManager.enqueue(mContext, request,p.getPid());
																				//保存下载文件信息
																				info.setFilenameid(fileid);
																				info.setUrl(p.getIconUrl());
																				info.setPackage_name(p.getPackageName());
																				info.setItemName(p.getName());
																				productService.saveDownloadManager(info);
																				//保存下载按钮状态
																				if (request.getFileUri() != null) {
																					// The stored file path is the request's destination
																					// path followed by the last segment of the source
																					// URL.
																					status.setFilePath(request.getFileUri().getPath()
																													   + srcUri.getLastPathSegment());
																				}
																				status.setPackage_name(p.getPackageName());
																				status.setUrl(p.getFilePath());
																				// Status 0 marks a started download; case 3 later
																				// sets 1 for the same file id.
																				status.setStatus(0);
																				status.setPostion(pos);
																				status.setFilenameid(fileid);
																				productService.save(status);																				
																		    }
																	   }.start();
																   } else {
																	   Toast.makeText(
																			          mContext,
																			          mContext.getResources()
																								.getString(R.string.no_sdcard),
																								Toast.LENGTH_LONG).show();
																   } 
													}
												}
												};

	/**
	 * Reads the file id saved for the row's package and queries its download status, on a worker
	 * thread so the database lookup stays off the main thread.
	 */
	private void installApk(final int position) {
		new Thread(new Runnable() {
			@Override
			public void run() {			    
				String pkg = gameList.get(position).getPackageName();
				long fileId = productService.findNameId(pkg);
				
				dataEngine.queryDownloadStatus(fileId, mContext);
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the game's preload page with its product id and the detail-level click path;
		// without network only a toast is shown.
		if (position <= gameList.size()) {
			if (HttpUtils.isNetworkAvailable(mContext)) {
				Intent intent = new Intent(mContext,
																	 PreloadActivity.class);
				intent.putExtra("productUid", gameList.get(position).getPid());
				intent.putExtra("download_click_path", getNextDownloadPath());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext,
											 R.string.no_net_msg,
										   Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Maps the four known entry paths to their game-detail forms, e.g. "speciallist_download"
	 * becomes "speciallist_gamedetail_download"; an empty or unknown path gives "".
	 */
	private String getNextDownloadPath(){
		String downloadPath = ""; 
		if (!StringUtils.isEmpty(mDownloadClickPath)) {
			if ("speciallist_download".equals(mDownloadClickPath)) {
				downloadPath = "speciallist_gamedetail_download";
			} else if ("greatestgame_speciallist_download".equals(mDownloadClickPath)){
				downloadPath = "greatestgame_speciallist_gamedetail_download";
			} else if ("msgpush_speciallist_download".equals(mDownloadClickPath)) {
				downloadPath = "msgpush_speciallist_gamedetail_download";
			} else if ("leftfragment_classics_download".equals(mDownloadClickPath)) {
				downloadPath = "leftfragment_classics_gamedetail_download";
			}
		}
		return downloadPath;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			moveCount++;
		}
		// Only a release after at least one move counts; moveCount is reset either way for the
		// next gesture.
		if (event.getAction() == MotionEvent.ACTION_UP && moveCount > 0) {
			moveCount = 0;
			ScrollView scroller = (ScrollView) v;
			View view = scroller.getChildAt(0);
			// Bottom is reached when content height is at most scrollY plus viewport height, e.g.
			// content 2000, viewport 800 and scrollY 1200 gives 2000 <= 2000 and loads the next
			// page.
			if ((view.getMeasuredHeight() <= (scroller.getScrollY() + scroller.getHeight()))) {
				if (!isLoading) {
					isLoading = true;
					MarketAPI.getSpecialPageDetail(this, this, page, uid);
					loadingMoreBottom.setVisibility(View.VISIBLE);
				}
			}
		}
		// Returning false lets the ScrollView still handle the event and scroll normally.
		return false;
	}

}
