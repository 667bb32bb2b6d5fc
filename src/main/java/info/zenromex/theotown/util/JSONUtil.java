package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class JSONUtil {
	/**
	 * A null array contains nothing; a read error ends the search with false.
	 */
	public static boolean contains(JSONArray arr, Object value) {
		if (arr == null) {
			return false;
		}
		for (int i = 0; i < arr.length(); i++) {
			try {
				Object obj = arr.get(i);
				// Two nulls match; otherwise equals decides, so an Integer 1 does not match a Long
				// 1 or the string "1".
				if ((obj == null && value == null || (obj != null && obj.equals(value)))) {
					return true;
				}
			} catch (JSONException err) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads the array specified by name from src, if it exists. If not, a new
	 * JSONArray will be created and insert it into src.
	 * 
	 * @param src
	 *            The parent JSONObject.
	 * @param name
	 *            The name of the sub array to read.
	 * @return The optional or new JSONArray referenced by the name.
	 */
	public static JSONArray optArray(JSONObject src, String name) {
		JSONArray arr = src.optJSONArray(name);

		if (arr == null) {
			arr = new JSONArray();
			try {
				src.put(name, arr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return arr;
	}
	
	/**
	 * Like optArray: when optJSONObject gives null, a new empty object is stored under name and
	 * returned.
	 */
	public static JSONObject optObject(JSONObject src, String name) {
		JSONObject obj = src.optJSONObject(name);
		if (obj == null) {
			obj = new JSONObject();
			try {
				src.put(name, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * Without hard only names missing from src are added; with hard every template value
	 * overwrites src.
	 */
	public static void mergeJSONObjects(JSONObject src, JSONObject template, boolean hard) throws JSONException {
		JSONArray names = template.names();
		if (names == null) {
			return;
		}
		
		for (int i = 0; i < names.length(); i++) {
			String name = names.getString(i);
			if (!src.has(name) || hard) {
				src.put(name, template.get(name));
			}
		}
	}
}
