/*
 * Tracks the building with the lowest value offered so far for one property, starting unset.
 */
package info.zenromex.theotown.map.components;

import info.zenromex.theotown.map.objects.Building;

public class BuildingProperty {
	private Building building;
	private float value;
	private boolean isSet = false;
	
	/**
	 * @return whether or not this method has taken any effect
	 */
	public boolean assume(Building building, float value) {
		// The first call always takes effect; later calls only for a strictly lower value, so a
		// tie keeps the earlier building. For example, values 3, 5 and 2 are accepted, rejected
		// and accepted.
		if (value < this.value || !isSet) {
			this.building = building;
			this.value = value;
			isSet = true;
			return true;
		}
		return false;
	}
	
	public boolean isSet() {
		return isSet;
	}
	
	public Building getBuilding() {
		return building;
	}
	
	public float getValue() {
		return value;
	}
	
	/**
	 * When the source is unset, the old building and value stay but isSet becomes false, so the
	 * next assume replaces them.
	 */
	public void setTo(BuildingProperty property) {
		isSet = property.isSet;
		if (isSet) {
			building = property.building;
			value = property.value;
		}
	}
}
