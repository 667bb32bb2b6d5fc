/*
 * Reads a notification draft's frames, its display flags and its ok and cancel transitions; every
 * flag except closeable defaults to false.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.NotificationDraft;

import io.fenvatix.stapel2d.util.json.JSONException;

public class NotificationDraftLoader extends DraftLoader
{

	@Override
	public String[] getLoadingTags()
	{
		return new String[] { "notification" };
	}

	@Override
	public NotificationDraft load() throws JSONException
	{
		NotificationDraft draft = getDraft(src, NotificationDraft.class);
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.question = src.optBoolean("question", false);
		draft.immersive = src.optBoolean("immersive", false);
		// Closeable defaults to the opposite of question, so question notifications default to not
		// closeable and all others to closeable.
		draft.closeable = src.optBoolean("closeable", !draft.question);
		draft.important = src.optBoolean("important", false);
		draft.showOnce = src.optBoolean("show once", false);
		draft.okFun = loadTransitions(src, "ok fun", draft.okFun);
		draft.cancelFun = loadTransitions(src, "cancel fun", draft.cancelFun);
		return draft;
	}

}
