/*
 * Shades buildings whose type passes isRCI and which have an attribute container by that
 * container's happiness value.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;

public class HappinessMarker extends BuildingMarker {

	@Override
	public boolean buildingIsInvolved(Building building) {
		return building.getBuildingType().isRCI() && building.getAttributeContainer() != null;
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		// Buildings without a container get 0.5. Through getIntensity this does not occur, because
		// buildingIsInvolved requires a container, but getBuildingIntensity calls this without
		// that check.
		return container != null ? container.getHappiness() : 0.5f;
	}
	
	@Override
	public int getIcon() {
		return Resources.ICON_HAPPINESS;
	}
	
	@Override
	public String getTag() {
		return "HappinessMarker";
	}
}
