/*
 * Shows in blue how well tiles are supplied by the city's power component, combining two channels
 * of the tile's power flags with occupation counts for each tile. Buildings that are not
 * conductive are skipped, and buildings holding power are highlighted.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class PowerMarker implements BuildToolMarker {
	private DefaultPower power;
	
	public PowerMarker(City city) {
		// Component 5 of the city is cast to DefaultPower.
		power = (DefaultPower) city.getComponent(5);
	}
	
	@Override
	public Color getColor() {
		return Colors.BLUE;
	}

	@Override
	public boolean useOverlay(Tile t, int x, int y) {
		return true;
	}

	@Override
	public float overlayAlpha(Tile t, int x, int y) {
		// Channel 0 adds its occupation count divided by 6 and channel 1 adds its full count, each
		// only when the tile has that power flag; the sum is capped at 1. For example, a count of
		// 3 on channel 0 alone gives 0.5.
		return Math.min((t.hasPower[0] ? (power.getOccupationCount(x, y, 0) / (float) 6) : 0) + (t.hasPower[1] ? power.getOccupationCount(x, y, 1) : 0), 1);
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		return overlayAlpha(t, x, y);
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		// Tiles without a zone or building show full intensity; all others use the overlay alpha.
		return (t.zone == null && t.building == null) ? 1 : overlayAlpha(t, x, y);
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		// Needs a building on the tile.
		return !t.building.getDraft().conductive;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		return t.building.getPower() > 0;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		return 1;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_ENERGY;
	}

	@Override
	public String getTag() {
		return "PowerMarker";
	}
}
