/*
 * Stand-in for the servers the app talks to: the game's server (config_server), the ad web
 * service (tapjoy_web_service_url) and the Smaato ad service. They are not rebuilt: this plain
 * server on this machine serves the files under stubs/standin/www and records the AdShown reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	/** The port of the app's settings. */
	public static final int PORT = 8089;
	public static final String BASE = "http://localhost:" + PORT;

	private static StandInServer running = null;

	private HttpServer server;
	private final File root = new File("stubs/standin/www");
	private final Map<String, String> replaced = new ConcurrentHashMap<String, String>();
	private final List<String> adShownCampaigns = new CopyOnWriteArrayList<String>();

	/**
	 * Starts the server once; later calls give the running one.
	 */
	public static synchronized StandInServer start() throws IOException {
		if (running == null) {
			StandInServer s = new StandInServer();
			s.server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			s.server.createContext("/", s::handle);
			s.server.start();
			running = s;
		}
		return running;
	}

	/**
	 * Frees the port, for a later start (a test runner may load this class more than once).
	 */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running = null;
		}
	}

	/**
	 * Serves body (as XML, filled like the files) at path instead of its file, or answers 404
	 * there when body is null; reset() goes back to the files.
	 */
	public void serve(String path, String body) {
		replaced.put(path, body == null ? "" : body);
	}

	public void reset() {
		replaced.clear();
		adShownCampaigns.clear();
	}

	/** The CampaignID of each AdShown report, in order. */
	public List<String> adShownCampaigns() {
		return adShownCampaigns;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		byte[] body = null;
		String type = "application/octet-stream";
		if (path.equals("/ads/AdShown")) {
			adShownCampaigns.add(param(query, "CampaignID"));
			body = "OK".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		} else if (replaced.containsKey(path)) {
			String text = replaced.get(path);
			body = text.isEmpty() ? null : fill(text).getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else {
			File f = file(path);
			if (f == null) {
				f = file(path + ".xml");
			}
			if (f != null) {
				body = Files.readAllBytes(f.toPath());
				String name = f.getName();
				if (name.endsWith(".xml")) {
					body = fill(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
					type = "text/xml";
				} else if (name.endsWith(".html")) {
					type = "text/html";
				} else if (name.endsWith(".wav")) {
					type = "audio/wav";
				}
				// images stay application/octet-stream: URL.getContent() then gives a stream
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	private File file(String path) throws IOException {
		File f = new File(root, path);
		boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		return inside && f.isFile() ? f : null;
	}

	/**
	 * Puts the server's address for @BASE@ and the base64 of a file for @BASE64:path@.
	 */
	private String fill(String text) throws IOException {
		text = text.replace("@BASE@", BASE);
		Matcher m = Pattern.compile("@BASE64:([^@]+)@").matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			byte[] data = Files.readAllBytes(file("/" + m.group(1)).toPath());
			m.appendReplacement(out, Base64.getEncoder().encodeToString(data));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}
}
