/*
 * Loads, creates and saves the DefaultRequirement component under the "requirement" tag. The
 * component is read from one JSON object or built empty, applied to the city, and written back
 * from index 11.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class RequirementLoader extends ComponentLoader {

	/**
	 * Static, so every loader instance returns the same tag string.
	 */
	private static final String REQUIREMENT_TAG = "requirement";

	@Override
	public String getTag() {
		return REQUIREMENT_TAG;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor consumes the object's fields while it is open.
		city.applyComponent(new DefaultRequirement(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultRequirement());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Index 11 must hold a DefaultRequirement or the cast throws ClassCastException.
		dest.beginObject();
		((DefaultRequirement)city.getComponent(11)).save(dest);
		dest.endObject();
	}

}
