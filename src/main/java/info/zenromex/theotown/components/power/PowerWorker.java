/*
 * Works out, on each run, which tiles and buildings have power by flood-filling from
 * power-producing buildings and from wires that connect to neighbor cities. Each seed gets an
 * EnergyGroup, and a queue pairs groups with packed x/y/level ints; when a tile is reached by a
 * second group, the two group roots are merged through parent links. The worker then sets tile
 * power flags, cuts power to consumers outside coverage, and for each merged group balances
 * production against wire usage, neighbor import and export, and consumers in list order. The two
 * building stores are swapped each run, so the store behind the previous run's lists is left alone
 * while new lists are built.
 */
package info.zenromex.theotown.components.power;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.WireList;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Wire;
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

public class PowerWorker extends CyclicWorker implements Runnable {

	public final class EnergyGroup {

		/**
		 * Link in a merge tree; null marks a root.
		 */
		private EnergyGroup parent;
		private MultiList<Building>.SingleList producer;
		private MultiList<Building>.SingleList needer;
		private Set<Integer> neighborCities;
		private float produced;
		/**
		 * Starts as the consumption of negative-power wires; the final pass turns it into the
		 * group's total usage.
		 */
		private float used;

		public float getProduced() {
			return produced;
		}

		public float getUsed() {
			return used;
		}

		private EnergyGroup() {
			producer = buildings[0].newList();
			needer = buildings[0].newList();
		}

		private EnergyGroup(Building building) {
			this();
			producer.add(building);
		}

		private void registerNeighborCity(int index) {
			if (neighborCities == null)
				neighborCities = new HashSet<Integer>();
			neighborCities.add(index);
		}

		/**
		 * Returns the root and points this group's own parent straight at it; intermediate groups
		 * keep their links.
		 */
		private EnergyGroup getParent() {
			if (parent == null)
				return this;
			while (parent.parent != null) {
				parent = parent.parent;
			}
			return parent;
		}

		/**
		 * Both arguments must be distinct roots, as at the call site. Producers are copied and g's
		 * list is freed, consumers are mixed, and usage is added. produced is not added, because
		 * it is only computed later on roots. The neighbor set may be shared with g.
		 */
		private EnergyGroup join(EnergyGroup g) {
			g.parent = this;
			for (int i = 0; i < g.producer.size(); i++)
				producer.add(g.producer.get(i));
			g.producer.free();
			g.producer = null;
			needer = buildings[0].mix(needer, g.needer);
			g.needer = null;
			if (neighborCities == null)
				neighborCities = g.neighborCities;
			else if (g.neighborCities != null)
				neighborCities.addAll(g.neighborCities);
			used += g.used;

			return this;
		}

		public MultiList<Building>.SingleList getProducer() {
			return producer;
		}

		public MultiList<Building>.SingleList getNeeder() {
			return needer;
		}
	}


	private static final class TileInfo {
		/**
		 * Each array has one slot per level; id holds the run stamp, counter the number of hits
		 * this run, and group the group that claimed the tile.
		 */
		private short[] id = new short[2];
		private short[] counter = new short[2];
		private EnergyGroup[] group = new EnergyGroup[2];

		public int getCount(int level) {
			return counter[level];
		}
	}


	/**
	 * Packing puts y in bits 0-13, x in bits 14-27 and the level from bit 28.
	 */
	private static final int SHIFT_X = 14;
	private static final int SHIFT_L = 28;

	/**
	 * Run stamp: a tile counts as reached only if its id equals this value, so stale data never
	 * needs clearing.
	 */
	private short myId = 1;
	private Set<EnergyGroup> lastGroups;
	private City city;
	private Queue<EnergyGroup> queue;
	private IntQueue queueXYL;
	private List<EnergyGroup> originalGroups;
	private MultiList<Building>[] buildings = new MultiList[]{new MultiList<Building>(), new MultiList<Building>()};
	private int counter = 0;

	private int width;
	private int height;
	private TileInfo[] infos;

	public PowerWorker(City city) {
		this.city = city;
		queue = new ArrayDeque<EnergyGroup>();
		queueXYL = new IntQueue();
		originalGroups = new ArrayList<EnergyGroup>();
		width = city.getWidth();
		height = city.getHeight();
		infos = new TileInfo[width * height];

		setTask(this);
	}

	public Set<EnergyGroup> getLastGroups() {
		return lastGroups;
	}

	@Override
	public void run() {
		myId++;
		MultiList<Building> temp = buildings[0];
		buildings[0] = buildings[1];
		buildings[1] = temp;
		buildings[0].clear();
		queue.clear();
		queueXYL.clear();
		originalGroups.clear();
		List<Building> buildings = city.getBuildings();
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			if (building.getPower() > 0) {
				EnergyGroup g = new EnergyGroup(building);
				queue.add(g);
				// Building seeds carry no level bits, so they start on level 0.
				queueXYL.add(building.getX() << SHIFT_X | building.getY());
				originalGroups.add(g);
			}
		}
		WireList wires = city.getWires();
		// There is one group per neighbor city, shared by all of its connection wires so they
		// start as one group.
		EnergyGroup[] neighborCityGroups = new EnergyGroup[city.getNeighbors().size()];
		for (int i = 0; i < wires.getConnectionSize(); i++) {
			Wire wire = wires.getConnection(i);
			if (wire != null) {
				int dir = wire.getConnectionDir();
				int neighborCityIndex = city.getNeighborIndex(wire.getX() + Direction.differenceX(dir), wire.getY() + Direction.differenceY(dir));
				if (neighborCityIndex < 0 || neighborCityIndex >= neighborCityGroups.length)
					continue;
				EnergyGroup g = neighborCityGroups[neighborCityIndex];
				if (g == null) {
					g = neighborCityGroups[neighborCityIndex] = new EnergyGroup();
					g.registerNeighborCity(neighborCityIndex);
					originalGroups.add(g);
				}
				queue.add(g);
				queueXYL.add((wire.getDraft().level << SHIFT_L) | (wire.getX() << SHIFT_X) | wire.getY());
			}
		}
		while (!queue.isEmpty()) {
			EnergyGroup group = queue.remove();
			int xyl = queueXYL.remove();
			int x = (xyl >>> SHIFT_X) & 0x3fff;
			int y = xyl & 0x3fff;
			// A negative coordinate offset sign-extends into the level bits; the max clamps the
			// resulting negative level to 0.
			int level = Math.max((xyl >> SHIFT_L), 0);
			if (city.isValid(x, y)) {
				Tile tile = city.getTile(x, y);
				TileInfo tileInfo = infos[x + y * width];
				if (tileInfo == null) {
					tileInfo = new TileInfo();
					// A new record is stamped with the previous run's value so the check below
					// treats it as unvisited.
					tileInfo.id[level] = (short) (myId - 1);
					infos[x + y * width] = tileInfo;
				}
				// Only the first visit in a run claims the tile and spreads further, which ends
				// the flood.
				if (tileInfo.id[level] != myId) {
					tileInfo.id[level] = myId;
					tileInfo.counter[level] = 1;
					EnergyGroup g = group.getParent();
					tileInfo.group[level] = g;
					Building b = tile.building;
					Wire wire = null;
					// Short-circuiting matters here: a conductive building leaves wire null, and
					// the level -1 wire is tried only on level 0.
					if ((b != null && b.getDraft().conductive) || (wire = tile.getWire(level)) != null || (level == 0 && (wire = tile.getWire(-1)) != null) || tile.zone != null) {
						// The default is 5 on level 0 and 1 elsewhere; a building's powerRadius
						// overrides this, and a wire's energyRadius overrides both.
						int radius = level == 0 ? 5 : 1;
						if (b != null)
							radius = b.getDraft().powerRadius;
						if (wire != null) {
							if (wire.hasConnection()) {
								int dir = wire.getConnectionDir();
								int neighborCityIndex = city.getNeighborIndex(wire.getX() + Direction.differenceX(dir), wire.getY() + Direction.differenceY(dir));
								if (neighborCityIndex >= 0)
									g.registerNeighborCity(neighborCityIndex);
							}
							// Negative wire power adds its magnitude to usage, once per tile per
							// run.
							if (wire.getDraft().power < 0)
								g.used -= wire.getDraft().power;
							radius = wire.getDraft().energyRadius;
						}
						int minLevel = level;
						int maxLevel = level;
						if (b != null && b.getDraft().superConductive && b.isWorking()) {
							minLevel = 0;
							maxLevel = 1;
						}
						for (int level2 = minLevel; level2 <= maxLevel; level2++) {
							// This enqueues a disc where ix²+iy² ≤ r², including the tile itself:
							// r=1 gives 5 tiles and r=2 gives 13.
							for (int iy = -radius; iy <= radius; iy++)
								for (int ix = -radius; ix <= radius; ix++) {
									int dist = ix * ix + iy * iy;
									if (dist <= radius * radius) {
										queue.add(g);
										queueXYL.add((level2 << SHIFT_L) | ((x + ix) << SHIFT_X) | (y + iy));
									}
								}
						}
						// Consumers are registered only at their pivot tile, so each is added
						// once.
						if (b != null && b.isPivot(x, y, city.getRotation()) && b.getPower() < 0) {
							g.getParent().needer.add(b);
						}
					}
				} else {
					// A later hit by a different group links the two roots; every tile shared by
					// two groups therefore merges them.
					if (group.getParent() != tileInfo.group[level].getParent()) {
						group.getParent().join(tileInfo.group[level].getParent());
					}
					tileInfo.counter[level]++;
				}
			}
		}
		// Reached tiles get fresh flags; tiles that have never had a record keep their old flags.
		for (int y = 0; y < city.getHeight(); y++)
			for (int x = 0; x < city.getWidth(); x++) {
				TileInfo tileInfo = infos[x + y * width];
				if (tileInfo != null) {
					Tile tile = city.getTile(x, y);
					for (int level = 0; level < 2; level++)
						tile.hasPower[level] = (tileInfo.id[level] == myId);
				}
			}
		// This is the local city list. A consumer whose tile was reached on level 0 is decided
		// later per group; any other consumer gets false, since its power is negative.
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			if (building.getPower() < 0) {
				TileInfo tileInfo = infos[building.getX() + building.getY() * width];
				if (tileInfo != null && tileInfo.id[0] == myId)
					continue;
				building.setHasPower(building.getPower() >= 0);
			}
		}
		Set<EnergyGroup> groups = new HashSet<EnergyGroup>();
		for (EnergyGroup g : originalGroups)
			groups.add(g.getParent());
		List<NeighborCity> neighbors = city.getNeighbors();
		int[] neighborDemand = new int[neighbors.size()];
		for (int i = 0; i < neighbors.size(); i++)
			neighborDemand[i] = neighbors.get(i).getTradingRelation().getEnergyExport();
		for (EnergyGroup g : groups) {
			int power = 0;
			for (int i = 0; i < g.producer.size(); i++) {
				Building b = g.producer.get(i);
				power += b.getPower();
				b.setHasPower(true);
			}
			g.produced = power;
			float usage = g.used;
			// Imports are added first and zeroed, so a neighbor feeds only one group; exports are
			// then served from what remains and counted as usage.
			if (g.neighborCities != null) {
				for (int index : g.neighborCities) {
					if (neighborDemand[index] < 0) {
						power -= neighborDemand[index];
						neighborDemand[index] = 0;
					}
				}
				g.produced = power;
				for (int index : g.neighborCities) {
					if (neighborDemand[index] > 0) {
						int amount = Math.min(neighborDemand[index], power);
						neighborDemand[index] -= amount;
						power -= amount;
						usage += amount;
					}
				}
				power += usage;
			}
			// Consumers are tested in list order against a running total. Without neighbors, power
			// 100 and used 10 give a 30 consumer usage 40 (powered), then a 70 consumer 110
			// (unpowered unless uber).
			for (int i = 0; i < g.needer.size(); i++) {
				Building b = g.needer.get(i);
				usage -= b.getPower();
				b.setHasPower(usage < power || city.isUber());
			}
			g.used = usage;
			Gdx.app.debug("DefaultPower", "Produced: " + power + ", used: " + usage);
		}

		// Unmet demand is removed from the export: an export of 50 with 20 delivered leaves 30
		// unmet, so the export becomes 20.
		for (int i = 0; i < neighbors.size(); i++) {
			if (neighborDemand[i] > 0) {
				TradingRelation tradingRelation = neighbors.get(i).getTradingRelation();
				tradingRelation.setEnergyExport(tradingRelation.getEnergyExport() - neighborDemand[i]);
			}
		}
		lastGroups = groups;
		// With energy saving on, every run after the first sleeps two seconds on the worker
		// thread.
		if (Settings.energySaving && counter > 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		counter++;
	}

	/**
	 * Bounds are not checked, so x and y must lie on the map and level must be 0 or 1.
	 */
	public int getOccupationCount(int x, int y, int level) {
		TileInfo tileInfo = infos[x + y * width];
		if (tileInfo != null)
			return tileInfo.counter[level];
		return 0;
	}
}
