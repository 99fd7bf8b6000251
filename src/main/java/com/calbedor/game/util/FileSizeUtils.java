/*
 * Singleton helper that sums the bytes in a file tree and formats a byte count in 1024-based units
 * with two decimals.
 */
package com.calbedor.game.util;

import java.io.File;
import java.text.DecimalFormat;

public class FileSizeUtils {
	private static final FileSizeUtils INSTANCE = new FileSizeUtils();

	public static FileSizeUtils getInstance() {
		return INSTANCE;
	}

	/** 文件或目录(含子目录)的字节数 */
	public long getFileSize(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or an unreadable directory, which ends the
		// recursion with that entry's own length.
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFileSize(child);
		}
		return size;
	}

	public String formetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			// For example, 1536 bytes is below 1048576, so 1536 / 1024 prints as 1.50KB.
			return df.format(size / 1024d) + "KB";
		} else if (size < 1073741824) {
			return df.format(size / 1048576d) + "MB";
		}
		return df.format(size / 1073741824d) + "GB";
	}
}
