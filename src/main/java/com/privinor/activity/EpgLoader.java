/*
 * Fetches program-guide entries for a URL on a background thread, picks the entry airing now and
 * the one after it, and shows them in two text views. loadEpg records the URL as the latest
 * request under the sync lock, clears both views, then epgTask builds a Handler and starts a fresh
 * EpgThread. The Handler drops any result whose URL no longer matches lastUrl, so a slow earlier
 * fetch cannot overwrite a newer channel's text.
 */
package com.privinor.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.privinor.bean.EpgInfo;
import com.privinor.livetv2.R;
import com.privinor.parser.EpgParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EpgLoader {

	private static final String TAG = "EpgLoader";

	private Context context;
	private String lastUrl;
	private Object sync = new Object();
	EpgThread epgThread = new EpgThread();

	public EpgLoader(Context context) {
		this.context = context;
	}

	public void loadEpg(String url, TextView epgView1, TextView epgView2) {
		synchronized (sync) {
			lastUrl = url;
		}
		epgView1.setText("");
		epgView2.setText("");
		epgTask(url, epgView1, epgView2);
	}

	private void epgTask(final String url, final TextView epgView1,
			final TextView epgView2) {
		// The no-argument Handler binds to the calling thread's looper, so loadEpg must run on a
		// thread with a Looper, and the views are updated there.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String urlValid = null;
				synchronized (sync) {
					urlValid = lastUrl;
				}
				// only show the result of the most recently requested url
				if (urlValid != null && urlValid.equals(url)) {
					Bundle data = msg.getData();
					epgView1.setText(data.getString("epg1", ""));
					epgView2.setText(data.getString("epg2", ""));
				}

			}
		};

		epgThread.interrupt();
		// A Thread can be started only once, and executeJob calls start(), so each request needs a
		// new EpgThread; an older thread's result is dropped by the URL check above.
		epgThread = new EpgThread();
		epgThread.executeJob(handler, url);
	}

	/**
	 * Scans from the end for the last entry whose play time sorts before now; the comparison is on
	 * strings, so times must use the same zero-padded "HH:mm" form. With now "14:05" and times
	 * 12:00, 14:00, 15:30, the scan returns 14:00 then 15:30. A match on the last entry gives one
	 * item, an equal time does not match, and no match gives an empty list.
	 */
	private ArrayList<EpgInfo> filterData(ArrayList<EpgInfo> info) {

		ArrayList<EpgInfo> data = new ArrayList<EpgInfo>();

		int size = info.size();
		DateFormat df = new SimpleDateFormat("HH:mm");
		String nowTime = df.format(new Date());

		Log.e(TAG, "current time is " + nowTime);

		for (int x = size - 1; x >= 0; x--) {
			EpgInfo currentEpg = info.get(x);
			int flag = nowTime.compareToIgnoreCase(currentEpg.getPlayTime());
			if (flag > 0) {
				data.add(currentEpg);
				if (x != size - 1) {
					EpgInfo nextEpg = info.get(x + 1);
					data.add(nextEpg);
				}
				break;
			}
		}

		return data;
	}

	private String formatEpgStr(EpgInfo info) {
		String str = context.getString(R.string.epg_programe_info);
		// A null number, or the literal text "null", fills the third format slot with an empty
		// string.
		if (info.getNum() == null || "null".equals(info.getNum()))
			return String.format(str, info.getPlayTime(),
					info.getProgramName(), "");
		else
			return String.format(str, info.getPlayTime(),
					info.getProgramName(), info.getNum());
	}

	class EpgThread extends Thread {
		private String url;
		private Handler handler;

		public void executeJob(Handler handler, String url) {
			this.handler = handler;
			this.url = url;
			start();
		}

		public void run() {
			ArrayList<EpgInfo> info = EpgParser.getEpgInfos(url);
			if (info != null) {
				ArrayList<EpgInfo> data = filterData(info);
				int size = data.size();
				// If the parse returns null or nothing matches, no message is sent, so the views
				// stay blank.
				if (size != 0) {
					Bundle bundle = new Bundle();
					bundle.putString("epg1", formatEpgStr(data.get(0)));
					if (size >= 2)
						bundle.putString("epg2", formatEpgStr(data.get(1)));

					Message msg = new Message();
					msg.setData(bundle);

					handler.sendMessage(msg);
				}
			}
		}
	}

}
