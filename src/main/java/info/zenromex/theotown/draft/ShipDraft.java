/*
 * Adds an integer length to the frames inherited from ViewportDraft.
 */
package info.zenromex.theotown.draft;

public class ShipDraft extends ViewportDraft {
	public int length;
}
