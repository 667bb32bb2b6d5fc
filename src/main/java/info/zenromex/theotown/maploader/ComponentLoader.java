/*
 * Base for loaders that each handle one tagged section of a saved city, named by getTag.
 * Subclasses load their section from JSON, create a default when the section is absent, and save
 * it. By default, loadRaw returns the city unchanged and saveRaw writes nothing.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public abstract class ComponentLoader {

	/**
	 * Header data of the city being loaded, read by subclasses such as CityLoader; it is null
	 * until setInfo is called.
	 */
	protected LightCityInfo info;

	void setInfo(LightCityInfo info) {
		this.info = info;
	}

	public abstract String getTag();

	public City loadRaw(JsonReader src, City city) throws IOException {
		return city;
	}

	public void saveRaw(JsonWriter dest, City city) throws IOException {
	}

	public abstract City loadTag(JsonReader src, City city) throws IOException;

	public abstract City loadNoSource(City city);

	public abstract void saveTag(JsonWriter dest, City city) throws IOException;
}
