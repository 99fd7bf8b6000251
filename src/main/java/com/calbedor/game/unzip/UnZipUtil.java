/*
 * Starts UnZipService for a downloaded zip, passing its URL and download id under the extra keys
 * the service reads.
 */
package com.calbedor.game.unzip;

import android.content.Context;
import android.content.Intent;

public class UnZipUtil {

	public static void unZipFileToInstall(String fileUrl,Context context, long downloadId) {
		Intent intent = new Intent(context, UnZipService.class);
		intent.putExtra("fileurl", fileUrl);
		intent.putExtra("downloadid", downloadId);
		context.startService(intent);
	}
}
