/*
 * Colours finished, occupied buildings whose type passes isRCI (decoration excluded) by one
 * attribute value read from their attribute container. The attribute index and icon are fixed at
 * construction, and BuildingMarker turns buildingIsInvolved and getInvolvedIntensity into the
 * overlay.
 */
package info.zenromex.theotown.tools.marker;

import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.objects.Building;

public class AttributeMarker extends BuildingMarker {
	private int attribute;
	private int icon;
	
	public AttributeMarker(int attribute) {
		this(AttributeFactory.getAttributes().get(attribute));
	}

	public AttributeMarker(Attribute a) {
		// The attribute is turned back into its list position through its tag, so both
		// constructors store the index used on the container's value array.
		attribute = AttributeFactory.getIndex(AttributeFactory.getTag(a));
		icon = a.getIcon();
	}
	
	/**
	 * Buildings with a negative value for the attribute are left out, so only values of zero or
	 * more are shown.
	 */
	public boolean buildingIsInvolved(Building building) {
		return (building.getBuildingType().isRCI() && building.getBuildingType() != BuildingType.DECORATION)
				&& !building.inConstruction()
				&& !building.isEmpty()
				&& building.getAttributeContainer() != null
				&& getInvolvedIntensity(building) >= 0;
	}

	@Override
	public float getInvolvedIntensity(Building building) {
		// A non-null container is cast to ConcreteAttributeContainer; a null container yields 0.
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		return container != null ? container.getValues()[attribute] : 0;
	}

	@Override
	public int getIcon() {
		return icon;
	}
	
	public String getTag() {
		return "AttributeMarker";
	}
}
