/*
 * Loads, creates and saves the DefaultSigns component under the "signs" tag. It is read from one
 * JSON object or built empty, applied to the city, and written from index 18.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultSigns;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class SignLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "signs";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The component is built empty and then fills itself through load, rather than by reading
		// in its constructor.
		DefaultSigns signs = new DefaultSigns();
		signs.load(src);
		// It is applied while the object is still open; endObject follows.
		city.applyComponent(signs);
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultSigns());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Index 18 must hold a DefaultSigns or the cast throws ClassCastException.
		dest.beginObject();
		((DefaultSigns)(city.getComponent(18))).save(dest);
		dest.endObject();
	}

}
