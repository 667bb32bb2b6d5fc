/*
 * Extends ViewportDraft with tree data: prices, frames per tree, map colors and a Spawner.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

public class TreeDraft extends ViewportDraft {
	public int[] influenceInduceVector;
	public int framesPerTree;
	public int buildHeight;
	public boolean autoBuild;
	public int price;
	public Spawner spawn;
	public boolean supportsSlope;
	public Color mapColor;
	public Color mapColorWinter;
	
	public TreeDraft() {
		// Without this, supportsSlope would start false like the other booleans.
		supportsSlope = true;
	}
}
