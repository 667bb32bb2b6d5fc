/*
 * Loads "crane" drafts with animation frames anchored at a fixed pixel and keeps Drafts.CRANES
 * free of duplicate ids by replacing any earlier crane with the same id.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CraneDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class CraneDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "crane" };
	}

	@Override
	public CraneDraft load() throws JSONException {
		CraneDraft draft = getDraft(src, CraneDraft.class);
		loadDefaults(draft);
		
		draft.frames = loadFrames("frames", new DraftLoader.ImageHandler() {
			
			@Override
			public int getHandleX(int w, int h) {
				// The handle is fixed at (14, 11) whatever the frame size.
				return 14;
			}
			
			@Override
			public int getHandleY(int w, int h) {
				return 11;
			}
		}, draft, draft.frames);
		
		CraneDraft oldDraft = Drafts.get(draft.id, CraneDraft.class);
		// The previous crane is found by id before the new draft enters Drafts.ALL, so an override
		// replaces it rather than adding a second entry.
		if (oldDraft != null) {
			Drafts.CRANES.remove(oldDraft);
		}
		
		Drafts.CRANES.add(draft);
		
		return draft;
	}

}
