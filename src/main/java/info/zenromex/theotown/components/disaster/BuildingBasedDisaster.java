/*
 * A disaster whose presence is defined entirely by buildings of given drafts existing in the city.
 * The constructor resolves draft ids, and bind() fetches the city's live per-draft building lists.
 * isActive() and getLocation() read those lists, and issue() places the first draft. bind() must
 * run before those methods. No state of its own is saved.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BuildingBasedDisaster extends Disaster {

	private BuildingDraft[] buildingDrafts;
	private List<SortedList<Building>> buildingLists;

	public BuildingBasedDisaster(String[] ids) {
		buildingLists = new ArrayList<SortedList<Building>>();

		buildingDrafts = new BuildingDraft[ids.length];

		for (int i = 0; i < ids.length; i++) {
			// Each id must resolve to a BuildingDraft or the cast fails. The first id is the one
			// issue() builds.
			buildingDrafts[i] = (BuildingDraft) Drafts.ALL.get(ids[i]);
		}
	}

	@Override
	public void bind(City city) {
		super.bind(city);

		// Every bind appends one list per draft, in the same order as buildingDrafts.
		for (int i = 0; i < buildingDrafts.length; i++) {
			buildingLists.add(city.getBuildings().getBuildingsOfDraft(
					buildingDrafts[i]));
		}
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	@Override
	public void update() {

	}

	@Override
	public boolean isActive() {
		// Active as long as any tracked draft has at least one building in the city.
		for (int i = 0; i < buildingLists.size(); i++) {
			if (!buildingLists.get(i).isEmpty()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean issue(int x, int y) {
		if (city.isValid(x, y)) {
			// The tile is cleared first so the building can be placed. A new modifier on the bound
			// city is used here.
			CityModifier m = new CityModifier(city);
			m.remove(x, y);
			m.build(buildingDrafts[0], x, y, -1);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int[] getLocation() {
		// Reports the first building of the first non-empty list, or null when no tracked building
		// exists.
		for (int i = 0; i < buildingLists.size(); i++) {
			if (!buildingLists.get(i).isEmpty()) {
				Building b = buildingLists.get(i).get(0);
				if (b != null) {
					return new int[] { b.getX(), b.getY() };
				}
			}
		}
		return null;
	}

	@Override
	public boolean isAutoEnabled() {
		return false;
	}

	@Override
	public float getAutoProbability() {
		return 0;
	}
}
