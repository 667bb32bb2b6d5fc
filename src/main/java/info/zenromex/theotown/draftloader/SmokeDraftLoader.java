/*
 * Loads a smoke draft whose frames are anchored at their bottom centre, reads a speed and a scale
 * that both default to 1, and adds it to the smoke list.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class SmokeDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"smoke"};
	}

	@Override
	public SmokeDraft load() throws JSONException {
		SmokeDraft draft = new SmokeDraft();
		loadDefaults(draft);
		// The handler puts each frame's handle at half its width and its full height, so a 32x16
		// frame is anchored at (16, 16), its bottom middle.
		draft.frames = loadFrames("frames", new ImageHandler() {
			
			@Override
			public int getHandleX(int w, int h) {
				return w/2;
			}
			
			@Override
			public int getHandleY(int w, int h) {
				return h;
			}
		}, draft, draft.frames);

		draft.speed = (float)src.optDouble("speed", 1.0);
		draft.scale = (float)src.optDouble("scale", 1.0);
		Drafts.SMOKES.add(draft);
		return draft;
	}

}
