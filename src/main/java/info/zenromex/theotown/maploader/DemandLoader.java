/*
 * Loads, defaults and saves the city's DefaultDemand component under the "demand" tag, opening and
 * closing the surrounding object here.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultDemand;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class DemandLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "demand";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		city.applyComponent(new DefaultDemand(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultDemand());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultDemand) city.getComponent(10)).save(dest);
		dest.endObject();
	}

}
