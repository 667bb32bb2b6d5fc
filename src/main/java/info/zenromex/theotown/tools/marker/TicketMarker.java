/*
 * Shades buildings that currently hold people by their reachability value, using the base class's
 * green and eye icon.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.map.objects.Building;

public class TicketMarker extends BuildingMarker {
	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.getCurrentPeople() > 0;
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		return building.getReachability();
	}

	@Override
	public String getTag() {
		return "TicketMarker";
	}
}
