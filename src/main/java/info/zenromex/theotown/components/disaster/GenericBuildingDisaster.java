/*
 * Reports a disaster for as long as at least one building exists whose draft has the disaster
 * flag. It never starts anything itself. It has no state of its own to save or update: bind
 * collects the flagged drafts once, and isActive and getLocation query the city's buildings for
 * those drafts each time they are called.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Disaster that is active as long as buildings of a disaster draft exist.
 *
 */
public class GenericBuildingDisaster extends Disaster {
	/**
	 * Filled in bind, so isActive and getLocation see no drafts until bind has run.
	 */
	private List<BuildingDraft> disasterBuildingDrafts;

	public GenericBuildingDisaster() {
		disasterBuildingDrafts = new ArrayList<BuildingDraft>();
	}

	@Override
	public void bind(City city) {
		super.bind(city);

		for (BuildingDraft draft : Drafts.BUILDINGS) {
			if (draft.disaster)
				disasterBuildingDrafts.add(draft);
		}
	}
	
	@Override
	public void load(JsonReader src) throws IOException {
		// Every value is skipped, since nothing is restored from a save.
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
		// True as soon as any flagged draft has at least one building in the city.
		for (int i = 0; i < disasterBuildingDrafts.size(); i++) {
			if (!city.getBuildings().getBuildingsOfDraft(disasterBuildingDrafts.get(i)).isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Cannot be triggered at a position; it only ever reacts to buildings that already exist.
	 */
	@Override
	public boolean issue(int x, int y) {
		return false;
	}

	@Override
	public int[] getLocation() {
		// Runs under the city lock so that the emptiness check and the get(0) see the same
		// building list. It returns the origin of the first building of the first flagged draft
		// that has any, or null when there are none.
		synchronized (city) {
			for (int i = 0; i < disasterBuildingDrafts.size(); i++) {
				if (!city.getBuildings().getBuildingsOfDraft(disasterBuildingDrafts.get(i)).isEmpty()) {
					Building building = city.getBuildings().getBuildingsOfDraft(disasterBuildingDrafts.get(i)).get(0);
					return new int[] { building.getX(), building.getY() };
				}
			}
			return null;
		}
	}

	@Override
	public boolean isAutoEnabled() {
		return false;
	}

	@Override
	public float getAutoProbability() {
		return 0;
	}

	@Override
	public boolean saveMe() {
		return true;
	}
}
