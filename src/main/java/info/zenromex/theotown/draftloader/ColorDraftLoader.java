/*
 * Builds a color draft from a new ColorDraft rather than through getDraft, filling only the common
 * defaults and the 'color' value.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.ColorDraft;
import info.zenromex.theotown.draft.Draft;

import io.fenvatix.stapel2d.util.json.JSONException;

public class ColorDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[]{"color"};
	}

	@Override
	public Draft load() throws JSONException {
		ColorDraft draft = new ColorDraft();
		loadDefaults(draft);
		draft.color = loadColor("color");
		return draft;
	}

}
