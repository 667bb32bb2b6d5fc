/*
 * Extends ViewportDraft with wire size, spacing, cost, level, energy radius and power fields.
 */
package info.zenromex.theotown.draft;

public class WireDraft extends ViewportDraft {
	public int width, height, spacing, maxSpacing;
	public int price, monthlyPrice;
	public boolean connectable;
	public int level;
	public int energyRadius;
	public float power;
}
