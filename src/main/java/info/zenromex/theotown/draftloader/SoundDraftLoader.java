/*
 * Loads a sound draft: the "file" key is passed to the plugin helper to load the sound, the volume
 * defaults to 1, and the draft joins the sound list.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.SoundDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class SoundDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"sound"};
	}

	@Override
	public Draft load() throws JSONException {
		SoundDraft draft = new SoundDraft();
		loadDefaults(draft);
		// getString throws a JSONException when "file" is missing, so the draft is then never
		// added to the list.
		draft.sound = PluginHelper.loadSound(src.getString("file"));
		draft.volume = (float)src.optDouble("volume", 1.0);
		Drafts.SOUNDS.add(draft);
		return draft;
	}

}
