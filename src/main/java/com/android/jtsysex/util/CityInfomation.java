/*
 * Looks up location data for an IP address over HTTP and keeps country, province, city and ISP in
 * fields read through getters. One shared instance comes from GetInstand. Once a city is stored,
 * later lookups return true without a request, even for a different address.
 */
package com.android.jtsysex.util;

import android.content.Context;

import com.android.jtsysex.net.THttp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CityInfomation {
	private static CityInfomation instance = null;
	private Context context;
	private String country;
	private String city;
	private String province;
	private String isp;
	
	public CityInfomation(Context context){
		this.context = context;
	}
	/**
	 * The context from the first call is kept; contexts passed in later calls are ignored.
	 */
	public static CityInfomation GetInstand(Context context){
		if(instance==null)
			instance = new CityInfomation(context);
		return instance;
	}
	public boolean GetCityInfo(String IPAddress){
		boolean res = true;
		
		if(city==null){
			boolean result=false;			
			String URL = "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json&ip="+IPAddress;
			THttp http = new THttp(URL,context,true);
			try {
				if (http.Get()==0) {
					
					result = parseCityInfo(http.getResult());
				
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			
			} catch (IOException e) {
				e.printStackTrace();
			
			}	
			res=result;
		}
		return res;
	}
	/**
	 * Requires a positive ret field. Each getString throws when its key is missing, so fields set
	 * before that key keep their new values while the method returns false.
	 */
	private boolean parseCityInfo(String res){
		boolean result = false;
		if(res.length()==0)
			return result;
		
		try {
			JSONObject json = new JSONObject(res);
			int c = json.getInt("ret");
			if(c>0){
				this.country = json.getString("country");
				this.province = json.getString("province");
				this.city = json.getString("city");
				this.isp = json.getString("isp");
				result = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String GetCountry(){return this.country;}
	public String GetCity(){return this.city;}
	public String GetProvince(){return this.province;}
	public String GetISP(){return this.isp;}
}
