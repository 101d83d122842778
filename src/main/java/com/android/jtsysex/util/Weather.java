/*
 * Fetches weather for a city over HTTP as JSON and keeps date, weather, wind and temperature in
 * fields read through the getters. GetWeather(String) runs the request, and parser fills the
 * fields.
 */
package com.android.jtsysex.util;

import android.content.Context;

import com.android.jtsysex.net.THttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class Weather {
	private Context context;
	private String date;
	private String weather;
	private String wind;
	private String temperature;
	
	public Weather(Context context){
		this.context = context;
	}
	public boolean GetWeather(String city){
		String query = "";
		// If encoding fails, the query stays empty and is still passed to THttp.
		try {
			query = "http://weather.tvbox.example:10086/weather/weather.php?city="+URLEncoder.encode(city,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		boolean res=false;			
		THttp http = new THttp(query,context,true);
		try {
			if (http.Get()==0) {
				res = parser(http.getResult());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * An empty string returns false without parsing. Fields are read in order and getString throws
	 * on a missing key, so fields before that key keep new values while the result is false.
	 */
	public boolean parser(String json){
		boolean res = false;
		
		if(json.length()==0)
			return res;
		
		try {
			JSONObject jsonObj = new JSONObject(json);
			this.date = jsonObj.getString("date");
			this.weather = jsonObj.getString("weather");
			this.wind = jsonObj.getString("wind");
			this.temperature = jsonObj.getString("temperature");
			res=true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}
	public String GetDate(){return this.date;}
	public String GetWeather(){return this.weather;}
	public String GetWind(){return this.wind;}
	public String GetTemperature(){return this.temperature;}
}
