/*
 * Runs a background polling loop that fetches push messages as a JSON array, stores each message
 * whose pid is not yet recorded, and posts a notification for it. onStartCommand prepares the
 * notification manager, the "config" preferences, the last stored pid and the list of known pids,
 * and then starts a worker thread. The worker asks the history address once and waits as many
 * minutes as the array had entries, or 60 minutes when there were none. After that it polls the
 * current address once an hour while flag stays true. Tapping a notification opens a screen chosen
 * by the prefix of the message's uid.
 */
package com.calbedor.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.calbedor.game.activity.SpecialPageActivity;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.Messager;
import com.calbedor.game.util.HttpUtils;
import com.calbedor.game.util.SharedPreferencesUtils;
import com.calbedor.game.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgPushService extends Service {
	private static final String TAG = "MsgPushService";
	private String newestdocid = "";
	/**
	 * Integer division gives 660000; the value is handed to HttpUtils as the request timeout for
	 * both addresses.
	 */
	private int timeout = 1980000/3;	
	/**
	 * Seeded in onStartCommand and pre-incremented before each notification; the same value is
	 * used as the notification id and as the PendingIntent request code.
	 */
	private int mNotifacationid;

	private NotificationManager mNotificationManager = null;
	/**
	 * The worker loop runs while this is true; onDestroy clears it, and the loop sees the change
	 * only at its next pass, after any current sleep.
	 */
	private boolean flag = true;
	private Thread mythread;
	private String pushurl = "";
	private SharedPreferences set_prefs;
	boolean autopost;
	/**
	 * Zero means the history list has not been fetched yet; it is incremented once after that
	 * fetch, so every later pass takes the hourly branch.
	 */
	private int count = 0;
	
	Messager messager;
	ProductService productService;
	
	private KeleApp appdata;
	//重点字段，就是这个用来标识sevrvice是否加载完毕
	private boolean isLoading;
	
	/**
	 * Pids already handled; loaded from the database only when still null and appended by
	 * paseJson. While it is null, paseJson skips every message.
	 */
	List<String> messagerPid;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// nextInt(100) yields 0..99 and is scaled by startId, e.g. 7 * 3 = 21, so the first
		// notification from this start uses id 22.
		mNotifacationid = new Random().nextInt(100) * startId;
		Log.i(TAG, "-------------------------onStartCommand=");
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		set_prefs = getSharedPreferences("config", MODE_PRIVATE);
		appdata = (KeleApp)getApplicationContext();
		// Pid of the last array entry from the previous run; paseJson compares it against each new
		// pid before notifying.
		newestdocid = set_prefs.getString("newestdocid", "");
		
		//查询消息数据库数据		
		productService = ProductService.getInstance(this);
		// The list is loaded only once per service instance. Today's yyyyMMdd string is read as an
		// integer and reduced by one before being passed to deleteMessage, and only then are the
		// remaining pids read.
		if(messagerPid==null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateInterg = sdf.format(new Date());		
		    Integer date = Integer.valueOf(dateInterg)-1;
			productService.deleteMessage(date);
			messagerPid= productService.findMessger();
		}		
		//异步线程处理下次消息推送
		mythread = new Thread(new DownloadDataThreadHandler());
		mythread.start();
		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return START_REDELIVER_INTENT;
	}

	class DownloadDataThreadHandler implements Runnable {

		@Override
		public void run() {
			String now = "http://cloud.pushhost.example/api/gamecenter/push/now";
			String history = "http://cloud.pushhost.example/api/gamecenter/push/history";
			// A level of "0" becomes the path segment "l1/", and any other value v becomes "v/".
			// The segment is inserted right after the gamecenter/ part of both addresses, e.g.
			// "l2" gives .../gamecenter/l2/push/now.
			String modeLevel = SharedPreferencesUtils.getModeLevel(MsgPushService.this);
			if("0".equals(modeLevel)){
				modeLevel = "l1/";
			}else{
				modeLevel = modeLevel + "/";
			}
			now = now.replace("http://cloud.pushhost.example/api/gamecenter/", "http://cloud.pushhost.example/api/gamecenter/"+modeLevel);
			history = history.replace("http://cloud.pushhost.example/api/gamecenter/", "http://cloud.pushhost.example/api/gamecenter/"+modeLevel);
			while (MsgPushService.this.flag) {
				// The setting is read again on every pass. When it is off, nothing is fetched and
				// the loop checks again after 180000 ms, which is three minutes.
				autopost = set_prefs.getBoolean("autopost",true);
				Log.i(TAG, "-------------------------autopost=" + autopost);
				if (!autopost) {
					try {
						Thread.sleep(180000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				String rst = null;
				int msgCount = 0;
				if (count == 0) {
					// setLoading(true) is set before the request and paseJson clears it. If the
					// flag is already set, this pass does nothing and the loop comes straight
					// back.
					if(!isLoading()){
						setLoading(true);
						Log.i(TAG, "-------------------------history=");
						rst = HttpUtils.getResponseFromGetUrlForPUSH(history,timeout,MsgPushService.this);
						msgCount = paseJson(rst);
						count++;
						// A count of zero comes from a null, empty or unparsable response or an
						// empty array, and it is replaced by 60. So 5 entries give a 5-minute wait
						// and none give a 60-minute wait.
						if (msgCount == 0) {
							msgCount = 60;
						}
						try {
							Thread.sleep(60000L * msgCount);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.i(TAG, "-------------------------now=");
					rst = HttpUtils.getResponseFromGetUrlForPUSH(now,timeout,MsgPushService.this);
					paseJson(rst);
					try {
						// 3600000 ms is one hour between current polls.
						Thread.sleep(3600000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Returns the array length, counting entries skipped as known, or 0 for null, empty or
		 * unparsable input. It clears the loading flag first, so the history guard is released
		 * even when the fetch failed.
		 */
		private int paseJson(String jsonobj) {
			setLoading(false);
			Log.i(TAG, "-------------------------jsonobj=" + jsonobj);
			int result = 0;
			if (jsonobj == null || jsonobj.equals("")) {
				return result;
			}
			try {
				JSONArray jsonarray = new JSONArray(jsonobj);
				if (jsonarray != null && jsonarray.length() > 0) {
					for (int index = 0; index < jsonarray.length(); index++) {
						JSONObject obj = (JSONObject) jsonarray.get(index);						
						if (obj == null)
							continue;
						// A missing key throws JSONException, which ends the whole loop. The
						// result then stays 0 and newestdocid is not saved.
						String pid = obj.getString("pid");
						String content = obj.getString("msg");
						String uid = obj.getString("uid");
						
						//如果没在数据库中找到,捕获成功
						if(messagerPid == null ||  messagerPid.contains(pid) ){
							continue;
						}
						
						// The pid is recorded in memory and saved with today's yyyyMMdd integer
						// before any notification is shown.
						messagerPid.add(pid);
						messager = new Messager();	
						messager.setPid(pid);	
						
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
						String dateInterg = sdf.format(new Date());		
					    Integer date = Integer.valueOf(dateInterg);
						messager.setDate(date);
						
						productService.saveMessage(messager);
						
						String tickerText = content;
						String contentTitle = getResources().getString(R.string.app_name);
						String contentText = content;
						int resId = R.drawable.notice_icon;
						// The setting is checked again for each message. When it is on, the worker
						// sleeps 60000 ms after each new message, which spaces the notifications
						// one minute apart.
						autopost = set_prefs.getBoolean("autopost",true);
						if (autopost) {							
							// The notification is skipped when the pid equals the last one shown.
							if (!newestdocid.equals(pid)) {
								newestdocid = pid;
								showNotification(uid, tickerText, contentTitle,
										contentText, ++mNotifacationid, resId,pid);
							}
							try {
								Thread.sleep(60000);
							} catch (InterruptedException e) {
							}
						}
						// The pid of the last array entry becomes newestdocid even if that entry
						// was skipped as known.
						if (index == jsonarray.length() - 1) {
							newestdocid = pid;
						}
					}
					// The last pid is persisted once, after the whole array has been handled.
					set_prefs.edit()
							.putString("newestdocid", newestdocid).commit();
					result = jsonarray.length();
				}
			} catch (JSONException e) {
			}
			return result;
		}

	}

	/**
	 * Builds a sound-playing, auto-cancelling notification. Because id is used as both the
	 * PendingIntent request code and the notification id, each id keeps its own intent, and
	 * FLAG_UPDATE_CURRENT replaces the extras if an id is reused.
	 */
	private void showNotification(String uid, String tickerText,
			String contentTitle, String contentText, int id, int resId, String pid) {
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.notice_icon;
		Intent destintent = null;

		// An empty uid or an unknown prefix opens SlidingActivity with PUSH=true. "GM_" opens
		// PreloadActivity with productUid, and "SG_" opens SpecialPageActivity with uid.
		if (StringUtils.isEmpty(uid)) {
			destintent = new Intent(this, SlidingActivity.class);
			destintent.putExtra("PUSH", true);
		} else if (uid.startsWith("GM_")) {
			destintent = new Intent(this, PreloadActivity.class);
			destintent.putExtra("download_click_path", "msgpush_gamedetail_download");
			destintent.putExtra("productUid", uid);
		} else if (uid.startsWith("SG_")) {
			destintent = new Intent(this, SpecialPageActivity.class);
			destintent.putExtra("download_click_path", "msgpush_speciallist_download");
			destintent.putExtra("uid", uid);
		} else {
			destintent = new Intent(this, SlidingActivity.class);
			destintent.putExtra("PUSH", true);
		}
		destintent.putExtra("push", "push");
		// NEW_TASK is needed because the activity is started from a service rather than an
		// activity; CLEAR_TOP brings an existing instance to the front.
		destintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				destintent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);			 
		
		mNotificationManager.notify(id, notification);
	}

	@Override
	public void onDestroy() {
		// Clearing flag stops the worker loop, and the service then asks to be started again.
		flag = false;
		setLoading(false);
		Intent intent = new Intent(this, MsgPushService.class);
		startService(intent);
	}

	/**
	 * Posts a single type=android parameter through HttpUtils and returns the response string.
	 */
	private String getPushServerURL() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "android"));
		return HttpUtils.getResponseFromPostUrlForPUSH(params, "",
				MsgPushService.this);
	}
	
	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
		
}
