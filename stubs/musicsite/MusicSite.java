/*
 * Stand-in for the music site that the app names (UrlBuilder, ParsingUtils), which can't be reached
 * here: a small HTTP server over a folder of songs, laid out as <singer>/<album>/<name>.mp3 (a song
 * higher up has no album, or no singer). It serves the search pages, the download pages and the
 * files. The app reaches it as its HTTP proxy: http.proxyHost=127.0.0.1, http.proxyPort=<port>.
 * Run alone: java -cp target/classes musicsite.MusicSite <port> <folder>
 */
package musicsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MusicSite implements HttpHandler {
	private static final String SITE = "http://mp3.sogou.com/";
	private static final int PAGE_SIZE = 30;

	private final File mRoot;

	public MusicSite(File root) {
		mRoot = root;
	}

	/** Starts the site on 127.0.0.1 at the port (0: any free one). */
	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MusicSite(root));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Music site on 127.0.0.1:" + server.getAddress().getPort() + " over " + args[1]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/music.so")) {
				int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
				sendHtml(exchange, searchPage(query.get("query"), page));
			} else if (path.equals("/down.so")) {
				sendHtml(exchange, downloadPage(query.get("song")));
			} else if (path.equals("/file.so") && songFile(query.get("song")).isFile()) {
				File file = songFile(query.get("song"));
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, file.length());
				copy(new FileInputStream(file), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private String searchPage(String keyword, int page) throws IOException {
		String[] words = (keyword == null ? "" : keyword).toLowerCase(Locale.US).trim().split("\\s+");
		List<String> found = new ArrayList<String>();
		for (String song : listSongs(mRoot, "")) {
			String[] parts = describe(song);
			String text = (parts[0] + " " + parts[1]).toLowerCase(Locale.US);
			boolean all = true;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				found.add(song);
			}
		}
		StringBuilder html = new StringBuilder("<html><body><div class=\"rststat\">Found " + found.size()
				+ " songs</div><table id=\"songlist\"><tr><th>#</th><th>Song</th><th>Singer</th><th>Album</th></tr>");
		for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			String song = found.get(i);
			String[] parts = describe(song);
			String window = "/down.so?song=" + URLEncoder.encode(song, "UTF-8");
			html.append("<tr><td>").append(i + 1)
					.append("</td><td><a href=\"#\" title=\"").append(escape(parts[0])).append("\">").append(escape(parts[0]))
					.append("</a></td><td>").append(parts[1].isEmpty() ? "" : "<a href=\"#\">" + escape(parts[1]) + "</a>")
					.append("</td><td>").append(parts[2].isEmpty() ? "" : "<a href=\"#\">" + escape(parts[2]) + "</a>")
					.append("</td><td></td><td></td><td><a href=\"#\" onClick=\"window.open('")
					.append(escape(window + "&globalId=" + i)).append("')\">Download</a></td><td></td><td>")
					.append(String.format(Locale.US, "%.2f MB", songFile(song).length() / 1048576.0))
					.append("</td><td></td><td></td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	/** The song's page, with its file's link while the file is there. */
	private String downloadPage(String song) throws IOException {
		String link = "";
		if (song != null && songFile(song).isFile()) {
			link = "<a href=\"" + SITE + "file.so?song=" + URLEncoder.encode(song, "UTF-8") + "\">Download</a>";
		}
		return "<html><body><div class=\"dl\">" + link + "</div></body></html>";
	}

	/** Name, singer and album of a song from its path under the folder. */
	private static String[] describe(String song) {
		String[] dirs = song.split("/");
		String name = dirs[dirs.length - 1].replaceAll("(?i)\\.mp3$", "");
		String singer = dirs.length > 1 ? dirs[0] : "";
		String album = dirs.length > 2 ? dirs[dirs.length - 2] : "";
		return new String[] { name, singer, album };
	}

	private File songFile(String song) {
		return new File(mRoot, song);
	}

	private static List<String> listSongs(File dir, String prefix) {
		List<String> songs = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					songs.addAll(listSongs(file, prefix + file.getName() + "/"));
				} else if (file.getName().toLowerCase(Locale.US).endsWith(".mp3")) {
					songs.add(prefix + file.getName());
				}
			}
		}
		Collections.sort(songs);
		return songs;
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static void sendHtml(HttpExchange exchange, String html) throws IOException {
		byte[] body = html.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		copy(new java.io.ByteArrayInputStream(body), exchange.getResponseBody());
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
