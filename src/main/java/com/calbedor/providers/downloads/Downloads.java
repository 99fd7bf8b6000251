package com.calbedor.providers.downloads;

import android.net.Uri;

/**
 * The downloads table (DownloadProvider). Columns: _id, uri, _data (the file), title,
 * notificationpackage, product_uid, status (raw: 190 pending, 192 running, 198 unzipping,
 * 200 done, an HTTP or error code of 400 and up when failed), total_bytes, current_bytes, lastmod.
 */
public final class Downloads {
	/**
	 * DownloadProvider ignores the path; only the authority picks the provider.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.calbedor.providers.downloads/my_downloads");
}
