/*
 * Restores bus stops from the "bus stops" JSON array by attaching each one to the road at its tile
 * and level, and saves the city's bus stop list back as an array. A stop is kept only if that road
 * exists, has no stop yet and has dLevel 0. Later stops on the same road are therefore dropped,
 * and they are not written again on the next save.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BusStopLoader extends ComponentLoader {
	private String TAG_BUS_STOPS = "bus stops";

	@Override
	public String getTag() {
		return TAG_BUS_STOPS;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginArray();
		while (src.hasNext()) {
			src.beginObject();
			try {
				BusStop busStop = new BusStop(src, city);
				Road road = city.getTile(busStop.getX(), busStop.getY()).getRoad(busStop.level);
				if (road != null && road.getBusStop() == null && road.dLevel == 0) {
					// Only one BusStop per Road section! Otherwise, don't add!
					road.setBusStop(busStop);
					city.getBusStops().add(busStop);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Skipping the remaining fields lets endObject close the failed entry so the next
				// one parses.
				while (src.hasNext()) {
					src.skipValue();
				}
			}
			src.endObject();
		}
		src.endArray();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginArray();
		for (BusStop busStop : city.getBusStops()) {
			dest.beginObject();
			busStop.save(dest);
			dest.endObject();
		}
		dest.endArray();
	}

}
