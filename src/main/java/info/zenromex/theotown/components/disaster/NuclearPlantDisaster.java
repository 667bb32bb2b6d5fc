/*
 * Sets a nuclear plant on fire through the city's fire disaster when it stops working while it has
 * no water. Each update checks the plants of the nuclear plant draft against the list of plants
 * that were working, and at least five days old, at the previous update, then rebuilds that list.
 * prepare must run first to find the fire disaster. Nothing is saved or loaded, so the list starts
 * empty after a reload. It never reports itself active, cannot be issued and is not auto-enabled.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NuclearPlantDisaster extends Disaster {

	/**
	 * Plants seen working at the last update; a plant built less than five days earlier is left
	 * out, so it cannot melt down yet.
	 */
	private List<Building> workingPlants = new ArrayList<>();
	private Catastrophe catastrophe;
	private FireDisaster fireDisaster;
	private BuildingDraft nuclearPlantDraft = (BuildingDraft) Drafts.ALL.get("$nuclearplant00");

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.nextName();
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {

	}

	@Override
	public void bind(City city) {
		super.bind(city);
	}

	@Override
	public void prepare() {
		catastrophe = (Catastrophe) city.getComponent(6);
		for (Disaster disaster : catastrophe.getDisasters()) {
			if (disaster instanceof FireDisaster)
				fireDisaster = (FireDisaster) disaster;
		}
	}

	@Override
	public void update() {
		List<Building> plants = city.getBuildings().getBuildingsOfDraft(nuclearPlantDraft);
		long currentDay = date.getAbsoluteDay();
		for (Building plant : plants) {
			// Only a change from working to not working counts, so a plant that was never in the
			// list is never set on fire.
			if (!plant.isWorking() && workingPlants.contains(plant)) {
				// Going offline
				if (!plant.hasWater()) {
					// Have no water: Melt down
					fireDisaster.issue(plant);
				}
			}
		}
		// Remember current working state
		workingPlants.clear();
		for (Building plant : plants)
			if (plant.isWorking() && currentDay - plant.getBuildDay() >= 5L)
				workingPlants.add(plant);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean issue() {
		return false;
	}

	@Override
	public boolean issue(int x, int y) {
		return false;
	}

	@Override
	public int[] getLocation() {
		return new int[0];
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
