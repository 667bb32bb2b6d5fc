/*
 * Reads wire objects from saved JSON into the city's tiles and wire list, and writes them back by
 * scanning every tile at levels -1 through 2. After bind, a PowerWorker owned by this component
 * supplies its last computed set of energy groups. The query methods treat these groups as
 * networks numbered by the set's iteration order. Passing -1 sums over every group, and any other
 * index picks a single group. Every query reads the worker, so bind must run before any of them.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.power.PowerWorker;
import info.zenromex.theotown.components.power.PowerWorker.EnergyGroup;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.MultiList;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

/**
 * Default implementation for power grid.
 */
public final class DefaultPower extends CityComponent {

	private PowerWorker worker;

	public DefaultPower(JsonReader src, City city) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "wires":
				src.beginArray();
				while (src.hasNext()) {
					// These defaults hold for any key missing from a wire object. Save leaves out
					// the default id and a zero connection dir, so a round trip restores them from
					// here.
					String draftId = "$wire00";
					boolean isPunch = true;
					int x = 0;
					int y = 0;
					int frame = 0;
					int connectionDir = 0;
					src.beginObject();
					while (src.hasNext()) {
						switch (src.nextName()) {
							case "id":
								draftId = src.nextString();
								break;
							case "x":
								x = src.nextInt();
								break;
							case "y":
								y = src.nextInt();
								break;
							case "frame":
							// The long and short key spellings are both accepted. Save writes only
							// the short ones, "f" and "p".
							case "f":
								frame = src.nextInt();
								break;
							case "punch":
							case "p":
								isPunch = src.nextBoolean();
								break;
							case "connection dir":
								connectionDir = src.nextInt();
								break;
							default:
								src.skipValue();
								break;
						}
					}
					src.endObject();

					// A wire whose id is not in Drafts.ALL is dropped without error. The cast
					// throws if the id names a draft of another kind.
					WireDraft draft = (WireDraft) Drafts.ALL.get(draftId);
					if (draft != null) {
						Wire w = new Wire(draft, x, y, frame);
						w.setPunch(isPunch);
						w.setConnection(connectionDir);
						// The wire is registered both on its tile at the draft's level and in the
						// city-wide wire list.
						city.getTile(x, y).setWire(w, draft.level);
						city.getWires().add(w);
					}
				}
				src.endArray();
				break;
			default:
				src.skipValue();
				break;
			}
		}
	}

	public DefaultPower() {
	}

	@Override
	public void bind(City city) {
		super.bind(city);

		worker = new PowerWorker(city);
		addWorker(worker);
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("wires");
		dest.beginArray();
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {
				Tile tile = city.getTile(x, y);
				if (tile.hasWire()) {
					// A tile can hold one wire per level, and each non-null one becomes its own
					// JSON object with the same x and y.
					for (int level = -1; level <= 2; level++) {
						Wire wire = tile.getWire(level);
						if (wire != null) {
							dest.beginObject();
							if (!wire.getDraft().id.equals("$wire00")) {
								dest.name("id").value(wire.getDraft().id);
							}
							dest.name("x").value(x);
							dest.name("y").value(y);
							dest.name("f").value(wire.getFrame());
							dest.name("p").value(wire.isPunch());
							int connectionDir = wire.getConnectionDir();
							if (connectionDir != 0) {
								dest.name("connection dir").value(connectionDir);
							}
							dest.endObject();
						}
					}
				}
			}
		}
		dest.endArray();
	}

	@Override
	public int getType() {
		return 5;
	}

	public int getOccupationCount(int x, int y, int level) {
		return worker.getOccupationCount(x, y, level);
	}

	/**
	 * Returns 0 while the worker has not produced groups yet.
	 */
	public int countNetworks() {
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			return groups.size();
		} else {
			return 0;
		}
	}

	/**
	 * Picks a producer of the chosen network uniformly at random. Returns null for an unknown
	 * network or one without producers.
	 */
	public Building sampleProducer(int network) {
		EnergyGroup group = getGroup(network);
		if (group != null) {
			MultiList<Building>.SingleList buildings = group.getProducer();
			if (!buildings.isEmpty()) {
				return buildings.get(Resources.RND.nextInt(buildings.size()));
			}
		}
		return null;
	}

	public Building sampleConsumer(int network) {
		EnergyGroup group = getGroup(network);
		if (group != null) {
			MultiList<Building>.SingleList buildings = group.getNeeder();
			if (!buildings.isEmpty()) {
				return buildings.get(Resources.RND.nextInt(buildings.size()));
			}
		}
		return null;
	}

	/**
	 * Walks the set's iterator to the given position. With three groups and network 2, it skips
	 * two and returns the third. An index at or past the size yields null. A negative index skips
	 * nothing and yields the first group.
	 */
	private EnergyGroup getGroup(int network) {
		EnergyGroup group = null;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null && groups.size() > network) {
			Iterator<EnergyGroup> it = groups.iterator();
			for (int i = 0; i < network && it.hasNext(); i++) {
				it.next();
			}
			if (it.hasNext()) {
				group = it.next();
			}
		}
		return group;
	}

	public int availablePower() {
		return availablePower(-1);
	}

	public int consumedPower() {
		return consumedPower(-1);
	}

	public int nativeAvailablePower() {
		return nativeAvailablePower(-1);
	}

	public int nativeConsumedPower() {
		return nativeConsumedPower(-1);
	}

	/**
	 * Sums each group's produced total. For groups producing 10 and 20, -1 gives 30, 1 gives 20,
	 * and 5 gives 0.
	 */
	public int availablePower(int network) {
		int power = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					power += g.getProduced();
				}
				idx++;
			}
		}
		return power;
	}

	public int consumedPower(int network) {
		int usage = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					usage += g.getUsed();
				}
				idx++;
			}
		}
		return usage;
	}

	/**
	 * Unlike availablePower, this adds up getPower of every producer building rather than the
	 * group's produced figure.
	 */
	public int nativeAvailablePower(int network) {
		int power = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					// Sum up the power of all producers
					for (int i = 0; i < g.getProducer().size(); i++) {
						power += g.getProducer().get(i).getPower();
					}
				}
				idx++;
			}
		}
		return power;
	}

	public int nativeConsumedPower(int network) {
		int usage = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					for (int i = 0; i < g.getNeeder().size(); i++) {
						// Accumulates the negated getPower of each consumer, so consumers
						// reporting -3 and -5 give 8.
						usage -= g.getNeeder().get(i).getPower();
					}
				}
				idx++;
			}
		}
		return usage;
	}

	public float usageRatio() {
		return usageRatio(-1);
	}

	/**
	 * For 15 consumed of 30 available, the result is 0.5. It can exceed 1 when use outruns supply,
	 * and it is 0 when nothing is available, which avoids dividing by zero.
	 */
	public float usageRatio(int network) {
		final float consumed = consumedPower(network);
		final float available = availablePower(network);
		if (available > 0f) {
			return consumed / available;
		} else {
			return 0f;
		}
	}

	public int availablePowerBuildings() {
		return availablePowerBuildings(-1);
	}

	public int availablePowerBuildings(int network) {
		int count = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					count += g.getProducer().size();
				}
				idx++;
			}
		}

		return count;
	}

	public int consumedPowerBuildings() {
		return consumedPowerBuildings(-1);
	}

	public int consumedPowerBuildings(int network) {
		int count = 0;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (network == -1 || network == idx) {
					count += g.getNeeder().size();
				}
				idx++;
			}
		}

		return count;
	}

	/**
	 * Returns the index of the first group whose producer list contains the building. Only
	 * producer lists are searched. The result is -2 when no group matches or none exist, which
	 * keeps it apart from -1, the all-networks value.
	 */
	public int getNetwork(Building building) {
		int network = -2;
		Set<EnergyGroup> groups = worker.getLastGroups();
		if (groups != null) {
			int idx = 0;
			for (EnergyGroup g : groups) {
				if (g.getProducer().contains(building)) {
					network = idx;
					break;
				}
				idx++;
			}
		}
		return network;
	}
}
