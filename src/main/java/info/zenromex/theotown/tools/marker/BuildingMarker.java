/*
 * Base for markers that colour tiles by the building on them, in green. Subclasses decide which
 * buildings count and supply an intensity for each building. The overlay alpha is 1 for counted
 * buildings and 0 elsewhere, and the intensity is the subclass value only for counted buildings.
 * The temp variants return the same values as the live ones.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public abstract class BuildingMarker implements BuildToolMarker {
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
		Building building = t.building;
		return building != null && buildingIsInvolved(building) ? 1 : 0;
	}

	@Override
	public float overlayTempAlpha(Tile t, int x, int y) {
		return overlayAlpha(t, x, y);
	}

	@Override
	public float getIntensity(Tile t, int x, int y) {
		Building building = t.building;
		return building != null && buildingIsInvolved(building) ? getInvolvedIntensity(building) : 0;
	}

	@Override
	public float getTempIntensity(Tile t, int x, int y) {
		return getIntensity(t, x, y);
	}

	@Override
	public boolean ignoreBuilding(Tile t, int x, int y) {
		Building building = t.building;
		// Empty tiles and destroyed buildings are skipped when buildings are drawn.
		return building == null || building.getBuildingType() == BuildingType.DESTROYED;
	}

	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		// No building is highlighted by default; ProtectedMarker overrides this.
		return false;
	}

	@Override
	public float getBuildingIntensity(Tile t, int x, int y) {
		Building building = t.building;
		// Unlike getIntensity, this does not check buildingIsInvolved, so any building on the tile
		// gets its subclass intensity.
		return building != null ? getInvolvedIntensity(building) : 0;
	}
	
	public abstract boolean buildingIsInvolved(Building building);
	public abstract float getInvolvedIntensity(Building building);
	
	@Override
	public int getIcon() {
		return Resources.ICON_EYE;
	}
}
