/*
 * Builds the list of installed games and marks those for which a game library holds a newer
 * version. If no library version is stored, onCreate first seeds the library table from the
 * bundled raw JSON. It then asks the server whether the stored version is current, fetches the
 * library from that version or from "0", merges it into the database and compares each installed
 * game against it. Results go into static fields read elsewhere, the update count is also saved in
 * preferences, and SCAN_GAME_COMPLETED is broadcast before the service stops itself. When a
 * request fails, it falls back to the local database instead.
 */
package com.calbedor.game;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.calbedor.game.conn.ApiAsyncTask;
import com.calbedor.game.conn.MarketAPI;
import com.calbedor.game.db.ProductService;
import com.calbedor.game.modle.GameDetail;
import com.calbedor.game.modle.MyGameDetail;
import com.calbedor.game.page.Utils;
import com.calbedor.game.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGameService extends Service implements ApiAsyncTask.ApiRequestListener,Observer {
	
	private static final String TAG = "MyGameService";
	private Context mContext;
	/**
	 * Version sent when the library check reports false, so the whole library is requested.
	 */
	private String INIT_VERSION = "0";
	private Session session;
	private PackageManager pm;
	private ApplicationInfo appInfo;
	private ProductService db;
	/**
	 * Static, so the value outlives this service. It holds package names with a newer library
	 * version, is cleared when each result is handled, and updateCount counts its entries.
	 */
	public static List<String> canUpdatePackage = new ArrayList<String>();
	/**
	 * Static and never cleared here. Games are added only when the list does not already contain
	 * them, as judged by GameDetail.equals.
	 */
	public static List<GameDetail> gameDetailList = new ArrayList<GameDetail>();
	public static String SCAN_GAME_COMPLETED = "android.calbedor.mygame_completed";
	public static int updateCount;
	private SharedPreferences sp;
	private String oldverison;  //数据库版本号
	private String mApkVersion;
	/**
	 * Set true at the end of both the success path and the error path, just before the broadcast.
	 */
	public static boolean scanFinished = false;
	public static int knowAppCount;
	/**
	 * Created with the service on the main thread, so posted work runs there.
	 */
	private Handler handler = new Handler();
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		sp = getSharedPreferences("config", MODE_PRIVATE);
		db = ProductService.getInstance(this);
		oldverison = sp.getString("versiondath", "");
		// An empty stored version means the raw seed has not been loaded yet. Seeding runs on a
		// background thread, and startRequest is posted back to the main thread so that it runs
		// only after seeding has finished.
		if(TextUtils.isEmpty(oldverison)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadDataFromRaw();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							startRequest();
						}
					});
				}
			}).start();
		}else {
			startRequest();
		}
	}
	
	private void startRequest() {
		// Read again because loadDataFromRaw may just have written a new versiondath.
		oldverison = sp.getString("versiondath","");
		mApkVersion = sp.getString("mApkVersion","");
		String versionNum = "";
		try {
			versionNum = Utils.getClientVersion(MyGameService.this);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Stores the current client version under mApkVersion when it differs; versionNum stays ""
		// if the lookup fails.
		if(!versionNum.equals(mApkVersion)){
			  sp.edit().putString("mApkVersion",versionNum).commit();
		};
		knowAppCount = db.getKnownGameCount();
		
		// session and pm are assigned right after the request is issued, and both callbacks read
		// them.
		MarketAPI.checkGameLibraryStatus(this, this, oldverison, knowAppCount);
		session = Session.get(this);
		session.addObserver(this);
		pm = getPackageManager();
	}

	@Override
	public void update(Observable observable, Object data) {	
		
	}
	
	@Override
	public void onSuccess(int method, Object obj) {
		if(method == MarketAPI.ACTION_CHECK_LIBRARY){
			boolean checkResult = (Boolean)obj;
			if(checkResult){
				MarketAPI.getAllMyGame(this, this,oldverison);
			}else {
				MarketAPI.getAllMyGame(this, this,INIT_VERSION);
			}
		}else if(method == MarketAPI.ACTION_CHECK_MYGAME){	
			updateCount = 0;
			canUpdatePackage.clear();
			final MyGameDetail myGameDetail = (MyGameDetail)obj;
			new Thread(new Runnable() {				
				@Override
				public void run() {
					handleList(myGameDetail);	
					MyGameService.scanFinished = true;
					sendBroadcast();
					stopSelf();
				}
			}).start();
		}
	}
	
	 
	@Override
	public void onError(int method, int statusCode) {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				updateCount = 0;
				canUpdatePackage.clear();
				List<String> allPackageNamefromDB = db.findAllGamePackageName();
				//如果数据库没有，从Session中取出游戏列表
				if(allPackageNamefromDB.size()==0){
					loadDataFromRaw();
					List<GameDetail> myGames = session.getAllGames(mContext);
					Iterator<GameDetail> iterator = myGames.iterator();
					while(iterator.hasNext()){
						GameDetail gameDetail = iterator.next();
						// Only installed packages are handled, and each one sits in its own try,
						// so a failing package is skipped alone.
						if(session.getInstalledApps().contains(gameDetail.getPackagerName())){
							try {
								appInfo = pm.getApplicationInfo(gameDetail.getPackagerName(),PackageManager.GET_META_DATA);//APP包配置信息			
								gameDetail.setName(pm.getApplicationLabel(appInfo).toString());
								gameDetail.setDrawable(pm.getApplicationIcon(appInfo));
								String versionName = pm.getPackageInfo(gameDetail.getPackagerName(), 0).versionName;
								// When isBigger(library version, installed version) is true, the
								// status is "1" and the package is counted once. Otherwise the
								// status is "0".
								if(StringUtils.isBigger(gameDetail.getVerison(), versionName)) {
									gameDetail.setStatus("1");
									if(!canUpdatePackage.contains(gameDetail.packagerName)){
										canUpdatePackage.add(gameDetail.packagerName);	
										updateCount++;
									}						
								} else {
									gameDetail.setStatus("0");
								}
								// Updates the my-game row when one exists for the package name,
								// and inserts it otherwise.
								if(db.isExistInMyGame(gameDetail.getPackagerName())>0){
									db.updateMyGame(gameDetail);
								}else {
									db.saveMyGame(gameDetail);
								}
								if (!gameDetailList.contains(gameDetail)) {
									gameDetailList.add(gameDetail);
								}
								
								// The count is stored after every game, so the saved value follows
								// the scan as it goes.
								SharedPreferences.Editor editor = sp.edit();
								editor.putInt("updateCount", updateCount);
								editor.commit();
							} catch (Exception e) {	
								e.printStackTrace();
							}												
						}
					}

				}else{
					List<String> packageNames = db.findAllMyGame("");			
					for(String packageName:packageNames) {
						try {								
							GameDetail gameDetail = new GameDetail();
							appInfo = pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
							gameDetail.setName(pm.getApplicationLabel(appInfo).toString());
							gameDetail.setDrawable(pm.getApplicationIcon(appInfo));
							gameDetail.setPackagerName(packageName);
							if(!gameDetailList.contains(gameDetail)){
								gameDetailList.add(gameDetail);
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				MyGameService.scanFinished = true;
				sendBroadcast();
				stopSelf();
			}
		}).start();
		
	}
	
	/*处理游戏板块*/
	@SuppressWarnings("deprecation")
	private void handleList(MyGameDetail  myGameDetail) {
		//更新版本号			
		String veriondath = myGameDetail.getDateverison();
		
		// A null version merges nothing, leaving the counters at the zeros that onSuccess set.
		if(veriondath!=null){
			//控制是否重新保存一次
			List<String> allPackageNamefromDB = db.findAllGamePackageName();
			// An empty library table is reseeded from raw, and the names are read again so that
			// the merge below picks update or insert correctly.
			if(allPackageNamefromDB.size()==0){
				loadDataFromRaw();
				allPackageNamefromDB = db.findAllGamePackageName();
			}
			// The new version is stored before merging, so the next library check sends it.
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("versiondath", veriondath);
			editor.commit();
			List<GameDetail> gameDetails = myGameDetail.getMygameDetailList();
			Iterator<GameDetail> iterator = gameDetails.iterator();
			while (iterator.hasNext()) {
				GameDetail gameDetail = iterator.next();
				// Existing packages are updated and new ones are inserted.
				if (allPackageNamefromDB.contains(gameDetail.getPackagerName())) {
					db.updateAllGamesFromLibrary(gameDetail);
				} else {
					db.saveAllGamesFromLibrary(gameDetail);
				}
			}
	
			// Each installed game from the session gets the same version comparison and my-game
			// update as on the error path.
			List<GameDetail> myGames = session.getAllGames(this);
			Iterator<GameDetail> myGameIterator = myGames.iterator();
			while (myGameIterator.hasNext()) {
				GameDetail gameDetail = myGameIterator.next();
				if (session.getInstalledApps().contains(
						gameDetail.getPackagerName())) {
					try {
						appInfo = pm.getApplicationInfo(gameDetail.getPackagerName(),
								PackageManager.GET_META_DATA);// APP包配置信息
						gameDetail.setName(pm.getApplicationLabel(appInfo)
								.toString());
						gameDetail.setDrawable(pm.getApplicationIcon(appInfo));
						String versionName = pm.getPackageInfo(
								gameDetail.getPackagerName(), 0).versionName;
						if (StringUtils.isBigger(gameDetail.getVerison(), versionName)) {
							gameDetail.setStatus("1");
							if(!canUpdatePackage.contains(gameDetail.packagerName)){
								canUpdatePackage.add(gameDetail.packagerName);	
								updateCount++;
							}		
						} else {
							gameDetail.setStatus("0");
						}
						if(db.isExistInMyGame(gameDetail.getPackagerName())>0){
							db.updateMyGame(gameDetail);
						}else{
							db.saveMyGame(gameDetail);
						}
						if (!gameDetailList.contains(gameDetail)) {
							gameDetailList.add(gameDetail);	
						}
						
						editor = sp.edit();
						editor.putInt("updateCount", updateCount);
						editor.commit();
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Expects an object with a "version" string and a "data" array whose items carry "v", "p" and
	 * "dl". The version is stored first. A missing key throws, ending the loop while rows already
	 * saved remain, and every row is inserted rather than updated.
	 */
	private void saveMyGame(String libData){	
		if(!TextUtils.isEmpty(libData)){
			try {
				JSONObject obj = new JSONObject(libData);				
				if(obj!=null){
					String dateVersion = obj.getString("version");
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("versiondath", dateVersion);
					editor.commit();
					JSONArray jsonArray = obj.getJSONArray("data");
					int iSize = jsonArray.length();
					for (int i=0;i<iSize;i++)
					{
						GameDetail gameDetail = new GameDetail();
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						gameDetail.setVerison(jsonObj.getString("v"));
						gameDetail.setPackagerName(jsonObj.getString("p"));
						gameDetail.setUrl(jsonObj.getString("dl"));
						db.saveAllGamesFromLibrary(gameDetail);
					}		
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sizes the buffer from available(), fills it with one read and decodes it as UTF-8. Any
	 * exception is logged and nothing is saved.
	 */
	private void loadDataFromRaw() {
		try {
			InputStream in = getResources().openRawResource(R.raw.json);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			String res = EncodingUtils.getString(buffer, "UTF-8");
			in.close();
			if(!TextUtils.isEmpty(res)){
				saveMyGame(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends SCAN_GAME_COMPLETED through the application context, flagged as coming from the
	 * background.
	 */
	private void sendBroadcast() {
		Intent intent = new Intent();
		intent.setAction(SCAN_GAME_COMPLETED);
		intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
		mContext.sendBroadcast(intent);
		
	}

}
