// Stands in for the game's servers: backend.example, config-server.example, validation.example,
// store.game.example, backup-server.example and util.example (see BackendScripts and PluginStore).
package info.zenromex.theotown.desktop.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server (the JDK's com.sun.net.httpserver) on 127.0.0.1:443 that plays every server
 * the game talks to, told apart by the Host header. Its certificate, signing key and store plugins
 * are read from {@link #FILES}; what the game sends is kept in its state folder (first argument,
 * default target/game-server): state.json, screenshots/, log.txt, recordings/, and backups/, whose
 * files the backup server serves. The config server always answers that there is no newer config;
 * the access check, a licence server, always refuses.
 */
public class GameServer implements HttpHandler {

	/**
	 * The stand-in's shipped files, relative to the project folder.
	 */
	public static final File FILES = new File("stubs/game-server");

	private static final String PASSWORD = "theotown";

	final File dir;
	final JSONObject state;
	private final BackendScripts backend;
	private final PluginStore store;
	private HttpsServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws Exception {
		new GameServer(new File(args.length > 0 ? args[0] : "target/game-server")).start();
		System.out.println("Game-server stand-in listening on https://127.0.0.1:443");
	}

	public GameServer(File dir) throws Exception {
		this.dir = dir;
		new File(dir, "backups").mkdirs();
		File file = new File(dir, "state.json");
		state = file.exists() ? new JSONObject(new String(read(file), StandardCharsets.UTF_8)) : new JSONObject();
		backend = new BackendScripts(this);
		store = new PluginStore(this);
	}

	public void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(FILES, "server.p12"))) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	/**
	 * Answers 200 with the body the host's handler made, 404 where it has none, 500 on an error.
	 */
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			byte[] body = read(exchange.getRequestBody());
			synchronized (this) {
				answer = route(host, path, query, body);
				save();
			}
			System.out.println(exchange.getRequestMethod() + " https://" + host + exchange.getRequestURI()
				+ (answer == null ? " 404" : ""));
		} catch (Exception e) {
			e.printStackTrace();
			answer = e.toString().getBytes(StandardCharsets.UTF_8);
			status = 500;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(status, answer.length);
			exchange.getResponseBody().write(answer);
		}
		exchange.close();
	}

	private byte[] route(String host, String path, Map<String, String> query, byte[] body) throws Exception {
		switch (host) {
			case "backend.example":
				return backend.handle(path.substring(1), query, body);
			case "store.game.example":
				return store.handle(path, query);
			case "config-server.example":
				// an empty gzip body: ConfigManager keeps its config and counts it as up to date
				return path.equals("/get_config") ? gzip(new byte[0]) : null;
			case "validation.example":
				return path.equals("/checkaccess") ? text("{\"access\":\"DENIED\"}\n") : null;
			case "backup-server.example":
				return path.startsWith("/backups/") ? file(new File(dir, "backups"), path.substring(9)) : null;
			case "util.example":
				return path.equals("/upload.php") ? recording(query.get("id"), body) : null;
			default:
				return null;
		}
	}

	/**
	 * A frame of a gameplay recording (util/ScreenRecorder): the file of the multipart body is kept
	 * as recordings/&lt;id&gt;/&lt;its file name&gt;.
	 */
	private byte[] recording(String id, byte[] body) throws IOException {
		String form = new String(body, StandardCharsets.ISO_8859_1);
		Matcher name = Pattern.compile("filename=\"([^\"/]+)\"").matcher(form);
		int start = form.indexOf("\r\n\r\n") + 4;
		File folder = new File(dir, "recordings/" + id);
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, name.find() ? name.group(1) : "frame"))) {
			out.write(body, start, form.lastIndexOf("\r\n--") - start);
		}
		return text("OK\n");
	}

	private void save() throws IOException {
		try (OutputStream out = new FileOutputStream(new File(dir, "state.json"))) {
			out.write(text(state.toString()));
		}
	}

	/**
	 * The child object of parent under name, made on first use.
	 */
	static JSONObject child(JSONObject parent, String name) throws Exception {
		if (!parent.has(name)) {
			parent.put(name, new JSONObject());
		}
		return parent.getJSONObject(name);
	}

	/**
	 * The names in object (org.json hands them out as a raw Iterator).
	 */
	@SuppressWarnings("unchecked")
	static Iterable<String> keys(final JSONObject object) {
		return () -> object.keys();
	}

	/**
	 * A new id, counted up in the state.
	 */
	int nextId() throws Exception {
		state.put("next id", state.optInt("next id", 1) + 1);
		return state.getInt("next id") - 1;
	}

	/**
	 * The file name inside folder, or null where there is none.
	 */
	static byte[] file(File folder, String name) throws IOException {
		File file = new File(folder, name);
		return name.contains("..") || !file.isFile() ? null : read(file);
	}

	static Map<String, String> form(String raw) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream zip = new GZIPOutputStream(out)) {
			zip.write(data);
		}
		return out.toByteArray();
	}

	static byte[] read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
