/*
 * Loads a train draft, requiring at least eight frames and a capacity, and adds it to the train
 * list.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.TrainDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class TrainDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[]{"train"};
	}

	@Override
	public Draft load() throws JSONException {
		TrainDraft draft = new TrainDraft();
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		// Having no frames or fewer than eight stops loading before the draft is added.
		if (draft.frames == null || draft.frames.length < 8)
			throw new IllegalArgumentException("Train may not have no or less than 8 frames");
		// getInt makes capacity mandatory, because a missing key throws.
		draft.capacity = src.getInt("capacity");

		Drafts.TRAINS.add(draft);
		return draft;
	}

}
