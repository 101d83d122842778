/*
 * Exposes a native local streaming server, loaded once by the static initializer, and the HTTP
 * commands that drive it on the loopback port in p2pPort. StartForceServer does nothing unless the
 * library loaded and the server is not yet marked running. Once the server runs, parser maps a
 * remote channel URL to a local stream URL and sends the server a switch_chan command.
 * StopForceServer sends stop_all_chan and clears p2pIsStart. The three static fields are shared
 * state that every method reads or sets.
 */
package com.drarilin.android;

import android.util.Log;

import com.android.jtsysex.net.THttp;
import com.privinor.util.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class ForceTV {

	/**
	 * Set only by the static initializer, after System.loadLibrary returns without error.
	 */
	public static boolean isInitSuccess = false;
	public static boolean p2pIsStart = false;
	
	public static int p2pPort = 9906;

	public static native int start(int port, int cacheSize);

	public static void initForceClient() {
		App task = new App();
		task.execute(0);
	}

	public static String parser(String url) {
		String localurl;
		String[] arrayStr = url.split("/");
		if (arrayStr.length < 4) {
			localurl = null;
		} else {
			String share_name = arrayStr[2];
			// Keeps the text before the first dot, or the whole piece if it has no dot.
			String userid = arrayStr[3].split("\\.")[0];
			localurl = "http://127.0.0.1:" + p2pPort + "/" + userid + ".ts";
			if (arrayStr.length >= 5) {
				String name = arrayStr[4];
				// Runs the HTTP request on the caller's thread; the returned boolean is not used.
				parser(userid, share_name, "switch_chan", name);
			} else {
				parser(userid, share_name, "switch_chan", "");
			}
		}
		return localurl;
	};

	private static boolean parser(String userid, String share_name,
			String command, String name) {
		String url = "http://127.0.0.1:" + p2pPort + "/cmd.xml?cmd=" + command
				+ "&id=" + userid + "&server=" + share_name + "&link=" + name;

		HttpURLConnection httpURLConnection = null;
		try {
			httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
			httpURLConnection.setAllowUserInteraction(false);
			InputStream inputStream = httpURLConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String tempStr = "";
			String resultString = "";
			// Lines are joined with no separator; the text is only logged.
			while ((tempStr = reader.readLine()) != null) {
				resultString += tempStr;
			}
			inputStreamReader.close();

			Log.w("收到数据信息--r: ", resultString);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after both success and every caught exception, so the connection is released
			// either way.
			if (httpURLConnection != null)
				httpURLConnection.disconnect();
		}
		return true;
	}

	public static void StartForceServer() {
		if ((p2pIsStart) || (!isInitSuccess)) {
			return;
		}
		// Start the native server unless netstat shows it listening on the port, then look once more
		try {
			// The loop makes at most two netstat passes: the first may call start, and the second,
			// with started true, returns whatever it finds.
			for (boolean started = false; ; started = true) {
				String oneline = "";
				Process netstat = Runtime.getRuntime().exec("netstat");
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(netstat.getInputStream()), 1024);

				while ((oneline = buffer.readLine()) != null) {
					// Only a listener bound to all interfaces on the port counts as running.
					if (oneline.contains("0.0.0.0:" + p2pPort)) {
						p2pIsStart = true;
						break;
					}
				}
				buffer.close();
				netstat.destroy();
				if (p2pIsStart || started)
					return;

				// The cache size is 5 × 4096 × 1024 = 20,971,520; the native return value is
				// ignored.
				start(p2pPort, 5 * 4096 * 1024);
			}
		} catch (Exception e) {
			// On any error, clears the flag; the next call looks again.
			p2pIsStart = false;
			e.printStackTrace();
		}
	}

	public static void StopForceServer() {
		String url = "http://127.0.0.1:" + p2pPort + "/cmd.xml?cmd=stop_all_chan";
		THttp thttp = new THttp(url);
		try {
			int ret = thttp.Get();
			// Any other return value leaves p2pIsStart set.
			if (ret == 0) {
				p2pIsStart = false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static {
		try {
			// If this throws, isInitSuccess stays false and StartForceServer returns at once.
			System.loadLibrary("forcetv");
			isInitSuccess = true;
		} catch (UnsatisfiedLinkError er) {
			er.printStackTrace();
		}
	}
	
}
