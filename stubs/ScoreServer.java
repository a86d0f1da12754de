/*
 * Stand-in for the game's score server, which cannot be had: a small HTTP server on 127.0.0.1.
 * It keeps in memory, for each phone, the best score sent and the last name sent (hex, as the
 * game encodes it), and answers "OK " with the caller's rank|name|best, then the top 10 as
 * rank|name|best, all joined by '|'. It checks no checksum.
 *
 * Start: java stubs/ScoreServer.java longjump.jad   (listens on the port of the JAD's BaseUrl)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	/** "-" in the layout of GameUtil.encodeUtf8: a two-byte length, then the UTF-8 bytes. */
	static final String NO_NAME = "00012d";

	static class Entry {
		final String phone;
		int best;
		String name = NO_NAME;

		Entry(String phone) {
			this.phone = phone;
		}
	}

	/** Entries in the order they first arrived; the ranking is stable on ties. */
	static final List<Entry> entries = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		String baseUrl = null;
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "longjump.jad"))) {
			if (line.startsWith("BaseUrl:")) baseUrl = line.substring(8).trim();
		}
		int port = URI.create(baseUrl).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String answer = submit(query(exchange.getRequestURI().getRawQuery()));
			System.out.println(exchange.getRequestURI() + " -> " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("score server on 127.0.0.1:" + port);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static synchronized String submit(Map<String, String> params) {
		String phone = params.get("phone");
		int score;
		try {
			score = Integer.parseInt(params.get("score"));
		} catch (NumberFormatException e) {
			return "ERROR bad score";
		}
		if (phone == null) return "ERROR no phone";

		Entry own = null;
		for (Entry e : entries) {
			if (e.phone.equals(phone)) own = e;
		}
		if (own == null) {
			own = new Entry(phone);
			own.best = score;
			entries.add(own);
		}
		own.best = Math.max(own.best, score);
		if (params.containsKey("name")) own.name = params.get("name");

		List<Entry> ranked = new ArrayList<>(entries);
		ranked.sort((a, b) -> b.best - a.best);
		StringBuilder answer = new StringBuilder("OK ");
		answer.append(ranked.indexOf(own) + 1).append('|').append(own.name).append('|').append(own.best);
		for (int i = 0; i < Math.min(10, ranked.size()); i++) {
			Entry e = ranked.get(i);
			answer.append('|').append(i + 1).append('|').append(e.name).append('|').append(e.best);
		}
		return answer.toString();
	}
}
