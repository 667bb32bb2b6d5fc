/*
 * Keeps every road in one list sorted by x, and also in per-draft and per-level sorted lists that
 * share the same x interpreter. add and both remove methods update the base list and these index
 * lists together, so they hold the same roads. minLevel and maxLevel start at 0 and are only
 * widened in registerRoad; removal does not lower them.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.SortedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoadList extends AbstractConnectionList<Road> {

	private SortedList<Road> roads;
	private Map<RoadDraft, SortedList<Road>> draftRoads;
	private List<SortedList<Road>> levelRoads;
	private int minLevel, maxLevel;
	
	public RoadList() {
		super();
		SortedList.Interpreter<Road> interpreter = new SortedList.Interpreter<Road>() {

			@Override
			public int interprete(Road road) {
				return road.getX();
			}

		};
		roads = new SortedList<Road>(interpreter);
		// Only drafts in Drafts.ROADS get a list, so registering a road whose draft is missing
		// would fail on the null lookup.
		draftRoads = new HashMap<RoadDraft, SortedList<Road>>(Drafts.ROADS.size());
		for (RoadDraft draft : Drafts.ROADS)
			draftRoads.put(draft, new SortedList<Road>(interpreter));

		levelRoads = new ArrayList<SortedList<Road>>();
		// One list per level from MIN_ROAD_LEVEL to MAX_ROAD_LEVEL; level L is stored at index L -
		// MIN_ROAD_LEVEL, so level -2 is at index 0.
		for (int i = 0; i <= Tile.MAX_ROAD_LEVEL - Tile.MIN_ROAD_LEVEL; i++)
			levelRoads.add(new SortedList<Road>(interpreter));
	}
	
	@Override
	public Road get(int index) {
		return roads.get(index);
	}

	@Override
	public int size() {
		return roads.size();
	}

	@Override
	public boolean add(Road element) {
		super.add(element);
		roads.add(element);
		registerRoad(element);
		return true;
	}
	
	public int getMinLevel() {
		return minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	@Override
	public boolean remove(Object obj) {
		// The position is looked up in the sorted list, and removal is then routed through
		// remove(int), so the index lists are updated as well.
		int index = roads.indexOf(obj);
		if (index >= 0 && index < roads.size())
			return remove(index) != null;
		return false;
	}
	
	@Override
	public Road remove(int index) {
		// super.remove is given the road object, and it runs before the sorted list drops that
		// index.
		super.remove(roads.get(index));
		Road road = roads.remove(index);
		if (road != null)
			unregisterRoad(road);
		return road;
	}

	private void registerRoad(Road road) {
		minLevel = Math.min(minLevel, road.level);
		maxLevel = Math.max(maxLevel, road.level);
		draftRoads.get(road.draft).add(road);
		levelRoads.get(road.level - Tile.MIN_ROAD_LEVEL).add(road);
	}
	
	private void unregisterRoad(Road road) {
		draftRoads.get(road.draft).remove(road);
		levelRoads.get(road.level - Tile.MIN_ROAD_LEVEL).remove(road);
	}
	
	public SortedList<Road> getRoadsOfDraft(RoadDraft draft) {
		return draftRoads.get(draft);
	}
	
	public SortedList<Road> getRoadsOfLevel(int level) {
		return levelRoads.get(level - Tile.MIN_ROAD_LEVEL);
	}
	
	public SortedList<Road> getSorted() {
		return roads;
	}

	@Override
	public boolean hasConnection(Road obj) {
		return obj.hasConnection();
	}
	
}
