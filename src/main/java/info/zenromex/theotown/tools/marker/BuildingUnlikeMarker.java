/*
 * For each building whose type passes isRCI, shows one minus the value the city's happiness
 * calculator gives for destroying it, so a higher value there gives a lower intensity.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;

public class BuildingUnlikeMarker extends BuildingMarker {
	private HappinessCalculator happinessCalculator;
	
	public BuildingUnlikeMarker(City city) {
		// Component 3 of the city is cast to DefaultManagement; the calculator is fetched once
		// here and reused for every tile.
		DefaultManagement defaultManagement = (DefaultManagement) city.getComponent(3);
		happinessCalculator = defaultManagement.getHappinessCalculator();
	}
	
	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.getBuildingType().isRCI();
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		return 1 - happinessCalculator.calculateHappinessToDestroyBuilding(building);
	}
	
	@Override
	public String getTag() {
		return "BuildingUnlikeMarker";
	}
}
