/*
 * Handles template, data and script entries alike: after the shared defaults, the whole JSON
 * source, minus its "type" key, is kept as the draft's content.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.TemplateDraft;

import io.fenvatix.stapel2d.util.json.JSONException;

public class TemplateDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"template", "data", "script"};
	}

	@Override
	public Draft load() throws JSONException {
		TemplateDraft draft = new TemplateDraft();
		loadDefaults(draft);
		src.remove("type");
		draft.content = src;
		return draft;
	}

}
