/*
 * Stands in for the forcetv P2P engine, the native library "forcetv" whose start(port, cacheSize)
 * com.drarilin.android.ForceTV calls. The engine is a local HTTP service on IPv4 0.0.0.0:port:
 * /cmd.xml?cmd=switch_chan&id=ID&server=SERVER switches to channel ID of SERVER, /ID.ts then answers
 * that channel's stream, fetched from http://SERVER/stream/ID, and /cmd.xml?cmd=stop_all_chan stops
 * them all. A channel not switched to answers 404. The cache size is not used here.
 */
package forcetv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import server.VendorServer;

public class ForceEngine {
	private static ServerSocketChannel server;
	/** The switched channels: id to the server that has it. */
	private static final Map<String, String> channels = new ConcurrentHashMap<>();

	/** Starts the engine on the port (once); 0 once it listens, -1 if it can't. */
	public static synchronized int start(int port, int cacheSize) {
		if (server == null) {
			try {
				server = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress(port));
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						SocketChannel c = server.accept();
						new Thread(() -> serve(c)).start();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}, "forcetv");
			accept.setDaemon(true);
			accept.start();
		}
		return 0;
	}

	private static void serve(SocketChannel c) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(c), StandardCharsets.UTF_8));
			URI uri = URI.create(in.readLine().split(" ")[1]);
			for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				// the headers are read past: nothing here needs them
			}
			Map<String, String> q = VendorServer.params(uri.getRawQuery());
			OutputStream out = Channels.newOutputStream(c);
			String path = uri.getPath();
			String id = path.endsWith(".ts") ? path.substring(1, path.length() - 3) : q.get("id");
			if (path.equals("/cmd.xml") && "switch_chan".equals(q.get("cmd")) && id != null && q.get("server") != null) {
				channels.put(id, q.get("server"));
				reply(out, "200 OK", "text/xml", "<result>ok</result>");
			} else if (path.equals("/cmd.xml") && "stop_all_chan".equals(q.get("cmd"))) {
				channels.clear();
				reply(out, "200 OK", "text/xml", "<result>ok</result>");
			} else if (path.endsWith(".ts") && channels.containsKey(id)) {
				HttpURLConnection from = (HttpURLConnection) new URL("http://" + channels.get(id) + "/stream/" + id).openConnection();
				if (from.getResponseCode() != 200) {
					reply(out, "502 Bad Gateway", "text/plain", "channel " + id + " not served");
					return;
				}
				out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				try (InputStream stream = from.getInputStream()) {
					stream.transferTo(out);
				}
			} else {
				reply(out, "404 Not Found", "text/plain", "no channel " + id);
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static void reply(OutputStream out, String status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(b);
	}
}
