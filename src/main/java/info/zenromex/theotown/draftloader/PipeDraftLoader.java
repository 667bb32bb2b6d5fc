/*
 * Builds a pipe draft from scratch on every load, reading frames, size, prices and water radius,
 * then appends it to Drafts.PIPES.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class PipeDraftLoader extends DraftLoader
{

	@Override
	public String[] getLoadingTags()
	{
		return new String[] { "pipe" };
	}

	@Override
	public PipeDraft load() throws JSONException
	{
		PipeDraft draft = new PipeDraft();
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.width = src.optInt("width", 1);
		draft.height = src.optInt("height", 1);
		draft.price = src.optInt("price", 0);
		draft.monthlyPrice = src.optInt("monthly price", 0);
		draft.waterRadius = src.optInt("water radius", 4);
		// Non-privileged drafts are capped at a radius of 10; e.g. 15 becomes 10, while 10 or less
		// is kept as given.
		if (draft.waterRadius > 10 && !draft.privileged)
			draft.waterRadius = 10;
		// Pipes without a category get the one looked up by id in Drafts.ALL.
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_water00");
		Drafts.PIPES.add(draft);
		return draft;
	}

}
