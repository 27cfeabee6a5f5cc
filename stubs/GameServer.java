/*
 * Stand-in for the game's web server, which this project does not rebuild. It serves the word
 * data files from stubs/gamedata, keeps the high-score tables in memory and prints the game's log
 * lines. It listens on this machine only:
 *   java stubs/GameServer.java [port]      (from the project's root; the port defaults to 8080)
 * and the game is pointed at it with -Dcolours.server=http://localhost:PORT/
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	// one table of {name, score} entries per "number/level/type"
	static Map<String, List<String[]>> tables = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = 8080;
		if (args.length > 0)
			port = Integer.parseInt(args[0]);
		HttpServer server = start(port);
		System.out.println("Game server stand-in on http://localhost:"
				+ server.getAddress().getPort() + "/");
	}

	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gamedata/", GameServer::gameData);
		server.createContext("/php-bin/addLeader.php", GameServer::addLeader);
		server.createContext("/php-bin/getLeader.php", GameServer::getLeader);
		server.createContext("/php-bin/gamelog.php", GameServer::gameLog);
		server.start();
		return server;
	}

	static void gameData(HttpExchange ex) throws IOException {
		String name = new File(ex.getRequestURI().getPath()).getName();
		File file = new File("stubs/gamedata", name);
		if (!file.isFile()) {
			reply(ex, 404, new byte[0]);
			return;
		}
		reply(ex, 200, Files.readAllBytes(file.toPath()));
	}

	static synchronized void addLeader(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		List<String[]> table = tables.computeIfAbsent(key(form),
				k -> new ArrayList<>());
		table.add(new String[] { form.get("name"), form.get("score") });
		table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
		reply(ex, 200, "ok\n".getBytes(StandardCharsets.UTF_8));
	}

	static synchronized void getLeader(HttpExchange ex) throws IOException {
		List<String[]> table = tables.getOrDefault(key(form(ex)),
				new ArrayList<>());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < table.size() && i < 10; i++) {
			text.append(table.get(i)[0]).append('\n');
			text.append(table.get(i)[1]).append('\n');
		}
		reply(ex, 200, text.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void gameLog(HttpExchange ex) throws IOException {
		Map<String, String> form = form(ex);
		System.out.println("log " + form.get("file") + ": " + form.get("data"));
		reply(ex, 200, "ok\n".getBytes(StandardCharsets.UTF_8));
	}

	static String key(Map<String, String> form) {
		return form.get("number") + "/" + form.get("level") + "/"
				+ form.get("type");
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8);
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(
						pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	static void reply(HttpExchange ex, int code, byte[] body)
			throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
