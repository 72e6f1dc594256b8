package com.dalvolia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app names and that can't be reached here, on 127.0.0.1 (the
 * hosts file beside this file maps their names there):
 * <ul>
 * <li>www.xiami.com, the music search service: GET /app/android/search with type (songs when it
 * is missing), key and page, answered from songs.tsv, PAGE_SIZE rows a page; the MP3s
 * (/mp3/N.mp3) and images (/img/...) that its answers point to, and each MP3 again at
 * /cut/N.mp3, where the connection drops halfway through;</li>
 * <li>musicapi.example, the app's API: POST /api/musicgetter/v1/, multipart, request_code 1001
 * (get an album's image URL), 1002 (register it) and 1003 (report it), kept in memory;</li>
 * <li>www.google.com over https (the certificate is stub.p12): GET /search, an image search page
 * whose first result is the cover of the album quoted first in q.</li>
 * </ul>
 */
public class StubServer {

	public static final int PAGE_SIZE = 3;
	private static final String SONGS = "stubs/server/songs.tsv";
	private static final String KEYSTORE = "stubs/server/stub.p12";
	private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

	/** Album image URLs registered with the API (1002), by album_id. */
	public static final Map<Integer, String> albumImages = new ConcurrentHashMap<Integer, String>();
	/** Reports of wrong album images (1003): how many for each album_id. */
	public static final Map<Integer, Integer> reports = new ConcurrentHashMap<Integer, Integer>();

	/** Every request served, as "host path". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();
	/** While set, the music search answers with its maintenance page instead of results. */
	public static volatile boolean maintenance;

	private static List<String[]> sSongs;

	/**
	 * Starts the stand-in once; a later call, or one made while another copy holds the ports, does
	 * nothing.
	 */
	public static synchronized void start() throws Exception {
		if (sSongs != null) {
			return;
		}
		List<String[]> songs = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(SONGS), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) {
				songs.add(line.split("\t"));
			}
		}
		sSongs = songs;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			http.createContext("/", StubServer::handle);
			http.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
			http.start();

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keyStore.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", StubServer::handle);
			https.setExecutor(Executors.newCachedThreadPool(StubServer::daemon));
			https.start();
		} catch (BindException e) {
			// Already served, by this JVM's other class loader or by another process.
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			requests.add(host + " " + path);
			if (host.equals("www.xiami.com") && path.equals("/app/android/search")) {
				if (maintenance) {
					send(ex, 200, "text/html", "<html><body>Down for maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
				} else if (Integer.parseInt(query.getOrDefault("page", "1")) < 1) {
					send(ex, 400, "text/plain", "Bad page".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json", search(query).getBytes(StandardCharsets.UTF_8));
				}
			} else if (host.equals("www.xiami.com") && path.matches("/(mp3|cut)/\\d+\\.mp3")) {
				int row = Integer.parseInt(path.substring(5, path.length() - 4));
				int seconds = row < sSongs.size() ? Integer.parseInt(sSongs.get(row)[4]) : 0;
				if (seconds == 0) {
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else if (path.startsWith("/cut/")) {
					byte[] mp3 = mp3(seconds);
					ex.sendResponseHeaders(200, 0);
					ex.getResponseBody().write(mp3, 0, mp3.length / 2);
					ex.getResponseBody().flush();
					// Leaving the handler by an exception closes the connection before the last chunk.
					throw new Dropped();
				} else {
					send(ex, 200, "audio/mpeg", mp3(seconds));
				}
			} else if (host.equals("www.xiami.com") && path.startsWith("/img/")) {
				send(ex, 200, "image/png", png(path));
			} else if (host.equals("musicapi.example") && path.equals("/api/musicgetter/v1/") && ex.getRequestMethod().equals("POST")) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				Map<String, String> parts = parseMultipart(type.replaceFirst(".*boundary=([^;]+).*", "$1"), ex.getRequestBody().readAllBytes());
				send(ex, 200, "application/json", api(parts).getBytes(StandardCharsets.UTF_8));
			} else if (host.equals("www.google.com") && path.equals("/search")) {
				send(ex, 200, "text/html", imageSearch(query.get("q")).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Dropped e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Drops a connection partway through its answer. */
	private static class Dropped extends IOException {
		private static final long serialVersionUID = 1L;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * The rows of one page whose text contains key, ignoring case: songs by name, artist or album;
	 * artists or albums by their name, each once.
	 */
	private static String search(Map<String, String> query) {
		String type = query.getOrDefault("type", "songs");
		String key = query.getOrDefault("key", "").toLowerCase();
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		List<String> rows = new ArrayList<String>();
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		for (int i = 0; i < sSongs.size(); i++) {
			String[] s = sSongs.get(i);
			String albumLogo = "http://www.xiami.com/img/album/" + s[3] + ".png";
			if ("artists".equals(type)) {
				if (matches(key, s[1]) && seen.add(s[1])) {
					rows.add(json("name", s[1], "album_logo", "http://www.xiami.com/img/artist/" + encode(s[1]) + ".png"));
				}
			} else if ("albums".equals(type)) {
				if (matches(key, s[2]) && seen.add(s[2])) {
					rows.add(json("name", s[2], "artist_name", s[1], "album_logo", albumLogo));
				}
			} else if ("songs".equals(type)) {
				if (matches(key, s[0]) || matches(key, s[1]) || matches(key, s[2])) {
					rows.add(json("name", s[0], "title", s[2], "artist_name", s[1], "album_id", Integer.valueOf(s[3]),
							"location", "http://www.xiami.com/mp3/" + i + ".mp3", "album_logo", albumLogo));
				}
			}
		}
		int from = Math.min(rows.size(), (page - 1) * PAGE_SIZE);
		return "{\"songs\":[" + String.join(",", rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))) + "]}";
	}

	private static boolean matches(String key, String text) {
		return key.length() > 0 && text.replace("&amp;", "&").toLowerCase().contains(key);
	}

	private static String api(Map<String, String> parts) {
		int albumId = Integer.parseInt(parts.getOrDefault("album_id", "0"));
		switch (parts.getOrDefault("request_code", "")) {
		case "1001":
			String url = albumImages.get(albumId);
			return url == null ? error(404, "No album image for album_id " + albumId)
					: success(json("album_id", albumId, "album_image_url", url));
		case "1002":
			String imageUrl = parts.getOrDefault("album_image_url", "");
			if (imageUrl.length() == 0) {
				return error(400, "album_image_url is empty");
			}
			albumImages.put(albumId, imageUrl);
			return success(json("album_id", albumId, "album_image_url", imageUrl));
		case "1003":
			return success(json("album_id", albumId, "reports", reports.merge(albumId, 1, Integer::sum)));
		default:
			return error(400, "Unknown request_code");
		}
	}

	private static String success(String result) {
		return "{\"result_code\":1,\"result\":" + result + "}";
	}

	private static String error(int code, String message) {
		return "{\"result_code\":0,\"result\":" + json("error_code", code, "error_message", message) + "}";
	}

	/**
	 * A results page whose first image is the cover of the album quoted first in q, or a page with
	 * no image for an album that isn't known.
	 */
	private static String imageSearch(String q) {
		StringBuilder html = new StringBuilder("<html><body><div id=\"res\">");
		// Only the first quoted phrase of q counts, and it must equal an album name exactly,
		// ignoring case. Google matches far more loosely and gives many results, while this page
		// gives one result or none.
		String album = q == null ? "" : q.replaceFirst("^[^\"]*\"([^\"]*)\".*$", "$1");
		for (String[] s : sSongs) {
			if (s[2].replace("&amp;", "&").equalsIgnoreCase(album)) {
				String image = "http://www.xiami.com/img/found/" + s[3] + ".png";
				html.append("<a href=\"/imgres?imgurl=").append(encode(image)).append("&amp;imgrefurl=")
						.append(encode("http://www.xiami.com/album/" + s[3])).append("&amp;h=64&amp;w=64\">")
						.append("<img src=\"").append(image).append("\"></a><a href=\"/search?q=more\">More</a>");
				break;
			}
		}
		return html.append("</div></body></html>").toString();
	}

	/**
	 * MPEG-1 Layer III frames, 128 kbit/s at 44.1 kHz, 417 bytes each, 38.28 a second.
	 */
	private static byte[] mp3(int seconds) {
		// Each frame is only a four-byte header followed by zeros, not encoded sound as in a real
		// song file; only the length follows seconds, with the fraction dropped: 180 s gives 180 *
		// 44100 / 1152 = 6890 frames, 6890 * 417 = 2,873,130 bytes.
		int frames = seconds * 44100 / 1152;
		byte[] data = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			data[i * 417] = (byte) 0xFF;
			data[i * 417 + 1] = (byte) 0xFB;
			data[i * 417 + 2] = (byte) 0x90;
			data[i * 417 + 3] = (byte) 0x64;
		}
		return data;
	}

	/**
	 * A 64x64 image of one colour, taken from the path.
	 */
	private static byte[] png(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xFF) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/**
	 * The form fields of a multipart/form-data body, by name.
	 */
	private static Map<String, String> parseMultipart(String boundary, byte[] body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
			int headerEnd = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (headerEnd > 0 && nameAt > 0 && nameAt < headerEnd) {
				String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
				map.put(name, part.substring(headerEnd + 4).replaceFirst("\r\n$", ""));
			}
		}
		return map;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * A JSON object of the given names and values, in order; strings are quoted.
	 */
	private static String json(Object... namesAndValues) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(namesAndValues[i]).append("\":");
			Object value = namesAndValues[i + 1];
			sb.append(value instanceof String ? "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value);
		}
		return sb.append('}').toString();
	}
}
