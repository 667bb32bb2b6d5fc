/*
 * Restores roads and bridges under the "roads" tag, which is a bare JSON array of road objects.
 * Each road constructor also collects bridges into a shared list. Accepted roads get their
 * absolute height and slope flag from the tile's ground before they are registered on the city and
 * on the tile. A second pass over the bridges then lifts middle tiles to level 1 and turns the end
 * roads toward the span. Saving writes only roads that their tile still holds at their level.
 */
package info.zenromex.theotown.maploader;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Bridge;
import info.zenromex.theotown.map.objects.Road;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoadLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "roads";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		Bridge bridge;
		// Filled by the Road constructor as it reads; the bridge pass after the array depends on
		// it.
		List<Bridge> bridges = new ArrayList<Bridge>();
		src.beginArray();
		while (src.hasNext()) {
			Road road = null;
			src.beginObject();
			try {
				road = new Road(src, bridges);
			} catch (Exception e) {
				// A road that fails to parse is dropped. Its remaining fields are skipped so that
				// endObject still closes this object and the next element reads correctly.
				e.printStackTrace();
				while (src.hasNext()) {
					src.skipValue();
				}
			}
			src.endObject();
			
			// Roads that change level are kept only when their draft supports slopes.
			if (road != null && (road.dLevel == 0 || road.draft.supportsSlope)) {
				Tile tile = city.getTile(road.x, road.y); 
				// absLevel stacks the road's own level on the ground's base height; for example,
				// base 3 and level 1 gives 4.
				road.absLevel = tile.ground.getBaseTerrainHeight() + road.level;
				
				// The slope flag is set only for a ground-level road on non-flat ground whose
				// dLevel equals the ground's up directions.
				road.slope = !tile.ground.isFlat() && road.level == 0 && road.dLevel == tile.ground.getUpDirs();
				
				city.getRoads().add(road);
				city.getTile(road.getX(), road.getY()).setRoad(road, road.level);
			}
		}
		src.endArray();
		
		// Example: a bridge from (2,3) to (5,3) gives dx=1, dy=0 and length 4. Tiles at i=1 and
		// i=2 move their level-0 road to level 1. i=0 gets dLevel dir and i=3 gets the opposite
		// direction.
		for (Iterator<Bridge> iter = bridges.iterator(); iter.hasNext(); ) {
			bridge = iter.next();
			int dx = Math.round(Math.signum(bridge.tx - bridge.sx));
			int dy = Math.round(Math.signum(bridge.ty - bridge.sy));
			int dir = Direction.fromDifferential(dx, dy);
			// Length is the larger axis distance plus one, so both end tiles are included.
			int length = Math.max(Math.abs(bridge.tx - bridge.sx), Math.abs(bridge.ty - bridge.sy)) + 1;
			for (int i = 0; i < length; i++) {
				int x = bridge.sx + i * dx;
				int y = bridge.sy + i * dy;
				Tile tile = city.getTile(x, y);
				Road road = tile.getRoad(0);
				if (road != null) {
					if (i > 0 && i < length - 1) {
						// The road is placed at level 1 and then cleared from level 0, so the tile
						// ends up holding it only once.
						tile.setRoad(road, 1);
						road.level = 1;
						tile.setRoad(null, 0);
					} else if (i == 0) {
						road.dLevel = dir;
					} else {
						road.dLevel = Direction.opposite(dir);
					}
				}
			}
		}
		Gdx.app.debug("RoadLoader", "Loaded " + bridges.size() + " bridges");

		return city;
	}

	@Override
	public City loadNoSource(City city) {
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginArray();
		for (Road road : city.getRoads()) {
			// Skips roads in the list that the tile no longer holds at road.level, for example
			// ones replaced on the tile.
			if (city.getTile(road.getX(), road.getY()).getRoad(road.level) == road) {
				dest.beginObject();
				road.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
	}

}
