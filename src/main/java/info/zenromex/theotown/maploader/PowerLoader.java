/*
 * Loads, creates and saves the DefaultPower component under the "power" tag. Loading applies one
 * built from a JSON object and the city, loadNoSource applies one built with no arguments, and
 * saving writes the component at index 5.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class PowerLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "power";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// Unlike the no-argument constructor in loadNoSource, this one also receives the city.
		city.applyComponent(new DefaultPower(src, city));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultPower());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// The cast requires index 5 to hold a DefaultPower.
		dest.beginObject();
		((DefaultPower)city.getComponent(5)).save(dest);
		dest.endObject();
	}

}
