/*
 * Marks untouchable buildings in blue at full intensity and, unlike the base class, also
 * highlights them as buildings.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;

public class ProtectedMarker extends BuildingMarker {
	@Override
	public Color getColor() {
		return Colors.BLUE;
	}
	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.isUntouchable();
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		return 1;
	}
	
	@Override
	public boolean markBuilding(Tile t, int x, int y) {
		// Empty tiles are not highlighted.
		Building b = t.building;
		return b != null && b.isUntouchable();
	}
	
	@Override
	public int getIcon() {
		return Resources.ICON_UNTOUCHABLE;
	}
	
	@Override
	public String getTag() {
		return "ProtectedMarker";
	}
}
