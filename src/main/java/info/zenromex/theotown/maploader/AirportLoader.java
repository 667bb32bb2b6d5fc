/*
 * Moves the city's airport component between the save file's "airport" JSON object and the city:
 * loadTag fills a new DefaultAirport from that object, loadNoSource attaches an empty one when the
 * entry is absent, and saveTag writes it back inside a matching object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class AirportLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "airport";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		DefaultAirport airport = new DefaultAirport(city);
		src.beginObject();
		airport.load(src);
		src.endObject();
		city.applyComponent(airport);
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultAirport(city));
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// The cast throws ClassCastException if component 19 is not a DefaultAirport.
		DefaultAirport airport = (DefaultAirport) city.getComponent(19);
		dest.beginObject();
		airport.save(dest);
		dest.endObject();
	}

}
