/*
 * Holds the list of script descriptions, each a JSON object with name, path and code, read from a
 * packed file in the internal assets. In debug builds init also downloads the list from the
 * backend on a separate thread and waits up to about ten seconds for it. Each script not tagged
 * hide is then written into the scripting directory. Lookup goes by name first and by path second.
 * init must run before get or getScripts.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.PackedUtils;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ScriptingManager {
	
	private static ScriptingManager instance;
	
	private JSONArray scripts;
	private boolean online;
	/**
	 * Volatile because init polls it on the calling thread while fetchOnline sets it on another.
	 */
	private volatile boolean fetchComplete;
	
	private ScriptingManager() {
		
	}
	
	/**
	 * Two passes, so a name match wins over a path match even when the path match comes earlier in
	 * the array. A path matches either exactly or with .lua appended, so get("a/b") finds path
	 * a/b.lua.
	 */
	public JSONObject get(String name) {
		for (int i = 0; i < scripts.length(); i++) {
			JSONObject script = scripts.optJSONObject(i);
			if (script != null) {
				String scriptName = script.optString("name", "");
				if (scriptName != null && !scriptName.isEmpty() && scriptName.equals(name))
					return script;
			}
		}
		for (int i = 0; i < scripts.length(); i++) {
			JSONObject script = scripts.optJSONObject(i);
			if (script != null) {
				String path = script.optString("path", "");
				if (path != null && (path.equals(name) || path.equals(name + ".lua")))
					return script;
			}
		}
		return null;
	}
	
	public void init() {
		String raw = PackedUtils.readPackedTextFile(Gdx.files.internal("scripting.lby"));
		try {
			scripts = new JSONArray(raw);
		} catch (JSONException e) {
			// A bundled list that fails to parse is fatal.
			throw new Error(e);
		}
		
		if (TheoTown.DEBUG) {
			new Thread() {
				@Override
				public void run() {
					fetchOnline();
				}
			}.start();
			
			// Polls in 10 ms steps. After more than 10000 ms it shows a toast and goes on with
			// whichever list is set at that moment.
			long ms = TimeUtils.millis();
			try {
				while (!fetchComplete) {
					if (TimeUtils.millis() - ms > 10000) {
						TheoTown.runtimeFeatures.showToast("Could not fetch online scripts in time");
						break;
					}
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Writes the current list again; fetchOnline has already written it after a successful
			// download.
			writeOutFiles();
		}
	}
	
	/**
	 * Writes only when the scripting directory already exists. Entries missing name, path or code
	 * throw from getString and are skipped.
	 */
	private void writeOutFiles() {
		File scriptingDir = Resources.getScriptingDir();
		if (scriptingDir.exists()) {
			for (int i = 0; i < scripts.length(); i++) {
				JSONObject script = scripts.optJSONObject(i);
				if (script != null) {
					try {
						script.getString("name");
						String path = script.getString("path");
						String code = script.getString("code");
						
						Set<String> tags = getTags(code);
						if (!tags.contains("hide")) {
							// write script to file
							File targetFile = new File(scriptingDir, path);
							// Skips any path that resolves outside the scripting directory, for
							// example one with .. segments.
							if (!isInsideDir(scriptingDir, targetFile))
								continue;
							File dir = targetFile.getParentFile();
							if (!dir.exists())
								dir.mkdirs();
							Files.writeTextFile(targetFile, code);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as scripts2 from passing as inside
			// scripts.
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads tags from a Lua comment on the first line, so -- ["hide"] gives {hide}. Without -- the
	 * index is -1 and the text is taken from the line's second character. It is parsed only when
	 * both brackets are present, and a parse error gives an empty set.
	 */
	private Set<String> getTags(String code) {
		Set<String> result = new HashSet<String>();
		
		String tags = code.split("\n")[0];
		tags = tags.substring(tags.indexOf("--") + 2).trim();
		
		if (tags.contains("[") && tags.contains("]")) {
			try {
				JSONArray arr = new JSONArray(tags);
				for (int i = 0; i < arr.length(); i++)
					result.add(arr.optString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	private void fetchOnline() {
		StopWatch.start("Fetch scripts online");
		
		fetchComplete = false;
		String onlineScripts = ConfigManager.getInstance().download("https://backend.example/get_scripts", false);
		
		StopWatch.stop("Fetch scripts online");
		
		try {
			// A failed download returns null; the bundled list is kept and online stays false.
			if (onlineScripts != null) {
				scripts = new JSONArray(onlineScripts);
				online = true;
				writeOutFiles();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set after a successful load or a parse failure, which ends the wait loop in init.
		fetchComplete = true;
	}
	
	public JSONArray getScripts() {
		return scripts;
	}
	
	public static ScriptingManager getInstance() {
		if (instance == null)
			instance = new ScriptingManager();
		return instance;
	}

}
