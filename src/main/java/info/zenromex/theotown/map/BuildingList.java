package info.zenromex.theotown.map;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.SortedList;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All buildings of a city in order of addition, plus indexes per draft and per type (sorted by
 * x), per base type, of RCI buildings and of buildings that spawn RCI cars; add and remove keep
 * all of them in sync.
 */
public class BuildingList extends ArrayList<Building> {

	/**
	 * The sort key of every index is the building's x.
	 */
	private SortedList.Interpreter<Building> interpreter = new SortedList.Interpreter<Building>() {

		@Override
		public int interprete(Building building) {
			return building.getX();
		}

	};
	private Map<BuildingDraft, SortedList<Building>> draftBuildings = new HashMap<BuildingDraft, SortedList<Building>>();
	private Map<BuildingType, SortedList<Building>> typeBuildings = new EnumMap<BuildingType, SortedList<Building>>(BuildingType.class);
	private Map<BuildingType, List<Building>> baseTypeBuildings = new EnumMap<BuildingType, List<Building>>(BuildingType.class);
	private List<Building> rciBuildings = new ArrayList<Building>();
	private List<Building> rciCarBuildings = new ArrayList<Building>();
	private int maxBuildHeight;

	/**
	 * Drafts missing from Drafts.BUILDINGS get their list later, in getBuildingsOfDraft.
	 */
	public BuildingList() {
		// The lists are created up front, so readers on other threads never create them.
		for (BuildingDraft draft : Drafts.BUILDINGS)
			draftBuildings.put(draft, new SortedList<Building>(interpreter));
		for (BuildingType type : BuildingType.values()) {
			typeBuildings.put(type, new SortedList<Building>(interpreter));
			baseTypeBuildings.put(type, new ArrayList<Building>());
		}
	}

	@Override
	public boolean add(Building building) {
		// Always adds, so a building added twice is in every index twice.
		super.add(building);
		BuildingDraft draft = building.getDraft();
		getBuildingsOfDraft(draft).add(building);
		typeBuildings.get(draft.buildingType).add(building);
		// Each building is in exactly one type list and one base-type list. Selecting all type
		// lists therefore covers every building once.
		baseTypeBuildings.get(draft.buildingType.getBaseType()).add(building);
		if (draft.buildingType.isRCI())
			rciBuildings.add(building);
		if (draft.rciCars > 0)
			rciCarBuildings.add(building);
		// Only widens; removing the tallest building does not lower it.
		maxBuildHeight = Math.max(maxBuildHeight, draft.buildHeight);
		return true;
	}

	@Override
	public boolean remove(Object obj) {
		// If the building is not in the list, the indexes are left untouched.
		if (!super.remove(obj))
			return false;
		Building building = (Building) obj;
		BuildingDraft draft = building.getDraft();
		getBuildingsOfDraft(draft).remove(building);
		typeBuildings.get(draft.buildingType).remove(building);
		baseTypeBuildings.get(draft.buildingType.getBaseType()).remove(building);
		// Removed unconditionally; this does nothing for buildings that were never RCI or never
		// spawned RCI cars.
		rciBuildings.remove(building);
		rciCarBuildings.remove(building);
		return true;
	}

	/**
	 * Returns the live list of the draft's buildings, sorted by x; never null.
	 */
	public SortedList<Building> getBuildingsOfDraft(BuildingDraft draft) {
		// The returned list is the index itself, so changing it changes this BuildingList.
		SortedList<Building> list = draftBuildings.get(draft);
		if (list == null) {
			list = new SortedList<Building>(interpreter);
			draftBuildings.put(draft, list);
		}
		return list;
	}

	public SortedList<Building> getBuildingsOfType(BuildingType type) {
		// Never null for a BuildingType value, because all lists are created in the constructor.
		return typeBuildings.get(type);
	}

	/**
	 * Buildings whose type has the given base type, e.g. farms and harbors for INDUSTRIAL.
	 */
	public List<Building> getBuildingsOfBaseType(BuildingType type) {
		return baseTypeBuildings.get(type);
	}

	public List<Building> getRciBuildings() {
		return rciBuildings;
	}

	public List<Building> getRciCarBuildings() {
		return rciCarBuildings;
	}

	public int getMaxBuildHeight() {
		return maxBuildHeight;
	}
}
