/*
 * Reports the device's network state from cached NetworkInfo objects for wifi, ethernet and
 * mobile, which resetNetWork refreshes from ConnectivityManager. The per-link queries read the
 * cache as last refreshed. CheckNetWork and NetworkAction refresh it first, then pick one link by
 * priority and map it to the codes below. NetworkAction also grades wifi by signal level.
 */
package com.android.jtsysex.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiStateManager {
	public final static int NET_NOT_WORK = 0;  //没有网络
	public final static int NET_ETHERNET_CONNECTED = 1;  //有线网络已连接
	public final static int NET_ETHERNET_CONNECTING = 2;  //有线网络没有连接
	public final static int NET_WIFI_STATE_0 = 0x10;  //WIFI 信号0
	public final static int NET_WIFI_STATE_1 = 0x11;  //WIFI信号1
	public final static int NET_WIFI_STATE_2 = 0x12;  //WIFI信号2
	public final static int NET_WIFI_STATE_3 = 0x13;  //WIFI信号3
	public final static int NET_WIFI_STATE_FULL = 0x14;  //WIFI信号FULL
	public final static int NET_MOBILE_CONNECTED = 0x7;  //移动网络已连接
	public final static int NET_MOBILE_CONNECTING = 0x8;  //移动网络没有连接
	public final static int NET_STATE_CONNECTED = 1;  //已连接
	public final static int NET_STATE_CONNECTING = 2;  //可用但没有连接
	private Context context;
	private ConnectivityManager connectivityManager=null;
	private NetworkInfo wifiLink=null;
	private NetworkInfo mobileLink=null;
	private NetworkInfo ethernetLink = null;
	
	/**
	 * resetNetWork runs before context is stored; this works because it needs only
	 * connectivityManager.
	 */
	public WifiStateManager(Context context){
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		resetNetWork();
		this.context=context;
	}
	/**
	 * getNetworkInfo can return null for a link type the device lacks, so callers either test for
	 * null or rely on a catch.
	 */
	public void resetNetWork(){
		try{
			wifiLink = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			ethernetLink = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			mobileLink = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns 0 for a link that is unavailable or null, since the NullPointerException is caught.
	 * Returns NET_STATE_CONNECTED when connected and NET_STATE_CONNECTING when available but not
	 * connected.
	 */
	private static int getLinkState(NetworkInfo m_link){
		int state=0;
		try{
			if(m_link.isAvailable()){
				if(m_link.isConnected())
					state = NET_STATE_CONNECTED;
				else
					state = NET_STATE_CONNECTING; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return state;
	}
	public int IsEthernetLink(){
		return getLinkState(ethernetLink);
	}
	public int IsMobileLink(){
		return getLinkState(mobileLink);
	}
	public int IsWifiLink(){
		return getLinkState(wifiLink);
	}
	/**
	 * Priority is ethernet, then mobile, then wifi. Wifi is always reported as full, without
	 * reading its strength.
	 */
	public int CheckNetWork(){
		int result = NET_NOT_WORK;
		try{
			resetNetWork();
			if(ethernetLink!=null && ethernetLink.isAvailable() && ethernetLink.isConnected()){
				result=NET_ETHERNET_CONNECTED;
			}else if(mobileLink!=null && mobileLink.isAvailable() && mobileLink.isConnected()){
				result = NET_MOBILE_CONNECTED;
			}else if(wifiLink.isConnected())
				result=NET_WIFI_STATE_FULL;
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * calculateSignalLevel with 5 levels yields 0 to 4. A null BSSID, meaning no associated access
	 * point, gives 0.
	 */
	public int getStrength(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); 
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
		    if(wifiInfo.getBSSID() != null){
		        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
		    }else{
		        return 0;
		    }        
	}

	/**
	 * Priority differs from CheckNetWork: ethernet, then wifi, then mobile, and the intent's
	 * action is only logged. Wifi levels 0 to 3 map to STATE_0 to STATE_3, while level 4 lands in
	 * the default branch and maps to NET_WIFI_STATE_FULL.
	 */
	public int NetworkAction(Intent intent){
		int result = NET_NOT_WORK;
		String action = intent.getAction();
		resetNetWork();
		Log.i("action", action);
		try{
			if(ethernetLink!=null && ethernetLink.isConnected()){
				result = NET_ETHERNET_CONNECTED;
			}else if(wifiLink!=null && wifiLink.isConnected()) {
				switch(getStrength(context)){
				case 0:result = NET_WIFI_STATE_0;
					break;
				case 1:result = NET_WIFI_STATE_1;
					break;
				case 2:result = NET_WIFI_STATE_2;
					break;
				case 3:result = NET_WIFI_STATE_3;
					break;
				default:result = NET_WIFI_STATE_FULL;
						break;
				}
			}else if(mobileLink!=null && mobileLink.isConnected()){
				result = NET_MOBILE_CONNECTED;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
}
