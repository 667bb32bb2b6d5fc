/*
 * Loads the city's build mask from the "build mask" JSON object, attaches a default
 * DefaultBuildMask when the save has none, and saves the one held in component slot 14 inside a
 * matching object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultBuildMask;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BuildMaskLoader extends ComponentLoader {
	private static final String TAG_BUILD_MASK = "build mask";

	@Override
	public String getTag() {
		return TAG_BUILD_MASK;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		city.applyComponent(new DefaultBuildMask(src));
		src.endObject();

		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultBuildMask());
		
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultBuildMask) city.getComponent(14)).save(dest);
		dest.endObject();
	}

}
