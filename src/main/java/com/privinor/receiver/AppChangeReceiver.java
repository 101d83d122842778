/*
 * Watches for packages being added or removed and reacts only to those named in the array given by
 * setApps. On a match it refreshes the recommended list from a file in the app's data folder. It
 * then sends TV_RECOM_APPS_XML_READSUCCESS to the handler. registerReceiver and unregisterReceiver
 * must be paired on the same context.
 */
package com.privinor.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.privinor.activity.ChannelManager;
import com.privinor.util.ConstantUtil;

/**
 * 监听应用的安装与卸载：推荐列表中的应用变化时，重新读取推荐列表（刷新已安装标记），并通知播放器（TV_RECOM_APPS_XML_READSUCCESS）。
 */
public class AppChangeReceiver extends BroadcastReceiver {
	private Handler mHandler;
	private Context mContext;
	private ChannelManager mManager;
	private String[] mApps;

	public AppChangeReceiver(Handler handler, Context context, ChannelManager manager) {
		mHandler = handler;
		mContext = context;
		mManager = manager;
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this scheme the filter matches none
		// of them.
		filter.addDataScheme("package");
		mContext.registerReceiver(this, filter);
	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(this);
	}

	public void setApps(String[] apps) {
		mApps = apps;
	}

	@SuppressLint("SdCardPath")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Until setApps is called, every broadcast is ignored.
		if (mApps == null || intent.getData() == null)
			return;
		// For a URI such as package:com.example.app, the scheme-specific part is the bare package
		// name.
		String packageName = intent.getData().getSchemeSpecificPart();
		for (String app : mApps) {
			if (app != null && app.equals(packageName)) {
				String path = "/data/data/" + mContext.getPackageName() + "/recom_list.so";
				mManager.refreshRecomAppItem(mContext, path);
				// The message is sent only after the refresh call returns.
				mHandler.sendEmptyMessage(ConstantUtil.TV_RECOM_APPS_XML_READSUCCESS);
				// Returns on the first match, so a package listed twice still triggers one
				// refresh.
				return;
			}
		}
	}
}
