/*
 * Fetches a URL over a direct HTTP connection, writes the body under the APK download folder and
 * posts the saved path to a Handler. Failures are only logged.
 */
package com.calbedor.game.util;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public class DownloadUtil {
	/**
	 * Downloads url (blocking) into FileUtils.APK_PATH; when done, handler gets what 0 with the
	 * file's path.
	 */
	public static void load(String url, Handler handler) {
		HttpURLConnection conn = null;
		File file = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status outside 200–299 is raised as an IOException so that the one catch below
			// handles it. For example, 404 / 100 gives 4.
			if (conn.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The name is taken from the final URL's path after any followed redirect, so
			// .../files/game.apk gives game.apk. An empty path or a bare "/" gives no name, and
			// update.apk is used instead.
			String name = new File(conn.getURL().getPath()).getName();
			new File(FileUtils.APK_PATH).mkdirs();
			file = new File(FileUtils.APK_PATH, name.length() == 0 ? "update.apk" : name);
			OutputStream out = new FileOutputStream(file);
			try {
				HttpUtils.copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			// The message is sent only after a complete write. On failure nothing is posted, so
			// the handler never hears of it.
			handler.obtainMessage(0, file.getAbsolutePath()).sendToTarget();
		} catch (IOException e) {
			Log.e("DownloadUtil", "download failed: " + e.getMessage());
			// file is non-null only once a name was chosen, so a partly written file is removed.
			if (file != null) {
				file.delete();
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
