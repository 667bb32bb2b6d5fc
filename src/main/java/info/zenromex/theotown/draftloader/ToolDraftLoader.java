/*
 * Loads a tool draft with frames, an optional command id and text, on-click transitions and a
 * price. It falls back to the root category and adds the draft to the tool list after removing any
 * earlier tool draft held in oldDraft.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class ToolDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"tool"};
	}

	@Override
	public Draft load() throws JSONException {
		ToolDraft draft = new ToolDraft();
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.cmdId = src.optString("cmd id", null);
		draft.cmdText = src.optString("cmd", null);
		draft.onClickTransitions = loadTransitions(src, "on click fun", draft.onClickTransitions);
		draft.price = src.optInt("price");
		if (draft.category == null)
			draft.category = Drafts.get("$cat_root00", CategoryDraft.class);
		// Only a replaced draft that is itself a tool is removed, so the list does not hold both
		// the old and the new version.
		if (oldDraft instanceof ToolDraft)
			Drafts.TOOLS.remove(oldDraft);

		Drafts.TOOLS.add(draft);
		return draft;
	}

}
