/*
 * Describes a ground type: water or land, border and edge frames, colours for normal and winter
 * maps, shading settings and an optional spawner.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.drawing.Color;

public class GroundDraft extends ViewportDraft {
	public boolean isWater;
	public int[] borderFrames;
	public int[] edgeFrames;
	public int[] edgeBorderFrames;
	public boolean autoBuild = false;
	public int index;
	public Color color;
	public Color mapColor;
	public Color mapColorWinter;
	public boolean dry;
	/**
	 * Shading is on by default, with a factor of 2.
	 */
	public boolean shading = true;
	public int shadingFactor = 2;
	public int[] texture;
	public Spawner spawn;
	public boolean winter;
}
