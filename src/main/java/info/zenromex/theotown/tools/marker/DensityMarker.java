/*
 * Shades buildings whose type passes isRCI by how many people they hold, with intensity falling as
 * occupancy grows.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

public class DensityMarker extends BuildingMarker {

	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.getBuildingType().isRCI();
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		// Computes exp(-0.01 * people): 0 people gives 1, 100 gives about 0.37, and 300 gives
		// about 0.05.
		return (float) Math.exp(-0.01f * building.getOverallPeople());
	}
	
	@Override
	public int getIcon() {
		return Resources.ICON_DENSITY;
	}
	
	@Override 
	public String getTag() {
		return "DensityMarker";
	}
}
