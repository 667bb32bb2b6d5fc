/*
 * Builds a ship draft from the JSON source by applying the shared defaults, then reading its
 * frames and a length, and adds it to the ship list.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class ShipDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"ship"};
	}
	
	@Override
	public Draft load() throws JSONException {
		ShipDraft draft = new ShipDraft();
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		// Length falls back to 1 when the key is absent.
		draft.length = src.optInt("length", 1);
		Drafts.SHIPS.add(draft);
		return draft;
	}

}
