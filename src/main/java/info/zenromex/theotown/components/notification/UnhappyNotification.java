/*
 * Warns when one given happiness attribute is the city's lowest and below 0.2. The constructor
 * configures a SimpleNotification as follows. The ID comes from the attribute's tag, and the icon
 * is chosen by comparing the attribute against known ones. The text is formatted on demand, and
 * the condition reads the management component and records the affected building. The location
 * provider exposes that building, and a location click applies the tool for the attribute.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.EducationHappiness;
import info.zenromex.theotown.components.management.attribute.FireBrigadeHappiness;
import info.zenromex.theotown.components.management.attribute.HealthHappiness;
import info.zenromex.theotown.components.management.attribute.PoliceHappiness;
import info.zenromex.theotown.components.notification.condition.Condition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.util.Getter;

public class UnhappyNotification extends SimpleNotification {

	/**
	 * Written by the condition and read by the location provider, which shares it with the
	 * condition.
	 */
	private Building building;
	
	public UnhappyNotification(final Attribute happiness, final City city) {
		super(city);
		setId("$unhappy_" + AttributeFactory.getTag(happiness));
		int icon = Resources.PEOPLE_OFFICEWORKER;
		// Identity comparison against the factory's instances. Any other attribute keeps the
		// office worker icon.
		if (happiness == AttributeFactory.getAttribute(EducationHappiness.class))
			icon = Resources.PEOPLE_MANAGER;
		else if (happiness == AttributeFactory.getAttribute(HealthHappiness.class))
			icon = Resources.PEOPLE_MEDIC;
		else if (happiness == AttributeFactory.getAttribute(FireBrigadeHappiness.class))
			icon = Resources.PEOPLE_FIREFIGHTER1;
		else if (happiness == AttributeFactory.getAttribute(PoliceHappiness.class))
			icon = Resources.PEOPLE_OFFICER;
		setIcon(icon);
		// The attribute name is translated once here, while the format string is translated on
		// every call.
		final String attributeName = city.getTranslator().translate(happiness.getNameLocalizationId());
		setTextProvider(new Getter<String>() {
			
			@Override
			public String get() {
				return String.format(city.getTranslator().translate(2021), attributeName);
			}
		});
		setCondition(new Condition(city) {
			
			@Override
			public boolean evaluate() {
				DefaultManagement mgm = (DefaultManagement) city.getComponent(3);
				Attribute attribute = mgm.getLowestHappiness();
				float lowestHappiness = mgm.getLowestHappinessValue();
				Building newBuilding = mgm.getLowestHappinessBuilding();
				
				// Holds only while the same building stays lowest. Example: A lowest at 0.1 gives
				// true and latches A. Then B lowest at 0.1 gives false and clears building. On the
				// next check, B at 0.1 gives true and latches B.
				if (attribute == happiness && lowestHappiness < 0.2f && (building == null
						|| building == newBuilding)) {
					building = newBuilding;
					return true;
				}
				
				building = null;
				return false;
			}
		});
		setLocationBuildingProvider(new Getter<Building>() {
			
			@Override
			public Building get() {
				return building;
			}
		});
		setOnLocationClick(new Runnable() {
			
			@Override
			public void run() {
				// A new resolver is created on every click.
				city.applyComponent(new ToolResolver(city).resolve(happiness));
			}
		});
	}

}
