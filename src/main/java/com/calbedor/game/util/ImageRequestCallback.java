/*
 * Reports image request results: a reason code with its data on success, or an error code on
 * failure.
 */
package com.calbedor.game.util;

public interface ImageRequestCallback {
	public static final int ERR_DOWNLOAD_FAILED = -1;

	public static final int REQUEST_GETAVATAR = 0;

	public void getImageSuccess(int reason, Object data);

	public void getImageFailed(int reason, int errCode);
}
