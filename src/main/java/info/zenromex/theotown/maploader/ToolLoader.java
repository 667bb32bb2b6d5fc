/*
 * Handles the "tool" tag. It keeps no tool data: loading discards the stored object and installs a
 * fresh DefaultTool. Saving writes an empty object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.tools.DefaultTool;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class ToolLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "tool";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// Every field is skipped, so the stored contents never affect the tool.
		while (src.hasNext()) {
			src.skipValue();
		}
		src.endObject();
		return loadNoSource(city);
	}

	@Override
	public City loadNoSource(City city) {
		// The tool is set on the city before being applied, so getDefaultTool returns the new
		// instance.
		city.setDefaultTool(new DefaultTool());
		city.applyComponent(city.getDefaultTool());
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		// An empty object keeps the tag present and readable by loadTag.
		dest.beginObject();
		dest.endObject();
	}

}
