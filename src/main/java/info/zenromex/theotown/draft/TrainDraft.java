/*
 * Extends ViewportDraft with one integer capacity, zero until assigned.
 */
package info.zenromex.theotown.draft;

public class TrainDraft extends ViewportDraft {
	public int capacity;
}
