/*
 * Checks the update server and downloads the update package. setUpdateAddress fills the UpdateInfo
 * and message array from the JSON reply. A caller then passes getUpdateInfo's URL and MD5 to
 * startDownload. startDownload saves the file under external storage, reports progress to the
 * listener and sets getFileSavePath only when the size and MD5 both match. Both methods block on
 * the network, so they belong off the UI thread.
 */
package com.privinor.update;

import android.os.Environment;
import android.text.TextUtils;

import com.android.jtsysex.net.THttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级检查与升级包下载。
 * 升级服务器的应答为JSON：有新版本时 {"version":"2.1","url":"...apk","md5":"小写十六进制","message":["说明1","说明2"]}，
 * 没有新版本时不带"url"。
 */
public class UpdateUtils {

	public static class UpdateInfo {
		private String url;
		private String md5;

		public UpdateInfo(String url, String md5) {
			this.url = url;
			this.md5 = md5;
		}
		public String getUrl() {
			return url;
		}
		public String getMd5() {
			return md5;
		}
	}

	private UpdateInfo mUpdateInfo;
	private String[] mMessage;
	private DownloadPrecentListener mListener;
	private String mFileSavePath;

	/**
	 * 请求url+version并解析应答。
	 * @return 0 有新版本；-1 连不上服务器或应答不是200；-2 应答为空或不是JSON；-3 没有新版本
	 */
	public int setUpdateAddress(String url, String version) {
		String result;
		try {
			// The version is appended directly to url with no separator, so url must already end
			// where the version belongs.
			THttp http = new THttp(url + version);
			if (http.Get() != 0)
				return -1;
			result = http.getResult();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		// A body of only whitespace counts as empty and gives -2.
		if (TextUtils.isEmpty(result) || TextUtils.isEmpty(result.trim()))
			return -2;
		try {
			JSONObject json = new JSONObject(result);
			// No url key means no new version. mUpdateInfo and mMessage keep what an earlier call
			// set.
			if (!json.has("url"))
				return -3;
			// optString gives "" when md5 is missing, and a later startDownload with that value
			// returns 2.
			mUpdateInfo = new UpdateInfo(json.getString("url"), json.optString("md5"));
			JSONArray array = json.optJSONArray("message");
			// Cleared first, so a reply without message leaves getMessage null rather than stale.
			mMessage = null;
			if (array != null) {
				mMessage = new String[array.length()];
				for (int i = 0; i < array.length(); i++)
					mMessage[i] = array.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}

	public UpdateInfo getUpdateInfo() {
		return mUpdateInfo;
	}

	public String[] getMessage() {
		return mMessage;
	}

	public void setDownloadPrecentListener(DownloadPrecentListener listener) {
		mListener = listener;
	}

	public String getFileSavePath() {
		return mFileSavePath;
	}

	/**
	 * 把url下载到外部存储的folder/fileName，并校验MD5。
	 * @return 0 下载完整且MD5一致（getFileSavePath()为文件路径）；-1 连接失败；-2 应答不是200；
	 *         -3 下载中断；1 无法保存；2 文件不完整或MD5不一致
	 */
	public int startDownload(String url, String folder, String fileName, String md5) {
		// Cleared at the start, so any failure below leaves getFileSavePath null.
		mFileSavePath = null;
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		// Fails with 1 only if the folder is missing and cannot be created.
		if (!dir.isDirectory() && !dir.mkdirs())
			return 1;
		File file = new File(dir, fileName);

		HttpURLConnection conn;
		InputStream in;
		int total;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -2;
			// -1 when the server sends no length. That turns off the completeness check below and
			// switches progress to a MB count.
			total = conn.getContentLength();
			in = conn.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		MessageDigest digest;
		try {
			// Every Java platform must provide MD5, so this exception is not expected.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		OutputStream out = null;
		int downloaded = 0;
		// The finally block closes both streams and disconnects on every path from here, including
		// the early returns.
		try {
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}
			if (mListener != null)
				mListener.startDownload();
			long start = System.currentTimeMillis();
			int lastProgress = -1;
			byte[] buffer = new byte[10 * 1024];
			while (true) {
				int len;
				try {
					len = in.read(buffer);
				} catch (IOException e) {
					e.printStackTrace();
					return -3;
				}
				if (len < 0)
					break;
				try {
					out.write(buffer, 0, len);
				} catch (IOException e) {
					e.printStackTrace();
					return 1;
				}
				digest.update(buffer, 0, len);
				downloaded += len;
				// 100L keeps the product in long. For example, 30,000,000 bytes times 100 would
				// overflow int. With total 5,000,000 and 1,000,000 downloaded, progress is 20.
				// When total is unknown, progress is the number of whole MB.
				int progress = total > 0 ? (int) (downloaded * 100L / total) : downloaded / (1024 * 1024);
				// The listener hears only when progress changes, so a known length gives at most
				// about 101 calls instead of one per 10 KB read.
				if (progress != lastProgress && mListener != null) {
					lastProgress = progress;
					// At least 1 ms avoids dividing by zero on the first read. Bytes times 1000
					// over 1024 over ms gives KB/s; for example, 2,048,000 bytes in 4000 ms gives
					// 500.
					long time = Math.max(1, System.currentTimeMillis() - start);
					mListener.setDownloadedSize(downloaded, total, downloaded * 1000f / 1024f / time);
				}
			}
		} finally {
			try {
				in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			conn.disconnect();
		}
		// A short or overlong body gives 2 before downloadSuccess is called.
		if (total > 0 && downloaded != total)
			return 2;
		// Called once the byte count is complete, before the MD5 comparison below.
		if (mListener != null)
			mListener.downloadSuccess();
		// Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result is
		// always 32 lowercase hex digits.
		String fileMd5 = String.format("%032x", new BigInteger(1, digest.digest()));
		// A null md5 fails. The comparison ignores case and leading or trailing spaces in the
		// given value.
		if (md5 == null || !fileMd5.equalsIgnoreCase(md5.trim()))
			return 2;
		mFileSavePath = file.getAbsolutePath();
		return 0;
	}
}
