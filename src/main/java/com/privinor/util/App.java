/*
 * AsyncTask whose background step calls ForceTV.StartForceServer off the UI thread each time it is
 * executed.
 */
package com.privinor.util;

import android.os.AsyncTask;

import com.drarilin.android.ForceTV;

/**
 * 在后台线程中启动 forcetv 服务
 */
public class App extends AsyncTask<Integer, Void, Void> {
	@Override
	protected Void doInBackground(Integer... params) {
		ForceTV.StartForceServer();
		return null;
	}
}
