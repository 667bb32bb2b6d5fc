/*
 * Loads drafts tagged "pressure" by reading three float vectors: weights, tolerances and neutrals.
 * Each must have exactly 18 entries, and any JSON error is rethrown with the draft id so the
 * failing draft can be found.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.PressureDraft;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;

public class PressureDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "pressure" };
	}

	@Override
	public Draft load() throws JSONException {
		PressureDraft draft = new PressureDraft();
		loadDefaults(draft);
		try {
			draft.weights = loadPressureArray("weights");
			draft.tolerances = loadPressureArray("tolerances");
			draft.neutrals = loadPressureArray("neutrals");
		} catch (JSONException e) {
			// Only the message text of the original exception is kept in the new one.
			throw new JSONException("In PressureDraft " + draft.id + ": " + e.toString());
		}

		return draft;
	}

	private float[] loadPressureArray(String name) throws JSONException {
		JSONArray arr = src.getJSONArray(name);
		// The array must be exactly 18 long; a shorter or longer one is rejected before any value
		// is copied.
		float[] f = new float[18];
		if (f.length != arr.length())
			throw new JSONException("Wrong vector size in draft");
		for (int i = 0; i < arr.length(); i++)
			f[i] = (float) arr.getDouble(i);
		return f;
	}

}
