package info.zenromex.theotown.components;

import info.zenromex.theotown.components.water.WaterWorker;
import info.zenromex.theotown.components.water.WaterWorker.WaterGroup;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.MultiList;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public final class DefaultWater extends CityComponent {
	private WaterWorker worker;

	public DefaultWater(JsonReader src, City city) throws IOException {
		while (src.hasNext()) {
			String s = src.nextName();
			switch (s) {
			case "pipes":
				src.beginArray();
				while (src.hasNext()) {
					// Defaults mirror save, which omits the id for $pipe00 and omits a connection
					// dir of 0. Both "frame" and the shorter "f" written by save are read.
					String id = "$pipe00";
					int x = 0, y = 0, frame = 0, connectionDir = 0;
					src.beginObject();
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "id":
							id = src.nextString();
							break;
						
						case "x":
							x = src.nextInt();
							break;
							
						case "y":
							y = src.nextInt();
							break;
							
						case "frame":
						case "f":
							frame = src.nextInt();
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
					
					// A pipe with an unknown id is dropped without error.
					PipeDraft draft = (PipeDraft)Drafts.ALL.get(id);
					if (draft != null) {
						Pipe pipe = new Pipe(draft, x, y, frame);
						pipe.setConnection(connectionDir);
						city.getTile(x, y).pipe = pipe;
						city.getPipes().add(pipe);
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
	
	public DefaultWater() {
		
	}
	
	public void save(JsonWriter dest) throws IOException {
		dest.name("pipes");
		dest.beginArray();
		// Scanning goes row by row, so pipes are written ordered by y, then x.
		for (int y = 0; y < city.getHeight(); y++) {
			for (int x = 0; x < city.getWidth(); x++) {
				Tile tile = city.getTile(x, y);
				if (tile.pipe != null) {
					Pipe pipe = tile.pipe;
					dest.beginObject();
					if (!pipe.getDraft().id.equals("$pipe00"))
						dest.name("id").value(pipe.getDraft().id);
					dest.name("x").value(x);
					dest.name("y").value(y);
					dest.name("f").value(pipe.getFrame());
					int connectionDir = pipe.getConnectionDir();
					if (connectionDir != 0)
						dest.name("connection dir").value(connectionDir);
					dest.endObject();
				}
			}
		}
		
		dest.endArray();
	}
	
	@Override
	public void bind(City city) {
		super.bind(city);
		// Network indices used below follow the iteration order of the worker's last group set.
		worker = new WaterWorker(city);
		addWorker(worker);
	}
	
	/**
	 * Returns the number of water networks in this city.
	 */
	public int countNetworks() {
		// getLastGroups is null before the worker has produced groups, and 0 is reported then.
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			return lastGroups.size();
		}
		return 0;
	}
	
	/**
	 * Returns the available comfortable water from the city's water pump stations.
	 */
	public int availableWater() {
		return availableWater(-1);
	}
	
	/**
	 * Returns the needed comfortable water for the city's buildings.
	 */
	public int consumedWater() {
		return consumedWater(-1);
	}
	
	/**
	 * Returns the available comfortable water from the city's water pump stations.
	 */
	public int nativeAvailableWater() {
		return nativeAvailableWater(-1);
	}
	
	/**
	 * Returns the needed comfortable water for the city's buildings.
	 */
	public int nativeConsumedWater() {
		return nativeConsumedWater(-1);
	}
	
	/**
	 * Returns a random producer/factory in a network or null, if network empty.
	 * The probability distribution is equally. 
	 * @param network an integer between 0 (inclusive) and {@link #countNetworks()} (exclusive)
	 */
	public Building sampleProducer(int network) {
		WaterGroup group = getGroup(network);
		if (group != null) {
			MultiList<Building>.SingleList buildings = group.getProducer();
			if (!buildings.isEmpty()) {
				return buildings.get(Resources.RND.nextInt(buildings.size()));
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a random needer/consumer in a network or null, if network empty.
	 * The probability distribution is equally.
	 */
	public Building sampleConsumer(int network) {
		WaterGroup group = getGroup(network);
		if (group != null) {
			MultiList<Building>.SingleList buildings = group.getNeeder();
			if (!buildings.isEmpty()) {
				return buildings.get(Resources.RND.nextInt(buildings.size()));
			}
		}
		
		return null;
	}
	
	/**
	 * A network index counts positions in the set's iteration order. A negative index returns the
	 * first group, and an index past the end returns null.
	 */
	private WaterGroup getGroup(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null && lastGroups.size() > network) {
			Iterator<WaterGroup> it = lastGroups.iterator();
			for (int i = 0; i < network && it.hasNext(); i++)
				it.next();
			if (it.hasNext())
				return it.next();
		}
		
		return null;
	}
	
	/**
	 * Returns the available comfortable water from the city's water pump stations.
	 * @param network 0, 1, 2... or -1 for a sum of all networks
	 */
	public int availableWater(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int water = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				// -1 sums every group. An index with no matching group yields 0.
				if (network == -1 || network == idx)
					water += g.getWater();
				idx++;
			}
			return water;
		}
		
		return 0;
	}
	
	/**
	 * Returns the needed comfortable water for the city's buildings.
	 * @param network 0, 1, 2... or -1 for a sum of all networks
	 */
	public int consumedWater(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int usage = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					usage += g.getUsage();
				idx++;
			}
			return usage;
		}
		
		return 0;
	}
	
	/**
	 * Returns the available comfortable water from the city's water pump stations.
	 * @param network 0, 1, 2... or -1 for a sum of all networks
	 */
	public int nativeAvailableWater(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int water = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					for (int i = 0; i < g.getProducer().size(); i++)
						water += g.getProducer().get(i).getWater();
				idx++;
			}
			return water;
		}
		
		return 0;
	}
	
	/**
	 * Returns the needed comfortable water for the city's buildings.
	 * @param network 0, 1, 2... or -1 for a sum of all networks
	 */
	public int nativeConsumedWater(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int usage = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					for (int i = 0; i < g.getNeeder().size(); i++)
						usage -= g.getNeeder().get(i).getWater();
				idx++;
			}
			return usage;
		}
		
		return 0;
	}
	
	/**
	 * Returns the usage ratio in the city's water network.
	 * This returns 0, if either the availability or the consumption is zero.
	 */
	public float usageRatio() {
		return usageRatio(-1);
	}
	
	/**
	 * Returns the usage ratio in the city's water network.
	 * This returns 0, if either the availability or the consumption is zero.
	 */
	public float usageRatio(int network) {
		float consumed = consumedWater(network);
		float available = availableWater(network);
		// This can exceed 1. For example, 150 consumed from 100 available gives 1.5.
		if (available > 0)
			return consumed / available;
		return 0;
	}
	
	/**
	 * Returns the number of available water buildings in the water network.
	 */
	public int availableWaterBuildings() {
		return availableWaterBuildings(-1);
	}
	
	/**
	 * Returns the number of available water buildings in the water network.
	 */
	public int availableWaterBuildings(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int count = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					count += g.getProducer().size();
				idx++;
			}
			return count;
		}
		
		return 0;
	}
	
	/**
	 * Returns the number of consuming water buildings in the water network.
	 */
	public int consumedWaterBuildings() {
		return consumedWaterBuildings(-1);
	}
	
	/**
	 * Returns the number of consuming water buildings in the water network.
	 */
	public int consumedWaterBuildings(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			int count = 0;
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					count += g.getNeeder().size();
				idx++;
			}
			return count;
		}
		
		return 0;
	}
	
	/**
	 * Returns the squared ratio of wasted water to available water.
	 * Values are >= 0, it can be used as a water waste criterion.
	 */
	public float getWaterWaste() {
		return getWaterWaste(-1);
	}
	
	/**
	 * Returns the squared ratio of wasted water to available water.
	 * Values are >= 0, it can be used as a water waste criterion.
	 */
	public float getWaterWaste(int network) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			float waste = 0;
			
			int idx = 0;
			for (WaterGroup g : lastGroups) {
				if (network == -1 || network == idx)
					waste += g.getWaste();
				idx++;
			}
			
			// Negative totals are clamped before normalizing.
			waste = Math.max(waste, 0);
			
			// Normalize
			float avail = availableWater(network);
			if (avail > 0) {
				waste /= avail;
				// For example, waste 50 of 200 available gives 0.25, which becomes 0.0625. A ratio
				// above 1 grows instead of shrinking.
				waste *= waste; // Enhance mid values
			} else {
				waste = 0;
			}
			
			return waste;
		}
		
		return 0;
	}
	
	/**
	 * Returns a water network id for the given building or -2, if no network found.
	 */
	public int getNetwork(Building building) {
		Set<WaterGroup> lastGroups = worker.getLastGroups();
		if (lastGroups != null) {
			// Search producers
			int idx = 0;
			// Producers are searched first, so a building found in both lists reports its producer
			// network.
			for (WaterGroup g : lastGroups) {
				if (g.getProducer().contains(building)) {
					return idx;
				}
				idx++;
			}
			
			// Search needers
			idx = 0;
			for (WaterGroup g : lastGroups) {
				if (g.getNeeder().contains(building)) {
					return idx;
				}
				idx++;
			}
		}
		
		// -2 is used because -1 already means all networks in the methods above.
		return -2;
	}
	
	@Override
	public int getType() {
		return 8;
	}
}
