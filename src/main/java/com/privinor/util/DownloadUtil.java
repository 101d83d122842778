/*
 * Downloads a URL into a local file over HttpURLConnection and reports percent progress to an
 * optional observer. It also records the server's content length in FileUtil's int preferences
 * under the target file's name. downloadFile returns true on success and false on any I/O failure,
 * and the close helpers release streams while swallowing errors.
 */
package com.privinor.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

	public static final int DOWNLOAD_FILE_EXIST = 0;
	public static final int DOWNLOAD_FAILED = 1;
	public static final int DOWNLOAD_SD_CARD_ERROR = 2;

	@SuppressWarnings("resource")
	public static boolean downloadFile(Context mContext, String source,
			File target, IDownloadObserver listener, int id) {
		InputStream in = null;
		BufferedInputStream bin = null;
		OutputStream fout = null;
		BufferedOutputStream bout = null;

		try {
			URL url = new URL(source);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

			httpCon.setDoInput(true);

			httpCon.connect();

			in = httpCon.getInputStream();

			// Get the size in bytes
			int contentLength = httpCon.getContentLength();

			// Stored even when the server sends no length, in which case the value is -1.
			FileUtil.saveIntData(mContext, target.getName(), contentLength);

			bin = new BufferedInputStream(in);

			fout = new FileOutputStream(target);

			bout = new BufferedOutputStream(fout);
			byte[] b = new byte[1024 * 10];
			int len = 0;
			int total_len = 0;
			int old_progress = 0;
			while ((len = bin.read(b)) > 0) {
				total_len += len;
				int progress = getProgress(total_len, contentLength);
				// Progress is reported only after it grows by at least 2 points: 40 after 38 is
				// sent, but 39 after 38 is not. With a -1 length every progress value is negative,
				// so step is never called.
				if ((progress - old_progress) > 1) {
					old_progress = progress;
					if (listener != null) {
						listener.step(progress, id);
					}
				}
				bout.write(b, 0, len);
			}
			bout.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeInStream(in);
			closeInStream(bin);
			// bout is closed before fout so its buffered bytes are flushed while fout is still
			// open.
			closeOutStream(bout);
			closeOutStream(fout);
		}
		return true;

	}

	public static int getProgress(int index, int total) {
		// The float cast avoids integer division: 5120 of 20480 bytes gives 25, where int division
		// would give 0.
		return (int) ((float) index / total * 100.0f);
	}

	public static void closeInStream(InputStream in) {
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void closeOutStream(OutputStream out) {
		try {
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * downloadFile calls only step on this observer.
	 */
	public interface IDownloadObserver {
		public void start(int id);

		public void downloadSuccess(int id);

		public void step(int progress, int id);

		public void downloadError(int id, int error);
	}
}
