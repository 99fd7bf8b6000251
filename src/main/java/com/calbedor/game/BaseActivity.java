/*
 * Common base for the app's screens. On creation each activity adds itself to the application's
 * activity list, sets up analytics, fetches the shared product service and session, creates a
 * download manager and starts the download service; on destroy it removes itself again. Other code
 * can hook into resume and destroy through listener lists. Destroy listeners fire once, after
 * which both lists are dropped and later adds or removes do nothing. A static helper resolves
 * redirects of a download address.
 */
package com.calbedor.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.calbedor.game.db.ProductService;
import com.calbedor.game.loadimage.Utils;
import com.calbedor.providers.DownloadManager;
import com.calbedor.providers.downloads.DownloadService;
import com.calbedor.sdk.ana.UmsAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * This activity is the parent of all the activities in app. It contains the
 * code shared by all the activities in app.
 */
public class BaseActivity extends FragmentActivity {
	/**
	 * Cast from getApplication in onCreate; its activity list is kept in step by onCreate and
	 * onDestroy.
	 */
	protected KeleApp app;
	public DownloadManager mDownloadManager;
	/**
	 * Thread that ran onCreate; post compares against it to choose between running inline and
	 * posting.
	 */
	protected Thread mUiThread;
	protected ProductService db;
	protected Session mSession;
	protected boolean isDestroy = false;
	private ArrayList<DestroyListener> destroyListenerList = new ArrayList<BaseActivity.DestroyListener>();
	private ArrayList<ResumeListener> resumeListenerList = new ArrayList<BaseActivity.ResumeListener>();
	public boolean fromPush = false;

	/**
	 * Holds the application context, not this activity.
	 */
	protected Context mContext = null;
	protected boolean isOnCreated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.onError(this);
		this.app = (KeleApp) getApplication();
		// Registration happens before super.onCreate, and onDestroy removes the entry.
		this.app.activities.add(this);
		Utils.enableStrictMode();

		super.onCreate(savedInstanceState);
		Context appContext = getApplicationContext();
		db = ProductService.getInstance(this);
		mSession = Session.get(appContext);
		isOnCreated = true;
		mUiThread = Thread.currentThread();
		mContext = appContext;
		 mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());
		startDownloadService();
	}

	/**
	 * 启动ｄｏｗｎｌｏａｄ　ｓｅｒｖｉｃｅ
	 */
	private void startDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, DownloadService.class);
		startService(intent);

	}

	@Override
	public void setContentView(int id) {
		super.setContentView(id);
	}

	/**
	 * Recreates the manager lazily when the field is still null.
	 */
	public DownloadManager getDownloadManagerFromInt() {
		if (mDownloadManager == null)
			mDownloadManager = new DownloadManager(getContentResolver(),
					getPackageName());
		return mDownloadManager;
	}

	/**
	 * @描述：获取重定向后的真实下载地址
	 */
	public static String getFinalUrl(String currentUrl) {
		HttpContext mHttpContext = new BasicHttpContext();
		HttpClient httpClient = new DefaultHttpClient();
		HttpHead head = new HttpHead(currentUrl);
		try {
			head.setHeader(new BasicHeader("User-Agent", "ADM/CalbedorGameCenter"));
			HttpResponse resp = httpClient.execute(head, mHttpContext);
			if (resp.getStatusLine().getStatusCode() == 200) {
				// If redirected, update target URL.
				HttpUriRequest mHttpRequest = (HttpUriRequest) mHttpContext
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost) mHttpContext
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				return mHttpRequest.getURI().isAbsolute() ? mHttpRequest
						.getURI().toString() : (currentHost.toURI() + mHttpRequest
						.getURI());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return currentUrl;
	}

	public void resetTitle(String title, int right) {
	}

	/**
	 * Runs the task immediately when already on the thread that created this activity; otherwise
	 * hands it to runOnUiThread.
	 */
	public void post(Runnable runnable) {
		if (Thread.currentThread() != mUiThread) {
			runOnUiThread(runnable);
		} else {
			runnable.run();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Context appContext = getApplicationContext();
		// The session is fetched again on each resume as well as in onCreate.
		mSession = Session.get(appContext);

		Iterator<ResumeListener> iterator = resumeListenerList.iterator();
		while (iterator.hasNext()) {
			ResumeListener listener = iterator.next();
			listener.onResume();
		}
		UmsAgent.onResume(appContext);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {

		this.app.activities.remove(this);
		isDestroy = true;

		// 同时处理多个监听器
		if (null != destroyListenerList) {
			Iterator<DestroyListener> iterator = destroyListenerList.iterator();
			while (iterator.hasNext()) {
				DestroyListener listener = iterator.next();
				listener.onDestroy();
			}
			// Cleared after the listeners run, so each fires at most once and later add or remove
			// calls are no-ops.
			destroyListenerList = null;
		}

		// Dropping this list also turns addResumeListener and removeResumeListener into no-ops
		// after destroy.
		resumeListenerList = null;

		super.onDestroy();
	}

	/**
	 * 为当前activity注册一个销毁时的监听器
	 * 
	 * @param listener
	 */
	public void addDestroyListener(DestroyListener listener) {
		if (null != destroyListenerList) {
			this.destroyListenerList.add(listener);
		}
	}

	/**
	 * 为当前activity销毁一个销毁时的监听器
	 * 
	 * @param listener
	 */
	public void removeDestroyListener(DestroyListener listener) {
		if (null != destroyListenerList) {
			this.destroyListenerList.remove(listener);
		}
	}

	/**
	 * The fully qualified class name; getName already includes the package, e.g. "a.b.C".
	 */
	public String getClassName() {
		return this.getClass().getName();
	}

	/**
	 * 监听器：用于实现页面销毁时的一些操作
	 * 
	 */
	public interface DestroyListener {
		/**
		 * 当页面销毁时被调用
		 */
		public void onDestroy();
	}

	public void addResumeListener(ResumeListener listener) {
		if (null != resumeListenerList) {
			this.resumeListenerList.add(listener);
		}
	}

	public void removeResumeListener(ResumeListener listener) {
		if (null != resumeListenerList) {
			this.resumeListenerList.remove(listener);
		}
	}

	/**
	 * 监听器：用于实现页面重新加载时的一些操作
	 * 
	 */
	public interface ResumeListener {
		/**
		 * 当页面重新加载时被调用
		 */
		public void onResume();

	}

	/**
	 * 获取最外层的框架
	 * 
	 * @return
	 */
	public ViewGroup getRootFrameLayout() {
		// Polls for the decor view, sleeping 50 ms and calling itself again until the window has
		// created it; the call does not return before then.
		ViewGroup framlayout = (ViewGroup) getWindow().peekDecorView();
		if (framlayout == null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {

			}
			framlayout = getRootFrameLayout();
		}
		return framlayout;
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		UmsAgent.onPause(this);
		MobclickAgent.onPause(this);
	}

 
}
