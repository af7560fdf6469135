/*
 * Stand-in for the Valdelix ad server (api.valdelix.jp and its other environments), which is not
 * to be had. Used by the tests and the start only; not part of the game.
 *
 * A plain HTTP server on 127.0.0.1 (port chosen at start) that answers the SDK's API paths
 * "/api/<CODE>" (ValdelixApiUrl) with the JSON its parsers accept, and serves the files the SDK
 * downloads or opens. Point the SDK at it with
 *     System.setProperty("valdelix.baseUrl", server.baseUrl());
 * The replies come from ads.json beside this class (fixed ads, no targeting, no signature check);
 * the files come from files/ beside it. Every request is kept, so a test can read what arrived.
 */
package jp.valdelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	/** Name of the session cookie set by the logins (LA1, RA1). */
	public static final String COOKIE = "VLDSESSID";
	public static final String ERROR_BODY = "{\"status\":false,\"error_code\":\"200000000\",\"kind\":\"server_error\"}";

	/** One request as it arrived: code is the API code of "/api/<CODE>", or null for a file or page. */
	public record Request(String method, String path, String code, Map<String, List<String>> params) {
		/** The first value of a parameter, or null. */
		public String param(String name) {
			List<String> values = params.get(name);
			return (values == null || values.isEmpty()) ? null : values.get(0);
		}
	}

	private HttpServer server;
	private JSONObject data;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Set<String> readAdIds = ConcurrentHashMap.newKeySet();
	private volatile boolean failAll = false;

	public AdServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		String text = new String(resource("ads.json").readAllBytes(), StandardCharsets.UTF_8);
		try {
			data = new JSONObject(text.replace("{base_enc}", URLEncoder.encode(baseUrl(), StandardCharsets.UTF_8)).replace("{base}", baseUrl()));
		} catch (JSONException e) {
			throw new IOException("ads.json: " + e.getMessage(), e);
		}
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every request received so far, oldest first. */
	public List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests to "/api/<code>", oldest first. */
	public List<Request> requests(String code) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests) {
			if (code.equals(r.code())) found.add(r);
		}
		return found;
	}

	/** While on, every API path answers ERROR_BODY (per-code answers still win). */
	public void failAll(boolean on) {
		failAll = on;
	}

	/** Answers the API code with this body as it stands (any text); null goes back to the data file. */
	public void answer(String code, String body) {
		if (body == null) answers.remove(code); else answers.put(code, body);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		parse(ex.getRequestURI().getRawQuery(), params);
		if ("POST".equals(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		String code = path.startsWith("/api/") ? path.substring(5) : null;
		Request request = new Request(ex.getRequestMethod(), path, code, Collections.unmodifiableMap(params));
		requests.add(request);
		if (code == null) {
			serveFile(ex, path);
		} else if (answers.containsKey(code)) {
			send(ex, 200, "application/json; charset=utf-8", answers.get(code).getBytes(StandardCharsets.UTF_8));
		} else if (failAll) {
			send(ex, 200, "application/json; charset=utf-8", ERROR_BODY.getBytes(StandardCharsets.UTF_8));
		} else if (code.equals("L16")) {
			send(ex, 200, "text/html; charset=utf-8", page("Movie end",
					"<a href=\"/repeat\">repeat</a> <a href=\"/store\">store</a> <a href=\"/close\">close</a>"));
		} else {
			String body;
			try {
				body = api(ex, code, params).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			String rturl = request.param("rturl");
			if ((code.equals("LA1") || code.equals("RA1")) && rturl != null && !rturl.isEmpty()) {
				ex.getResponseHeaders().add("Location", rturl);
				send(ex, 302, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private JSONObject api(HttpExchange ex, String code, Map<String, List<String>> params) throws JSONException {
		JSONObject out = data.has(code) ? new JSONObject(data.getJSONObject(code).toString()) : new JSONObject();
		out.put("status", true).put("error_code", "100000000");
		switch (code) {
		case "LA1":
		case "RA1":
			String id = UUID.randomUUID().toString();
			sessions.add(id);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
			break;
		case "LA2":
		case "RA3":
			out.put("login_status", hasSession(ex));
			break;
		case "L12":
			List<String> ids = params.get("ad_id_list[]");
			if (ids != null) readAdIds.addAll(ids);
			break;
		case "L11":
		case "L13":
			out.put("unread_count", unreadCount());
			break;
		default:
			break;
		}
		return out;
	}

	/** The L14 ads whose ad_id no L12 read registration has named yet. */
	private int unreadCount() throws JSONException {
		JSONArray list = data.getJSONObject("L14").getJSONArray("list");
		int count = 0;
		for (int i = 0; i < list.length(); i++) {
			if (!readAdIds.contains(String.valueOf(list.getJSONObject(i).opt("ad_id")))) count++;
		}
		return count;
	}

	private boolean hasSession(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers == null) return false;
		for (String header : headers) {
			for (String cookie : header.split(";")) {
				String[] kv = cookie.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.contains(kv[1])) return true;
			}
		}
		return false;
	}

	/** Files under files/ (templates, images, movie); "/page/<name>" is a simple HTML page. */
	private void serveFile(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("/page/")) {
			send(ex, 200, "text/html; charset=utf-8", page(path.substring(6), "Ad-server stand-in page."));
			return;
		}
		InputStream in = path.contains("..") ? null : resource("files" + path);
		if (in == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png"
				: path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		send(ex, 200, type, in.readAllBytes());
	}

	private static byte[] page(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private static InputStream resource(String name) {
		return AdServer.class.getResourceAsStream(name);
	}

	/** Query or form body into params; repeated keys keep every value; bad escapes stay as sent. */
	private static void parse(String text, Map<String, List<String>> params) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			params.computeIfAbsent(decode(kv[0]), k -> new ArrayList<String>()).add(kv.length == 2 ? decode(kv[1]) : "");
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (var out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
