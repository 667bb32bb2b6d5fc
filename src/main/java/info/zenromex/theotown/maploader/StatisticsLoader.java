/*
 * Loads, creates and saves the DefaultStatistics component under the "statistics" tag. Loading
 * builds an empty instance, fills it from one JSON object and applies it to the city. Saving
 * writes index 17 through the Saveable interface.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultStatistics;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class StatisticsLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "statistics";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		DefaultStatistics statistics = new DefaultStatistics();
		src.beginObject();
		// load reads the fields while the object is open. The component is applied only after
		// endObject, so a read failure leaves the city without it.
		statistics.load(src);
		src.endObject();
		
		city.applyComponent(statistics);
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultStatistics());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// Only Saveable is required here, so any component at index 17 that implements it is
		// written.
		dest.beginObject();
		((Saveable)city.getComponent(17)).save(dest);
		dest.endObject();
	}

}
