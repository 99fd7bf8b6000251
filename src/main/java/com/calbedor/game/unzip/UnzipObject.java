/*
 * Two-field bean whose long download id stays 0 until setDownloadId is called.
 */
package com.calbedor.game.unzip;

/**
 * 一个待解压的数据包：zip 文件路径及其下载 id。
 */
public class UnzipObject {

	private String url;
	private long downloadId;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
}
