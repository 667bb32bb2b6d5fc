/*
 * Marks water in blue for pipe placement and draws the overlay on every tile, but gives bare dry
 * tiles zero alpha. Pipes show at half intensity, and other tiles show 1 or 0 by water supply.
 * Building marking and the destroyed-building check match WaterMarker.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class WaterPipeMarker implements BuildToolMarker {

	@Override
	public Color getColor() {
		return Colors.BLUE;
	}

	@Override
	public boolean useOverlay(Tile tile, int x, int y) {
		return true;
	}

	@Override
	public float overlayAlpha(Tile tile, int x, int y) {
		Building building = tile.building;
		// Alpha is 0 only when intensity is 0, there is no zone and any building is destroyed; a
		// zoned but dry tile, or a pipe tile (intensity 0.5), still gets 1.
		return !(getIntensity(tile, x, y) > 0)
				&& tile.zone == null
				&& (building == null || building.getBuildingType() == BuildingType.DESTROYED)
				? 0
				: 1;
	}

	@Override
	public float overlayTempAlpha(Tile tile, int x, int y) {
		return overlayAlpha(tile, x, y);
	}

	@Override
	public float getIntensity(Tile tile, int x, int y) {
		Building building = tile.building;
		// Without a pipe, a destroyed building counts as absent, so the tile's hasWater flag
		// decides; with a pipe the value is a fixed 0.5 regardless of water.
		if (tile.pipe == null)
			return (building != null && building.getBuildingType() != BuildingType.DESTROYED
					? building.hasWater()
					: tile.hasWater) ? 1 : 0;
		else
			return 0.5f;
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
		return "WaterPipeMarker";
	}

}
