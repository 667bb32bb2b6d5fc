/*
 * Describes a pipe type with its size, prices and water radius.
 */
package info.zenromex.theotown.draft;

public class PipeDraft extends ViewportDraft {
	public int width;
	public int height;
	public int price;
	public int monthlyPrice;
	public int waterRadius;
}
