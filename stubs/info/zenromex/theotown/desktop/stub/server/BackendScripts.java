// Stands in for the game backend at https://backend.example: its scripts (backend/BackendConnector,
// Backend, Session), the session log (SessionLogger) and the gallery's screenshot files.
package info.zenromex.theotown.desktop.stub.server;

import info.zenromex.theotown.util.DecInputStream;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.Hex;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend scripts. verify_fb.php signs in any user with a social-login id and token (a user of
 * its own per id, allowed to upload screenshots) and opens a session as backend/Session reads it;
 * the secured scripts then take and answer AES bodies under that session's key and the "session
 * iv" of the game's keys.lby. Events and purchases are kept per user and hold only what the game
 * sent; static_files.php lists no files, signed with the public half of the project's signing key
 * pair (the game holds the private half as "static files private key2").
 */
class BackendScripts {

	private static final String IMAGE_URL = "https://backend.example/screenshots/";

	private static final List<String> SECURED = Arrays.asList("events.php", "purchases.php", "upload_scr_request",
		"get_ratings", "rate_screenshot", "remove_screenshot");

	private final GameServer server;
	private final JSONObject state;
	private final IvParameterSpec iv;
	private final Cipher signer;
	private final SecureRandom random = new SecureRandom();

	BackendScripts(GameServer server) throws Exception {
		this.server = server;
		state = server.state;
		JSONObject keys = new JSONObject(new String(GameServer.read(new DecInputStream(
			BackendScripts.class.getResourceAsStream("/keys.lby"))), StandardCharsets.UTF_8));
		iv = new IvParameterSpec(Hex.hex2bin(keys.getString("session iv")));
		byte[] publicKey = Base64.getMimeDecoder().decode(GameServer.read(new File(GameServer.FILES, "signing.pub")));
		signer = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		signer.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
	}

	/**
	 * The answer to script (with its query) and body; null for a script it does not know.
	 */
	byte[] handle(String script, Map<String, String> query, byte[] body) throws Exception {
		switch (script) {
			case "log":
				try (OutputStream out = new FileOutputStream(new File(server.dir, "log.txt"), true)) {
					out.write(GameServer.text(System.currentTimeMillis() + " " + new JSONObject(query) + "\n"));
				}
				return GameServer.text("ok\n");
			case "static_files.php":
				// the signed text of an empty list is "", its hash MD5("")
				JSONObject list = new JSONObject().put("status", "success").put("files", new JSONArray())
					.put("sign", Base64.getEncoder().encodeToString(signer.doFinal(Hashing.md5(new byte[0]))));
				return json(new JSONObject().put("content", list));
			case "list_screenshots":
				return GameServer.gzip(json(listScreenshots(query)));
			case "upload_scr":
				return json(uploadScreenshot(query, body));
			default:
				if (script.startsWith("screenshots/")) {
					return GameServer.file(new File(server.dir, "screenshots"), script.substring(12));
				}
		}
		Map<String, String> form = GameServer.form(new String(body, StandardCharsets.UTF_8));
		if (script.equals("verify_fb.php")) {
			return json(verify(new JSONObject(form.get("content"))));
		}
		if (script.equals("time.php")) {
			return json(success().put("time", System.currentTimeMillis()));
		}
		return SECURED.contains(script) ? secured(script, form) : null;
	}

	/**
	 * Decrypts and checks a secured request, runs it for the session's user and encrypts the
	 * answer; refusals go back in clear text, as BackendConnector allows.
	 */
	private byte[] secured(String script, Map<String, String> form) throws Exception {
		JSONObject session = GameServer.child(state, "sessions").optJSONObject(form.get("session"));
		if (session == null) {
			return json(status("invalid session"));
		}
		SecretKeySpec key = new SecretKeySpec(Hex.hex2bin(session.getString("key")), "AES");
		byte[] raw = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(form.get("content")));
		if (!Arrays.equals(sign(raw, "0123456789ABCDEF"), Base64.getMimeDecoder().decode(form.get("sign")))) {
			return json(status("denied"));
		}
		JSONObject answer = run(script, new JSONObject(new String(raw, StandardCharsets.UTF_8)), session);
		byte[] plain = GameServer.text(answer.toString());
		return json(new JSONObject()
			.put("content", Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain)))
			.put("sign", Base64.getEncoder().encodeToString(sign(plain, "FEDCBA9876543210"))));
	}

	private JSONObject run(String script, JSONObject request, JSONObject session) throws Exception {
		int user = session.getInt("user");
		String cmd = request.optString("cmd");
		JSONObject screenshots = GameServer.child(state, "screenshots");
		JSONObject screenshot = screenshots.optJSONObject(request.optString("screenshot_id"));
		switch (script) {
			case "events.php": {
				JSONObject events = GameServer.child(GameServer.child(state, "events"), "" + user);
				String id = request.getString("id");
				JSONObject event = events.optJSONObject(id);
				if (cmd.equals("get event")) {
					return event == null ? status("could not find")
						: success().put("amount", event.getInt("amount")).put("change_time", event.getLong("change_time"));
				}
				int amount = change(cmd, event == null ? 0 : event.getInt("amount"), request.getInt("amount"));
				long time = System.currentTimeMillis();
				events.put(id, new JSONObject().put("amount", amount).put("change_time", time));
				return success().put("amount", amount).put("change_time", time);
			}
			case "purchases.php": {
				JSONObject purchases = GameServer.child(GameServer.child(state, "purchases"), "" + user);
				if (cmd.equals("get purchases")) {
					JSONArray list = new JSONArray();
					for (String id : GameServer.keys(purchases)) {
						list.put(new JSONObject().put("purchase_id", id).put("amount", purchases.getInt(id)));
					}
					return success().put("purchases", list);
				}
				String id = request.getString("id");
				int amount = change(cmd, purchases.optInt(id), request.getInt("amount"));
				purchases.put(id, amount);
				return success().put("purchase_id", id).put("amount", amount);
			}
			case "upload_scr_request": {
				JSONObject upload = new JSONObject().put("key", Hex.bin2hex(randomBytes())).put("user", user)
					.put("user_name", session.getString("name")).put("name", request.getString("name"))
					.put("md5", request.getString("md5"));
				int fileId = server.nextId();
				GameServer.child(state, "uploads").put("" + fileId, upload);
				return success().put("file id", fileId).put("key", upload.getString("key"));
			}
			case "get_ratings": {
				JSONArray ratings = new JSONArray();
				for (String id : GameServer.keys(screenshots)) {
					JSONObject votes = screenshots.getJSONObject(id).getJSONObject("ratings");
					if (votes.has("" + user)) {
						ratings.put(new JSONObject().put("screenshot_id", Integer.parseInt(id)).put("rating", votes.getInt("" + user)));
					}
				}
				return success().put("ratings", ratings);
			}
			case "rate_screenshot":
				if (screenshot == null) {
					return status("could not find");
				}
				screenshot.getJSONObject("ratings").put("" + user, request.getInt("rating"));
				return success();
			default: // remove_screenshot
				if (screenshot == null || screenshot.getInt("owner_id") != user) {
					return status("denied");
				}
				screenshots.remove(request.getString("screenshot_id"));
				new File(new File(server.dir, "screenshots"), screenshot.getInt("id") + ".png").delete();
				return success();
		}
	}

	/**
	 * "add …" adds the amount, "max …" keeps the larger one.
	 */
	private static int change(String cmd, int old, int amount) {
		return cmd.startsWith("add") ? old + amount : Math.max(old, amount);
	}

	/**
	 * Signs in the user of the social-login id (made on first sign-in) and opens a session.
	 */
	private JSONObject verify(JSONObject sent) throws Exception {
		String socialId = sent.optString("fb_id");
		if (socialId.isEmpty() || sent.optString("fb_token").isEmpty()) {
			return status("denied");
		}
		JSONObject users = GameServer.child(state, "users");
		if (!users.has(socialId)) {
			int id = server.nextId();
			users.put(socialId, new JSONObject().put("id", id).put("name", "Player " + id).put("email", "")
				.put("fb_id", socialId).put("time_created", System.currentTimeMillis()).put("admin", 0)
				.put("permissions", 1).put("access_key", Hex.bin2hex(randomBytes())));
		}
		JSONObject user = users.getJSONObject(socialId).put("last_active", System.currentTimeMillis());
		JSONObject session = new JSONObject().put("id", Hex.bin2hex(randomBytes())).put("key", Hex.bin2hex(randomBytes()));
		GameServer.child(state, "sessions").put(session.getString("id"),
			new JSONObject().put("key", session.getString("key")).put("user", user.getInt("id")).put("name", user.getString("name")));
		return success().put("user", user).put("session", session);
	}

	/**
	 * Takes the file part of ScreenshotUploader's upload: the length of the gzipped header, the
	 * header (kept as the screenshot's meta) and the PNG announced by upload_scr_request.
	 */
	private JSONObject uploadScreenshot(Map<String, String> query, byte[] body) throws Exception {
		JSONObject upload = (JSONObject) GameServer.child(state, "uploads").remove(query.get("id"));
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		byte[] data = raw.substring(raw.indexOf("\r\n\r\n") + 4, raw.lastIndexOf("\r\n--")).getBytes(StandardCharsets.ISO_8859_1);
		int length = (data[0] & 255) << 8 | data[1] & 255;
		byte[] png = Arrays.copyOfRange(data, 2 + length, data.length);
		if (upload == null || !upload.getString("key").equals(query.get("key"))
			|| !upload.getString("md5").equals(Hex.bin2hex(Hashing.md5(png)))) {
			return status("denied");
		}
		JSONObject meta = new JSONObject(new String(GameServer.read(new GZIPInputStream(
			new ByteArrayInputStream(data, 2, length))), StandardCharsets.UTF_8));
		int id = Integer.parseInt(query.get("id"));
		File file = new File(new File(server.dir, "screenshots"), id + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(png);
		}
		GameServer.child(state, "screenshots").put("" + id, new JSONObject().put("id", id).put("name", upload.getString("name"))
			.put("owner_id", upload.getInt("user")).put("user_name", upload.getString("user_name"))
			.put("image", IMAGE_URL + file.getName()).put("thumbnail", IMAGE_URL + file.getName())
			.put("creation_time", System.currentTimeMillis()).put("meta", meta).put("ratings", new JSONObject()));
		return success();
	}

	/**
	 * Newest first for "recent", best rated first for "trends", one user's for "user".
	 */
	private JSONObject listScreenshots(Map<String, String> query) throws Exception {
		final String mode = query.get("mode");
		JSONObject screenshots = GameServer.child(state, "screenshots");
		List<JSONObject> list = new ArrayList<>();
		for (String id : GameServer.keys(screenshots)) {
			JSONObject screenshot = new JSONObject(screenshots.getJSONObject(id).toString());
			JSONObject votes = (JSONObject) screenshot.remove("ratings");
			int rating = 0;
			for (String user : GameServer.keys(votes)) {
				rating += votes.getInt(user);
			}
			if (!mode.equals("user") || ("" + screenshot.getInt("owner_id")).equals(query.get("user_id"))) {
				list.add(screenshot.put("rating", rating));
			}
		}
		Collections.sort(list, (a, b) -> mode.equals("trends") ? b.optInt("rating") - a.optInt("rating")
			: Long.compare(b.optLong("creation_time"), a.optLong("creation_time")));
		return new JSONObject().put("screenshots", new JSONArray(list));
	}

	private Cipher cipher(int mode, SecretKeySpec key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher;
	}

	private static byte[] sign(byte[] raw, String salt) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(raw);
		return md.digest(Hex.hex2bin(salt));
	}

	private byte[] randomBytes() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	private static JSONObject status(String status) throws Exception {
		return new JSONObject().put("status", status);
	}

	private static JSONObject success() throws Exception {
		return status("success");
	}

	private static byte[] json(JSONObject object) {
		return GameServer.text(object.toString());
	}
}
