/*
 * Loads, creates and saves the DefaultTraffic component under the "traffic" tag. It is read from
 * one JSON object together with the city, or built empty, applied to the city, and written from
 * index 7.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class TrafficLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "traffic";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor receives the city as well as the reader; the no-argument version below
		// gets neither.
		city.applyComponent(new DefaultTraffic(src, city));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultTraffic());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Index 7 must hold a DefaultTraffic or the cast throws ClassCastException.
		dest.beginObject();
		((DefaultTraffic)city.getComponent(7)).save(dest);
		dest.endObject();
	}

}
