/*
 * Computes, on each run, which tiles and buildings get water and how the supply of each connected
 * pipe network is shared out. Every producing building and every pipe that connects to a neighbour
 * city seeds a group. A breadth-first flood over three parallel queues spreads each group along
 * pipes and liquid buildings, waters the tiles within each radius, and merges groups whose floods
 * meet through union-find parents. Each root group then sums its production, trades with its
 * neighbour cities, serves its needers in list order and records its totals, which getLastGroups
 * exposes until the next run finishes.
 */
package info.zenromex.theotown.components.water;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.PipeList;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.MultiList;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.IntQueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Worker for networked water management.
 */
public class WaterWorker extends CyclicWorker implements Runnable {
	
	/**
	 * Per-tile state kept across runs: id is the run that last reached the tile, grow is whether
	 * that visit could spread, and group is the root at that moment, which later joins may turn
	 * into a non-root.
	 */
	private static final class TileInfo {
		private short id;
		private boolean grow;
		private WaterGroup group;
	}
	
	/**
	 * A connected water network; only a root, whose parent is null, still owns producer and needer
	 * lists, because join nulls them on the absorbed group.
	 */
	public final class WaterGroup {
		
		private WaterGroup parent;
		
		private MultiList<Building>.SingleList producer;
		private MultiList<Building>.SingleList needer;
		
		private float water;
		private float usage;
		private float waste;
		
		private Set<Integer> neighborCities;
		
		/**
		 * Both lists come from buildings[0], the buffer of the current run, which is not cleared
		 * until the run after next.
		 */
		private WaterGroup() {
			this.producer = buildings[0].newList();
			this.needer = buildings[0].newList();
		}
		
		private WaterGroup(Building producer) {
			this();
			
			this.producer.add(producer);
		}
		
		/**
		 * The set stays null for a group never linked to a neighbour city, and duplicate indices
		 * collapse in it.
		 */
		private void registerNeighborCity(int neighborCity) {
			if (neighborCities == null)
				neighborCities = new HashSet<Integer>();
			neighborCities.add(neighborCity);
		}
		
		/**
		 * Points only this group's parent straight at the root to shorten later lookups; the
		 * groups in between keep their links.
		 */
		private WaterGroup getParent() {
			if (parent == null)
				return this;
			while (parent.parent != null)
				parent = parent.parent;
			return parent;
		}
		
		/**
		 * Callers pass two different roots. Producers are copied and the list of other is freed,
		 * needers are combined through mix, and neighbour sets are united; other's set is shared
		 * as-is when this group has none.
		 */
		private WaterGroup join(WaterGroup other) {
			other.parent = this;
			
			for (int j = 0; j < other.producer.size(); j++) {
				producer.add(other.producer.get(j));
			}
			other.producer.free();
			other.producer = null;
			
			needer = buildings[0].mix(needer, other.needer);
			other.needer = null;
			
			if (neighborCities == null)
				neighborCities = other.neighborCities;
			else if (other.neighborCities != null)
				neighborCities.addAll(other.neighborCities);
			
			return this;
		}

		/**
		 * These lists are null on a group that was joined into another, so read them from a root.
		 */
		public MultiList<Building>.SingleList getProducer() {
			return producer;
		}

		public MultiList<Building>.SingleList getNeeder() {
			return needer;
		}

		/**
		 * Holds production after neighbour imports when the group touches neighbour cities; usage
		 * and waste are set in the same run.
		 */
		public float getWater() {
			return water;
		}

		public float getUsage() {
			return usage;
		}

		public float getWaste() {
			return waste;
		}
		
	}
	
	private Set<WaterGroup> lastGroups;
	
	private City city;
	private DefaultInfluence influence;
	
	/**
	 * Parallel queues: each entry is a group, a packed position and a grow flag, so every add and
	 * remove must touch all three.
	 */
	private Queue<WaterGroup> queue;
	private IntQueue queueXY;
	private Queue<Boolean> queueGrow;
	
	private List<WaterGroup> originalGroups;
	
	/**
	 * Stamp raised at the start of every run; a TileInfo whose id equals it was reached in the
	 * current run.
	 */
	private short myId;
	
	/**
	 * Groups of the current run allocate from index 0, while index 1 still backs the lists of
	 * lastGroups.
	 */
	private MultiList<Building>[] buildings = new MultiList[]{new MultiList<Building>(), new MultiList<Building>()};
	
	private TileInfo[] infos;
	
	private int width;
	private int height;
	
	/**
	 * Counts finished runs so the energy-saving pause skips the first one.
	 */
	private int counter = 0;
	
	public WaterWorker(City city) {
		this.city = city;
		// The component with id 2 must be a DefaultInfluence, or this cast throws a
		// ClassCastException.
		influence = (DefaultInfluence) city.getComponent(2);
		
		queue = new ArrayDeque<WaterGroup>();
		queueXY = new IntQueue();
		queueGrow = new ArrayDeque<Boolean>();
		originalGroups = new ArrayList<WaterGroup>();
		
		width = city.getWidth();
		height = city.getHeight();
		
		// Indexed as x + y * width; entries are created only when the flood first touches a tile.
		infos = new TileInfo[width * height];
		
		setTask(this);
	}
	
	public Set<WaterGroup> getLastGroups() {
		return lastGroups;
	}

	@Override
	public void run() {
		// A new stamp makes every tile from earlier runs count as unreached without clearing
		// infos.
		myId++;
		
		// Clear old and initialize new lists
		MultiList<Building> temp = buildings[0];
		buildings[0] = buildings[1];
		buildings[1] = temp;
		// Only the new index 0 is cleared, so the lists held by lastGroups stay valid while this
		// run builds its groups.
		buildings[0].clear();
		
		queue.clear();
		queueXY.clear();
		queueGrow.clear();
		originalGroups.clear();
		
		/*
		 * Initialize groups
		 */
		List<Building> buildings = city.getBuildings();
		
		// From here on, buildings refers to the city's list; WaterGroup still reads the field.
		// Every tile of a producer is seeded with grow set.
		for (Building b : new SafeListAccessor<Building>(buildings)) {
			int water = b.getWater();
			if (water > 0) {
				WaterGroup g = new WaterGroup(b);
				for (int x = b.getX(); x < b.getX() + b.getWidth(); x++) {
					for (int y = b.getY(); y < b.getY() + b.getHeight(); y++) {
						queue.add(g);
						// x goes into the upper 16 bits and y into the lower 16; the loop decodes
						// them with >>> 16 and & 0xFFFF.
						queueXY.add((x << 16) | y);
						queueGrow.add(true);
					}
				}
				originalGroups.add(g);
			}
		}
		
		PipeList pipes = city.getPipes();
		WaterGroup[] neighborCityGroups = new WaterGroup[city.getNeighbors().size()];
		// One group per neighbour city, shared by all pipes that lead to it and seeded at each
		// pipe's own tile.
		for (int i = 0; i < pipes.getConnectionSize(); i++) {
			Pipe pipe = pipes.getConnection(i);
			if (pipe == null)
				continue;
			int dir = pipe.getConnectionDir();
			int index = city.getNeighborIndex(pipe.getX() + Direction.differenceX(dir), pipe.getY() + Direction.differenceY(dir));
			if (index < 0 || index >= neighborCityGroups.length)
				continue;
			WaterGroup g = neighborCityGroups[index];
			if (g == null) {
				neighborCityGroups[index] = g = new WaterGroup();
				g.registerNeighborCity(index);
				originalGroups.add(g);
			}
			queue.add(g);
			queueXY.add((pipe.getX() << 16) | pipe.getY());
			queueGrow.add(true);
		}
		
		/*
		 * Loop all tiles and bring all groups with it
		 */
		while (!queue.isEmpty()) {
			WaterGroup group = queue.remove();
			int xy = queueXY.remove();
			int x = xy >>> 16, y = xy & 0xFFFF;
			boolean grow = queueGrow.remove();
			
			if (!city.isValid(x, y))
				//Not valid (out of map -> no contact -> error)
				continue;
			
			Tile t = city.getTile(x, y);
			t.hasWater = true;
			
			Pipe pipe = t.pipe;
			Building b2 = t.building;
			
			// Only pipes and working liquid buildings carry water onward; other tiles that are
			// reached get water, but the flood stops there.
			boolean isPipe = pipe != null || (b2 != null && b2.isWorking() && b2.getDraft().liquid);
			
			TileInfo info = infos[x + y * width];
			if (info == null) {
				info = new TileInfo();
				// A fresh record starts one behind the stamp so that it reads as unreached.
				info.id = (short) (myId- 1);
				infos[x + y * width] = info;
			}
			// Read before the stamp below changes it, so the needer check knows whether this is
			// the first visit in this run.
			boolean reached = info.id == myId;
			
			// A growing entry that reaches a tile first hit by a non-growing one goes to the else
			// branch and spreads from it. Every other repeat visit only merges the roots, and only
			// on pipe tiles.
			if (info.id == myId && (!grow || info.grow)) {
				// Already reached in this pass -> join groups
				if (isPipe) {
					if (group.getParent() != info.group.getParent())
						group.getParent().join(info.group.getParent());
				}
			} else {
				info.id = myId;
				// The root is stored so that info.group.getParent() still resolves after later
				// joins.
				WaterGroup g = group.getParent();
				info.group = g;
				info.grow = grow;
				if (isPipe && grow) {
					if (pipe != null && pipe.hasConnection()) {
						// Register the neighbor city this pipe connects to
							int dir = pipe.getConnectionDir();
							int index = city.getNeighborIndex(pipe.getX() + Direction.differenceX(dir), pipe.getY() + Direction.differenceY(dir));
							if (index >= 0)
								g.registerNeighborCity(index);
					}
					
					// Now spread the water around the source
					int r = (pipe != null ? pipe.getDraft().waterRadius : 4);
					for (int yy = -r; yy <= r; yy++) {
						for (int xx = -r; xx <= r; xx++) {
							int d = xx * xx + yy * yy;
							if (d <= r * r && d > 0) {
								queue.add(g);
								// At the map edge, x + xx = -1 packs to 0xFFFF0000, which decodes
								// to x = 65535 and is passed to city.isValid.
								queueXY.add((x + xx) << 16 | (y + yy));
								queueGrow.add(d == 1);
							}
						}
					}
				}
			}
			
			// If another tile of this water user is already stamped, an earlier visit has already
			// handled the building, so each user joins at most one needer list per run.
			if (b2 != null && b2.getWater() < 0 && !reached) {
				//Check for first water contact
				boolean first = true;
				for (int x2 = b2.getX(); x2 < b2.getX() + b2.getWidth() && first; x2++) {
					for (int y2 = b2.getY(); y2 < b2.getY() + b2.getHeight() && first; y2++) {
						if (x2 == x && y2 == y)
							continue;
						TileInfo inf = infos[x2 + y2 * width];
						if (inf != null && inf.id == myId)
							//Water contact!
							first = false;
					}
				}
				
				if (first) {
					//No previous water contact
					group.getParent().needer.add(b2);
				}
			}
		}
		// Resets hasWater on every tile from the stamps, so tiles watered in an earlier run but
		// not in this one lose it.
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {
				TileInfo info = infos[x + y * width];
				Tile t = city.getTile(x, y);
				t.hasWater = (info != null && info.id == myId);
			}
		}
		
		/*
		 * Update buildings for water
		 */
		for (Building b : new SafeListAccessor<Building>(buildings)) {
			// Inside this branch getWater() >= 0 is false, so users with no stamped tile lose
			// water; users with water are settled per group below.
			if (b.getWater() < 0) {
				//Water user
				boolean water = false;
				for (int x = b.getX(); x < b.getX() + b.getWidth() && !water; x++) {
					for (int y = b.getY(); y < b.getY() + b.getHeight() && !water; y++) {
						TileInfo info = infos[x + y * width];
						if (info != null && info.id == myId)
							water = true;
					}
				}
				if (!water)
					b.setHasWater(b.getWater() >= 0, 0);
			} else {
				if (!b.hasWater())
					b.setHasWater(true, 0);
			}
		}
		
		/*
		 * Let groups distribute their water and report statistics.
		 */
		Set<WaterGroup> groups = new HashSet<WaterGroup>();
		// Several original groups may share a root after joins; the set keeps each root only once.
		for (WaterGroup g : originalGroups) {
			groups.add(g.getParent());
		}
		
		//First look at neighbor city water export
		List<NeighborCity> neighborCities = city.getNeighbors();
		// Working copy of the trades: a negative value is water the neighbour supplies, a positive
		// value is water it wants; groups use these up in iteration order.
		int[] neighborWaterExport = new int[neighborCities.size()];
		for (int i = 0; i < neighborCities.size(); i++) {
			TradingRelation relation = neighborCities.get(i).getTradingRelation();
			neighborWaterExport[i] = relation.getWaterExport();
		}
		
		for (WaterGroup g : groups) {
			//Sum water and check for water supplier
			float waste = 0;
			int producedWater = 0;
			for (int i = 0; i < g.producer.size(); i++) {
				Building producerBuilding = (Building) g.producer.get(i);
				producedWater += producerBuilding.getWater();
				// Each producer adds half its output times the pollution influence on it.
				waste += 1f * 0.5f * influence.getInfluence(producerBuilding, InfluenceType.POLLUTION.ordinal()) * producerBuilding.getWater();
				producerBuilding.setHasWater(true, 0);
			}
			
			//Add buildings with water needer to waste statistics
			for (int i = 0; i < g.needer.size(); i++) {
				Building neederBuilding = (Building) g.needer.get(i);
				waste += neederBuilding.getDraft().waterWaste;
			}
			
			g.water = producedWater;
			
			//Distribute water to buildings and foreign cities
			int usedWater = 0;
			
			if (g.neighborCities != null) {
				//First import water from neighbor cities that have water
				for (Integer it : g.neighborCities) {
					int index = it.intValue();
					// Zeroing the entry lets only the first group linked to that neighbour receive
					// the import.
					if (neighborWaterExport[index] < 0) {
						int needed = -neighborWaterExport[index];
						producedWater += needed;
						neighborWaterExport[index] = 0;
					}
				}
				g.water = producedWater;
				//Send out spare water units
				for (Integer it : g.neighborCities) {
					int index = it.intValue();
					if (neighborWaterExport[index] > 0) {
						int need = neighborWaterExport[index];
						int amount = Math.min(need, producedWater);
						neighborWaterExport[index] -= amount;
						producedWater -= amount;
						usedWater += amount;
					}
				}
				
				//Return produced water, so it seems like not being used for fulfilling foreign needs
				producedWater += usedWater;
			}
			
			waste = Math.max(waste, 0);
			// The quality passed to needers is the square of waste per unit produced, for example
			// 20 / 100 gives 0.04.
			float water = waste / producedWater;
			water *= water;
			if (city.isUber())
				water = 0;
			
			// getWater() is negative here, so usedWater grows, and a needer is served only while
			// the total including its own demand stays below production: with 100 produced and
			// demands 60 and 50, the totals reach 60, then 110 and the second needer is refused.
			for (int i = 0; i < g.needer.size(); i++) {
				Building neederBuilding = (Building) g.needer.get(i);

				usedWater -= neederBuilding.getWater();
				neederBuilding.setHasWater(usedWater < producedWater || city.isUber(), water);
			}
			
			g.usage = usedWater;
			g.waste = waste;
			
			Gdx.app.debug("DefaultWater", "Produced: " + producedWater + ", used: " + usedWater + ", wasted: " + waste);
		}
		
		//Reduce water export of neighbor cities by the amount that couldn't be delivered
		for (int i = 0; i < neighborWaterExport.length; i++) {
			if (neighborWaterExport[i] > 0) {
				TradingRelation relation = neighborCities.get(i).getTradingRelation();
				relation.setWaterExport(relation.getWaterExport() - neighborWaterExport[i]);
			}
		}
		
		// The set is assigned only once it is complete and is not changed after that.
		lastGroups = groups;
		
		// An interrupt during the pause only prints its trace, and the run finishes normally.
		if (Settings.energySaving && counter > 0) {
			// Throttle the worker in energy saving mode
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		counter++;
	}

}
