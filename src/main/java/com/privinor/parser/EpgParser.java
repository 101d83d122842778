/*
 * Downloads an EPG JSON document and turns each entry of its epgs array into an EpgInfo holding
 * the time, show, num and total strings, in array order. Returns null when the download yields
 * nothing or the JSON cannot be read.
 */
package com.privinor.parser;

import android.util.Log;

import com.privinor.bean.EpgInfo;
import com.privinor.util.HttpUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgParser {
	private static final String TAG = "EpgParser";
	/**
	 * 
	 * @param url interface url
	 * @return epg List
	 */
	public static ArrayList<EpgInfo> getEpgInfos(String url) {
		
		// Only spaces are escaped (a b becomes a%20b); other characters pass through unchanged.
		String url_org =  url.replaceAll(" ", "%20"); 
		
		String epgString = HttpUtil.getString(url_org, 30000);
		if(epgString == null) return null;
		ArrayList<EpgInfo> epgList = new ArrayList<EpgInfo>();
		try {
			JSONObject json = new JSONObject(epgString);
			JSONArray epgTotal = json.getJSONArray("epgs");
			int length = epgTotal.length();
			for (int i = 0; i < length; i++) {
				JSONObject temp = epgTotal.getJSONObject(i);
				EpgInfo epgInfo = new EpgInfo();
				// optString gives an empty string for an absent key, so an entry with missing
				// fields is still added.
				epgInfo.setPlayTime(temp.optString("time"));
				epgInfo.setProgramName(temp.optString("show"));
				epgInfo.setNum(temp.optString("num"));
				epgInfo.setTotal(temp.optString("total"));
				epgList.add(epgInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "can't parser Json from :" + url_org);
			return null;
		}
		return epgList;
	}
}
