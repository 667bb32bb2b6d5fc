/*
 * Simulates an illness outbreak in residential buildings. issue picks or receives a starting
 * building, and addBuilding records it with its head count and a recovery day. Each update then
 * shrinks that count, spreads infection to nearby homes and finally ends the illness. The list of
 * IllBuilding records is the shared state, and every method that reads or changes it, apart from
 * load and save, is synchronized. The date and people components are fetched in bind, so bind must
 * run before any issue or update; load and save round-trip the records as JSON by tile
 * coordinates, and reloaded records mark their buildings ill again.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.management.attribute.HealthHappiness;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IllnessDisaster extends Disaster {

	/**
	 * One infected building: its infection and recovery days and the number of inhabitants still
	 * alive in it, which update counts down.
	 */
	private class IllBuilding implements Saveable {
		Building building;
		long startDay;
		long targetDay;
		int population;

		@Override
		public void load(JsonReader src) throws IOException {
			// Coordinates default to -1, so a record without both x and y leaves building null and
			// the outer load drops it.
			int x = -1;
			int y = -1;
			while (src.hasNext()) {
				switch (src.nextName()) {
				case "x":
					x = src.nextInt();
					break;
				case "y":
					y = src.nextInt();
					break;
				case "start day":
					startDay = src.nextLong();
					break;
				case "target day":
					targetDay = src.nextLong();
					break;
				case "pop":
					population = src.nextInt();
					break;
				default:
					src.skipValue();
				}
			}
			if (x >= 0 && y >= 0) {
				building = city.getTile(x, y).building;
				// The stored coordinates must be the building's origin tile and the building must
				// still be residential; a record with x=11 for a building whose origin is x=10
				// yields null.
				if (building != null && (building.getX() != x || building.getY() != y || building.getBuildingType() != BuildingType.RESIDENTIAL))
					building = null;
			}
		}

		@Override
		public void save(JsonWriter dst) throws IOException {
			// Written as the building's origin, which is what load checks against.
			dst.name("x").value(building.getX());
			dst.name("y").value(building.getY());
			dst.name("start day").value(startDay);
			dst.name("target day").value(targetDay);
			dst.name("pop").value(population);
		}

	}

	/**
	 * Buildings currently ill; the entry at index 0 is what getBuilding and getLocation report.
	 */
	private List<IllBuilding> illBuildings;
	/**
	 * Day the outbreak was issued; neighbours are only infected within 60 days of it.
	 */
	private long startDay;

	private DefaultDate date;
	private DefaultPeople people;
	
	/**
	 * Position of the health value in a building's attribute array, read in infectBuilding.
	 */
	private int healthIndex = AttributeFactory.getIndex(HealthHappiness.class);

	public IllnessDisaster() {
		illBuildings = new ArrayList<IllnessDisaster.IllBuilding>();
	}

	@Override
	public void bind(City city) {
		super.bind(city);
		date = (DefaultDate) city.getComponent(1);
		people = (DefaultPeople) city.getComponent(9);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "ill buildings":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					IllBuilding illBuilding = new IllBuilding();
					illBuilding.load(src);
					src.endObject();
					// Records whose building failed validation are discarded, because update and
					// save dereference the building.
					if (illBuilding.building != null) {
						illBuildings.add(illBuilding);
						illBuilding.building.setIll(true);
					}
				}
				src.endArray();
				break;
			case "start day":
				startDay = src.nextLong();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		// Ill buildings
		dest.name("ill buildings");
		dest.beginArray();
		for (int i = 0; i < illBuildings.size(); i++) {
			dest.beginObject();
			illBuildings.get(i).save(dest);
			dest.endObject();
		}
		dest.endArray();

		dest.name("start day").value(startDay);
	}

	@Override
	public void prepare() {
		super.prepare();
	}

	private synchronized boolean addBuilding(Building building) {
		IllBuilding illBuilding = new IllBuilding();
		illBuilding.building = building;
		illBuilding.startDay = date.getAbsoluteDay();
		// Illness lasts 30 to 89 days because nextInt(60) gives 0..59; a start on day 100 with a
		// draw of 20 ends on day 150.
		illBuilding.targetDay = illBuilding.startDay + 30 + Resources.RND.nextInt(60);
		illBuilding.population = (int) people.countPeopleInBuilding(building);
		// Do not infect buildings with nobody
		if (illBuilding.population > 0) {
			building.setIll(true);
			// Stamps the infection day, which infectBuilding uses to keep the building immune for
			// the next 360 days.
			building.setLastIllness(date.getAbsoluteDay());
			illBuildings.add(illBuilding);
			return true;
		}
		return false;
	}

	@Override
	public synchronized void update() {
		// Index loop with remove(i) followed by i--, so the element that shifts into slot i is not
		// skipped.
		for (int i = 0; i < illBuildings.size(); i++) {
			IllBuilding illBuilding = illBuildings.get(i);
			Building building = illBuilding.building;
			// A record stays valid only while its building still occupies its origin tile and
			// still carries the ill flag; an invalid record is ended without killing anyone.
			boolean valid = city.getTile(building.getX(), building.getY()).building == building && building.isIll();
			// Ends on an invalid record, on reaching targetDay, or once every recorded inhabitant
			// has died.
			if (!valid || date.getAbsoluteDay() >= illBuilding.targetDay || illBuilding.population == 0) {
				// End illness
				building.setIll(false);
				// With a chance of 50 percent the remaining inhabitants die
				if (valid) {
					if (Resources.RND.nextFloat() < 0.5f) {
						people.addPeople(building.getLevel(), -illBuilding.population);
						illBuilding.population = 0;
					}
					// Population is 0 here either after the 50 percent death roll or because it
					// had already run down, and only then is the building marked empty.
					if (illBuilding.population == 0)
						building.setEmpty(true);
				}
				illBuildings.remove(i);
				i--;
			} else {
				// Reduce people
				if (illBuilding.population > 0 && Resources.RND.nextFloat() < 0.5f) {
					// Each update has a one-in-two chance to remove one inhabitant from both the
					// record and the city's head count for the building's level; spreading to
					// neighbours begins a week after this building fell ill.
					illBuilding.population--;
					people.addPeople(building.getLevel(), -1);
				}
				// Infect neighbors
				if (date.getAbsoluteDay() >= illBuilding.startDay + 7)
					infectNeighbors(building);
			}
		}
	}

	public synchronized Building getBuilding() {
		if (!illBuildings.isEmpty())
			return illBuildings.get(0).building;
		return null;
	}

	/**
	 * Tries every tile in two rows or columns beside each side of the building, skipping the
	 * diagonal corners. For a 2x2 building at (10,10) that is rows 8, 9, 12 and 13 over x 10..11
	 * and columns 8, 9, 12 and 13 over y 10..11, each an independent roll in infectBuilding.
	 */
	private void infectNeighbors(Building building) {
		// Spreading stops once more than 60 days have passed since the outbreak was issued, though
		// the existing cases keep running.
		if (date.getAbsoluteDay() - startDay > 60)
			return;

		for (int x = building.getX(); x < building.getX() + building.getWidth(); x++) {
			infectBuilding(x, building.getY() - 1);
			infectBuilding(x, building.getY() + building.getHeight());
			infectBuilding(x, building.getY() - 2);
			infectBuilding(x, building.getY() + building.getHeight() + 1);
		}
		for (int y = building.getY(); y < building.getY() + building.getHeight(); y++) {
			infectBuilding(building.getX() - 1, y);
			infectBuilding(building.getX() + building.getWidth(), y);
			infectBuilding(building.getX() - 2, y);
			infectBuilding(building.getX() + building.getWidth() + 1, y);
		}
	}

	/**
	 * Infects the building at the given tile and returns if that was possible.
	 */
	public synchronized boolean infectBuilding(int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			Building building = tile.building;
			// Only working residential buildings that are not already ill can catch it.
			if (building != null && building.getBuildingType() == BuildingType.RESIDENTIAL && building.isWorking() && !building.isIll()) {
				long lastIllness = building.getLastIllness();
				ConcreteAttributeContainer attrib = (ConcreteAttributeContainer) building.getAttributeContainer();
				// A building without an attribute container counts as fully healthy.
				float health = attrib == null ? 1 : attrib.getValues()[healthIndex];
				// A building stays immune for 360 days after its last illness.
				if (lastIllness + 360 < date.getAbsoluteDay()) {
					// The chance falls with health and rises with time since the last illness, and
					// the day difference is integer-divided by 10. With health 0.5 and 400 days
					// since the last illness it is 0.5 * 0.55 * (1 - 1/41) ≈ 0.268, while full
					// health keeps it below 0.05.
					float p = 0.5f * (1 - 0.9f * health) * (1 - 1f / ((date.getAbsoluteDay() - lastIllness) / 10 + 1));
					if (Resources.RND.nextFloat() < p)
						return issueChecked(building);
				}
			}
		}
		return false;
	}

	@Override
	public synchronized boolean isActive() {
		return !illBuildings.isEmpty();
	}

	@Override
	public boolean issue() {
		// Automatic outbreaks need a city of at least 500 people.
		if (people.getPeople() < 500)
			return false;

		// Find a target, preferring unhealthy buildings
		ProbabilitySelector<Building> selector = new ProbabilitySelector<>(Resources.RND);
		float contraP = 1f;
		int healthIndex = AttributeFactory.getIndex(HealthHappiness.class);
		for (Building building : new SafeListAccessor<Building>(city.getBuildings().getRciBuildings())) {
			float health = 1;
			ConcreteAttributeContainer attrib = (ConcreteAttributeContainer) building.getAttributeContainer();
			if (attrib != null)
				health = attrib.getValues()[healthIndex];
			// Only buildings with health below 1/3 get any weight: health 0.2 gives 0.4, and
			// health 0.4 gives 0.
			float prob = Math.max(1 - 3 * health, 0);
			if (building.getDraft().needsRoad && building.getBuildingType() == BuildingType.RESIDENTIAL && building.isWorking()) {
				// contraP ends as the chance that no candidate falls ill. With candidates at 0.4
				// and 0.5 it is 0.6 * 0.5 = 0.3, so an outbreak is attempted with chance 0.7.
				contraP *= 1 - prob;
				selector.insert(building, prob);
			}
		}

		// The chosen building still goes through infectBuilding's immunity check and probability
		// roll, so a successful draw may start nothing.
		if (selector.hasResult() && Resources.RND.nextFloat() > contraP && infectBuilding(selector.getResult().getX(), selector.getResult().getY())) {
			startDay = date.getAbsoluteDay();
			return true;
		}

		return false;
	}

	@Override
	public synchronized boolean issue(int x, int y) {
		if (city.isValid(x, y)) {
			Building building = city.getTile(x, y).building;
			if (building != null)
				return issue(building);
		}
		return false;
	}

	/**
	 * A manual issue skips infectBuilding's immunity and probability roll, applies only
	 * issueChecked's state conditions and restarts the 60-day spreading window.
	 */
	public synchronized boolean issue(Building building) {
		if (issueChecked(building)) {
			startDay = date.getAbsoluteDay();
			return true;
		}
		return false;
	}

	private synchronized boolean issueChecked(Building building) {
		if (!building.isIll() && building.getBuildingType().isRCI() && building.getBuildingType() == BuildingType.RESIDENTIAL && !(building.isEmpty()) && building.isWorking()) {
			return addBuilding(building);
		}
		return false;
	}

	@Override
	public synchronized int[] getLocation() {
		if (!illBuildings.isEmpty()) {
			Building building = illBuildings.get(0).building;
			return new int[] { building.getX(), building.getY() };
		}
		return null;
	}

	@Override
	public boolean isAutoEnabled() {
		// Auto-triggering is off in uber cities or when the illness setting is disabled.
		return Settings.disasterIllness && !city.isUber();
	}

	@Override
	public float getAutoProbability() {
		return 1f;
	}

}
