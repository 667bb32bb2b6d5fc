/*
 * Pairs a SmokeDraft with integer x and y coordinates, stored exactly as passed.
 */
package info.zenromex.theotown.draft;

public class SmokeSpot {
	public SmokeDraft draft;
	public int x, y;
	
	public SmokeSpot(SmokeDraft draft, int x, int y) {
		this.draft = draft;
		this.x = x;
		this.y = y;
	}
}
