/*
 * Tracks crimes attached to buildings, one entry per building, with a start day and a crime type.
 * issue() picks an RCI building weighted by its crime attribute, while issue(x, y) targets one
 * tile. Registering a crime marks the building. update() expires crimes after a random delay,
 * clears the mark, empties the building for burglary or murder, and lowers police happiness in
 * sampled nearby buildings. Crimes are saved as an array of x, y, day and type. prepare()
 * re-applies the marks after load. Public state access is synchronized on this instance.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.CrimeAttribute;
import info.zenromex.theotown.components.management.attribute.PoliceHappiness;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.CrimeType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CrimeDisaster extends Disaster {

	/**
	 * Keyed by building, so each building holds at most one crime; put() replaces any earlier one.
	 */
	private Map<Building, CrimeBuilding> crimes;

	private int crimeIndex = AttributeFactory.getIndex(CrimeAttribute.class);
	private int policeIndex = AttributeFactory
			.getIndex(PoliceHappiness.class);

	public CrimeDisaster() {
		crimes = new HashMap<>();
		setSilent(true);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "buildings":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					int x = -1, y = -1;
					long day = -1;
					CrimeType type = null;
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
						case "type":
							type = CrimeType.resolveId(src.nextInt());
							break;
						default:
							src.skipValue();
						}
					}
					// Entries are dropped if the coordinates are invalid, the day or type is
					// missing or unresolved, or no building stands on the tile.
					if (city.isValid(x, y) && day >= 0 && type != null) {
						Building building = city.getTile(x, y).building;
						if (building != null) {
							registerCrime(building, day, type);
						}
					}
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
	public synchronized void save(JsonWriter dest) throws IOException {
		dest.name("buildings");
		dest.beginArray();
		// HashMap order is unspecified, so saved entries come out in no fixed order.
		for (CrimeBuilding crimeBuilding : crimes.values()) {
			dest.beginObject();
			dest.name("x").value(crimeBuilding.building.getX());
			dest.name("y").value(crimeBuilding.building.getY());
			dest.name("day").value(crimeBuilding.startDay);
			dest.name("type").value(crimeBuilding.type.getId());
			dest.endObject();
		}
		dest.endArray();
	}

	private CrimeBuilding registerCrime(Building building, long startDay,
			CrimeType type) {
		CrimeBuilding crimeBuilding = new CrimeBuilding();
		crimeBuilding.building = building;
		crimeBuilding.startDay = startDay;
		crimeBuilding.type = type;
		crimes.put(building, crimeBuilding);
		return crimeBuilding;
	}

	@Override
	public synchronized void bind(City city) {
		super.bind(city);
	}

	@Override
	public synchronized void prepare() {
		super.prepare();
		for (CrimeBuilding crimeBuilding : crimes.values()) {
			// load() only fills the map; the building's own crime mark is restored here.
			crimeBuilding.building.setCrime(crimeBuilding.type);
		}
	}

	@Override
	public synchronized void update() {
		long currentDay = date.getAbsoluteDay();
		Iterator<CrimeBuilding> it = crimes.values().iterator();
		while (it.hasNext()) {
			CrimeBuilding crime = it.next();
			Building building = crime.building;
			long delta = currentDay - crime.startDay;
			// The threshold is re-rolled on every update, between 15 and 44. A crime can end on
			// any update once delta exceeds 15 and always ends once delta exceeds 44. Example:
			// with delta 20 it ends only if the roll is below 5.
			if (delta > 15 + Resources.RND.nextInt(30)) {
				it.remove();
				building.setCrime(null);
				crimeBuildingDown(building, crime.type);
			}
		}
	}

	private void crimeBuildingDown(Building building, CrimeType crimeType) {
		// Graffiti leaves the building occupied.
		if (crimeType == CrimeType.BURGLARY || crimeType == CrimeType.MURDER) {
			building.setEmpty(true);
		}

		BuildingSampler sampler = new BuildingSampler(city, 20,
				building.getX() + building.getWidth() / 2, building.getY()
						+ building.getHeight() / 2);

		for (Building b : sampler.sample(160)) {
			influenceBuilding(b);
		}
	}

	private void influenceBuilding(Building building) {
		if (building != null) {
			ConcreteAttributeContainer container = (ConcreteAttributeContainer) building
					.getAttributeContainer();
			if (container != null && building.getBuildingType().isRCI()
					&& building.isWorking()) {
				// Police happiness is scaled by a random factor in [0.35, 1). Example: 0.8 becomes
				// a value between 0.28 and 0.8.
				container.getValues()[policeIndex] = container.getValues()[policeIndex]
						* (Resources.RND.nextFloat() * 0.65f + 0.35f);
			}
		}
	}

	public synchronized void removeCrime(Building building) {
		building.setCrime(null);
		crimes.remove(building);
	}

	@Override
	public synchronized boolean isActive() {
		return !crimes.isEmpty();
	}

	/**
	 * Uses the same arbitrary first key as getCrimeBuilding(). Returns GRAFFITI when no crime
	 * exists.
	 */
	public synchronized CrimeType getType() {
		Building b = getCrimeBuilding();
		if (b != null) {
			return crimes.get(getCrimeBuilding()).type;
		}
		return CrimeType.GRAFFITI;
	}

	@Override
	public synchronized boolean issue() {
		People people = (People) city.getComponent(9);

		if (people.getPeople() < 1100) {
			return false;
		}

		// contraP becomes the product of (1 − p) over all buildings, the chance that none is hit.
		// Example: p of 0.1 and 0.2 gives 0.72, so a crime occurs with chance 0.28.
		float contraP = 1f;

		ProbabilitySelector<Building> selector = new ProbabilitySelector<Building>(
				Resources.RND);

		for (Building building : new SafeListAccessor<Building>(city
				.getBuildings().getRciBuildings())) {
			float prob = Math.max(getCrimeProbability(building), 0f);
			// Buildings that need no road still enter the selector but with weight zero.
			if (!building.getDraft().needsRoad) {
				prob *= 0f;
			}
			contraP *= 1f - prob;

			selector.insert(building, prob);
		}

		return selector.hasResult()
				&& Resources.RND.nextFloat() > contraP
				&& issue(selector.getResult(), selectCrime(selector.getResult()));
	}

	private CrimeType selectCrime(Building building) {
		ProbabilitySelector<CrimeType> selector = new ProbabilitySelector<>(
				Resources.RND);
		// Weights 0.8, 0.15 and 0.05 sum to 1, so graffiti is by far the most common.
		selector.insert(CrimeType.GRAFFITI, 0.8f);
		selector.insert(CrimeType.BURGLARY, 0.15f);
		selector.insert(CrimeType.MURDER, 0.05f);
		return selector.getResult();
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		if (city.isValid(x, y)) {

			Building building = city.getTile(x, y).building;
			// A tile issue succeeds only on a building with positive crime probability.
			return building != null && getCrimeProbability(building) > 0
					&& issue(building, selectCrime(building));

		}

		return false;
	}

	public synchronized boolean issue(Building building, CrimeType type) {
		if (getCrimeProbability(building) > 0) {

			// The start day comes from the current absolute day, so expiry counts from now.
			long day = ((DefaultDate) city.getComponent(1))
					.getAbsoluteDay();
			registerCrime(building, day, type);

			building.setCrime(type);

			return true;
		}

		return false;
	}

	public synchronized List<Building> getCrimeBuildings() {
		// Returns a copy, so callers can iterate while crimes change.
		return new ArrayList<>(crimes.keySet());
	}

	public synchronized Building getCrimeBuilding() {
		return crimes.isEmpty() ? null : crimes.keySet().iterator().next();
	}

	/**
	 * @param building
	 * @return the crime attribute value of the building, or 0 if it can't
	 *         host a crime
	 */
	private float getCrimeProbability(Building building) {
		// Empty buildings, buildings with no attribute container, and non-destroyable buildings
		// all score 0. Otherwise the raw crime attribute is used.
		if (building.isEmpty()) {
			return 0f;
		}
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building
				.getAttributeContainer();
		if (container != null && building.getDraft().destroyable) {
			return container.getValues()[crimeIndex];
		} else {
			return 0f;
		}
	}

	@Override
	public synchronized int[] getLocation() {
		if (!crimes.isEmpty()) {
			Building building = crimes.keySet().iterator().next();
			return new int[] { building.getX(), building.getY() };
		} else {
			return null;
		}
	}

	@Override
	public boolean isAutoEnabled() {
		// Auto-issuing happens only when city.isUber() is false, with probability 1 per check.
		return !city.isUber();
	}

	@Override
	public float getAutoProbability() {
		return 1f;
	}

	private class CrimeBuilding {
		Building building;
		long startDay;
		CrimeType type;
	}
}
