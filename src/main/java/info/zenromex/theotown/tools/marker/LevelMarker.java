/*
 * Shades buildings whose type passes isRCI by their level.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

public class LevelMarker extends BuildingMarker {
	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.getBuildingType().isRCI();
	}
	
	@Override
	public float getInvolvedIntensity(Building building) {
		// Level 0 maps to 0, level 1 to 0.5 and level 2 to 1; any other level, including higher
		// ones, falls back to 0.
		switch (building.getLevel()) {
		case 0:
			return 0;
		case 1:
			return 0.5f;
		case 2:
			return 1;
		default:
			return 0;
		}
	}
	
	@Override
	public int getIcon() {
		return Resources.ICON_LEVEL;
	}
	
	@Override
	public String getTag() {
		return "LevelMarker";
	}
}
