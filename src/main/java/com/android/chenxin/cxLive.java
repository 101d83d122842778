/*
 * Client for one live-stream interface. Each public loader picks an operation code, builds its
 * data string through JTSysExInterface and posts through cxBase.loadJson, which asks getOperater
 * for the name sent on the wire. The first three loaders use the fixed m_Url set by both
 * constructors; the rest build their URL from a server string the caller passes in.
 */
package com.android.chenxin;

import android.content.Context;

import com.android.jtsysex.JTSysExInterface;

public class cxLive extends cxBase {
	public final static int OPERATER_XML = 0X100;
	public final static int OPERATER_JSON = 0X101;
	public final static int OPERATER_LIVE64_XML = 0X200;
	public final static int OPERATER_LIVE64_SRC = 0X201;
	public final static int OPERATER_LIVE64_TN = 0X202;
	public final static int OPERATER_LIVE64_GETOS = 0X203;
	public final static int OPERATER_LIVE64_GETLIVEURLBYOS = 0X204;
	public final static int OPERATER_LIVE_PRIV = 0X300;
	
	public cxLive(JTSysExInterface sys){
		super(sys);
		m_Url = "http://live.tvbox.example:10086/live/Interface.php";
	}
	public cxLive(Context context){
		super(context);
		m_Url = "http://live.tvbox.example:10086/live/Interface.php";
	}
	@Override
	protected String getOperater(int operater){
		String oper = "unkown";
		switch(operater){
		case OPERATER_XML:{
			oper = "xml";
		}break;
		case OPERATER_JSON:{
			oper = "json";
		}break;
		case OPERATER_LIVE64_XML:{
			oper = "live64xml";
		}break;
		case OPERATER_LIVE64_SRC:{
			oper = "live64Source";
		}break;
		case OPERATER_LIVE64_TN:{
			oper = "live64tn";
		}break;
		case OPERATER_LIVE64_GETOS:{
			oper = "live64getos";
		}break;
		case OPERATER_LIVE64_GETLIVEURLBYOS:{
			oper = "live64geturlbyos";
		}break;
		case OPERATER_LIVE_PRIV:{
			oper = "livepriv";
		}break;
		default:break;
		}
		return oper;
	}
	public String LoadXml(){
		return loadJson(OPERATER_XML,m_interface.getLiveHashStr());
	}
	public String LoadJson(){
		return loadJson(OPERATER_JSON,m_interface.getLiveHashStr());
	}
	public String LoadLive64maXml(){
		return loadJson(OPERATER_LIVE64_XML,m_interface.getLiveHashStr());
	}
	/**
	 * The server string is joined directly to live/Interface.php with nothing in between, so it
	 * must end with a slash.
	 */
	public String LoadLive64maSource(String server,String url){
		return loadJson(server+"live/Interface.php",OPERATER_LIVE64_SRC,m_interface.get64maSourceHashStr(url));
	}
	public String LoadLive64maGetOS(String server,String url,int id){
		return loadJson(server+"live/Interface.php",OPERATER_LIVE64_GETOS,m_interface.get64maGetOSHashStr(url,id));
	}
	public String LoadLive64maGetUrlByOS(String server,String os,String serverid){
		return loadJson(server+"live/Interface.php",OPERATER_LIVE64_GETLIVEURLBYOS,m_interface.get64maGetUrlByOSHashStr(serverid,os));
	}
	public String LoadLive64maTn(String server,String url,int id){
		return loadJson(server+"live/Interface.php",OPERATER_LIVE64_TN,m_interface.get64maTnHashStr(url,id));
	}
	/**
	 * Returns the loopback placeholder unless the url has an underscore after its first character
	 * and contains the marker host past index 0. Example: for x.privlive.example_42 the id becomes
	 * 42&id=1000, and that id is posted.
	 */
	public String LoadLivePriv(String server,String url){
		String message = "http://127.0.0.1";
		int pos = url.indexOf("_");
		if(pos>0){
			if(url.indexOf("privlive.example")>0){
				String id = url.substring(pos+1)+"&id=1000";
				message = loadJson(server+"live/Interface.php",OPERATER_LIVE_PRIV,m_interface.getLiveStr(id));
			}
		}
		return message;
	}
}
