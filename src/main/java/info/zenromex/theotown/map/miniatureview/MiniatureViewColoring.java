/*
 * Strategy that writes a tile's red, green and blue components into a caller-supplied array at the
 * index constants below.
 */
package info.zenromex.theotown.map.miniatureview;

import info.zenromex.theotown.map.Tile;

public interface MiniatureViewColoring {

	public static final int COMPONENT_RED = 0;
	public static final int COMPONENT_GREEN = 1;
	public static final int COMPONENT_BLUE = 2;
	
	public void getMiniatureColor(int[] colors, Tile tile, int tileX, int tileY, int rotate);
	
}
