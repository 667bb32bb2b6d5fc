package info.zenromex.theotown.map;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Randomly picks buildings within a radius around a point. The candidates are all buildings of
 * the city unless clearBuildings and addBuildings narrow them to chosen x-sorted lists.
 */
public class BuildingSampler {

	private int radius, x, y;
	private boolean favorNear;
	private List<SortedList<Building>> lists = new ArrayList<SortedList<Building>>();
	/**
	 * One selector is reused by every call of sample().
	 */
	private ProbabilitySelector<Building> selector = new ProbabilitySelector<Building>(Resources.RND);

	public BuildingSampler(City city, int radius, int x, int y) {
		this.radius = radius;
		this.x = x;
		this.y = y;
		// Every building is in exactly one type list, so by default each building is a candidate
		// once.
		for (BuildingType type : BuildingType.values())
			lists.add(city.getBuildings().getBuildingsOfType(type));
	}

	/**
	 * With nothing added afterwards, both sample methods find no building.
	 */
	public void clearBuildings() {
		lists.clear();
	}

	public void addBuildings(SortedList<Building> buildings) {
		lists.add(buildings);
	}

	/**
	 * If set, sample() prefers buildings close to the point (weight 1 / (1 + distance)).
	 */
	public void setFavorNear(boolean favorNear) {
		this.favorNear = favorNear;
	}

	/**
	 * Returns up to count different buildings within the radius in random order.
	 */
	public List<Building> sample(int count) {
		List<Building> result = collect();
		Collections.shuffle(result, Resources.RND);
		// result is a fresh list, so returning a view of it shares nothing with the sampler. A
		// count of 0 gives an empty list.
		return result.subList(0, Math.min(count, result.size()));
	}

	/**
	 * Returns one building within the radius, or null if there is none.
	 */
	public Building sample() {
		for (Building building : collect()) {
			int dx = building.getX() - x;
			int dy = building.getY() - y;
			// Distance is measured from the building's own x and y. E.g. dx 3 and dy 4 give weight
			// 1 / 6, and the building at the point itself gets 1.
			selector.insert(building, favorNear ? 1f / (1f + (float) Math.sqrt(dx * dx + dy * dy)) : 1f);
		}
		return selector.clear();
	}

	/**
	 * Like RoadSampler, scans each sorted list only from x - radius until x passes x + radius.
	 */
	private List<Building> collect() {
		List<Building> result = new ArrayList<Building>();
		int radiusSQ = radius * radius;
		for (SortedList<Building> buildings : lists) {
			for (int i = buildings.getIndexOfValue(x - radius); i < buildings.size(); i++) {
				Building building = buildings.get(i);
				// The lists are sorted by x, so the first building beyond x + radius ends the scan
				// of that list.
				if (building == null || building.getX() > x + radius)
					break;
				int dx = building.getX() - x;
				int dy = building.getY() - y;
				// The x window is a square; this keeps the circle. E.g. radius 3 around (10, 10)
				// takes (12, 12), since 8 <= 9, but not (13, 12), since 13 > 9.
				if (dx * dx + dy * dy <= radiusSQ)
					result.add(building);
			}
		}
		return result;
	}
}
