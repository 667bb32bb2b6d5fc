/*
 * Fires once when the population, read from component 9 as People, reaches the given size, showing
 * an immersive message with the size formatted into translated text 1179.
 */
package info.zenromex.theotown.components.notification;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.resources.Resources;

public class CitySizeNotification extends Notification {
	
	private int size;

	public CitySizeNotification(City city, int size) {
		super(city);
		this.size = size;
	}

	@Override
	public boolean isImmersive() {
		return true;
	}

	@Override
	public String getID() {
		// Putting the size in the ID gives each milestone instance its own ID.
		return "$citysize" + size;
	}

	@Override
	public int getIconID() {
		return Resources.PEOPLE_MAYOR;
	}

	@Override
	public String getMessage() {
		return String.format(city.getTranslator().translate(1179), size);
	}

	@Override
	public boolean checkCondition() {
		People people = (People) city.getComponent(9);
		// Using >= means a population that jumps past the size still triggers, e.g. size 1000 with
		// 1200 people.
		return people.getPeople() >= size;
	}

	@Override
	public boolean showOnlyOnce() {
		return true;
	}
}
