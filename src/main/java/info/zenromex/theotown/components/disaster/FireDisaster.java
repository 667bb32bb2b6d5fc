/*
 * Simulates building fires by keeping a map from each burning building to the absolute day its
 * fire started; that map is the only state that load, save, update and the query methods share.
 * Fires start through one of the issue methods, which set the building's burning flag, record the
 * start day and begin a looping fire sound. Each update rolls whether an old fire burns its
 * building down, and rolls spread to the buildings on the tiles bordering each burning footprint.
 * Burning down destroys the building, lowers fire-brigade happiness nearby and may hand an
 * explosive building to the nuke disaster. After load, prepare must run so that the restored
 * buildings get their burning flag and sound back.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.FireBrigadeHappiness;
import info.zenromex.theotown.components.management.attribute.FireDangerAttribute;
import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.PackedInt;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FireDisaster extends Disaster {
	/**
	 * Pairs a building with the absolute day its fire began, which update uses to work out the
	 * fire's age.
	 */
	private class BurningBuilding {
		long startDay;
		Building building;

		public BurningBuilding(long startDay, Building building) {
			this.startDay = startDay;
			this.building = building;
		}
	}

	/**
	 * Keyed by the building itself, so a building can have at most one fire entry at a time.
	 */
	private Map<Building, BurningBuilding> burningBuildings = new HashMap<Building, BurningBuilding>();
	/**
	 * Updated only while at least one fire is being processed, so it holds the last day on which
	 * any fire existed.
	 */
	private long lastFire;

	private int fireDangerIndex = AttributeFactory.getIndex(FireDangerAttribute.class);

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "buildings":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					int x = 0;
					int y = 0;
					long day = 0;
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "x":
							x = src.nextInt();
							break;
						case "y":
							y = src.nextInt();
							break;
						case "day":
							day = src.nextLong();
							break;
						default:
							src.skipValue();
							break;
						}
					}
					src.endObject();
					// Entries are stored by the building's origin tile; if no building stands
					// there on load, the fire entry is dropped.
					Building building = city.getTile(x, y).building;
					if (building != null) {
						// Only the map is filled here; the burning flag and the sound are restored
						// later in prepare.
						burningBuildings.put(building, new BurningBuilding(day, building));
					}
				}
				src.endArray();
				break;
			case "last fire":
				lastFire = src.nextLong();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("buildings");
		dest.beginArray();

		Iterator<BurningBuilding> iterator = burningBuildings.values().iterator();
		while (iterator.hasNext()) {
			BurningBuilding burningBuilding = iterator.next();
			Building building = burningBuilding.building;
			dest.beginObject();
			dest.name("x").value(building.getX());
			dest.name("y").value(building.getY());
			dest.name("day").value(burningBuilding.startDay);
			dest.endObject();
		}

		dest.endArray();
		dest.name("last fire").value(lastFire);
	}

	@Override
	public void bind(City city) {
		super.bind(city);
	}

	@Override
	public void prepare() {
		super.prepare();
		// Walks every city building rather than the map so that each restored fire gets its flag
		// set and its sound loop started.
		Iterator<Building> iterator = city.getBuildings().iterator();
		Building building;
		while (iterator.hasNext()) {
			building = iterator.next();
			if (burningBuildings.containsKey(building)) {
				building.setBurning(true);
				startSound(building);
			}
		}
	}

	private void startSound(Building building) {
		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		// The sound source stays valid only while the building burns, so the loop ends once
		// removeFire or update clears the flag.
		soundManager.playLoop(Resources.SOUND_FIRE, SoundType.GAME, new BuildingSoundSource(city, building) {
			@Override
			protected boolean isValid() {
				return building.isBurning();
			}
		});
	}

	@Override
	public synchronized void update() {
		long currentDay = date.getAbsoluteDay();

		Iterator<BurningBuilding> iterator = burningBuildings.values().iterator();
		Building building;
		BurningBuilding burningBuilding;
		int delta;
		IntList neighborPositions = new IntList();
		Tile tile;
		int xy, x, y;
		float p;

		while (iterator.hasNext()) {
			// Set inside the loop, so it changes only when there is at least one burning building.
			lastFire = currentDay;

			burningBuilding = iterator.next();
			// Age in days, for example a fire started on day 100 and seen on day 145 has a delta
			// of 45.
			delta = (int) (currentDay - burningBuilding.startDay);
			building = burningBuilding.building;

			// Collects the ring of tiles that touch the footprint's sides, corners excluded; a 2x1
			// building at (5,5) yields (5,4), (6,4), (5,6), (6,6), (4,5) and (7,5). This happens
			// before the checks below, so buildings dropped this update still spread fire.
			for (x = 0; x < building.getWidth(); x++) {
				neighborPositions.add(PackedInt.pack(building.getX() + x, building.getY() - 1));
				neighborPositions.add(PackedInt.pack(building.getX() + x, building.getY() + building.getHeight()));
			}
			for (y = 0; y < building.getHeight(); y++) {
				neighborPositions.add(PackedInt.pack(building.getX() - 1, building.getY() + y));
				neighborPositions.add(PackedInt.pack(building.getX() + building.getWidth(), building.getY() + y));
			}

			// If the origin tile now holds another building or none, the fire is dropped without
			// destroying anything.
			if (city.getTile(building.getX(), building.getY()).building != building) {
				building.setBurning(false);
				iterator.remove();
				continue;
			}

			// The threshold is rolled again each update, ranging from 30 to 59. A fire aged 45
			// burns down when the roll is below 15, which is an even chance per update; any fire
			// older than 59 days always burns down.
			if (delta > 30 + Resources.RND.nextInt(30)) {
				building.setBurning(false);
				iterator.remove();
				burnBuildingDown(building);
			}
		}

		// A tile bordering two burning buildings appears twice and gets two rolls; issue(Building)
		// refuses buildings that are already burning, so the extra roll does no harm.
		for (int i = 0; i < neighborPositions.size(); i++) {
			xy = neighborPositions.get(i);
			x = PackedInt.unpackX(xy);
			y = PackedInt.unpackY(xy);
			if (city.isValid(x, y)) {
				tile = city.getTile(x, y);
				building = tile.building;
				if (building == null || building.isLocked()) {
					continue;
				}
				// Always at least a 1% chance per roll. A working building whose fire-danger value
				// is 0.0001 gets 0.01 + 0.05 = 0.06.
				p = 0.01f + 500.0f * getBurningProbability(building);
				if (Resources.RND.nextFloat() < p) {
					issue(building);
				}
			}
		}
	}

	private void burnBuildingDown(Building building) {
		// Rechecks that the origin tile still holds this building before destroying it.
		if (city.getTile(building.getX(), building.getY()).building != building) {
			return;
		}

		// Read before destruction, because the draft flags are needed again after the building is
		// gone.
		boolean explodes = building.getDraft().explodes;
		boolean nuclear = building.getDraft().nuclear;

		synchronized (city) {
			modifier.destroyBuilding(building, nuclear);
		}

		// have impact on people

		BuildingSampler sampler = new BuildingSampler(city, 20, building.getX() + building.getWidth() / 2, building.getY() + building.getHeight() / 2);
		// Each sampled building may lose fire-brigade happiness; null entries and buildings
		// without a container are skipped in influenceOfBurningDown.
		for (Building b : sampler.sample(160)) {
			influenceOfBurningDown(b);
		}

		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		soundManager.playOnce(Resources.SOUND_DESTROY, SoundType.GAME, new BuildingSoundSource(city, building));

		if (explodes) {
			Catastrophe catastrophe = (Catastrophe) city.getComponent(6);
			for (Disaster disaster : catastrophe.getDisasters()) {
				// Only the first nuke disaster found is used; the return stops the search after
				// that.
				if (disaster instanceof NukeDisaster) {
					((NukeDisaster) disaster).issue(building);
					return;
				}
			}
		}
	}

	private void influenceOfBurningDown(Building building) {
		if (building == null) {
			return;
		}
		
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		if (container == null) {
			return;
		}
		
		if (building.isWorking() && building.getBuildingType().isRCI()) {
			int fdIndex = AttributeFactory.getIndex(FireBrigadeHappiness.class);
			// Scales the value by a random factor between 0.35 and 1.0, so a happiness of 0.8 ends
			// up somewhere between 0.28 and 0.8.
			container.getValues()[fdIndex] *= 0.35f + Resources.RND.nextFloat() * 0.65f;
		}
	}

	/**
	 * Ends a fire without destroying the building, and zeroes its fire-danger attribute so its
	 * burn weight is 0 until that attribute rises again.
	 */
	public synchronized void removeFire(Building building) {
		building.setBurning(false);
		burningBuildings.remove(building);

		ConcreteAttributeContainer attrib = (ConcreteAttributeContainer) building.getAttributeContainer();
		if (attrib != null)
			attrib.getValues()[AttributeFactory.getIndex(FireDangerAttribute.class)] = 0.0f;
	}

	@Override
	public synchronized boolean isActive() {
		return !burningBuildings.isEmpty();
	}

	@Override
	public synchronized boolean issue() {
		// Fires start on their own only in cities with at least 350 people.
		People people = (People) city.getComponent(9);
		if (people.getPeople() < 350)
			return false;

		ProbabilitySelector<Building> selector = new ProbabilitySelector<Building>(Resources.RND);
		float contraP = 1.0f;
		float probability;
		for (Building building : new SafeListAccessor<Building>(city.getBuildings().getRciBuildings())) {
			probability = getBurningProbability(building);
			// Buildings whose draft does not need a road keep a weight of zero and are never
			// chosen here.
			if (!building.getDraft().needsRoad)
				probability *= 0;

			// contraP ends up as the product of (1 - p) over all candidates, which is the chance
			// that no fire starts. Two candidates at 0.1 give 0.81, so a fire starts 19% of the
			// time, and the selector then picks the building in proportion to its weight.
			contraP *= 1 - probability;
			selector.insert(building, probability);
		}

		return selector.hasResult() && Resources.RND.nextFloat() > contraP && issue(selector.getResult());
	}

	public float getBurningProbability(Building building) {
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		// Buildings without attributes, or that are not working, get a tiny base weight if they
		// are destroyable, intact and unlocked, and 0 otherwise.
		if (container == null || !building.isWorking())
			return building.getDraft().destroyable && !building.isDestroyed() && !building.isLocked() ? 0.0000001f : 0;

		// A negative fire-danger value is clamped to 0.
		return Math.max(container.getValues()[fireDangerIndex], 0) * 1;
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		// Also rejects buildings that are still under construction before trying to ignite them.
		Tile tile = city.getTile(x, y);

		Building building = tile.building;
		if (building != null && isBurnable(building) && issue(building)) {
			return true;
		}
		return false;
	}

	private boolean isBurnable(Building building) {
		return building.getDraft().destroyable && !building.inConstruction();
	}

	public synchronized boolean issue(Building building) {
		// Refuses buildings that are already burning, not destroyable or not burnable, which makes
		// repeated ignition attempts harmless.
		if (building.isBurning() || !building.getDraft().destroyable || !building.getDraft().burnable)
			return false;

		building.setBurning(true);

		long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		burningBuildings.put(building, new BurningBuilding(day, building));
		startSound(building);

		return true;
	}

	/**
	 * Returns whichever key the hash map gives first, which is not the oldest fire, or null if
	 * nothing is burning.
	 */
	public synchronized Building getBurningBuilding() {
		Iterator<Building> it = burningBuildings.keySet().iterator();
		if (it.hasNext()) {
			return it.next();
		} else {
			return null;
		}
	}

	public synchronized List<Building> getBurningBuildings() {
		return new ArrayList<Building>(burningBuildings.keySet());
	}

	public synchronized List<Building> getBurningBuildingInRange(int x, int y, int range) {
		Building building;
		int distance;
		List<Building> burningAndReachableBuildings = new ArrayList<Building>();
		Iterator<Building> iterator = burningBuildings.keySet().iterator();

		while (iterator.hasNext()) {
			building = iterator.next();
			// Distance comes from the city's distance helper, measured between the building and
			// (x, y); a building at exactly range is included.
			distance = city.getDistance().get(building, x, y);
			if (distance <= range)
				burningAndReachableBuildings.add(building);
		}

		return burningAndReachableBuildings;
	}

	@Override
	public synchronized int[] getLocation() {
		// Needs at least one burning building; with an empty map, next() throws
		// NoSuchElementException.
		Building building = burningBuildings.keySet().iterator().next();
		return new int[] { building.getX(), building.getY() };
	}

	@Override
	public boolean isAutoEnabled() {
		// Automatic fires are off when the setting is disabled or when city.isUber() is true.
		return Settings.disasterFire && !city.isUber();
	}

	@Override
	public float getAutoProbability() {
		return 1.0f;
	}
}
