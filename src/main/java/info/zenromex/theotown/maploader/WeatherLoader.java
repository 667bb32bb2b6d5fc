/*
 * Loads, creates and saves the DefaultWeather component under the "weather" tag. It is read from
 * one JSON object or built empty, applied to the city, and written from index 12.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class WeatherLoader extends ComponentLoader {

	/**
	 * An instance field, not static, so each loader holds its own reference to the tag.
	 */
	private final String WEATHER_TAG = "weather";
	
	@Override
	public String getTag() {
		return WEATHER_TAG;
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor consumes the open object and receives no city.
		city.applyComponent(new DefaultWeather(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultWeather());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Index 12 must hold a DefaultWeather or the cast throws ClassCastException.
		dest.beginObject();
		((DefaultWeather)city.getComponent(12)).save(dest);
		dest.endObject();
	}

}
