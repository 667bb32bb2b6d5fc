/*
 * Keeps, per pass, the last accepted overloaded building among drafts matched through the
 * registered aspect indexes, and exposes the one found in the previous completed pass. Nothing is
 * saved, and load discards its values.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.objects.Building;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

/**
 * Remembers an overloaded building among those providing one of the given aspects
 */
public abstract class AbstractOverloadedAspectController implements BuildingController {
	private IntList aspects = new IntList();
	private Building lastBuilding, currentSelection;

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

	public AbstractOverloadedAspectController addAspect(int aspect) {
		aspects.add(aspect);
		return this;
	}

	public Building getOverloaded() {
		return lastBuilding;
	}

	@Override
	public boolean canHandle(BuildingDraft draft) {
		// A draft qualifies when its needed amount is negative for any registered aspect index.
		for (int i = 0; i < aspects.size(); i++) {
			if (draft.neededAspectAmount[aspects.get(i)] < 0)
				return true;
		}

		return false;
	}

	@Override
	public void beforePass() {
		// The finished pass's pick becomes visible through getOverloaded, so readers never see a
		// half-gathered result; with several overloaded buildings, the last one accepted wins.
		lastBuilding = currentSelection;
		currentSelection = null;
	}

	@Override
	public void accept(Building building) {
		if (building.isOverloaded())
			currentSelection = building;
	}
}
