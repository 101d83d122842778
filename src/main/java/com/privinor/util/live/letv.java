package com.privinor.util.live;

import android.content.Context;
import android.util.Base64;

import com.privinor.util.HttpUtil;
import com.privinor.util.LogUtils;

import org.json.JSONObject;

public class letv extends liveBase {
	public static Context m_context;
	public static final class LetvReplace {
		public LetvReplace(String old, String sznew) {
			m_old = old;
			m_new = sznew;
		}
		public String m_old;
		public String m_new;
	}
	private static LetvReplace m_flag = null;
	private static Thread m_thread = null;
	@Override
	public boolean isFactory(String url) {
		return url.startsWith("letv_p2p://");
	}
	
	public static void LoadLetvInfo() {
	}
	public static void SaveLetvInfo() {
	}
	
	/**
	 * Only one fetch thread runs at a time. The thread clears m_thread when it ends, so a later
	 * call retries after a failed fetch or parse.
	 */
	public static void StartThread() {
		if (m_thread == null) {
			LoadLetvInfo();
			m_thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					String json = HttpUtil.getString("http://live.vendor.example:10086/live/FLAG?type=letv", 5000);
					if (json != null) {
						try {
							JSONObject src = new JSONObject(json);
							m_flag = new LetvReplace(src.getString("old"), src.getString("new"));
							SaveLetvInfo();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					m_thread = null;
				}
			});
			m_thread.start();
		}
	}

	private String Replace(String url) {
		if (m_flag == null)
			StartThread();
		// Checked again because a thread started just above has usually not set m_flag yet, so
		// such a call returns the URL unchanged.
		if (m_flag != null) {
			url = url.replace(m_flag.m_old, m_flag.m_new);
			LogUtils.specialLog("replace url : " + url);
		}
		return url;
	}

	@Override
	public boolean parser(String url) {
		try {
			String letv_url = "http://live.gslb.letv.com/gslb?stream_id=" + url.substring(11) + "&tag=live&ext=m3u8&sign=live_tv&platid=10&splatid=1002&termid=3&playid=1&play=0&ostype=android&hwtype=C1S";
			letv_url = Replace(letv_url);
			letv_url = Base64.encodeToString(letv_url.getBytes(), Base64.NO_WRAP);
			String format = "http://%s:%d/play?enc=base64&url=%s&mediatype=m3u8";
			m_url = String.format(format, "127.0.0.1", 6990L, letv_url);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
