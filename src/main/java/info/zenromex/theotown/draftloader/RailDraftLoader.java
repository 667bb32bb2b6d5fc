/*
 * Loads drafts tagged "rail", reads their frames, prices and speed, and appends each one to
 * Drafts.RAILS. Rails marked as not on ground must also define pile frames, pile height and pile
 * distance, and they get ground level 1. Rails on the ground get pile height 0 and ground level 0.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class RailDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "rail" };
	}

	@Override
	public Draft load() throws JSONException {
		RailDraft draft = new RailDraft();
		loadDefaults(draft);

		// Load properties
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.onGround = src.optBoolean("on ground", true);
		if (!draft.onGround) {
			draft.pileFrames = loadFrames("pile frames", draft, draft.pileFrames);
			// getInt throws if these keys are missing, so elevated rails must define both.
			draft.pileHeight = src.getInt("pile height");
			draft.pileDistance = src.getInt("pile distance");
			draft.groundLevel = 1;
		} else {
			draft.pileHeight = 0;
			draft.groundLevel = 0;
		}
		draft.price = src.getInt("price");
		draft.monthlyPrice = src.getInt("monthly price");
		draft.speed = (float) src.optDouble("speed", 1);
		// The key is read exactly as "supports slop"; if it is absent, the draft keeps its current
		// value.
		draft.supportsSlope = src.optBoolean("supports slop", draft.supportsSlope);
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_road00");

		// Add draft
		Drafts.RAILS.add(draft);

		return draft;
	}
}
