/*
 * Restores rails under the "rails" tag. The object holds a "rails" array of rail objects. Each
 * rail whose draft resolves is placed on its tile at the draft's ground level and added to the
 * city's rail list. Saving writes that list back in the same shape.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Rail;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class RailLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "rails";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		Rail rail;
		Tile tile;
		src.beginObject();
		// Keys other than "rails" are skipped, so unknown entries do not break loading.
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "rails":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					rail = new Rail(src);
					// A rail whose draft is null is read but dropped: it is put on no tile and
					// added to no list, and it will not be saved again.
					if (rail.getDraft() != null) {
						tile = city.getTile(rail.getX(), rail.getY());
						// The draft's groundLevel picks which tile layer holds the rail.
						tile.setRail(rail.getDraft().groundLevel, rail);
						city.getRails().add(rail);
					}
					src.endObject();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		// With no source the city keeps whatever rails it already has.
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		// The array is wrapped in an object under the same "rails" key that loadTag looks for.
		dest.name("rails").beginArray();
		for (Rail rail : city.getRails()) {
			dest.beginObject();
			rail.save(dest);
			dest.endObject();
		}
		dest.endArray();
		dest.endObject();
	}

}
