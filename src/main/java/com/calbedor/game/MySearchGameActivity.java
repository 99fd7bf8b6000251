/*
 * Game search screen: it shows hot search words from the market API in a grid, runs keyword
 * searches, and lists the results page by page with download controls on each row. Typed or tapped
 * keywords are Base64-encoded and URL-encoded into word, then sent with page through
 * MarketAPI.getSeach. The answers come back through onSuccess, which appends to rankList, or
 * through onError, which shows an error panel. When the list comes to rest, it asks for the next
 * page until a short page arrives. Handler messages that carry a position in rankList start
 * DownloadManager downloads on a worker thread, and ProductService records their state.
 */
package com.calbedor.game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.ImageFetcher;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.game.modle.DownLoadManagerInfo;
import com.calbedor.game.modle.DownLoadStauts;
import com.calbedor.game.modle.ProductDetail;
import com.calbedor.game.page.DataEngine;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.widget.RankAdapter;
import com.calbedor.game.widget.SearchHotWordsAdapter;
import com.calbedor.providers.DownloadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MySearchGameActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private LinearLayout loadingMore, loadingMoreBottom, loadingError;
	private TextView loadMsg;
	/**
	 * Set once a page returns fewer than 20 results, which stops scroll-triggered requests; each
	 * typed search or button search resets it.
	 */
	private boolean mNoMoreData = false;
	/**
	 * Next page number to request. It starts at 1, each typed or button search resets it to 1, and
	 * it moves forward only when a non-empty page is merged.
	 */
	private int page = 1;
	/**
	 * Number of results covered by the merged pages (page times 20 at merge time); it is only
	 * printed.
	 */
	private int count = 0;
	private ListView listView;
	/**
	 * Rows shown by the result adapter, which holds this same list, so rows are cleared or
	 * appended here and the adapter is then notified; handler messages index into it by position.
	 */
	private ArrayList<ProductDetail> rankList = new ArrayList<ProductDetail>();
	private RankAdapter adapter;
	/**
	 * Time of the last progress-driven redraw, compared against UPDATE_GAP milliseconds.
	 */
	private long lastUpdatedTime = 0;
	private static final int UPDATE_GAP = 1000;
	private DownloadManager mDownloadManager;
	private Session session;
	private DataEngine dataEngine;
	/**
	 * Status record reused by every finished-download message instead of a new one per download.
	 */
	private DownLoadStauts stauts;
	private DownLoadManagerInfo info;
	private ProductService productService;
	private GridView mHotWordsGridView;
	private EditText serchword;
	private SearchHotWordsAdapter mHotwordsAdapter;
	private ArrayList<String> mSearchHotWords;
	private static final long INPUTMETHOD_SHOW_DELAY_TIME = 400;
	private Timer mTimer;
	/**
	 * Time of the last accepted search. The Enter key and the search button share it, so of two
	 * searches within 500 ms only the first goes out.
	 */
	private long mTime;
	private ImageFetcher mImageFetcher;
	/**
	 * Set when a hot word is tapped and never cleared here, so later searches also get the
	 * hot-word tags from getDownloadPath and getDetailPath.
	 */
	private boolean isDownloadFromHotwords;
	/** The encoded keyword of the current search, sent again for its next pages. */
	private String word;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seach_activity);
		initData();
		initView();
		// Hot words are requested at once; the full-screen spinner shown next stays until
		// onSuccess or onError hides it.
		MarketAPI.getSearchHotWords(this, this);
		loadingMore.setVisibility(View.VISIBLE);
	}

	private void initData() {
		mSearchHotWords = new ArrayList<String>();
		session = Session.get(this);
		stauts = new DownLoadStauts();
		info = new DownLoadManagerInfo();
		productService = ProductService.getInstance(this);
		dataEngine = DataEngine.getInstance();
		dataEngine.init(this, mDownloadManager);
		// Thumbnails load at 96 by 96 with a square placeholder; the lifecycle methods below
		// pause, flush and close this fetcher.
		mImageFetcher = Utils.getImageFetcher(this, 96, 96, R.drawable.banner_loading_square);
	}

	private void initView() {
		findViewById(R.id.mbckhome).setOnClickListener(this);
		findViewById(R.id.mserch_button).setOnClickListener(this);
		mHotWordsGridView = (GridView) findViewById(R.id.hotwords_gridview);
		// A transparent selector, so tapped hot words show no highlight.
		mHotWordsGridView.setSelector(new ColorDrawable(0));
		mHotWordsGridView.setOnItemClickListener(this);
		serchword = (EditText) findViewById(R.id.serchword);
		serchword.setOnKeyListener(mOnKeyListener);
		loadingMore = (LinearLayout) findViewById(R.id.loading_more);
		loadingMoreBottom = (LinearLayout) findViewById(R.id.loading_more_bottom);
		loadingError = (LinearLayout) findViewById(R.id.loading_error);
		loadMsg = (TextView) findViewById(R.id.load_msg);

		listView = (ListView) findViewById(R.id.rank_list);
		listView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);

		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	@Override
	protected void onResume() {
		mImageFetcher.setExitTasksEarly(false);
		// Redraws the rows from rankList, which handler messages may have changed while the screen
		// was hidden.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// Pending image loads may stop early and the cache is written out while hidden; onResume
		// clears the early-exit flag again.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	private void showSoftKeyboard() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, INPUTMETHOD_SHOW_DELAY_TIME);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int method, Object obj) {
		Log.i("other", "onSuccess");
		if (MarketAPI.ACTION_SEARCH == method) {
			listView.setVisibility(View.VISIBLE);
			loadingMore.setVisibility(View.GONE);
			loadingMoreBottom.setVisibility(View.GONE);
			mHotWordsGridView.setVisibility(View.GONE);
			List<ProductDetail> ranks = (List<ProductDetail>) obj;

			if (null != ranks && ranks.size() > 0) {
				handleList(ranks);

				// The adapter is built on the first non-empty page around rankList, this handler
				// and the download tag; later pages only notify it.
				if (null == adapter) {
					adapter = new RankAdapter(this, rankList, handler, listView, getDownloadPath(), mImageFetcher);
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			} else if (rankList.size() == 0) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
				loadingError.setVisibility(View.VISIBLE);
				loadMsg.setText(getResources().getString(R.string.no_relative_game));
			}
		} else if (MarketAPI.ACTION_GET_SEARCHHOTWORDS == method) {
			loadingMore.setVisibility(View.GONE);
			// The grid adapter is built once around the first hot-word list received.
			mSearchHotWords = (ArrayList<String>) obj;
			if (mHotwordsAdapter == null) {
				mHotwordsAdapter = new SearchHotWordsAdapter(this, mSearchHotWords);
				mHotWordsGridView.setAdapter(mHotwordsAdapter);
			}
			mHotwordsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Merges one page into rankList and advances paging; each new product starts with its show
	 * state GONE and not loading, and a product already present by equals is skipped. Example: a
	 * first page of 20 sets count 20 and page 2; a second page of 7 sets count 40, page 3 and
	 * mNoMoreData. The argument must be an ArrayList for the cast.
	 */
	private void handleList(List<ProductDetail> comments) {
		ArrayList<ProductDetail> tmpList = (ArrayList<ProductDetail>) comments;

		if (null != tmpList && tmpList.size() > 0) {
			count = page * 20;
			page = page + 1;
			Log.i("other", page + "----------------");
			for (ProductDetail product : tmpList) {
				product.setShow(View.GONE);
				product.loading = false;
				if (!rankList.contains(product))
					rankList.add(product);
			}
		}
		if (tmpList != null && tmpList.size() < 20) {
			mNoMoreData = true;
		}
	}

	@Override
	public void onError(int method, int statusCode) {
		// Any failed request, hot words or search, empties the list and swaps every spinner for
		// the load-error panel; paging state is kept.
		rankList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		loadingError.setVisibility(View.VISIBLE);
		loadingMoreBottom.setVisibility(View.GONE);
		loadingMore.setVisibility(View.GONE);
		loadMsg.setText(getResources().getString(R.string.load_error));
	}

	/**
	 * Dispatches on msg.what. Cases 1, 2, 3, 6 and 8 read a list position from the data bundle;
	 * case 3 also reads a download id under file, and case 5 reads one under fileId.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final int pos = msg.getData().getInt("position");
				final ProductDetail item = rankList.get(pos);
				// Downloads need mounted external storage; otherwise only a toast appears.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					new Thread() {
						public void run() {
							// Message 6 goes out first, so the session marks the package as
							// downloading on the main thread before the enqueue finishes.
							Message msg = Message.obtain();
							msg.what = 6;

							Bundle bundle = new Bundle();
							bundle.putInt("position", pos);
							msg.setData(bundle);
							handler.sendMessage(msg);
							DownLoadStauts stauts = new DownLoadStauts();
							DownLoadManagerInfo info = new DownLoadManagerInfo();
							stauts.setPackage_name(item.getPackageName());
							stauts.setUrl(item.getFilePath());
							stauts.setStatus(0);
							stauts.setPostion(pos);
							// A status row with status 0 is stored before enqueueing and saved
							// again below once the download id and file path are known.
							productService.save(stauts);

							mDownloadManager = getDownloadManagerFromInt();
							// The type query parameter carries this search's getDownloadPath tag.
							String url = item.getFilePath() + "?type=" + getDownloadPath();
							final Uri srcUri = Uri.parse(getFinalUrl(url));
							DownloadManager.Request request = new DownloadManager.Request(srcUri);
							request.setDestinationInExternalPublicDir("/calbedor/game", "/");
							request.setTitle(item.getName());
							long fileid = mDownloadManager.enqueue(MySearchGameActivity.this, request, item.getPid());
							info.setFilenameid(fileid);
							info.setUrl(item.getIconUrl());
							info.setPackage_name(item.getPackageName());
							info.setItemName(item.getName());
							productService.saveDownloadManager(info);
							// The file path is recorded only when the request reports a
							// destination URI; it joins that path with the last segment of the
							// source URL.
							if (request.getFileUri() != null) {
								stauts.setFilePath(request.getFileUri().getPath() + srcUri.getLastPathSegment());
							}
							stauts.setPackage_name(item.getPackageName());
							stauts.setUrl(item.getFilePath());
							stauts.setStatus(0);
							stauts.setPostion(pos);
							stauts.setFilenameid(fileid);
							productService.save(stauts);
						}
					}.start();

				} else
					Toast.makeText(MySearchGameActivity.this, getResources().getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();

				break;

			case 2:
				final int position = msg.getData().getInt("position");
				ProductDetail info = rankList.get(position);
				// Only refresh visible rows, and at most once per UPDATE_GAP
				if (info.loading && position >= listView.getFirstVisiblePosition() && position <= (listView.getFirstVisiblePosition() + listView.getChildCount())) {
					// Example: after a redraw at 0 ms, a message at 600 ms is dropped and one at
					// 1200 ms redraws and resets the clock.
					if (System.currentTimeMillis() - lastUpdatedTime > UPDATE_GAP) {
						adapter.notifyDataSetChanged();
						lastUpdatedTime = System.currentTimeMillis();
					}
				}

				break;

			case 3:
				final int finishedPosition = msg.getData().getInt("position");
				Log.i("other", "-------------------------" + finishedPosition);
				final long downloadId = msg.getData().getLong("file");
				Log.i("anzhuan", "---------" + downloadId);
				// Marks the row done at 100 of 100 and stores status 1 with the download id in the
				// shared stauts record, then lets DataEngine check the finished download.
				rankList.get(finishedPosition).setMaxProgress(100);
				rankList.get(finishedPosition).setProgress(100);
				stauts.setPostion(finishedPosition);
				stauts.setStatus(1);
				stauts.setPackage_name(rankList.get(finishedPosition).getPackageName());
				stauts.setFilenameid(downloadId);
				productService.update(stauts);

				dataEngine.queryDownloadStatus(downloadId, MySearchGameActivity.this.mContext);

				adapter.refreshListData(rankList);
				break;

			case 5:
				// Only asks DataEngine about the given download; no row changes.
				long fileId = msg.getData().getLong("fileId");
				dataEngine.queryDownloadStatus(fileId, MySearchGameActivity.this.mContext);
				break;
			case 6:
				int downloadingPosition = msg.getData().getInt("position");
				// Records the row's package with the session as downloading.
				session.addDownloadingApp(rankList.get(downloadingPosition).getPackageName());
				break;
			case 8:
				int installPosition = msg.getData().getInt("position");
				installApk(installPosition);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Looks up the stored download id for the row's package off the main thread and passes it to
	 * DataEngine.queryDownloadStatus, the same call a finished download triggers.
	 */
	private void installApk(final int position) {
		new Thread(new Runnable() {
			public void run() {
				String packageName = rankList.get(position).getPackageName();
				long downloadId = productService.findNameId(packageName);
				dataEngine.queryDownloadStatus(downloadId, mContext);
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 3 gets a dialog, a progress dialog with a wait message; any other id returns
		// null.
		Dialog dialog = null;
		switch (id) {
		case 3: {
			ProgressDialog wait_pd = new ProgressDialog(this);
			dialog = wait_pd;
			wait_pd.setMessage("搜索中,请稍候...");
			break;
		}

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Tag naming the list a download started from; it goes into the download URL's type parameter
	 * and to the result adapter, and the hot-word variant applies once isDownloadFromHotwords is
	 * set.
	 */
	private String getDownloadPath() {
		String downloadPath = "searchlist_download";
		if (isDownloadFromHotwords) {
			downloadPath = "hotwods_searchlist_download";
		}
		return downloadPath;
	}

	/**
	 * Matching tag given to PreloadActivity as download_click_path when a result row opens the
	 * detail screen.
	 */
	private String getDetailPath() {
		String detailPath = "searchlist_gamedetail_download";
		if (isDownloadFromHotwords) {
			detailPath = "hotwods_searchlist_gamedetail_download";
		}
		return detailPath;
	}

	private View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter arrives on both key down and key up, and the 500 ms check drops the second.
			// Example: key down at 0 ms starts a search, and key up at 120 ms returns true without
			// searching.
			if (KeyEvent.KEYCODE_ENTER == keyCode) {
				String keyword = serchword.getText().toString();
				if (!TextUtils.isEmpty(keyword)) {
					if (System.currentTimeMillis() - mTime >= 500) {
						mTime = System.currentTimeMillis();
					} else {
						return true;
					}
					try {
						// A typed search restarts paging and clears the list before page 1 is
						// requested; unlike the search button it does not check the network or
						// hide the keyboard.
						page = 1;
						mNoMoreData = false;
						// The keyword is sent Base64-encoded, then URL-encoded
						byte[] bytes = keyword.getBytes();
						// Uses the standard Base64 alphabet, while getSearchResult uses the
						// URL-safe one; URL encoding then escapes any plus or slash.
						bytes = Base64.encode(bytes, Base64.NO_WRAP);
						word = URLEncoder.encode(new String(bytes), "utf-8");
						rankList.clear();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						MarketAPI.getSeach(MySearchGameActivity.this, MySearchGameActivity.this, page, word);
						loadingMore.setVisibility(View.VISIBLE);
						loadingError.setVisibility(View.GONE);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Enter is consumed even with an empty keyword, so it never reaches the text
				// field.
				return true;
			}
			return false;
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Handles taps on both the result list and the hot-word grid, telling them apart by the id
		// of the tapped item view.
		if (view.getId() == R.id.gv1_1) {
			Intent intent = new Intent(this, PreloadActivity.class);
			intent.putExtra("productUid", rankList.get(position).getPid());
			intent.putExtra("download_click_path", getDetailPath());
			startActivity(intent);
		} else if (view.getId() == R.id.hotword_ll) {
			// A hot word fills the search box and searches for it, then swaps the grid for the
			// result list.
			isDownloadFromHotwords = true;
			serchword.setText(mSearchHotWords.get(position));
			getSearchResult(mSearchHotWords.get(position));
			mHotWordsGridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println("count = " + count);
		// Every idle scroll asks for the current page of the same keyword until a short page sets
		// mNoMoreData; while a page loads its bottom spinner shows and no second request goes out.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !mNoMoreData && loadingMoreBottom.getVisibility() != View.VISIBLE) {
			// onSuccess and onError hide this spinner again, which lets the next idle scroll send
			// a request.
			loadingMoreBottom.setVisibility(View.VISIBLE);
			MarketAPI.getSeach(MySearchGameActivity.this, MySearchGameActivity.this, page, word);
		}
	}

	/**
	 * Opens the system package installer for the APK at path; NEW_TASK lets it start apart from
	 * this activity's task.
	 */
	public void install(String path) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.parse(path);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Hides the keyboard before finishing so it does not stay open over the previous screen.
		case R.id.mbckhome:
			hideKeyboard();
			finish();
			break;
		case R.id.mserch_button:
			try {
				// Same 500 ms guard as the Enter key, sharing mTime, so a tap right after Enter is
				// ignored.
				if (System.currentTimeMillis() - mTime >= 500) {
					mTime = System.currentTimeMillis();
				} else {
					return;
				}
				if (!HttpUtils.isNetworkAvailable(mContext)) {
					Toast.makeText(mContext, R.string.no_net_msg, Toast.LENGTH_SHORT).show();
					return;
				}
				String keyword = serchword.getText().toString();
				if (!TextUtils.isEmpty(keyword)) {
					// Paging restarts and the list clears before getSearchResult sends page 1.
					page = 1;
					mNoMoreData = false;
					rankList.clear();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					getSearchResult(keyword);
					hideKeyboard();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window's own token, so that it also works when no view has focus.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Encodes keyword as URL-safe Base64 without line breaks and URL-encodes it into word, which
	 * later pages reuse, then requests the current page. The full-screen spinner shows even if
	 * encoding fails.
	 */
	private void getSearchResult(String keyword) {
		try {
			byte[] bytes = keyword.getBytes();
			bytes = Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
			word = URLEncoder.encode(new String(bytes), "utf-8");
			MarketAPI.getSeach(MySearchGameActivity.this, MySearchGameActivity.this, page, word);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		loadingMore.setVisibility(View.VISIBLE);
		loadingError.setVisibility(View.GONE);
	}
}
