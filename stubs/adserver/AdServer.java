/*
 * Stand-in for the ad network's servers ads.example (banners) and stats.example (statistics,
 * errors, usage), which can't be had here. It is not the ad service: it serves the banners file
 * stubs/banners/<appId>.json and answers the library's reports the way the library reads them.
 * stubs/hosts points both names at 127.0.0.1; it listens there on port 443, over TLS with the
 * key and certificate (for both names) that the build makes in target/adserver.p12.
 * Run alone from the project root, after the build: java stubs/adserver/AdServer.java
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
	/** What the stand-in received, one "path json" line a request. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private static final Pattern USER_ID = Pattern.compile("\"user_id\":(\\d+)");
	private static final char[] KEYSTORE_PASSWORD = "adserver".toCharArray();
	private static HttpsServer server;
	private static int lastUserId = 0;

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		start();
		System.out.println("AdServer: listening on 127.0.0.1:443");
	}

	/**
	 * Starts the stand-in once; a second call does nothing.
	 */
	public static synchronized void start() throws IOException, GeneralSecurityException {
		if (server != null) return;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("target/adserver.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", AdServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String json = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
		int status = 200;
		String answer;
		if (path.startsWith("/global/") && path.endsWith("/get")) {
			Path file = Paths.get("stubs", "banners", path.split("/")[2] + ".json");
			if (Files.isRegularFile(file)) answer = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
			else {
				status = 404;
				answer = "no banners for this app id";
			}
		} else if (path.equals("/statistics") || path.equals("/errors")) {
			answer = "success";
		} else if (path.equals("/usage")) {
			Matcher m = USER_ID.matcher(json);
			int userId = m.find() ? Integer.parseInt(m.group(1)) : 0;
			if (userId == 0) userId = newUserId();
			answer = "{\"result\":\"success\",\"user_id\":" + userId + "}";
		} else {
			status = 404;
			answer = "not found";
		}
		System.out.println("AdServer: " + status + " " + path + " " + json);
		received.add(path + " " + json);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static synchronized int newUserId() {
		return ++lastUserId;
	}
}
