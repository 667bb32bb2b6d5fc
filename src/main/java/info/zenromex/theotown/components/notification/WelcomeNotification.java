/*
 * A one-time greeting. The TrueCondition lets it show at once, showOnlyOnce keeps it from
 * repeating, and the message formats the city's name into a translated text.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.components.notification.condition.TrueCondition;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.resources.Resources;

public class WelcomeNotification extends Notification {

	public WelcomeNotification(City city) {
		super(city, new TrueCondition(city));
	}
	
	@Override
	public String getID() {
		return "$welcome";
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MAYOR;
	}

	@Override
	public String getMessage() {
		// The city name is read when the message is built, so a renamed city shows its current
		// name.
		return String.format(city.getTranslator().translate(830), city.getName());
	}
	
	@Override
	public boolean showOnlyOnce() {
		return true;
	}

}
