/*
 * Extends Draft directly, not ViewportDraft, with an int sound and a float volume.
 */
package info.zenromex.theotown.draft;

public class SoundDraft extends Draft {
	public int sound;
	public float volume;
}
