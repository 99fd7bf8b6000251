/*
 * Callback taking the total size and bytes extracted so far.
 */
package com.calbedor.game.unzip;

public interface UnzipProgressListener {
	void run(long totalSize,long progress);
}
