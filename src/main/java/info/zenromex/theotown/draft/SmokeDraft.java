/*
 * Extends ViewportDraft with two floats, speed and scale, zero until assigned.
 */
package info.zenromex.theotown.draft;

public class SmokeDraft extends ViewportDraft {
	public float speed;
	public float scale;
}
