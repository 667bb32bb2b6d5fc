/*
 * Loads, creates and saves the DefaultPeople component under the "people" tag. Loading reads it
 * from one JSON object, loadNoSource applies an empty one, and saving writes the component at
 * index 9 inside one object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class PeopleLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "people";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// DefaultPeople reads its fields from src between the two object markers, with no access
		// to the city.
		city.applyComponent(new DefaultPeople(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultPeople());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Index 9 must hold a DefaultPeople or the cast throws ClassCastException.
		dest.beginObject();
		((DefaultPeople)city.getComponent(9)).save(dest);
		dest.endObject();
	}

}
