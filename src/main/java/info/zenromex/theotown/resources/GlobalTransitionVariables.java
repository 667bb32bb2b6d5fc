package info.zenromex.theotown.resources;

import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Variables shared by all cities: the '!' variables of transitions and the console, and two Lua
 * tables (TheoTown.getStorage and getFileStorage). The variables and the storage table are kept
 * with SSP; the file storage table as plain JSON in storage.json of the game folder, where players
 * may read and edit it. Changes are written by save.
 */
public class GlobalTransitionVariables {

	private static final String PREF_NAME = "info.zenromex.theotown.theotown.globalvariables";
	private static final String FILE_NAME = "storage.json";

	private static GlobalTransitionVariables instance;

	private final Map<String, Long> vars = new TreeMap<String, Long>();
	private LuaTable luaStorage, luaFileStorage;

	/**
	 * (Re)loads everything from storage.
	 */
	public static synchronized void init() {
		GlobalTransitionVariables gtv = new GlobalTransitionVariables();
		SSP.Reader reader = new SSP(PREF_NAME).load();
		try {
			JSONObject obj = new JSONObject(reader.getString("vars", "{}"));
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String name = it.next();
				gtv.vars.put(name, obj.getLong(name));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		gtv.luaStorage = toTable(reader.getString("lua", null));
		File file = getFile();
		gtv.luaFileStorage = toTable(file.exists() ? Files.readTextFile(new FileHandle(file)) : null);
		instance = gtv;
	}

	public static synchronized GlobalTransitionVariables getInstance() {
		if (instance == null)
			init();
		return instance;
	}

	private static File getFile() {
		return new File(Resources.getTheoTownDir(), FILE_NAME);
	}

	private static LuaTable toTable(String json) {
		if (json != null) {
			try {
				return LuaTableSerializer.deserialize(new JSONObject(json));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return LuaValue.tableOf();
	}

	public synchronized long get(String name, long defValue) {
		Long value = vars.get(name);
		return value != null ? value : defValue;
	}

	public synchronized void set(String name, long value) {
		vars.put(name, value);
	}

	/**
	 * Sorted names of all variables.
	 */
	public synchronized List<String> getNames() {
		return new ArrayList<String>(vars.keySet());
	}

	public LuaTable getLuaStorage() {
		return luaStorage;
	}

	public LuaTable getLuaFileStorage() {
		return luaFileStorage;
	}

	public synchronized void save() {
		try {
			JSONObject obj = new JSONObject();
			for (Map.Entry<String, Long> entry : vars.entrySet())
				obj.put(entry.getKey(), entry.getValue().longValue());
			SSP.Writer writer = new SSP(PREF_NAME).edit();
			writer.putString("vars", obj.toString());
			writer.putString("lua", LuaTableSerializer.serialize(luaStorage).toString());
			writer.apply();
			Files.writeTextFileSecured(getFile(), LuaTableSerializer.serialize(luaFileStorage).toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
