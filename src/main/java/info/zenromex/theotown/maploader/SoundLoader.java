/*
 * Loads, creates and saves the DefaultSoundManager component under the "soundmanager" tag. It is
 * read from one JSON object or built empty, applied to the city, and written back from index 15.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class SoundLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "soundmanager";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor consumes the fields between the object markers and receives no city.
		city.applyComponent(new DefaultSoundManager(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultSoundManager());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// The cast requires index 15 to hold a DefaultSoundManager.
		dest.beginObject();
		((DefaultSoundManager)city.getComponent(15)).save(dest);
		dest.endObject();
	}

}
