/*
 * Builds GET, form POST and multipart upload requests and sends all of them through one private
 * request method. That method writes any body, checks the status and decodes the reply. The reply
 * is decoded with the charset named in the response Content-Type when there is one, otherwise with
 * the fallback each caller passes. Request bodies and replies are buffered whole in memory.
 */
package com.calbedor.game.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HTTP requests with text answers, always direct (no proxy); any failure (exception, non-2xx)
 * gives null.
 */
public class HttpUtils {
	/**
	 * Timeout in ms for POST and upload, used both for connecting and for each read.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Captures the token after charset=, skipping one optional quote; text/html; charset="utf-8"
	 * yields utf-8.
	 */
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** GET; the answer is decoded by its declared charset, GBK when none is declared */
	public static String getResponseFromGetUrl4GBK(String url, int timeout, Context context) {
		return request(url, timeout, null, null, "GBK");
	}

	public static String getResponseFromGetUrlForPUSH(String url, int timeout, Context context) {
		return request(url, timeout, null, null, "UTF-8");
	}

	/** form POST (UTF-8) */
	public static String getResponseFromPostUrl(List<NameValuePair> params, String url, Context context) {
		try {
			// Pairs (a,1) and (b,2) become a=1&b=2. The catch covers getBytes, because request
			// itself returns null rather than throwing.
			return request(url, TIMEOUT, "application/x-www-form-urlencoded; charset=UTF-8",
					URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static String getResponseFromPostUrlForPUSH(List<NameValuePair> params, String url, Context context) {
		return getResponseFromPostUrl(params, url, context);
	}

	/** multipart POST: the params as text fields, the file as the part "file" */
	public static String uploadFile(Map<String, String> params, File file, String url, Context context) {
		// The boundary is four dashes plus the current time in ms. Each part adds two more dashes
		// in front of it, as the multipart format requires.
		String boundary = "----" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(param.getKey()).append("\"\r\n\r\n").append(param.getValue()).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		// The whole file is read into memory before sending, so the heap needed grows with the
		// file size.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			body.write(head.toString().getBytes("UTF-8"));
			copy(new FileInputStream(file), body);
			// The boundary followed by -- closes the multipart body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			// If reading the file fails, this returns null before any connection is opened.
			return null;
		}
		return request(url, TIMEOUT, "multipart/form-data; boundary=" + boundary, body.toByteArray(), "UTF-8");
	}

	private static String request(String url, int timeout, String contentType, byte[] body, String charset) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// setDoOutput must come before getOutputStream. GET calls pass no body and skip this
			// block.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Reading the response code completes the exchange. A non-2xx reply returns null
			// without its body being read.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			// String.valueOf turns a missing Content-Type into the text "null", where no charset
			// is found, so the caller's fallback applies.
			Matcher m = CHARSET.matcher(String.valueOf(conn.getContentType()));
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			copy(conn.getInputStream(), text);
			// An unknown charset name throws UnsupportedEncodingException, which the catch below
			// turns into null.
			return text.toString(m.find() ? m.group(1) : charset);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** copies in to out and closes in */
	static void copy(InputStream in, OutputStream out) throws IOException {
		// Only in is closed. out stays open so the caller can still read a buffer or close a file
		// itself.
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
