/*
 * Links a draft to a music file and an integer music type.
 */
package info.zenromex.theotown.draft;

import java.io.File;

public class MusicDraft extends Draft {
	public File file;
	public int musicType;
}
