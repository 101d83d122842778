/*
 * Simple HTTP GET helpers over HttpURLConnection with one timeout for both connect and read. Every
 * failure comes back as null instead of an exception. getString reads the whole body through
 * getInputStream and decodes it as UTF-8.
 */
package com.privinor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	/**
	 * 请求url，返回应答的数据流；请求失败或应答不是200时返回null
	 * @param timeout 连接和读取的超时（毫秒）
	 */
	public static InputStream getInputStream(String url, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// Non-200 replies are dropped here, so callers see null for errors and redirects that
			// were not followed.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			// The caller owns this stream and must close it.
			return conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 请求url，返回应答的内容（UTF-8）；请求失败或应答不是200时返回null
	 * @param timeout 连接和读取的超时（毫秒）
	 */
	public static String getString(String url, int timeout) {
		InputStream in = getInputStream(url, timeout);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// Decoding after all bytes are collected keeps multi-byte UTF-8 characters that span
			// two reads intact.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Closed on every path, and a failure while closing is ignored.
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
