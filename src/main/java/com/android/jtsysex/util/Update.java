/*
 * Fetches update information for a product and version. It resolves the device's ISP once through
 * IPAddress and CityInfomation, asks a server lookup for a host matching that ISP and caches that
 * host. It then requests the update page from that host, or from a fixed update host when there is
 * no ISP or no host answer.
 */
package com.android.jtsysex.util;

import android.content.Context;

import com.android.jtsysex.net.THttp;

import java.net.URLEncoder;

public class Update {
	private Context context;
	private IPAddress ipAddress;
	private CityInfomation cityInfo;
	private String isp;
	private String serverHost;
	
	public Update(Context context){
		this.context = context;
	}
	/**
	 * Returns the response text, or null when the final request fails or anything throws. A null
	 * isp is resolved again on each call. A country other than the one literal gets a fixed
	 * foreign label in place of the ISP.
	 */
	public String GetUpdateInfo(String pid,String versionCode){
		String res = null;
		if(isp==null){
			if(ipAddress==null)ipAddress = IPAddress.GetInstand(context);
			
			String address = null;
			if(!ipAddress.GetIPAddress(null)){
				address = null;
			}else{
				address = ipAddress.GetAddress();
			}
			if(address==null){
				isp = null;
			}else{				
				if(cityInfo==null)cityInfo = CityInfomation.GetInstand(context);
				
				if(!cityInfo.GetCityInfo(address)){
					isp=null;
				}else if(!cityInfo.GetCountry().equals("中国")){
					isp = "国外";
				}else
					isp = cityInfo.GetISP();
			}
		}
		
		try {
			String srv = isp;
			if(serverHost!=null){
				srv = serverHost;
			}else if(srv!=null){			
				String URL = "http://live.tvbox.example:10086/SERVER?isp="+URLEncoder.encode(isp,"utf-8");
				THttp http = new THttp(URL);
				if (http.Get()==0) {
					serverHost = http.getResult();
					srv = serverHost;
				}else 
					srv = "update.tvbox.example";
			}else 
				srv = "update.tvbox.example";
			
			String URL = "http://"+srv+":10086/update/index.php?product="+pid+"&version="+versionCode;
			THttp http = new THttp(URL);
			if (http.Get()==0) {
				res = http.getResult();
			}
		} catch (Exception e) {
			
		}
		return res;
	}
}
