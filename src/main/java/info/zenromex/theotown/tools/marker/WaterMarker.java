/*
 * Marks water supply in blue for a build tool. The overlay appears only on tiles that carry a
 * pipe, always at full alpha, and each tile's intensity is either 1 or 0. Buildings are picked out
 * when they report water above zero or their draft has a negative waterWaste, and destroyed ones
 * are skipped. The temporary values simply repeat the regular ones.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class WaterMarker implements BuildToolMarker {

	@Override
	public Color getColor() {
		return Colors.BLUE;
	}

	@Override
	public boolean useOverlay(Tile tile, int x, int y) {
		return tile.pipe != null;
	}

	@Override
	public float overlayAlpha(Tile tile, int x, int y) {
		return 1;
	}

	@Override
	public float overlayTempAlpha(Tile tile, int x, int y) {
		return overlayAlpha(tile, x, y);
	}

	@Override
	public float getIntensity(Tile tile, int x, int y) {
		Building building = tile.building;
		// A building's own hasWater() wins over the tile flag, so a tile under a dry building
		// reads 0 even if tile.hasWater is true.
		return (building != null ? building.hasWater() : tile.hasWater) ? 1 : 0;
	}

	@Override
	public float getTempIntensity(Tile tile, int x, int y) {
		return getIntensity(tile, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile tile, int x, int y) {
		Building building = tile.building;
		return building != null && building.getDraft().buildingType == BuildingType.DESTROYED;
	}

	@Override
	public boolean markBuilding(Tile tile, int x, int y) {
		Building building = tile.building;
		return building != null && (building.getWater() > 0 || building.getDraft().waterWaste < 0);
	}

	@Override
	public float getBuildingIntensity(Tile tile, int x, int y) {
		return 1;
	}

	@Override
	public int getIcon() {
		return Resources.ICON_WATER;
	}

	@Override
	public String getTag() {
		return "WaterMarker";
	}

}
