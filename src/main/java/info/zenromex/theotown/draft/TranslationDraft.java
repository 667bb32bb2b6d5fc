package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.util.json.JSONObject;

/**
 * Raw JSON translation table.
 */
public class TranslationDraft extends Draft {
	public JSONObject translation;
}
