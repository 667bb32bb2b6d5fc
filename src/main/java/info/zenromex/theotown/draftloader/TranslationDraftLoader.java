/*
 * Builds a translation draft from the JSON source and registers it in Drafts.TRANSLATIONS unless
 * "immediately" is false.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.TranslationDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class TranslationDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] {"translation"};
	}

	@Override
	public Draft load() throws JSONException {
		TranslationDraft draft = new TranslationDraft();
		loadDefaults(draft);
		
		draft.translation = src.optJSONObject("translation");
		// Without a "translation" object, the whole source is reparsed from its string form, so
		// the translation is a separate object holding every key of the draft.
		if (draft.translation == null)
			draft.translation = new JSONObject(src.toString());
		
		if (src.optBoolean("immediately", true))
			Drafts.TRANSLATIONS.add(draft);
		
		return draft;
	}

}
