/*
 * Colours every tile at full alpha in the colour given at construction, with an intensity derived
 * from the info grid value at (x, y). Buildings are always skipped and never highlighted, so only
 * the grid values show.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.util.InfoGrid;

import io.fenvatix.stapel2d.drawing.Color;

public class InfoGridMarker implements BuildToolMarker {
	private Color color;
	private InfoGrid infoGrid;
	
	public InfoGridMarker(Color color, InfoGrid infoGrid) {
		this.color = color;
		this.infoGrid = infoGrid;
	}
	
	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public boolean useOverlay(Tile t, int x, int y) {
		return true;
	}

	@Override
	public float overlayAlpha(Tile t, int x, int y) {
		return 1;
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		return overlayAlpha(t, x, y);
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		// Maps a grid value v of zero or more to 1 - 1/(1 + 0.1v), which rises from 0 toward 1: v
		// = 10 gives 0.5 and v = 30 gives 0.75.
		return 1 - 1 / (1 + 0.1f * infoGrid.get(x, y));
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		return true;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		return false;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		return 0;
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public String getTag() {
		return "InfoGridMarker";
	}

}
