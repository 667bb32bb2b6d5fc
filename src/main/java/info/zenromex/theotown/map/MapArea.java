package info.zenromex.theotown.map;

import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * A representation of a two-dimensional area on the map
 * 
 */
public class MapArea implements Saveable {

	private IntList parcels;
	private int[] boundingBox;

	public MapArea() {
		parcels = new IntList(16);
		boundingBox = null;
	}

	@Override
	public void load(JsonReader src) throws IOException {
		// 1 = begin of an array (old format without levels)
		if (src.peek() == 1) {
			src.beginArray();
			while (src.hasNext()) {
				int x = src.nextInt();
				int y = src.nextInt();
				addParcel(x, y, 0);
			}
			src.endArray();
		} else {
			src.beginObject();
			// In the object format, unknown keys are skipped so later fields do not break the
			// load.
			while (src.hasNext()) {
				switch (src.nextName()) {
				case "xyl":
					src.beginArray();
					while (src.hasNext()) {
						int x = src.nextInt();
						int y = src.nextInt();
						int level = src.nextInt();
						addParcel(x, y, level);
					}
					src.endArray();
					break;
				default:
					src.skipValue();
				}
			}
			src.endObject();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.beginObject();
		dest.name("xyl");
		dest.beginArray();
		for (int i = 0; i < parcels.size(); i++) {
			dest.value(getParcelX(i));
			dest.value(getParcelY(i));
			dest.value(getParcelLevel(i));
		}
		dest.endArray();
		dest.endObject();
	}

	/**
	 * A building adds its outline at the ground base height, not at absoluteLevel. A road adds
	 * just its own tile. An empty tile adds its four neighbours instead of itself.
	 */
	public void add(int x, int y, Tile tile, int absoluteLevel) {
		Building building = tile.building;
		Road road = tile.getAbsoluteRoad(absoluteLevel);
		if (building != null) {
			add(building, tile.ground.getBaseTerrainHeight(), false);
		}
		else if (road != null) {
			add(x, y, absoluteLevel);
		}
		else {
			add(x - 1, y, absoluteLevel);
			add(x + 1, y, absoluteLevel);
			add(x, y - 1, absoluteLevel);
			add(x, y + 1, absoluteLevel);
		}
	}

	/**
	 * Each tile becomes two parcels on a grid twice as fine, (2x,2y) and (2x+1,2y+1), so tile 3,4
	 * gives 6,8 and 7,9. Negative or overly large tiles are dropped silently.
	 */
	public void add(int x, int y, int level) {
		if (x < 0 || y < 0 || 2 * x > Short.MAX_VALUE || 2 * y > Short.MAX_VALUE) {
			return;
		}
		addParcel(2 * x, 2 * y, level);
		addParcel(2 * x + 1, 2 * y + 1, level);
	}

	/**
	 * Without fill, only the ring of tiles just outside the footprint is added, not the building
	 * itself.
	 */
	public void add(Building building, int level, boolean fill) {
		addOutlineRect(building.getX(), building.getY(), building.getWidth(), building.getHeight(),
				level);
		if (fill) {
			addRect(building.getX(), building.getY(), building.getWidth(), building.getHeight(),
					level);
		}
	}

	/**
	 * Adds the given rectangle to the area
	 */
	public void addRect(int ax, int ay, int aw, int ah, int level) {
		for (int y = ay; y < ay + ah; y++) {
			for (int x = ax; x < ax + aw; x++) {
				add(x, y, level);
			}
		}
	}

	/**
	 * Adds the outline of the given rectangle to the area
	 */
	public void addOutlineRect(int ax, int ay, int aw, int ah, int level) {
		for (int x = ax; x < ax + aw; x++) {
			add(x, ay - 1, level);
			add(x, ay + ah, level);
		}
		for (int y = ay; y < ay + ah; y++) {
			add(ax - 1, y, level);
			add(ax + aw, y, level);
		}
	}

	/**
	 * Adds a parcel to the area
	 */
	public void addParcel(int x, int y, int level) {
		// Packs the parcel as y in bits 0-11, x in bits 12-23 and level from bit 24 up. No bits
		// are masked, so a y wider than 12 bits would spill into x.
		parcels.add(x << 12 | y | level << (12 + 12));
		// The bounding box is cached and rebuilt lazily, so every change to the parcels must clear
		// it.
		boundingBox = null; // invalidate bounding box
	}

	/**
	 * Returns the number of parcels the area consists of
	 * 
	 * @return parcel count
	 */
	public int countParcels() {
		return parcels.size();
	}

	/**
	 * Returns the x coordinate of the i-th parcel
	 * 
	 * @return x coordinate
	 */
	public int getParcelX(int i) {
		// The 2047 mask keeps only 11 bits, so coordinates of 2048 or more do not read back the
		// value that was stored.
		return (parcels.get(i) >>> 12) & 2047;
	}

	/**
	 * Returns the y coordinate of the i-th parcel
	 * 
	 * @return y coordinate
	 */
	public int getParcelY(int i) {
		return parcels.get(i) & 2047;
	}

	/**
	 * Returns the level of the i-th parcel
	 * 
	 * @return parcel level
	 */
	public int getParcelLevel(int i) {
		// An arithmetic shift keeps the sign, so a negative level reads back as negative.
		return parcels.get(i) >> 24;
	}

	/**
	 * Returns the parcel-grid x coord of the center of the area
	 * 
	 * @return center x
	 */
	public float getCenterX() {
		int[] bb = getParcelBoundingBox();
		// Parcel coordinates are half-tiles, so dividing by 4 gives the tile midpoint. For
		// example, a bounding box with x from 6 to 9 gives (6+9-1)/4 = 3.5.
		return (bb[0] + bb[2] - 1) / 4.0f;
	}

	/**
	 * Returns the parcel-grid y coord of the center of the area
	 * 
	 * @return center y
	 */
	public float getCenterY() {
		int[] bb = getParcelBoundingBox();
		return (bb[1] + bb[3] - 1) / 4.0f;
	}

	/**
	 * Returns the bounding box of the area in parcel-grid coordinates
	 * 
	 * @return bounding box
	 */
	public int[] getParcelBoundingBox() {
		// On an empty area the box stays at MAX/MIN sentinels, and the center and distance results
		// are then meaningless.
		if (boundingBox == null) {
			boundingBox = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
					Integer.MIN_VALUE };
			for (int i = 0; i < parcels.size(); i++) {
				final int x = getParcelX(i);
				final int y = getParcelY(i);
				boundingBox[0] = Math.min(boundingBox[0], x);
				boundingBox[1] = Math.min(boundingBox[1], y);
				boundingBox[2] = Math.max(boundingBox[2], x);
				boundingBox[3] = Math.max(boundingBox[3], y);
			}
		}
		// The cached array itself is returned, so callers must not change it.
		return boundingBox;
	}

	public boolean intersectsBB(MapArea other) {
		final int[] bb1 = getParcelBoundingBox();
		final int[] bb2 = other.getParcelBoundingBox();
		return bb1[2] >= bb2[0] && bb1[3] >= bb2[1] && bb1[0] <= bb2[2] && bb1[1] <= bb2[3];
	}

	/**
	 * Returns the minimum parcel distance of the point to the bounding box of
	 * the area
	 * 
	 * @param x
	 *            parcel x
	 * @param y
	 *            parcel y
	 * @return parcel distance
	 */
	public int getParcelDistanceBB(int x, int y) {
		final int[] bb = getParcelBoundingBox();
		// This is the distance to the nearest box edge even when the point is inside, not zero. A
		// point inside the box is therefore still reported as some distance away.
		int dx = Math.min(Math.abs(x - bb[0]), Math.abs(x - bb[2]));
		int dy = Math.min(Math.abs(y - bb[1]), Math.abs(y - bb[3]));
		return dx + dy;
	}

}
