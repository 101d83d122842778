/*
 * Posts an operation name and a data string to a URL and returns the response text. Subclasses
 * supply the default URL in m_Url and override getOperater to map operation codes to names.
 * isSuccessed judges a result through the shared JTSysExInterface.
 */
package com.android.chenxin;

import android.content.Context;
import android.util.Log;

import com.android.jtsysex.JTSysExInterface;
import com.android.jtsysex.net.THttp;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class cxBase {
	protected JTSysExInterface m_interface = null;
	protected String m_Url = "";
	public cxBase(JTSysExInterface sys){
		m_interface = sys;
	}
	public cxBase(Context context){
		m_interface = new JTSysExInterface(context);
	}
	
	protected String getOperater(int operater){
		return "unkown";
	}
	/**
	 * The body is form-style text such as operater=xml&data=abc, with data inserted as given. Any
	 * exception or a nonzero Post status leaves the result as the empty string.
	 */
	protected String loadJson(String URL,int operater,String data){
		String result = "";
		String sHash = "operater="+getOperater(operater)+"&data="+data;
		THttp http=null;
		try{		
			http = new THttp(URL,m_interface.GetContext(),true);
			if(http.Post(sHash)==0){
				result = http.getResult();
			}else 
				Log.v("Http Error","State:"+http.getState());
		}catch(ClientProtocolException e){
            e.printStackTrace();
	    }catch(IOException e){
	        e.printStackTrace();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return result;
	}
	protected String loadJson(int operater,String data){
		return loadJson(m_Url,operater, data);
	}
	public boolean isSuccessed(String szJson){
		return m_interface.parserResult(szJson);
	}
}
