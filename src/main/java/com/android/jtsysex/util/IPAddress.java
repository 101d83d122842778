/*
 * Fetches the device's public address as plain text from a fixed HTTP endpoint and caches it in
 * one shared instance. The port is never set and stays 0.
 */
package com.android.jtsysex.util;

import android.content.Context;

import com.android.jtsysex.net.THttp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class IPAddress {
	private static IPAddress instance = null;
	private Context context;
	private String address="localhost";
	private int port=0;
	
	public IPAddress(Context context){
		this.context = context;
	}
	public static IPAddress GetInstand(Context contex){
		if(instance==null)
			instance = new IPAddress(contex);
		return instance;
	}
	/**
	 * Queries only while the address is still the localhost default, and it uses the stored
	 * context rather than the argument. A failed request returns false and keeps localhost, so the
	 * next call retries.
	 */
	public boolean GetIPAddress(Context context){
		boolean res = true;
		if(address.equals("localhost")){
			boolean result=false;
			String URL = "http://live.tvbox.example:10086/IPAddress";
			THttp http = new THttp(URL,this.context,true);
			try {
				if (http.Get()==0) {
					address = http.getResult();
					result = true;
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
	public int GetPort(){return port;}
	public String GetAddress(){return address;}
}
