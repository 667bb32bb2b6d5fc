/*
 * Loads, creates and saves the DefaultWater component under the "water" tag. It is read from one
 * JSON object together with the city, or built empty, applied to the city, and written from index
 * 8.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultWater;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class WaterLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "water";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor takes both the open reader and the city.
		city.applyComponent(new DefaultWater(src, city));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultWater());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// The cast requires index 8 to hold a DefaultWater.
		dest.beginObject();
		((DefaultWater)city.getComponent(8)).save(dest);
		dest.endObject();
	}

}
