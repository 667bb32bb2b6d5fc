/*
 * Simulates a temporary flood around a chosen centre tile that lasts 25 to 45 days. Issuing it
 * records the centre, start and end days, and the current water-tile count. Update then turns land
 * tiles to water during the first 80% of that span. It lets flooded tiles randomly turn back to
 * land until the end day, then restores every tile that is still flooded and deactivates. Each
 * flooded coordinate is kept in a list that is saved with the rest of the state so that it can be
 * reverted later.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FloodingDisaster extends Disaster {
	/**
	 * Saveable tile coordinate; equality compares x and y, and the hash is unique for non-negative
	 * y below 2048.
	 */
	private class TileCoord implements Saveable {
		int x, y;

		public TileCoord(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public TileCoord(JsonReader src) throws IOException {
			load(src);
		}
		
		@Override
		public void load(JsonReader src) throws IOException {
			while (src.hasNext()) {
				switch (src.nextName()) {
				case "x":
					x = src.nextInt();
					break;
				case "y":
					y = src.nextInt();
					break;
				default:
					src.skipValue();
				}
			}
		}
		
		@Override
		public void save(JsonWriter dst) throws IOException {
			dst.name("x").value(x);
			dst.name("y").value(y);
		}
		
		@Override
		public int hashCode() {
			return 2048 * x + y;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof TileCoord)) {
				return false;
			} else {
				TileCoord other = (TileCoord) obj;
				return x == other.x && y == other.y;
			}
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "(%d, %d)", x, y);
		}
	}
	
	private boolean active = false;
	/**
	 * Absolute days; the progress fraction in update is measured between these two.
	 */
	private long startDay, targetDay;
	private int x, y;
	/**
	 * Water-tile count captured when the flood was issued, which caps how much water update may
	 * add.
	 */
	private int originalWaterTilesCount;
	/**
	 * Tiles this flood turned into water, in the order they were flooded, so they can be turned
	 * back into land.
	 */
	private List<TileCoord> floodedTiles = new ArrayList<TileCoord>();
	
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "active":
				active = src.nextBoolean();
				break;
			case "start day":
				startDay = src.nextLong();
				break;
			case "target day":
				targetDay = src.nextLong();
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "original water tiles":
				originalWaterTilesCount = src.nextInt();
				break;
			case "flooded tiles":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					TileCoord tileCoord = new TileCoord(src);
					// Appends to the list without clearing it first.
					floodedTiles.add(tileCoord);
					src.endObject();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("active").value(active);
		// Only the active flag is written for an inactive flood; load then leaves the other fields
		// as they were.
		if (active) {
			dest.name("start day").value(startDay);
			dest.name("target day").value(targetDay);
			dest.name("x").value(x);
			dest.name("y").value(y);
			dest.name("original water tiles").value(originalWaterTilesCount);
			dest.name("flooded tiles");
			dest.beginArray();
			for (int i = 0; i < floodedTiles.size(); i++) {
				TileCoord tileCoord = floodedTiles.get(i);
				dest.beginObject();
				tileCoord.save(dest);
				dest.endObject();
			}
			dest.endArray();
		}
	}

	@Override
	public void update() {
		if (!active)
			return;
		
		long currentDay = date.getAbsoluteDay();

		// estimate future water tiles count
		float landRatio = 1 - (float) originalWaterTilesCount / (city.getWidth() * city.getHeight());
		float minLandRatio = 0.5f * landRatio;
		int maxWaterTiles = Math.round((1 - minLandRatio) * city.getWidth() * city.getHeight());
		maxWaterTiles = Math.min(maxWaterTiles, originalWaterTilesCount + 400);
		
		// With 2100 water tiles now and a limit of 2400, the delta is 300, which allows 75 flood
		// steps this update; a delta below 4 allows none.
		int waterTilesDelta = maxWaterTiles - city.getWaterTiles();
		
		// Progress through the flood: day 30 of a span from day 0 to day 40 gives 0.75, which is
		// still the flooding phase.
		float p = (float) (currentDay - startDay) / (targetDay - startDay);
		
		if (p >= 1f) {
			// Vanishing
			active = false;
			for (TileCoord tileCoord : floodedTiles) {
				modifier.buildTerrain(false, tileCoord.x, tileCoord.y);
			}
			floodedTiles.clear();
		} else if (p < 0.8f) {
			// Flooding
			for (int i = 0; i < waterTilesDelta / 4; i++) {
				int radius = 16;
				ProbabilitySelector<TileCoord> tileCoordSelector = new ProbabilitySelector<TileCoord>(Resources.RND);
				for (int y = Math.max(this.y - radius, 0); y <= Math.min(this.y + radius, city.getHeight() - 1); y++) {
					for (int x = Math.max(this.x - radius, 0); x <= Math.min(this.x + radius, city.getWidth() - 1); x++) {
						Tile tile = city.getTile(x, y);
						Building building = tile.building;
						if (tile.ground.isWater() || building != null && building.isLocked() || tile.ground.draft.dry) {
							continue; // water, locked buildings and dry ground resist
						}
						
						int dx = x - this.x;
						int dy = y - this.y;
						// The weight falls with distance and with ground height. The centre tile
						// at height 0 gets 1/1/10 = 0.1, and a tile 3 and 4 away at height 10 gets
						// 1/sqrt(26)/20, about 0.0098.
						float prob = 1 / (float) Math.sqrt(dx * dx + dy * dy + 1) / (tile.ground.height + 10);
						// Checks the four directions 1, 2, 4 and 8. Each neighbour that matches
						// multiplies the weight by 8, so two matching neighbours raise 0.1 to 6.4.
						for (int dir = 1; dir <= 8; dir *= 2) {
							int ix = x + Direction.differenceX(dir);
							int iy = y + Direction.differenceY(dir);
							if (!city.isValid(ix, iy) || city.getTile(ix, iy).ground.isWater()) {
								prob *= 8; // near water or map border
							}
						}
						
						tileCoordSelector.insert(new TileCoord(x, y), prob);
					}
				}
				
				// Stops early when no candidate is left in the window.
				if (!tileCoordSelector.hasResult()) {
					break;
				}
				
				flood(tileCoordSelector.getResult());
			}
		} else {
			// Receding
			Iterator<TileCoord> iterator = floodedTiles.iterator();
			while (iterator.hasNext()) {
				TileCoord tileCoord = iterator.next();
				// Each remaining flooded tile has a 50% chance per update to turn back to land.
				if (Resources.RND.nextBoolean()) {
					modifier.buildTerrain(false, tileCoord.x, tileCoord.y);
					iterator.remove();
				}
			}
		}
	}
	
	private boolean flood(TileCoord tileCoord) {
		modifier.buildTerrain(true, tileCoord.x, tileCoord.y);
		floodedTiles.add(tileCoord);
		return true;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean issue(int x, int y) {
		// Only one flood can run at a time; a second issue returns false and changes nothing.
		if (!active) {
			active = true;
			this.x = x;
			this.y = y;
			startDay = date.getAbsoluteDay();
			// The squared random value skews the duration towards 25 days: r = 0.5 adds round(20 *
			// 0.25) = 5, giving 30 days, and the longest possible span is 45 days.
			targetDay = startDay + 25 + Math.round(20 * Math.pow(Resources.RND.nextFloat(), 2));
			originalWaterTilesCount = city.getWaterTiles();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int[] getLocation() {
		return new int[] { x, y };
	}

	@Override
	public boolean isAutoEnabled() {
		return Settings.disasterFlooding;
	}

	@Override
	public float getAutoProbability() {
		return 0.005f;
	}
}
