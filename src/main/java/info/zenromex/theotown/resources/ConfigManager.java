/*
 * Keeps the game's dynamic configuration and publishes it through Resources.CONFIG. fetchLocal
 * picks the newer of the stored copy and the bundled config.lby by their "version" field.
 * fetchOnline is throttled and downloads a signed copy on a background thread, replacing the
 * config only when the signature verifies. Accepted configs go through setConfig and are persisted
 * by saveConfig; the synchronized methods and the block in the fetch thread share the instance's
 * monitor.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.PackedUtils;
import info.zenromex.theotown.util.SSP;
import info.zenromex.theotown.util.SignatureVerifier;

import io.fenvatix.stapel2d.util.Hashing;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ConfigManager {
	
	private final String PREF_NAME = "dynamic_config_file";
	private static ConfigManager instance;
	
	private JSONObject config;
	private long lastOnflineFetchMS;
	private boolean upToDate;
	
	private ConfigManager() {
		config = new JSONObject();
		// Starts Resources.CONFIG empty so lookups before the first fetch fall back to their
		// defaults.
		Resources.CONFIG = new JSONObject();
	}
	
	public synchronized void fetchLocal() {
		SSP.Reader pref = new SSP(PREF_NAME).load();
		String locContent = pref.getString("config.json", null);
		JSONObject locConfig = resolveConfig(locContent);
		String resContent = getResConfig();
		JSONObject resConfig = resolveConfig(resContent);
		// Example: a bundled version 5 over a stored version 4 replaces and saves the config; if
		// neither parses, the config stays unchanged.
		if(resConfig != null && (locConfig == null || (resConfig.optInt("version") > locConfig.optInt("version")))) {
			setConfig(resContent);
			saveConfig();
		} else if(locConfig != null)
			setConfig(locContent);
	}
	
	public boolean isUpToDate() {
		return upToDate;
	}
	
	private JSONObject resolveConfig(String content) {
		if(content != null && !content.isEmpty()) {
			try {
				return new JSONObject(content);
			} catch(Exception e) {
				TheoTown.analytics.logException("Resolve", e);
			}
		}
		return null;
	}
	
	private String getResConfig() {
		return PackedUtils.readPackedTextFile(Gdx.files.internal("config.lby"));
	}
	
	public void fetchOnline() {
		// With the default of 60 seconds, calls within 60,000 ms of the last one return at once;
		// the timestamp is set before the thread starts, so repeated calls inside that window
		// start no second download.
		if(TimeUtils.millis() - lastOnflineFetchMS < Resources.CONFIG.optInt("refresh seconds", 60)*1000)
			return;
		lastOnflineFetchMS = TimeUtils.millis();
		new Thread() {
			
			public void run() {
				final long ms = TimeUtils.millis();
				String rawContent = download("https://config-server.example/get_config?version=" + TheoTown.VERSION_CODE + "&config=" + Resources.CONFIG.optInt("version"), true);
				Gdx.app.debug("ConfigManager", "Fetch took " + (TimeUtils.millis() - ms) + "ms");
				boolean verified = false;
				if(rawContent != null && !rawContent.isEmpty()) {
					// The signature is appended directly after the closing brace of the JSON content
					int splitPos = rawContent.lastIndexOf('}');
					// The content keeps its closing brace, and the signature is checked against
					// the MD5 hash of its UTF-8 bytes.
					String content = rawContent.substring(0, splitPos + 1);
					String signature = rawContent.substring(splitPos + 1);
					SignatureVerifier sv = new SignatureVerifier(Base64Coder.decode(Resources.KEYS.optString("static files private key2")));
					try {
						if(sv.verifySign(Hashing.md5(content.getBytes("UTF-8")), Base64Coder.decode(signature))) {
							JSONObject obj = resolveConfig(content);
							// A verified config must still parse, contain a "version", and admit
							// this build through "min compat version".
							if(obj != null && obj.optInt("min compat version") <= TheoTown.VERSION_CODE && obj.has("version")) {
								synchronized(ConfigManager.this) {
									setConfig(content);
									saveConfig();
									upToDate = true;
								}
								verified = true;
							}
						}
					} catch(Exception e) {
						TheoTown.analytics.logException("Verify", e);
					}
					if(!verified)
						upToDate = false;
				} else
					upToDate = rawContent != null;
			}
		}.start();
	}
	
	private synchronized void saveConfig() {
		SSP.Writer editor = new SSP(PREF_NAME).edit();
		editor.putString("config.json", config.toString());
		editor.apply();
	}
	
	private synchronized void setConfig(String content) {
		try {
			// On a parse failure the exception is logged and both config and Resources.CONFIG keep
			// their old object.
			config = new JSONObject(content);
			Resources.CONFIG = config;
		} catch(Exception e) {
			TheoTown.analytics.logException("Set", e);
		}
	}
	
	public JSONObject getConfig() {
		return config;
	}
	
	public String download(String path, boolean gzip) {
		InputStream input = null;
		ByteArrayOutputStream output = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.connect();
			Gdx.app.debug("ConfigManager", "Download " + path);
			// Any status other than 200 yields null, which fetchOnline treats as not up to date.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Gdx.app.debug("ConfigManager", "Error: " + connection.getResponseMessage());
				return null;
			}
			input = connection.getInputStream();
			if(gzip)
				input = new GZIPInputStream(input);

			output = new ByteArrayOutputStream();

			byte[] data = new byte[4096];
			int count;
			int size = 0;
			while ((count = input.read(data)) != -1
					&& size < 1024 * 1024 * 20) {
				size += count;
				output.write(data, 0, count);
			}
			Gdx.app.debug("ConfigManager", "complete");
			return new String(output.toByteArray(), "UTF8");
		} catch(EOFException e) {
			// GZIPInputStream throws EOFException on an empty stream, so an empty response becomes
			// an empty string rather than null.
			return "";
		} catch(Exception e) {
			TheoTown.analytics.logException("Download", e);
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
	
	public static ConfigManager getInstance() {
		// Creates the single instance lazily; the first call's constructor also resets
		// Resources.CONFIG.
		if(instance == null)
			instance = new ConfigManager();
		return instance;
	}
}
