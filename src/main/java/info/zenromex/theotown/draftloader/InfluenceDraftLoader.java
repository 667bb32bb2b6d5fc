/*
 * Loads an influence draft by applying the shared defaults and then storing the vector returned by
 * loadInfluences as its induce vector.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.InfluenceDraft;

import io.fenvatix.stapel2d.util.json.JSONException;

public class InfluenceDraftLoader extends DraftLoader
{

	@Override
	public String[] getLoadingTags()
	{
		return new String[] { "influence" };
	}

	@Override
	public Draft load() throws JSONException
	{
		InfluenceDraft draft = getDraft(src, InfluenceDraft.class);
		loadDefaults(draft);
		draft.induceVector = loadInfluences();
		return draft;
	}

}
