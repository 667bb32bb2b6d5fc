/*
 * Reads a wire draft from JSON, caps its energy radius for unprivileged drafts, falls back to the
 * "$cat_energy00" category and appends it to Drafts.WIRES.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class WireDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] {"wire"};
	}

	@Override
	public WireDraft load() throws JSONException {
		WireDraft draft = new WireDraft();
		loadDefaults(draft);
		
		draft.frames = loadFrames("frames", draft, draft.frames);
		
		draft.width = src.optInt("width", 1);
		draft.height = src.optInt("height", 1);
		// Both spacing values use the JSON library's plain optInt default when their keys are
		// absent.
		draft.spacing = src.optInt("spacing");
		draft.maxSpacing = src.optInt("max spacing");
		
		draft.price = src.optInt("price", 0);
		draft.monthlyPrice = src.optInt("monthly price", 0);
		
		draft.connectable = src.optBoolean("connectable", true);
		
		draft.level = src.optInt("level", 0);
		
		draft.energyRadius = src.optInt("energy radius", 5);
		// An energy radius of 15 becomes 10 for an unprivileged draft, while a privileged draft
		// keeps 15.
		if (draft.energyRadius > 10 && !draft.privileged)
			draft.energyRadius = 10;
		
		draft.power = (float) src.optDouble("power", 0);
		
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_energy00");
		
		Drafts.WIRES.add(draft);
		
		return draft;
	}

}
