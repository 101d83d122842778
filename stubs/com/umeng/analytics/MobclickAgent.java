/*
 * Stands in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the app reports its
 * activities' resume and pause; nothing is collected or sent here.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
