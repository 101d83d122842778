/*
 * Holds app-wide constants: integer message and screen-mode codes, list and update file names,
 * server URLs and reserved list ids. The int codes are all distinct from one another, so any of
 * them can share one handler without ambiguity. Two helpers store and read a data version string
 * in the "privinor_livetv" preferences file under "live_data". noteTextFromNet and qqNum are
 * mutable statics shared by every caller in the process.
 */
package com.privinor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ConstantUtil {
	public static final int TV_next = 16;
	public static final int TV_exit = 19;
	public static final int TV_specified = 21;
	public static final int TV_play = 24;
	public static final int TV_change_source_add = 22;
	public static final int TV_change_source_lessen = 23;
	public static final int TV_play_prev = 25;
	public static final int TV_play_next = 18;
	public static final int TV_last = 17;
	public static final int TV_popup_list = 20;
	public static final int TV_TIME = 1000 * 8;

	public static final int TV_screen_full = 256;
	public static final int TV_screen_16x9 = 257;
	public static final int TV_screen_4x3 = 258;
	public static final int TV_screen_default = 259;
	
	public static final int TV_skip = 32;
	public static final int TV_choose_num = 33;
	public static final int TV_change_favorite = 34;
	public static final int TV_onPrepared = 35;
	public static final int TV_RedirectUrl = 36;
	/**
	 * The hex codes continue the decimal run: 0x25 is 37 and 0x26 is 38, right after
	 * TV_RedirectUrl at 36, while 0x30 and 0x31 are 48 and 49.
	 */
	public static final int TV_HIDE_GUIDE_BAR = 0x25;
	public static final int TV_SET_DEFAULT_TN = 0x26;
	public static final int TV_RECOM_APPS_XML_READSUCCESS = 0x30;
	public static final int TV_UPDATE_MSG_DISMIS = 0x31;
	
	
	public static final String tv_xml = "tvlist.so";
	public static final String RECOM_APPS_XML = "recom_list.so";
	public static final String update_folder = "privinor";
	/**
	 * Derived from update_folder, so renaming the folder changes this path too.
	 */
	public static final String update_dir = "/" + update_folder;
	public static final String update_file_name = "privinor_livetv2.apk";
	public static final int FINISH_LOAD = 1;
	public static final int CHECK_NETWORK = 2;
	public static final int LOAD_DATA_FAIL = 4;

	public static final String xmlAddress = "http://live.vendor.example:10086/live/Interface.php?livetype=xml";
	/**
	 * Both version URLs end at "=", so the version string must be appended before a request is
	 * made.
	 */
	public static final String url_data_version = "http://live.vendor.example:10086/live/Interface.php?xmlVer=";
	public static final String url_data_version64 = "http://live.vendor.example:10086/live/Interface.php?live64maXmlVer=";

	public static final String url_replace = "http://live.vendor.example:10086/live/FLAG";
	public static final String url_update = "http://update.vendor.example:10086/update/index.php?product=orange2TV&version=";
	public static final String url_64update = "http://update.vendor.example:10086/update/index.php?product=orangeTV&version=";
	/**
	 * These are alternative spellings of one file name. FileUtil.findFileInSDCard returns the
	 * first name in such an array that exists, so the order decides which file wins when several
	 * are present.
	 */
	public static final String[] DIY_LIST = { "diy_list.txt", "diy-list.txt",
			"diy_list.txt.txt", "diy-list.txt.txt", "diy_list", "diy-list" };
	public static final Integer FAVORITE_T_ID = 1987;
	public static final Integer DIY_T_ID = 3200;
	public static final Integer RECOM_T_ID = 3300;
	public static String noteTextFromNet = "";
	public static String qqNum = "12345678";
	/**
	 * commit() writes synchronously, so the version is on disk when this returns.
	 */
	public static void putLocalDataVersion(Context context, String mVersion) {
		SharedPreferences sp = context.getSharedPreferences("privinor_livetv",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("live_data", mVersion);
		editor.commit();
	}
	
	/**
	 * Returns null, not an empty string, when no version has been stored yet.
	 */
	public static String getLocalDataVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences("privinor_livetv",Context.MODE_PRIVATE);
		return sp.getString("live_data", null);
	}
}
