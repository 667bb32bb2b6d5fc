/*
 * Handles the "zonesize" tag without storing anything: the stored object is discarded and zone
 * sizes are recalculated over the whole map. Saving writes an empty object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class ZoneSizeLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "zonesize";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// All stored fields are skipped; the loaded city decides the result.
		while (src.hasNext()) {
			src.skipValue();
		}
		src.endObject();
		return loadNoSource(city);
	}

	@Override
	public City loadNoSource(City city) {
		CityModifier m = new CityModifier(city);
		// The area runs from (0,0) and spans the full width and height, covering every tile.
		m.calculateZoneSize(0, 0, city.getWidth(), city.getHeight());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// An empty object keeps the tag present for loadTag.
		dest.beginObject();
		dest.endObject();
	}

}
