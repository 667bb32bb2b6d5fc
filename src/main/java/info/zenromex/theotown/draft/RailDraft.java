/*
 * Describes a rail type: ground placement and level, pile frames with their height and spacing,
 * prices, speed and slope support.
 */
package info.zenromex.theotown.draft;

public class RailDraft extends ViewportDraft {
	public boolean onGround;
	public int groundLevel;
	public int[] pileFrames;
	public int pileHeight;
	public int pileDistance;
	public int price;
	public int monthlyPrice;
	public float speed;
	public boolean supportsSlope;
}
