/*
 * Rebuilds the city's building list and per-tile building links from the "buildings" JSON array,
 * and writes the list back as an array of objects. Each loaded building is checked against the map
 * bounds and given the minimum and maximum terrain levels under its footprint. It is then added to
 * the list and set on every tile it covers. An entry whose construction throws is skipped without
 * stopping the rest of the load.
 */
package info.zenromex.theotown.maploader;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BuildingLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "buildings";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		CityModifier m = new CityModifier(city);
		src.beginArray();
		while (src.hasNext()) {
			src.beginObject();
			try {
				Building building = new Building(src, city);
				// For a map 64 wide, a building at x 62 with width 4 ends at 66, which is past 64,
				// so it is dropped.
				if (building.getX() < 0 || building.getY() < 0 || building.getX() + building.getWidth() > city.getWidth()
						|| building.getY() + building.getHeight() > city.getHeight()) {
					// Do not load buildings that lie outside of the map
				} else {
					building.setTerrainLevels(m.getMinTerrainLevel(building.getX(), building.getY(), building.getWidth(), building.getHeight()),
							m.getMaxTerrainLevel(building.getX(), building.getY(), building.getWidth(), building.getHeight()));
					city.getBuildings().add(building);

					for (int y = 0; y < building.getHeight(); y++) {
						for (int x = 0; x < building.getWidth(); x++) {
							city.getTile(x + building.getX(), y + building.getY()).building = building;
						}
					}
				}
			} catch (IllegalArgumentException | ClassCastException e) {
				// Consuming the unread fields lets endObject close this entry and keeps the reader
				// aligned for the next one.
				while (src.hasNext()) {
					src.skipValue();
				}
				Gdx.app.error("BuildingLoader", "Skip building with unknown draft id!");
				e.printStackTrace();
			}
			src.endObject();
		}
		src.endArray();

		return city;
	}

	@Override
	public City loadNoSource(City city) {
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginArray();
		for (Building building : city.getBuildings()) {
			if (building != null) {
				dest.beginObject();
				building.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
	}

}
