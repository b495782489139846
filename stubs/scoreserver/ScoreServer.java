/*
 * Binds only to localhost and runs both handlers on the server's own dispatch thread, since no
 * executor is set; the locks guard the list that count() reads from other threads.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the game's score server, which can't be had. It keeps the scores in memory.
 * POST /post_score (player, gametype, score, optional when) stores a score and answers "0".
 * POST /get_score (req = "positions|Y or N|from|to|gametype") answers the best scores of that game
 * type whose time lies within from..to, at most positions of them, one per player when Y, as
 * "name;score|name;score|...".
 * Start: java scoreserver.ScoreServer [port], 8380 by default.
 */
public class ScoreServer {
	private static class Score {
		String player;
		int gametype, score;
		long when;
	}

	private final List<Score> scores = new ArrayList<Score>();
	private final HttpServer http;

	public ScoreServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/post_score", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> form = form(ex);
				Score s = new Score();
				s.player = form.get("player");
				s.gametype = Integer.parseInt(form.get("gametype"));
				s.score = Integer.parseInt(form.get("score"));
				s.when = form.containsKey("when") ? Long.parseLong(form.get("when")) : System.currentTimeMillis();
				synchronized (scores) {
					scores.add(s);
				}
				answer(ex, "0");
			}
		});
		http.createContext("/get_score", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, best(form(ex).get("req")));
			}
		});
		http.start();
	}

	public int count() {
		synchronized (scores) {
			return scores.size();
		}
	}

	public void stop() {
		http.stop(0);
	}

	private String best(String req) {
		String[] r = req.split("\\|");
		int positions = Integer.parseInt(r[0]), gametype = Integer.parseInt(r[4]);
		boolean unique = "Y".equals(r[1]);
		long from = Long.parseLong(r[2]), to = Long.parseLong(r[3]);
		List<Score> found = new ArrayList<Score>();
		synchronized (scores) {
			for (Score s : scores) {
				if (s.gametype == gametype && s.when >= from && s.when <= to) found.add(s);
			}
		}
		Collections.sort(found, new Comparator<Score>() {
			public int compare(Score a, Score b) {
				return b.score - a.score;
			}
		});
		StringBuilder out = new StringBuilder();
		Set<String> players = new HashSet<String>();
		int n = 0;
		for (Score s : found) {
			if (n == positions) break;
			if (unique && !players.add(s.player)) continue;
			if (n++ > 0) out.append('|');
			out.append(s.player).append(';').append(s.score);
		}
		return out.toString();
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
		new ScoreServer(port);
		System.out.println("Score server on http://localhost:" + port + "/post_score and /get_score");
	}
}
