/*
 * Stands in for the letv P2P engine (com.letv.pp.service.LeService) that LocalAndroidTVActivity
 * starts. The engine runs a local service on 127.0.0.1:6990; the app's letv parser plays
 * /play?enc=base64&url=<base64 address>. Here that service answers a redirect to the decoded
 * address instead of relaying the stream; a bad request answers 400.
 */
package com.letv.pp.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class LeService {
	private static LeService instance;
	private HttpServer server;

	public static synchronized LeService GetInstand() {
		if (instance == null) {
			instance = new LeService();
		}
		return instance;
	}

	/** Starts the local service once. */
	public synchronized void StartServer() {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 6990), 0);
			server.createContext("/", LeService::play);
			server.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void play(HttpExchange ex) throws IOException {
		String enc = null, url = null;
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("enc=")) enc = pair.substring(4);
				if (pair.startsWith("url=")) url = pair.substring(4);
			}
		}
		String target = null;
		if ("/play".equals(ex.getRequestURI().getPath()) && "base64".equals(enc) && url != null) {
			try {
				// the app sends the base64 text as it is, so '+' and '/' arrive unescaped
				target = new String(Base64.getDecoder().decode(url.replace("%2B", "+").replace("%2F", "/").replace("%3D", "=")), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				target = null;
			}
		}
		if (target == null || target.isEmpty()) {
			ex.sendResponseHeaders(400, -1);
		} else {
			ex.getResponseHeaders().set("Location", target);
			ex.sendResponseHeaders(302, -1);
		}
		ex.close();
	}
}
