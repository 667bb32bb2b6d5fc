/*
 * Builds a bus stop draft from its JSON source, reading size, prices, capacity and influences. It
 * registers the draft in the bus stop list, replacing any earlier bus stop loaded with the same
 * id.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class BusStopDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[]{"bus stop"};
	}

	@Override
	public Draft load() throws JSONException {
		BusStopDraft draft = getDraft(src, BusStopDraft.class);
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.width = src.optInt("width", 1);
		draft.height = src.optInt("height", 1);
		draft.price = src.optInt("price", 0);
		draft.monthlyPrice = src.optInt("monthly price", 0);
		// Capacity is read without a default, unlike the other fields, so the source must supply
		// it.
		draft.capacity = src.getInt("capacity");
		draft.influenceInduceVector = loadInfluences();

		// Falls back to the bus category when the defaults gave no category.
		if(draft.category == null) draft.category = (CategoryDraft)Drafts.ALL.get("$cat_bus00");

		// remove the old draft with the id of the loaded
		// one if it exists
		BusStopDraft oldDraft = Drafts.get(draft.id, BusStopDraft.class);
		if(oldDraft != null) Drafts.BUSSTOPS.remove(oldDraft);
		Drafts.BUSSTOPS.add(draft);
		return draft;
	}
}
