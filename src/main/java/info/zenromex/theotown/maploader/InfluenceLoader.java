/*
 * Loads, defaults and saves the city's DefaultInfluence component under the "influence" tag. When
 * the section is absent, a fresh one is sized to the city's width and height.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class InfluenceLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "influence";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		city.applyComponent(new DefaultInfluence(src, city));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultInfluence(city.getWidth(), city.getHeight()));
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultInfluence) city.getComponent(2)).save(dest);
		dest.endObject();
	}

}
