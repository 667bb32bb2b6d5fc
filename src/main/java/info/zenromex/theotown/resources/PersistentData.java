package info.zenromex.theotown.resources;

import info.zenromex.theotown.util.SSP;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

/**
 * A named JSON object kept with SSP, e.g. the ad dialog history ("ad dialog").
 */
public class PersistentData {

	private static final String PREF_PREFIX = "info.zenromex.theotown.theotown.data.";

	private final SSP ssp;

	public PersistentData(String name) {
		ssp = new SSP(PREF_PREFIX + name);
	}

	/**
	 * The stored object; empty when nothing readable is stored.
	 */
	public JSONObject read() {
		try {
			return new JSONObject(ssp.load().getString("data", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	public void write(JSONObject data) {
		SSP.Writer writer = ssp.edit();
		writer.putString("data", data.toString());
		writer.apply();
	}
}
