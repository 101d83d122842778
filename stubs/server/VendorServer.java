/*
 * Stands in for the vendor's live-TV server (the hosts listed in stubs/hosts, port 10086): the
 * channel list and its version, the note, the recommended apps, the update check, letv's address
 * replacement, the stream look-ups (cxLive live64tn/livepriv, taobao), the programme guide and the
 * files (streams, the update APK, the recommended APKs). Every answer is computed from the data
 * folder (stubs/data). Plain JDK only.
 *
 * Run: java stubs/server/VendorServer.java [dataDir] [port]   (defaults stubs/data, 10086)
 * The update APK is the file named by the system property stub.apk (default target/livetv2-res.apk).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final String XML = "text/xml; charset=utf-8";

	private final File data;
	private final int port;
	/** This server's address as the app's list header names it (ends with '/'). */
	private final String base;
	private HttpServer http;
	private ExecutorService pool;

	private VendorServer(File data, int port) {
		this.data = data;
		this.port = port;
		this.base = "http://live.tvmaker.example:" + port + "/";
	}

	public static VendorServer start(File dataDir, int port) throws IOException {
		VendorServer s = new VendorServer(dataDir, port);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "vendor-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.pool);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : "stubs/data");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 10086;
		start(dir, port);
		System.out.println("VendorServer listening on 127.0.0.1:" + port + ", data " + dir);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			switch (path) {
			case "/live/Interface.php":
				if (post) {
					Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					lookUp(ex, form.get("operater"), form.get("data"));
				} else if (q.containsKey("xmlVer")) {
					reply(ex, 200, JSON, "{\"version\":\"" + md5(read("tvlist.xml")).substring(0, 16) + "\"}");
				} else if ("xml".equals(q.get("livetype"))) {
					String list = new String(read("tvlist.xml"), StandardCharsets.UTF_8);
					reply(ex, 200, XML, list.replaceFirst("(<header[^>]*?\\s)server=\"[^\"]*\"", "$1server=\"" + base + "\""));
				} else {
					reply(ex, 404, TEXT, "unknown request");
				}
				return;
			case "/live/Message":
				reply(ex, 200, TEXT, new String(read("message.txt"), StandardCharsets.UTF_8).trim());
				return;
			case "/liveApk/Index":
				if ("orangetv_recom".equals(q.get("type")))
					reply(ex, 200, XML, read("recom_apps.xml"));
				else
					reply(ex, 404, TEXT, "unknown type");
				return;
			case "/update/index.php":
				update(ex, q.getOrDefault("version", ""));
				return;
			case "/live/FLAG":
				if ("letv".equals(q.get("type")))
					reply(ex, 200, JSON, "{\"old\":\"http://live.gslb.letv.com\",\"new\":\"http://live.vendor.example:" + port + "\"}");
				else
					reply(ex, 404, TEXT, "unknown type");
				return;
			case "/live/taobao.php":
				taobao(ex, q.get("tm"), q.get("id"), q.get("key"));
				return;
			case "/gslb":
				// letv's address after the /live/FLAG replacement, reached through LeService's redirect
				file(ex, "streams", q.get("stream_id"), "video/mp2t");
				return;
			}
			if (path.startsWith("/stream/")) {
				file(ex, "streams", path.substring(8), "video/mp2t");
			} else if (path.equals("/files/privinor_livetv2.apk")) {
				File apk = updateApk();
				if (apk.isFile())
					reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
				else
					reply(ex, 404, TEXT, "no update APK");
			} else if (path.startsWith("/files/")) {
				file(ex, "files", path.substring(7), "application/vnd.android.package-archive");
			} else if (path.startsWith("/epg/")) {
				epg(ex, path.substring(5));
			} else {
				reply(ex, 404, TEXT, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, TEXT, e.toString());
		} finally {
			ex.close();
		}
	}

	/** POST /live/Interface.php: data is the JSON JTSysExInterface built (URL-decoded by params). */
	private void lookUp(HttpExchange ex, String operater, String json) throws IOException {
		if (json == null || !("live64tn".equals(operater) || "livepriv".equals(operater))) {
			reply(ex, 400, TEXT, "unknown operater");
			return;
		}
		String name = null;
		if ("live64tn".equals(operater)) {
			// the key is what ChannelManager.getSource cut: the text after "live.streamhost.example" and one more char
			String url = jsonString(json, "url");
			String host = "live.streamhost.example";
			for (String s : sources())
				if (s.indexOf(host) > 0 && s.substring(s.indexOf(host) + host.length() + 1).equals(url))
					name = url.substring(url.lastIndexOf('/') + 1);
		} else {
			// cxLive.LoadLivePriv sends "<text after the first '_'>&id=1000"
			String id = jsonString(json, "id");
			String key = id == null ? null : id.split("&")[0];
			for (String s : sources())
				if (s.indexOf("privlive.example") > 0 && s.indexOf('_') > 0 && s.substring(s.indexOf('_') + 1).equals(key))
					name = key;
		}
		if (name == null)
			reply(ex, 404, TEXT, "no such channel");
		else
			reply(ex, 200, TEXT, base + "stream/" + name);
	}

	private void taobao(HttpExchange ex, String tm, String id, String key) throws IOException {
		if (tm == null || id == null || key == null || !key.equals(md5(("tm=" + tm + "id=" + id).getBytes(StandardCharsets.UTF_8)))) {
			reply(ex, 403, TEXT, "bad key");
		} else if (!sources().contains("wasu_p2p://" + id)) {
			reply(ex, 404, TEXT, "no such channel");
		} else {
			// the player plays this address directly (ChannelManager.getSource): it leads to the stream
			ex.getResponseHeaders().set("Location", base + "stream/" + id);
			reply(ex, 302, TEXT, base + "stream/" + id);
		}
	}

	private void update(HttpExchange ex, String asked) throws IOException {
		String json = new String(read("update.json"), StandardCharsets.UTF_8);
		String newest = jsonString(json, "version");
		if (compareVersions(asked, newest) >= 0) {
			reply(ex, 200, JSON, "{\"version\":" + quote(newest) + "}");
			return;
		}
		File apk = updateApk();
		if (!apk.isFile()) {
			reply(ex, 404, TEXT, "no update APK");
			return;
		}
		Matcher m = Pattern.compile("\"message\"\\s*:\\s*(\\[.*?\\])", Pattern.DOTALL).matcher(json);
		reply(ex, 200, JSON, "{\"version\":" + quote(newest)
				+ ",\"url\":\"http://update.tvmaker.example:" + port + "/files/privinor_livetv2.apk\""
				+ ",\"md5\":\"" + md5(Files.readAllBytes(apk.toPath())) + "\""
				+ ",\"message\":" + (m.find() ? m.group(1) : "[]") + "}");
	}

	private static File updateApk() {
		return new File(System.getProperty("stub.apk", "target/livetv2-res.apk"));
	}

	/** Dotted numeric compare; a leading "V"/"v" is ignored, a missing or non-numeric part counts 0. */
	private static int compareVersions(String a, String b) {
		String[] x = a.replaceFirst("^[Vv]", "").split("\\.");
		String[] y = b.replaceFirst("^[Vv]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(number(x, i), number(y, i));
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	/** The channel's programme guide for the day, from epg.txt (channel|HH:mm|show|num|total). */
	private void epg(HttpExchange ex, String channel) throws IOException {
		List<String[]> day = new ArrayList<>();
		for (String line : new String(read("epg.txt"), StandardCharsets.UTF_8).split("\n")) {
			String[] f = line.trim().split("\\|", -1);
			if (!line.startsWith("#") && f.length == 5 && f[0].equals(channel))
				day.add(f);
		}
		if (day.isEmpty()) {
			reply(ex, 404, TEXT, "no guide");
			return;
		}
		List<String> items = new ArrayList<>();
		for (String[] f : day)
			items.add("{\"time\":" + quote(f[1]) + ",\"show\":" + quote(f[2]) + ",\"num\":" + quote(f[3]) + ",\"total\":" + quote(f[4]) + "}");
		reply(ex, 200, JSON, "{\"epgs\":[" + String.join(",", items) + "]}");
	}

	private void file(HttpExchange ex, String folder, String name, String type) throws IOException {
		File f = name == null || !name.matches("[\\w.-]+") || name.startsWith(".") ? null : new File(new File(data, folder), name);
		if (f != null && f.isFile())
			reply(ex, 200, type, Files.readAllBytes(f.toPath()));
		else
			reply(ex, 404, TEXT, "not found");
	}

	/** The sources of the channel list: every CDATA text. */
	private List<String> sources() throws IOException {
		List<String> list = new ArrayList<>();
		Matcher m = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>").matcher(new String(read("tvlist.xml"), StandardCharsets.UTF_8));
		while (m.find())
			list.add(m.group(1).trim());
		return list;
	}

	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(data, name).toPath());
	}

	public static Map<String, String> params(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	/** The string (or number) value of key in a small flat JSON object; null when absent. */
	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+))").matcher(json);
		if (!m.find())
			return null;
		if (m.group(1) == null)
			return m.group(2);
		StringBuilder sb = new StringBuilder();
		String s = m.group(1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'u') {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				sb.append("btnfr".indexOf(c) >= 0 ? "\b\t\n\f\r".charAt("btnfr".indexOf(c)) : c);
			}
		}
		return sb.toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod()) || body.length == 0) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
		}
	}
}
