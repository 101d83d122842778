/*
 * Debug logging under the tag LiveTV, written only when BuildConfig.DEBUG is true, so release
 * builds log nothing from here.
 */
package com.privinor.util;

import android.util.Log;

import com.privinor.livetv2.BuildConfig;

public class LogUtils {
	private static final String TAG = "LiveTV";

	/**
	 * 调试日志，只在 debug 版本中输出
	 */
	public static void specialLog(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
