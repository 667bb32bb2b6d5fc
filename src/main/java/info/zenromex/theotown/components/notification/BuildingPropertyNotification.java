/*
 * Triggers through a BuildingPropertyCondition on one survey property, with separate trigger and
 * untrigger thresholds. It places its location at the building that property holds in the
 * management component's building survey.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.notification.condition.BuildingPropertyCondition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.BuildingProperty;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.objects.Building;

public class BuildingPropertyNotification extends SimpleNotification {
	
	/**
	 * Index into BuildingSurvey.properties; the same index drives both the condition and the
	 * location lookup.
	 */
	private int property;

	public BuildingPropertyNotification(City city, int property, float threshold, float untriggerThreshold) {
		super(city);
		this.property = property;
		setCondition(new BuildingPropertyCondition(city, property, threshold, untriggerThreshold));
	}

	@Override
	protected boolean hasLocation() {
		return true;
	}

	@Override
	protected Building getLocationBuilding() {
		// The survey is read on every call, so the location follows whichever building the
		// property holds at that moment.
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		BuildingSurvey survey = management.getBuildingSurvey();
		BuildingProperty p = survey.properties[property];
		return p.getBuilding();
	}
}
