/*
 * Registers a music track. Each load creates a fresh MusicDraft, resolves the file path through
 * PluginHelper and adds the track to MusicBox under its music type, which defaults to the game
 * type.
 */
package info.zenromex.theotown.draftloader;

import com.badlogic.gdx.files.FileHandle;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.MusicDraft;
import info.zenromex.theotown.resources.MusicBox;

import io.fenvatix.stapel2d.util.json.JSONException;

public class MusicDraftLoader extends DraftLoader
{

	@Override
	public String[] getLoadingTags()
	{
		return new String[] { "music" };
	}

	@Override
	public Draft load() throws JSONException
	{
		MusicDraft draft = new MusicDraft();
		loadDefaults(draft);
		draft.musicType = src.optInt("music type", MusicBox.TYPE_GAME);
		draft.file = PluginHelper.getMusicPath(src.getString("file"));
		// When clear previous is set, MusicBox.clear runs for this type before the new track is
		// added.
		if (src.optBoolean("clear previous", false))
			MusicBox.getInstance().clear(draft.musicType);
		MusicBox.getInstance().addMusic(draft.musicType, new FileHandle(draft.file));
		return draft;
	}

}
