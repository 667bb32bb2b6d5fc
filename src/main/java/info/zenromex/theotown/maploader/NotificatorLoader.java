/*
 * Reads and writes the city's notificator component under the "notificator" tag. loadTag builds a
 * DefaultNotificator from the open JSON object and applies it to the city. loadNoSource applies
 * one built from the city alone. saveTag writes whatever getComponent(4) returns, inside one
 * object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class NotificatorLoader extends ComponentLoader {

	private final String NOTIFICATOR_TAG = "notificator";
	
	@Override
	public String getTag() {
		return NOTIFICATOR_TAG;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor reads from src while the object is open, so beginObject must come first
		// and endObject only after it returns.
		city.applyComponent(new DefaultNotificator(city, src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultNotificator(city));
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// The cast assumes index 4 holds a DefaultNotificator; anything else throws
		// ClassCastException.
		dest.beginObject();
		((DefaultNotificator)city.getComponent(4)).save(dest);
		dest.endObject();
	}

}
