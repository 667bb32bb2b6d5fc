/*
 * Colours every tile green at full alpha, with an intensity taken from a filter draft evaluated at
 * the tile's position and ground height. Buildings are never skipped or highlighted and carry zero
 * intensity, so only the filter value of each tile shows.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class FilterMarker implements BuildToolMarker {
	private City city;
	private FilterDraft filterDraft;
	
	public FilterMarker(City city, FilterDraft filterDraft) {
		this.city = city;
		this.filterDraft = filterDraft;
	}
	
	@Override
	public Color getColor() {
		return Colors.GREEN;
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
		// The height is read from the city's tile at (x, y) rather than from t, and the draft gets
		// null as its first argument.
		return filterDraft.getValue(null, x, y, city.getTile(x, y).ground.height);
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		return false;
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
		// The draft id is part of the tag, so markers for different filters get distinct tags.
		return "FilterMarker " + filterDraft.id;
	}
}
