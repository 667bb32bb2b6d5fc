/*
 * Loads, defaults and saves the city's DefaultDate component under the "date" tag, opening and
 * closing the surrounding object here.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class DateLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "date";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		city.applyComponent(new DefaultDate(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultDate());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultDate) city.getComponent(1)).save(dest);
		dest.endObject();
	}

}
