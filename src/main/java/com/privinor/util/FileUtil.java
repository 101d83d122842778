/*
 * Wraps SharedPreferences for key-value storage, each write done with a synchronous commit().
 * Strings and booleans go to the "SP_DATA" file, and ints go to a separate "SP_INT_DATA" file. The
 * read and write methods are static synchronized, so they serialize on the class. findFileInSDCard
 * searches the external storage root for the first of several candidate names.
 */
package com.privinor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class FileUtil {
	public static synchronized void saveStringData(Context mContext,
			String valueName, String info) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(valueName, info);
		editor.commit();
	}

	public static synchronized String parseStringData(Context mContext,
			String valueName) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_DATA",
				Context.MODE_PRIVATE);

		// A missing key reads as an empty string.
		return sp.getString(valueName, "");
	}

	public static synchronized void saveBooleanData(Context mContext,
			String valueName, boolean info) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(valueName, info);
		editor.commit();
	}
	
	public static synchronized boolean parseBooleanData(Context mContext,
			String valueName, boolean defaultReturn) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_DATA",
				Context.MODE_PRIVATE);
		return sp.getBoolean(valueName, defaultReturn);
	}


	public static synchronized void saveIntData(Context mContext,
			String valueName, int info) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_INT_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(valueName, info);
		editor.commit();
	}

	public static synchronized int parseIntData(Context mContext,
			String valueName) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_INT_DATA",
				Context.MODE_PRIVATE);
		// Returns -1 for a missing key. DownloadUtil stores the same -1 when the server reports no
		// content length, so the two cases cannot be told apart.
		return sp.getInt(valueName, -1);
	}
	
	/**
	 * Clears only "SP_DATA", so ints in "SP_INT_DATA" survive. Unlike the other accessors, this
	 * method is not synchronized.
	 */
	public static void clearSpData(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences("SP_DATA",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	public static String findFileInSDCard(String fileNames[]) {
		File file;
		String SD_PATH;
		// Returns null when storage is not mounted, when no name matches, or for an empty array.
		// Each candidate path is logged before it is checked.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			SD_PATH = Environment.getExternalStorageDirectory().getPath();
			for (String fileName : fileNames) {
				file = new File(SD_PATH + "/" + fileName);
				LogUtils.specialLog("found file : " + file.getAbsolutePath());
				if (file.exists()) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}
}
