/*
 * Static helpers: a plain HTTP GET that returns the body as text, a bitmap download, enqueueing an
 * APK with the platform DownloadManager, reading the app's own version name, and converting dp to
 * pixels. Most of them catch errors and return null instead of throwing.
 */
package com.calbedor.game.page;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Utils 
{
	/**
	 * Returns null on any failure. Each line read gets the system line separator appended, so a
	 * non-empty body ends with one.
	 */
	public static String get(String urlString)
	{
		String result = null;
		String line = null;
		BufferedReader in = null;
		try{
			URL myurl = new URL(urlString);
			HttpURLConnection conn=(HttpURLConnection) myurl.openConnection();
			
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			
			
			conn.connect();
			InputStream is = conn.getInputStream();
			
			in=new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer("");
			String NL= System.getProperty("line.separator");
			
			while( (line=in.readLine())!=null  )
			{
				sb.append(line+NL);
			}
			in.close();
			result = sb.toString();
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(in != null){
			  try{
			    in.close();
			  }catch(IOException ex){
				  ex.printStackTrace();
			  }
			}
		}
		return result;
	}

	/**
	 * Returns null when the connection fails or the stream can't be decoded as an image.
	 */
	public static Bitmap getIcon(String iconUrl){
		URL url = null;
		Bitmap bm = null;
		try { 
			url = new URL(iconUrl); 
			URLConnection conn = url.openConnection();
			conn.connect();
			
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is,8192);
			bm = BitmapFactory.decodeStream(bis);
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * The file name is the URL from its last "/" on, slash included: ".../a/game.apk" gives
	 * "/game.apk", saved under the app's external "download" folder. The MIME type comes from the
	 * URL's extension and may be null for an unknown one. Returns the download id.
	 */
	public static long downloadApk(Context context, String apkUrl) {
        DownloadManager dlm = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        Uri resource = Uri.parse(apkUrl);
        DownloadManager.Request request = new DownloadManager.Request(resource);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
                .getFileExtensionFromUrl(apkUrl));
        request.setMimeType(mimeString);

        // 是否在下载界面中显示
        request.setVisibleInDownloadsUi(true);
        // 设置下载之后的文件保存路径
        request.setDestinationInExternalFilesDir(context, "download", apkUrl
                .substring(apkUrl.lastIndexOf("/")));

        return dlm.enqueue(request);
    }
	
	//获取客户端的版本号
	public static String getClientVersion(Context context)  throws PackageManager.NameNotFoundException{
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(context
				.getPackageName(), 0);
		return packInfo.versionName;
	}

	   // 单位转换
    public static int convertDipWithPx(Context context, int dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f * (dip >= 0 ? 1 : -1));
    }

}
