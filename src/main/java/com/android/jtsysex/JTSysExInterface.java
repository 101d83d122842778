/*
 * Builds the data strings for live-stream requests and judges their JSON replies. Each get...Str
 * method passes its arguments to toData as key, value pairs. toData puts the pairs into a
 * JSONObject and URL-encodes its text as UTF-8. getLiveHashStr passes no pairs, so it yields an
 * encoded empty object.
 */
package com.android.jtsysex;

import android.content.Context;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播接口的请求数据：每个get...Str返回一个JSON对象（参数名为键）经URLEncoder编码后的字符串，
 * 即cxBase.loadJson所发的data=的值。
 */
public class JTSysExInterface {
	private Context m_context;

	public JTSysExInterface(Context context){
		m_context = context;
	}
	public Context GetContext(){
		return m_context;
	}
	public String getLiveHashStr(){
		return toData();
	}
	public String get64maSourceHashStr(String url){
		return toData("url", url);
	}
	public String get64maGetOSHashStr(String url,int id){
		return toData("url", url, "id", id);
	}
	public String get64maGetUrlByOSHashStr(String serverid,String os){
		return toData("serverid", serverid, "os", os);
	}
	public String get64maTnHashStr(String url,int id){
		return toData("url", url, "id", id);
	}
	public String getLiveStr(String id){
		return toData("id", id);
	}
	// 参数成对给出：键,值,键,值...
	private String toData(Object... args){
		try {
			JSONObject json = new JSONObject();
			// Steps two at a time, so an odd trailing argument has no partner and is dropped.
			// Android's JSONObject.put with a null value removes the key instead of storing it.
			for(int i=0;i+1<args.length;i+=2)
				json.put((String)args[i], args[i+1]);
			return URLEncoder.encode(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a non-String key that fails the cast, gives an empty string
			// rather than an exception.
			return "";
		}
	}
	/**
	 * JSON应答中"result"为0或"success"时表示成功
	 */
	public boolean parserResult(String json){
		try {
			// opt returns null for a missing key, which valueOf turns into "null", so a reply
			// without result counts as failure. An integer 0 becomes "0" and passes.
			String result = String.valueOf(new JSONObject(json).opt("result"));
			return "0".equals(result) || "success".equals(result);
		} catch (JSONException e) {
			return false;
		}
	}
}
