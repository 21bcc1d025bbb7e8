// Stands in for the game's score server: keeps the submitted scores and each user's saved user.*
// properties in memory and answers the app's form-encoded POSTs with lines of tab-separated
// fields (name, nickname, score, date in ms, country) or with java.util.Properties text.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ScoreServer implements HttpHandler {
	private HttpServer server;
	private File propertiesFile;
	// "app/type" to its list of entries, each a Properties of name, word, score, date, country
	private Map tables = new HashMap();
	// user id to the user's saved user.* properties, with name, country and date
	private Map users = new HashMap();

	public static void main(String[] args) throws IOException {
		ScoreServer scores = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Score server listening on http://127.0.0.1:" + scores.getPort() + "/");
	}

	public static ScoreServer start(int port, File propertiesFile) throws IOException {
		ScoreServer scores = new ScoreServer();
		scores.propertiesFile = propertiesFile;
		scores.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		scores.server.createContext("/", scores);
		scores.server.start();
		return scores;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Properties form = readForm(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		String answer;
		int status = 200;
		if (path.endsWith("/submit")) {
			answer = submit(form);
		} else if (path.endsWith("/scores")) {
			answer = scores(form);
		} else if (path.endsWith("/saveproperties")) {
			Properties user = new Properties();
			for (Iterator i = form.stringPropertyNames().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if (key.startsWith("user.") || key.equals("name") || key.equals("country")) {
					user.setProperty(key, form.getProperty(key));
				}
			}
			user.setProperty("date", String.valueOf(System.currentTimeMillis()));
			users.put(form.getProperty("userid"), user);
			answer = "saved";
		} else if (path.endsWith("/properties")) {
			// The file is read on each request, so an edit reaches the app on its next fetch.
			Properties properties = new Properties();
			FileInputStream in = new FileInputStream(propertiesFile);
			properties.load(in);
			in.close();
			Properties user = (Properties) users.get(form.getProperty("userid", ""));
			if (user != null) {
				for (Iterator i = user.stringPropertyNames().iterator(); i.hasNext();) {
					String key = (String) i.next();
					if (key.startsWith("user.")) {
						properties.setProperty(key, user.getProperty(key));
					}
				}
			}
			StringWriter text = new StringWriter();
			properties.store(text, null);
			answer = text.toString();
		} else {
			answer = "unknown request " + path;
			status = 404;
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * With overwrite set, the user's earlier entry in the table goes. Answers the new entry's rank.
	 */
	private String submit(Properties form) {
		String key = form.getProperty("app") + "/" + form.getProperty("type");
		List table = (List) tables.get(key);
		if (table == null) {
			table = new ArrayList();
			tables.put(key, table);
		}
		if ("true".equals(form.getProperty("overwrite"))) {
			for (Iterator i = table.iterator(); i.hasNext();) {
				if (((Properties) i.next()).getProperty("userid").equals(form.getProperty("userid"))) {
					i.remove();
				}
			}
		}
		Properties entry = new Properties();
		entry.setProperty("userid", form.getProperty("userid"));
		entry.setProperty("name", form.getProperty("name"));
		entry.setProperty("nickname", form.getProperty("word"));
		entry.setProperty("score", form.getProperty("score"));
		entry.setProperty("date", String.valueOf(System.currentTimeMillis()));
		entry.setProperty("country", form.getProperty("country"));
		table.add(entry);
		sortByScore(table);
		return String.valueOf(table.indexOf(entry) + 1);
	}

	/**
	 * The top count entries of the app's table, or for type -1 the users ranked by their saved
	 * ratingmod, with their stars as the nickname.
	 */
	private String scores(Properties form) {
		List table = (List) tables.get(form.getProperty("app") + "/" + form.getProperty("type"));
		if (form.getProperty("type").equals("-1")) {
			table = new ArrayList();
			for (Iterator i = users.values().iterator(); i.hasNext();) {
				Properties user = (Properties) i.next();
				if (user.getProperty("user.ratingmod") != null) {
					Properties entry = new Properties();
					entry.putAll(user);
					entry.setProperty("score", user.getProperty("user.ratingmod"));
					entry.setProperty("nickname", user.getProperty("user.stars", ""));
					table.add(entry);
				}
			}
			sortByScore(table);
		}
		StringBuilder lines = new StringBuilder();
		int count = Integer.parseInt(form.getProperty("count"));
		for (int i = 0; table != null && i < table.size() && i < count; i++) {
			Properties entry = (Properties) table.get(i);
			lines.append(entry.getProperty("name")).append('\t').append(entry.getProperty("nickname"))
				.append('\t').append(entry.getProperty("score")).append('\t').append(entry.getProperty("date"))
				.append('\t').append(entry.getProperty("country")).append('\n');
		}
		return lines.toString();
	}

	private static void sortByScore(List table) {
		Collections.sort(table, new Comparator() {
			public int compare(Object a, Object b) {
				return Integer.parseInt(((Properties) b).getProperty("score"))
					- Integer.parseInt(((Properties) a).getProperty("score"));
			}
		});
	}

	private static Properties readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		Properties form = new Properties();
		String body = bytes.toString("UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
					URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
