/*
 * Loads the city's catastrophe component from the "catastrophe" JSON object, attaches a freshly
 * constructed one when the save has no entry, and writes the component from slot 6 back inside a
 * matching object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class CatastropheLoader extends ComponentLoader {
	private static final String TAG_CATASTROPHE = "catastrophe";

	@Override
	public String getTag() {
		return TAG_CATASTROPHE;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor gets both the city and the reader, which is positioned inside the object
		// opened above.
		city.applyComponent(new DefaultCatastrophe(city, src));
		src.endObject();

		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultCatastrophe(city));
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultCatastrophe) city.getComponent(6)).save(dest);
		dest.endObject();
	}

}
