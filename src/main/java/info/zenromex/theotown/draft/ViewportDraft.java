/*
 * Gives subclasses an int array of frames, null until assigned.
 */
package info.zenromex.theotown.draft;

public class ViewportDraft extends Draft {
	public int[] frames;
}
