/*
 * Loads a site draft from JSON with the shared defaults and its frames only, then appends it to
 * the site list; no other keys are read.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.SiteDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class SiteDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"site"};
	}

	@Override
	public SiteDraft load() throws JSONException {
		SiteDraft draft = new SiteDraft();
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);

		Drafts.SITES.add(draft);
		return draft;
	}

}
