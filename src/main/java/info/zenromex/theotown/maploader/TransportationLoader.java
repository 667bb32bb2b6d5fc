/*
 * Loads and saves the DefaultTransportation component under the "transportation" tag. The
 * component's data sits in a nested "component" object. Loading reads it when present and
 * otherwise applies an empty instance. Saving writes index 16 into that nested object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultTransportation;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class TransportationLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "transportation";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		
		DefaultTransportation transportation = null;
		
		// Unknown keys are skipped. If "component" appears twice, the later one replaces the
		// earlier.
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "component":
				src.beginObject();
				// Built with the city while the nested object is open.
				transportation = new DefaultTransportation(src, city);
				src.endObject();
				break;
			default:
				src.skipValue();
			}
		}
		
		// Covers an object with no "component" key, for example {}, so the city always receives a
		// transportation component.
		if (transportation == null)
			transportation = new DefaultTransportation();

		city.applyComponent(transportation);
		
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultTransportation());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		// Writes the "component" key that loadTag looks for; the cast requires index 16 to hold a
		// DefaultTransportation.
		dest.name("component");
		dest.beginObject();
		((DefaultTransportation)city.getComponent(16)).save(dest);
		dest.endObject();
		dest.endObject();
	}

}
