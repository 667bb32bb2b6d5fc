/*
 * Contract a build tool uses to tint map tiles: for each tile it asks for an overlay colour, an
 * alpha and an intensity, each in a live and a temp variant, and whether the tile's building is
 * skipped or highlighted.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.Tile;

import io.fenvatix.stapel2d.drawing.Color;

public interface BuildToolMarker {
	public Color getColor();
	
	public boolean useOverlay(Tile t, int x, int y);
	public float overlayAlpha(Tile t, int x, int y);
	public float overlayTempAlpha(Tile t, int x, int y);
	
	public float getIntensity(Tile t, int x, int y);
	public float getTempIntensity(Tile t, int x, int y);
	
	public boolean ignoreBuilding(Tile t, int x, int y);
	public boolean markBuilding(Tile t, int x, int y);
	public float getBuildingIntensity(Tile t, int x, int y);
	
	public int getIcon();
	
	public String getTag();
}
