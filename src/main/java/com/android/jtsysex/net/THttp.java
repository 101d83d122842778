/*
 * Sends one HTTP request per Get or Post, each on a new client built only for plain http and
 * closed afterwards. The status code and body text are kept in fields for getState and getResult.
 * If a request throws, those fields keep the values from the previous call, initially 0 and "".
 */
package com.android.jtsysex.net;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * 一次HTTP请求：Get()/Post()返回0表示服务器应答200，应答内容由getResult()取得，
 * 否则返回-1，getState()为HTTP状态码。
 */
public class THttp {
	private String m_url;
	private String m_result = "";
	private int m_state = 0;

	public THttp(String url){
		m_url = url;
	}
	public THttp(String url,Context context,boolean flag){
		this(url);
	}

	public int Get() throws ClientProtocolException, IOException{
		return execute(new HttpGet(m_url));
	}
	public int Post(String body) throws ClientProtocolException, IOException{
		HttpPost post = new HttpPost(m_url);
		// The body is sent as-is with a form content type, so the caller must pass text that is
		// already form-encoded, such as data= followed by a string from JTSysExInterface.
		StringEntity entity = new StringEntity(body, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded");
		post.setEntity(entity);
		return execute(post);
	}
	/**
	 * Because the registry has no https entry, an https URL fails inside client.execute with an
	 * IOException rather than returning -1.
	 */
	private int execute(HttpUriRequest request) throws ClientProtocolException, IOException{
		// 只注册http：安卓自带的旧版org.apache.http.conn.ssl类会与HttpClient 4.5的SSL工厂冲突
		CloseableHttpClient client = HttpClients.custom().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
		try {
			HttpResponse response = client.execute(request);
			m_state = response.getStatusLine().getStatusCode();
			// The entity is read in full before the client is closed in finally, since closing the
			// client releases the connection the body streams from. A reply with no entity stores
			// "".
			m_result = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.close();
		}
		// Only exactly 200 counts as success; any other code, including other 2xx codes, gives -1
		// while the body is still kept.
		return m_state == HttpStatus.SC_OK ? 0 : -1;
	}
	public String getResult(){
		return m_result;
	}
	public int getState(){
		return m_state;
	}
}
