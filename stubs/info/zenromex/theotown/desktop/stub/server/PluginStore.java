// Stands in for the plugin store at https://store.game.example (store/ManagedPluginsController,
// StoreStage, util/OnlineFileStore).
package info.zenromex.theotown.desktop.stub.server;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Lists the plugins in its folder (stubs/game-server/store) and serves their files, images and
 * ratings. Each plugin folder holds store.json (the listing fields StorePlugin reads, less those
 * counted here, plus its "category"), the images it names, and content/, the plugin's own files;
 * get_plugin serves the folder packed as the .mpf file ManagedPluginFile reads. categories.json
 * lists the categories. Downloads and ratings (per access key) are kept in the state.
 */
class PluginStore {

	/**
	 * The plugin key of ManagedPluginFile.
	 */
	private static final byte[] KEY = Hex.hex2bin("a528339fc85325bb5f38a01da2a5b891");

	private static final File DIR = new File(GameServer.FILES, "store");

	private final JSONObject state;
	private final Map<Integer, JSONObject> plugins = new LinkedHashMap<>();
	private final Map<Integer, byte[]> files = new LinkedHashMap<>();
	private final JSONArray categories;

	PluginStore(GameServer server) throws Exception {
		state = server.state;
		File[] folders = DIR.listFiles();
		Arrays.sort(folders);
		for (File folder : folders) {
			if (new File(folder, "store.json").isFile()) {
				JSONObject plugin = new JSONObject(new String(GameServer.read(new File(folder, "store.json")), StandardCharsets.UTF_8));
				byte[] file = pack(folder, plugin);
				plugins.put(plugin.getInt("plugin_id"), plugin.put("size", file.length).put("hash", Hex.bin2hex(Hashing.md5(file))));
				files.put(plugin.getInt("plugin_id"), file);
			}
		}
		categories = new JSONArray(new String(GameServer.read(new File(DIR, "categories.json")), StandardCharsets.UTF_8));
		for (int i = 0; i < categories.length(); i++) {
			categories.getJSONObject(i).put("count", list("category", "" + categories.getJSONObject(i).getInt("id"), "").length());
		}
	}

	byte[] handle(String path, Map<String, String> query) throws Exception {
		String mode = query.get("mode");
		switch (path) {
			case "/store":
				if (mode.equals("updates")) {
					JSONArray updates = new JSONArray();
					for (String id : query.get("plugins").split(",")) {
						JSONObject plugin = id.isEmpty() ? null : plugins.get(Integer.parseInt(id));
						if (plugin != null) {
							updates.put(new JSONObject().put("plugin_id", plugin.getInt("plugin_id"))
								.put("revision_id", plugin.getInt("revision_id")).put("version", plugin.getInt("version"))
								.put("title", plugin.getString("title")).put("size", plugin.getInt("size")));
						}
					}
					return GameServer.text(updates.toString());
				}
				if (mode.equals("acquire") || mode.equals("report")) {
					return GameServer.text("{}");
				}
				boolean overview = mode.equals("category") && "0".equals(query.get("ids"));
				return GameServer.text(new JSONObject().put("plugins", list(mode, query.get("ids"), query.get("e")))
					.put("categories", overview ? categories : new JSONArray()).toString());
			case "/get_file":
				return GameServer.file(DIR, query.get("name"));
			case "/get_plugin":
				int id = Integer.parseInt(query.get("id"));
				JSONObject downloads = GameServer.child(state, "plugin downloads");
				downloads.put("" + id, downloads.optInt("" + id) + 1);
				// not an .mpf, so an unknown plugin ends in a visible download error
				return files.containsKey(id) ? files.get(id) : GameServer.text("unknown plugin");
			case "/get_ratings":
				JSONObject ratings = GameServer.child(GameServer.child(state, "plugin ratings"), query.get("access"));
				if (mode.equals("rate")) {
					ratings.put(query.get("plugin"), Integer.parseInt(query.get("rating")));
					return GameServer.text("{}");
				}
				JSONArray own = new JSONArray();
				for (String plugin : GameServer.keys(ratings)) {
					own.put(new JSONObject().put("plugin_id", Integer.parseInt(plugin)).put("rating", ratings.getInt(plugin)));
				}
				return GameServer.text(new JSONObject().put("plugins", own).toString());
			default:
				return null;
		}
	}

	/**
	 * The listing of a store mode: ids names the category or author, or the installed plugins;
	 * search looks for text in titles and descriptions. Explore and new list all plugins.
	 */
	private JSONArray list(String mode, String ids, String text) throws Exception {
		List<String> idList = Arrays.asList(ids == null ? new String[0] : ids.split(","));
		JSONArray list = new JSONArray();
		for (JSONObject plugin : plugins.values()) {
			boolean listed;
			switch (mode) {
				case "featured":
					listed = plugin.optBoolean("featured");
					break;
				case "category":
					listed = idList.contains("" + plugin.getInt("category"));
					break;
				case "user":
					listed = idList.contains("" + plugin.getInt("author_id"));
					break;
				case "installed":
					listed = idList.contains("" + plugin.getInt("plugin_id"));
					break;
				case "search":
					listed = (plugin.getString("title") + " " + plugin.getString("description")).toLowerCase().contains(text.toLowerCase());
					break;
				default:
					listed = true;
			}
			if (listed) {
				list.put(listing(plugin));
			}
		}
		return list;
	}

	/**
	 * store.json with the downloads and ratings counted so far.
	 */
	private JSONObject listing(JSONObject plugin) throws Exception {
		String id = "" + plugin.getInt("plugin_id");
		int sum = 0, count = 0;
		JSONObject ratings = GameServer.child(state, "plugin ratings");
		for (String access : GameServer.keys(ratings)) {
			JSONObject own = ratings.getJSONObject(access);
			if (own.has(id)) {
				sum += own.getInt(id);
				count++;
			}
		}
		return new JSONObject(plugin.toString()).put("downloads", GameServer.child(state, "plugin downloads").optInt(id))
			.put("rating_sum", sum).put("rating_count", count);
	}

	/**
	 * The .mpf file: magic, header, image, then content/ zipped under the folder's name and
	 * encrypted with a rolling key that starts at 16 random bytes (stored masked with KEY).
	 */
	private static byte[] pack(File folder, JSONObject plugin) throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			File[] content = new File(folder, "content").listFiles();
			Arrays.sort(content);
			for (File file : content) {
				zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
				zip.write(GameServer.read(file));
				zip.closeEntry();
			}
		}
		byte[] data = zipped.toByteArray();
		byte[] image = GameServer.read(new File(DIR, plugin.getString("img")));
		byte[] author = GameServer.text(plugin.getString("author_name"));
		byte[] title = GameServer.text(plugin.getString("title"));
		byte[] text = GameServer.text(plugin.getString("description"));
		byte[] rolling = new byte[16];
		new SecureRandom().nextBytes(rolling);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(8391455616826567022L);
		out.writeLong(7237124572454151019L);
		// the header's size as ManagedPluginFile counts it: 87 bytes besides the three texts
		out.writeInt(87 + author.length + title.length + text.length);
		out.writeInt(image.length);
		out.writeInt(data.length);
		for (int i = 0; i < 16; i++) {
			out.writeByte(rolling[i] ^ KEY[i]);
		}
		out.writeInt(plugin.getInt("plugin_id"));
		out.writeInt(plugin.getInt("revision_id"));
		out.writeInt(plugin.getInt("version"));
		out.writeInt(plugin.getInt("author_id"));
		out.writeLong(plugin.getLong("last_update"));
		out.writeInt(author.length);
		out.write(author);
		int color = Integer.parseInt(plugin.getString("author_color"), 16);
		out.write(new byte[] {(byte) (color >> 16), (byte) (color >> 8), (byte) color});
		out.writeInt(title.length);
		out.write(title);
		out.writeInt(text.length);
		out.write(text);
		out.writeInt(0);
		out.write(image);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= rolling[i % 16];
			rolling[i % 16] += KEY[i % 16];
		}
		out.write(data);
		return bytes.toByteArray();
	}
}
