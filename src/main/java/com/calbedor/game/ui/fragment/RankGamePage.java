/*
 * Shows a paged ranking list of games in a pull-to-refresh list and lets the user open a game's
 * detail page or download it. MarketAPI.getRankList fetches one page per call, and the result
 * comes back through onSuccess or onError, which append rows, advance mPage and clear the loading
 * flags. Scrolling onto the footer requests the next page, while pulling down resets to page 1 and
 * replaces the list. Download and progress events arrive as messages on the handler, which starts
 * downloads on worker threads, records them through ProductService and refreshes the visible rows.
 * mRankList is shared by the adapter, the handler and those threads, and the positions in the
 * messages index into it.
 */
package com.calbedor.game.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.page.MyInstallInterface;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.PullToRefreshListView;
import com.calbedor.game.widget.RankAdapter;
import com.calbedor.providers.DownloadManager;

import java.util.ArrayList;

public class RankGamePage extends Fragment implements View.OnClickListener,
		ApiAsyncTask.ApiRequestListener, AdapterView.OnItemClickListener, MyInstallInterface, AbsListView.OnScrollListener {

	private static final String TAG = "RankGamePage";
	/**
	 * Message code the handler treats as a finished page load, taking the same steps as the tail
	 * of onSuccess.
	 */
	private static final int DATA_REQUEST_SUCCESS = 7;
	private BaseActivity mBaseActivity;
	public RankAdapter mRankAdapter;
	private PullToRefreshListView mGamelistView;
	private LinearLayout mLoadingMore_ll, mLoadingMoreBottom_ll,
			mLoadingError_ll;
	private ImageView mReloadImageView;
	private ArrayList<ProductDetail> mRankList;
	private View mFooterView;
	private TextView mFootMore_tv;
	private ProgressBar mFootProgress;
	private Session mSession;
	private ProductService mProductService;
	private DownLoadManagerInfo mDownloadManagerinfo;
	private DownLoadStauts mDownloadStauts;
	private DownloadManager mDownloadManager;
	private DataEngine mDataEngine;
	private View mRankGamePageView;
	/**
	 * Minimum time in milliseconds between two progress-driven adapter refreshes in handler case
	 * 2.
	 */
	private static final int UPDATE_GAP = 1000;
	/**
	 * The context must be a BaseActivity or the cast throws; the layout is inflated once here, so
	 * every onCreateView returns this same view instance.
	 */
	public RankGamePage(Context context) {
		mBaseActivity = (BaseActivity) context;
		mRankGamePageView = View.inflate(context, R.layout.rank_game_page, null);
	}
	/**
	 * Next page to request; it starts at 1, a pull refresh sets it back to 1, and handleData
	 * raises it after each successful page.
	 */
	private int mPage = 1;
	private boolean mNoMoreData;
	private long mLastUpdatedTime = 0;
	private boolean mIsInitialized = false;
	/**
	 * True while a page request is in flight, so scrolling cannot start a second request for the
	 * same page.
	 */
	private boolean mIsLoading = false;
	/**
	 * Set only by a pull refresh, so that handleData clears the old rows before adding the new
	 * page instead of appending to them.
	 */
	private boolean mIsPullRefresh = false;
	 private ImageFetcher mImageFetcher;
	public View getContentView() {
		return mRankGamePageView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("ViewPageFragment", "--------RankGamePage--onCreateView-");
		return mRankGamePageView;
	}
	
	/**
	 * Redraws the rows from the current mRankList without fetching anything.
	 */
	public void refreshData() {
		if (mRankAdapter !=null) {
			mRankAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("ViewPageFragment", "--------RankGamePage--onActivityCreated-");
		super.onActivityCreated(savedInstanceState);

		// The fragment keeps its view across re-creation, so this guard makes setup and the first
		// request happen only once. initData must run before initView and the adapter, because the
		// adapter takes mRankList and mImageFetcher, and mGamelistView is only found in initView.
		if (!mIsInitialized) {
			initData();
			initView();
			mRankAdapter = new RankAdapter(mBaseActivity, mRankList, handler,
					mGamelistView, "ranklist_download",mImageFetcher);
			mRankAdapter.isRankPage=true;
			mGamelistView.setAdapter(mRankAdapter);
			MarketAPI.getRankList(mBaseActivity, RankGamePage.this, mPage);
			// Marked as loading right after the first request so an early scroll does not request
			// page 1 a second time.
			mIsLoading = true;
			mIsInitialized = true;
		}
	}

	private void initData() {
		mSession = Session.get(mBaseActivity);
		mDownloadStauts = new DownLoadStauts();
		mDownloadManagerinfo = new DownLoadManagerInfo();
		mRankList = new ArrayList<ProductDetail>();
		mProductService = ProductService.getInstance(mBaseActivity);
		mDataEngine  = DataEngine.getInstance();
		mDataEngine.init(mBaseActivity, mDownloadManager);
		// Thumbnails are fetched at 96 by 96 pixels, with banner_loading_square shown until an
		// image arrives.
		mImageFetcher=Utils.getImageFetcher(mBaseActivity,96,96,R.drawable.banner_loading_square);
	}

	private void initView() {
		mGamelistView = (PullToRefreshListView) mRankGamePageView.findViewById(R.id.rank_list);

		mLoadingMore_ll = (LinearLayout) mRankGamePageView.findViewById(R.id.loading_more);
		mLoadingMoreBottom_ll = (LinearLayout) mRankGamePageView
				.findViewById(R.id.loading_more_bottom);
		mReloadImageView = (ImageView) mRankGamePageView.findViewById(R.id.reload);
		mReloadImageView.setOnClickListener(this);
		mLoadingError_ll = (LinearLayout) mRankGamePageView.findViewById(R.id.loading_error);

		// The footer is inflated here but only attached in onScrollStateChanged, once at least 20
		// rows exist and more pages may follow.
		mFooterView = mBaseActivity.getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		mFootMore_tv = (TextView) mFooterView.findViewById(R.id.listview_foot_more);
		mFootProgress = (ProgressBar) mFooterView.findViewById(R.id.listview_foot_progress);

		mGamelistView.setOnItemClickListener(this);
		mGamelistView.setOnScrollListener(this);
		mGamelistView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Without a network the spinner is closed at once and the current rows are left
				// untouched.
				if (HttpUtils.isNetworkAvailable(mBaseActivity)) {
					mIsPullRefresh = true;
					mNoMoreData = false;
					mPage = 1;
					
					MarketAPI.getRankList(mBaseActivity, RankGamePage.this, mPage);
				}else{
					mGamelistView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Lets the fetcher run tasks again, then redraws the rows so images skipped while paused get
	 * loaded.
	 */
	public void imageFethcerResume() {
		if (mImageFetcher != null) {
			mImageFetcher.setExitTasksEarly(false);
			if (mRankAdapter != null) {
				mRankAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Stops image tasks early and writes pending cache entries out, leaving the cache open so
	 * imageFethcerResume can continue with it.
	 */
	public void imageFethcerPause() {
		if (mImageFetcher != null) {
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}
	
	public void imageFethcerDestroy() {
		if (mImageFetcher != null) {
			mImageFetcher.closeCache();
		}
	}
	/**
	 * Created on the thread that builds the fragment, so messages sent from the worker threads
	 * below are handled on that thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// "position" is an index into mRankList; its row is read before the thread starts,
				// so the thread reads a fixed row.
				final int pos = msg.getData().getInt("position");
				// Downloads need mounted external storage; otherwise only a toast is shown and
				// nothing is queued.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					final ProductDetail p = mRankList.get(pos);
					new Thread() {
						@Override
						public void run() {
							DownLoadManagerInfo info = new DownLoadManagerInfo();
							DownLoadStauts stauts = new DownLoadStauts();
							// Sent back to this handler before the download is queued, so case 6
							// records the package as downloading on the handler's thread.
							Message msg = Message.obtain();
							msg.what = 6;
							Bundle b = new Bundle();
							b.putInt("position", pos);
							msg.setData(b);

							handler.sendMessage(msg);

							mDownloadManager = mBaseActivity
									.getDownloadManagerFromInt();

							String url = p.getFilePath()
									+ "?type=ranklist_download";

							Uri srcUri = Uri.parse(BaseActivity
									.getFinalUrl(url));
							DownloadManager.Request request = new DownloadManager.Request(
									srcUri);
							// Downloads are stored under the public external directory
							// "/calbedor/game".
							request.setDestinationInExternalPublicDir(
									"/calbedor/game", "/");
							request.setTitle(p.getName());
							// The returned id links the download to both database records below
							// and is later passed to queryDownloadStatus.
							long fileid = mDownloadManager.enqueue(
									mBaseActivity, request,
									p.getPid());

							info.setFilenameid(fileid);
							info.setUrl(p
									.getIconUrl());
							info.setPackage_name(p.getPackageName());
							info.setItemName(p.getName());
							mProductService
									.saveDownloadManager(info);
							// A file path is stored only when the request has a file URI; it joins
							// that URI's path with the last segment of the source URI.
							if (request.getFileUri() != null) {
								stauts
										.setFilePath(request.getFileUri()
												.getPath()
												+ srcUri.getLastPathSegment());
							}
							stauts.setPackage_name(p
									.getPackageName());

							stauts.setUrl(p
									.getFilePath());
							// Status 0 marks a queued download; case 3 later rewrites the record
							// with status 1.
							stauts.setStatus(0);
							stauts.setPostion(pos);

							stauts.setFilenameid(fileid);
							mProductService.save(stauts);
						}
					}.start();
				} else {
					Toast.makeText(
							mBaseActivity,
							mBaseActivity.getResources().getString(
									R.string.no_sdcard), Toast.LENGTH_LONG)
							.show();

				}
				break;
			case 2:
				final int progressPos = msg.getData().getInt("position");
				// Refreshes only when the row is on screen and at least UPDATE_GAP has passed. For
				// example, with first visible position 10 and 8 children, positions 10 through 18
				// pass, and two updates 400 ms apart cause just one refresh.
				if (progressPos >= mGamelistView.getFirstVisiblePosition()
						&& progressPos <= (mGamelistView.getFirstVisiblePosition() + mGamelistView
								.getChildCount())
						&& (System.currentTimeMillis()-mLastUpdatedTime > UPDATE_GAP)) {
					mRankAdapter.notifyDataSetChanged();
					mLastUpdatedTime = System.currentTimeMillis();
				}
				break;
			case 3:
				final int finishedPos = msg.getData().getInt("position");
				Log.i("other", "-------------------------" + finishedPos);

				final long fileName = msg.getData().getLong("file");

				Log.i("anzhuan", "---------" + fileName);
				
					// Both values are set to 100 so the row shows a full bar regardless of the
					// last progress message.
					mRankList.get(finishedPos).setMaxProgress(100);
					mRankList.get(finishedPos).setProgress(100);
				
					// mDownloadStauts is one object reused for every finished download; its fields
					// are overwritten each time before update.
					mDownloadStauts.setPostion(finishedPos);
					mDownloadStauts.setStatus(1);
					mDownloadStauts.setPackage_name(mRankList.get(finishedPos)
							.getPackageName());
					mDownloadStauts.setFilenameid(fileName);
			
					mProductService.update(mDownloadStauts);

					mDataEngine.queryDownloadStatus(fileName,mBaseActivity);
					mRankAdapter.refreshListData(mRankList);
				
				break;
			case 5://自动安装
				long fileId = msg.getData().getLong("fileId");
				mDataEngine.queryDownloadStatus(fileId, mBaseActivity);
				break;
			case 6:
				int position = msg.getData().getInt("position");
				mSession.addDownloadingApp(mRankList.get(position)
						.getPackageName());
				break;

			case DATA_REQUEST_SUCCESS:
				mGamelistView.removeFooterView(mFooterView);
				mRankAdapter.notifyDataSetChanged();
				mIsLoading = false;
				mGamelistView.onRefreshComplete();
				mIsPullRefresh = false;
				break;
				
			case 8:
				int installPos = msg.getData().getInt("position");
				installApk(installPos);
				break;
			}
		}
	};
	

	/**
	 * Each install request runs on its own thread; the row's package name is used to look up the
	 * download id saved when the download was queued.
	 */
	private void installApk(int position){
		new Thread(new Runnable() {
			public void run() {
				String packageName = mRankList.get(position).getPackageName();
				long downloadId = mProductService.findNameId(packageName);
				// 此方法运行在子线程中，安装中便于下载管理器回调
				mDataEngine.queryDownloadStatus(downloadId, mBaseActivity);
			}
		}).start();
	}
	
	
	@Override
	public void onClick(View v) {
        int id=v.getId();
        if (id == R.id.reload) {
        	mLoadingError_ll.setVisibility(View.GONE);
			mLoadingMoreBottom_ll.setVisibility(View.GONE);
			// Retries the same mPage that failed, since mPage only advances on success.
			MarketAPI.getRankList(mBaseActivity, RankGamePage.this, mPage);
		}

	}

	@Override
	public void onSuccess(int method, Object obj) {
		Log.i("other", "onSuccess");
		mLoadingMore_ll.setVisibility(View.GONE);
		mLoadingMoreBottom_ll.setVisibility(View.GONE);

		// The cast assumes the API hands back a list of ProductDetail for this request; a null
		// result changes nothing but the loading panels.
		ArrayList<ProductDetail> newRanks = (ArrayList<ProductDetail>) obj;

		// An empty page ends loading and refreshing too; handleData takes it as the last one.
		if (newRanks != null) {
			handleData(newRanks);
			mGamelistView.removeFooterView(mFooterView);
			mRankAdapter.notifyDataSetChanged();
			mIsLoading = false;
			mGamelistView.onRefreshComplete();
			mIsPullRefresh = false;
		}

	}

	/**
	 * Increments mPage before checking the page, so after the first successful load the next
	 * request asks for page 2.
	 */
	private void handleData(ArrayList<ProductDetail> newRanks) {
		mPage++;
		if (mIsPullRefresh) {
			mRankList.clear();
		}
		mRankList.addAll(newRanks);

		// A page shorter than 20 items is taken as the last one. From then on mNoMoreData is
		// true and no further pages are requested.
		if (newRanks != null && newRanks.size() < 20) {
			mNoMoreData = true;
		}
	}

	private void addDataToRanklist(ArrayList<ProductDetail> newRanks) {
		if (newRanks != null && newRanks.size() > 0) {
			mPage++;
			Log.i("count", mPage + "-------count---------");
			if (mIsPullRefresh) {
				mRankList.clear();
			}
			for (ProductDetail spbean : newRanks) {

				if (!mRankList.contains(spbean)) {
					if (spbean != null) {
						
						mRankList.add(spbean);
					}
				}
			}
		}

		if (newRanks != null && newRanks.size() < 20) {
			mNoMoreData = true;
		}
	}

	/**
	 * The error panel appears only when nothing has been loaded yet; otherwise the loaded rows
	 * stay visible and only the loading state is reset.
	 */
	@Override
	public void onError(int method, int statusCode) {
		if (mRankList != null && mRankList.size() == 0) {
			mLoadingError_ll.setVisibility(View.VISIBLE);
			mLoadingMoreBottom_ll.setVisibility(View.GONE);
		}

		mIsLoading = false;
		mGamelistView.onRefreshComplete();
		mIsPullRefresh = false;
		mGamelistView.removeFooterView(mFooterView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position 0 and the footer open nothing; every other position is shifted down by one, so
		// list position 1 maps to mRankList index 0.
		if (position == 0 || view == mFooterView) {
			return;
		}

		position = position - 1;

		if (HttpUtils.isNetworkAvailable(mBaseActivity)) {
			Intent mIntent = new Intent(mBaseActivity, PreloadActivity.class);

			mIntent.putExtra("productUid", mRankList.get(position).getPid());
			mIntent.putExtra("download_click_path",
					"ranklist_gamedetail_download");
			mBaseActivity.startActivity(mIntent);

		} else {
			Toast.makeText(mBaseActivity, R.string.no_net_msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void install(String file) {
		// 安装
		Intent installintent = new Intent(Intent.ACTION_VIEW);
		installintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installintent.setDataAndType(Uri.parse(file),
				"application/vnd.android.package-archive");
		mBaseActivity.startActivity(installintent);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This fragment is the list's scroll listener, so both scroll callbacks pass the event to
		// the list first to keep its own scroll handling working.
		mGamelistView.onScrollStateChanged(view, scrollState);
		
		if (!mRankList.isEmpty()) {
			boolean scrollEnd = false;

			if ((mRankList.size() >= 20) && (!mNoMoreData)) {
				// Removing before adding keeps at most one footer on the list however often this
				// runs.
				mGamelistView.removeFooterView(mFooterView);
				mGamelistView.addFooterView(mFooterView);
			}

			try {
				// getPositionForView can fail, for example while the footer is detached, and any
				// exception simply leaves scrollEnd false.
				if (view.getPositionForView(mFooterView) == view
						.getLastVisiblePosition()) {
					scrollEnd = true;
				}
			} catch (Exception e) {

			}
			if (scrollEnd) {
				if (mFooterView.isShown()) {
					mFootMore_tv.setText(R.string.load_ing);
					mFootProgress.setVisibility(View.VISIBLE);
				}

				// A new page is requested only when none is in flight and the last page was full;
				// once mNoMoreData is set, the footer is removed instead.
				if (!mIsLoading && mNoMoreData == false) {
					if (HttpUtils.isNetworkAvailable(mBaseActivity)) {
						mIsLoading = true;
						MarketAPI.getRankList(mBaseActivity, RankGamePage.this,
								mPage);

					} else {
						Toast.makeText(mBaseActivity, R.string.no_net_msg,
								Toast.LENGTH_SHORT).show();
						mGamelistView.removeFooterView(mFooterView);
					}
				}else {
					if (mNoMoreData) {
						mGamelistView.removeFooterView(mFooterView);
					}
					
				}

			}

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mGamelistView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

}
