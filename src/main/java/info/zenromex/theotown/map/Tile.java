package info.zenromex.theotown.map;

import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.map.objects.Train;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;

/**
 * A tile is a position in a city having different information in different depths for different purposes
 */
public final class Tile {
	
	public static final int MIN_ROAD_LEVEL = -2;
	public static final int MAX_ROAD_LEVEL = 16;
	public static final int COUNT_ROAD_LEVELS = MAX_ROAD_LEVEL - MIN_ROAD_LEVEL + 1;
	public static final int MIN_WIRE_LEVEL = -1;
	public static final int MAX_WIRE_LEVEL = 2;
	public static final int COUNT_WIRE_LEVELS = MAX_WIRE_LEVEL - MIN_WIRE_LEVEL + 1;
	public static final int COUNT_RAIL_LEVELS = 2;
	
	// Inward objects
	// 1. Ground features
	public Ground ground;
	public Tree tree;
	
	// Outward objects
	// 1. Roads
	private Road[] roads;
	
	// 1.5 Rail ways
	private Rail[] rail;
	private Train[][] trains;
	
	// 1.75 Wires
	private Wire[] wires;
	
	// 2. Buildings
	public Pipe pipe;
	public Building building; // A building is arranged on a specific tile, but can be bigger than this tile, so that the X|Y position may not be the buildings top-left corner but the highest empty position of the building. The building is basically responsible for its frame/style.
	public ZoneDraft zone;
	
	// Other components
	public boolean[] hasPower = new boolean[2];
	public boolean hasWater;
	
	public byte minZoneSize, maxZoneSize;
	public byte modifyCounter;

	// Growing buildings/zones
	public FlyingObject flyingObject;
	
	// Ships
	public Ship ship;
	
	public final boolean hasRail() {
		return rail != null;
	}
	
	public final Rail getRail(int level) {
		return rail != null ? rail[level] : null;
	}
	
	public final void setRail(int level, Rail r) {
		if (r != null) {
			if (rail == null) {
				rail = new Rail[COUNT_RAIL_LEVELS];
				// Only rail level 1 has a train array, with two slots per rail level; getTrains(0)
				// returns null.
				trains = new Train[][] {
						null,
						new Train[2*COUNT_RAIL_LEVELS]
				};
			}
			rail[level] = r;
		} else if (rail != null) {
			rail[level] = null;
			// The rail and trains arrays are dropped together only once both rail levels are
			// empty.
			if (rail[0] == null && rail[1] == null) {
				rail = null;
				trains = null;
			}
		}
	}
	
	public final Train[] getTrains(int level) {
		Train[][] t = trains;
		return t != null ? t[level] : null;
	}
	
	public final boolean hasWire() {
		return wires != null;
	}
	
	public final boolean hasOvergroundWire() {
		Wire[] w = wires;
		// Index 0 is wire level -1, so indices 1 and up are the overground levels.
		return w != null && !isArrayEmpty(w, 1, w.length);
	}
	
	public final Wire getWire(int level) {
		Wire[] w = wires;
		// Levels out of range give null here, but setWire does not check the level and would
		// throw.
		return w != null && level >= MIN_WIRE_LEVEL && level <= MAX_WIRE_LEVEL ? w[level - MIN_WIRE_LEVEL] : null;
	}
	
	public final void setWire(Wire wire, int level) {
		Wire[] w = wires;
		if (w == null && wire != null) {
			w = new Wire[COUNT_WIRE_LEVELS];
			w[level - MIN_WIRE_LEVEL] = wire;
			wires = w;
		} else if (w != null) {
			w[level - MIN_WIRE_LEVEL] = wire;
			if (wire == null && isArrayEmpty(w))
				wires = null;
		}
	}
	
	public final boolean hasRoad() {
		return roads != null;
	}
	
	public final boolean hasVisibleRoad() {
		// A level -1 road counts only if it ramps in a direction the ground doesn't rise to
		Road[] r = roads;
		Road road;
		// Index 1 is road level -1 and index 2 up are level 0 and above.
		return r != null && ((road = r[1]) != null && road.dLevel != 0 && !Direction.isIn(road.dLevel, ground.getUpDirs()) || !isArrayEmpty(r, 2, COUNT_ROAD_LEVELS));
	}
	
	public final boolean hasUndergroundRoad() {
		Road[] r = roads;
		if (r == null)
			return false;
		// Scans levels -1 down to MIN_ROAD_LEVEL, turning each level into an array index.
		for (int i = -1; i >= MIN_ROAD_LEVEL; i--) {
			if (r[i - MIN_ROAD_LEVEL] != null)
				return true;
		}
		return false;
	}
	
	public final boolean hasOvergroundRoad() {
		Road[] r = roads;
		return r != null && !isArrayEmpty(r, 2, COUNT_ROAD_LEVELS);
	}
	
	public final Road getRoad(int level) {
		Road[] r = roads;
		return r != null && level >= MIN_ROAD_LEVEL&& level <= MAX_ROAD_LEVEL ? r[level - MIN_ROAD_LEVEL] : null;
	}
	
	/**
	 * Gets the road at a specific absolute altitude
	 */
	public final Road getAbsoluteRoad(int level) {
		// Turns an absolute altitude into a level relative to this tile's ground height.
		return getRoad(level - ground.getBaseTerrainHeight());
	}
	
	public final Road getTopRoad() {
		Road[] r = roads;
		if (r != null) {
			for (int i = COUNT_ROAD_LEVELS - 1; i >= 0; i--) {
				Road road = r[i];
				if (road != null)
					return road;
			}
		}
		return null;
	}
	
	public final Road getBottomRoad() {
		Road[] r = roads;
		if (r != null) {
			for (int i = 0; i <= COUNT_ROAD_LEVELS - 1; i++) {
				Road road = r[i];
				if (road != null)
					return road;
			}
		}
		return null;
	}
	
	public final void setRoad(Road road, int level) {
		Road[] r = roads;
		if (r == null && road != null) {
			r = new Road[COUNT_ROAD_LEVELS];
			r[level - MIN_ROAD_LEVEL] = road;
			roads = r;
		} else if (r != null) {
			r[level - MIN_ROAD_LEVEL] = road;
			if (road == null && isArrayEmpty(r))
				roads = null;
		}
	}
	
	private static <T> boolean isArrayEmpty(T[] arr) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null)
				return false;
		}
		return true;
	}
	
	private static <T> boolean isArrayEmpty(T[] arr, int start, int end) {
		for (int i = start; i < end; i++) {
			if (arr[i] != null)
				return false;
		}
		return true;
	}
}
