/*
 * Across each pass over buildings whose draft has water above 0, finds the one with the highest
 * pollution influence. That building and its influence are published at the start of the next
 * pass.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.MinimumSelector;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class PollutedWaterPumpController implements BuildingController {

	private Building lastBuilding;
	private float lastValue;
	private City city;
	private DefaultInfluence influence;
	private MinimumSelector<Building> minimumSelector = new MinimumSelector<Building>();

	public PollutedWaterPumpController(City city) {
		this.city = city;
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void afterPass() {
	}

	@Override
	public boolean canHandle(BuildingDraft draft) {
		return draft.water > 0;
	}

	@Override
	public void beforePass() {
		// The influence component is fetched again here, before accept needs it in this pass.
		influence = (DefaultInfluence) city.getComponent(2);

		if (minimumSelector.hasResult()) {
			lastBuilding = minimumSelector.getMinimum();
			// The selector keeps the smallest 1 - pollution, so pollution values 0.2 and 0.7 give
			// keys 0.8 and 0.3, the second building wins and lastValue is 0.7. If nothing was
			// accepted, lastBuilding becomes null while lastValue keeps its old number.
			lastValue = 1 - minimumSelector.getMinimumValue();
		} else {
			lastBuilding = null;
		}

		minimumSelector.clear();
	}

	@Override
	public void accept(Building building) {
		minimumSelector.assume(building, 1 - influence.getInfluence(building, InfluenceType.POLLUTION.ordinal()));
	}

	public Building getLastBuilding() {
		return lastBuilding;
	}

	public float getLastValue() {
		return lastValue;
	}

	@Override
	public String getTag() {
		return "polluted water";
	}

}
