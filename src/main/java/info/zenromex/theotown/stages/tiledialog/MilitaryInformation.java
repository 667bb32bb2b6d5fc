/*
 * Shows how far a military building's units patrol. getText takes the largest radius among the
 * draft's car spawners whose flags include the military bit.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.util.StringFormatter;

/**
 * Military buildings: how far their military units patrol, from the draft's car spawners flagged
 * "military".
 */
public class MilitaryInformation extends AbstractBuildingInformation {

	@Override
	public boolean canHandle() {
		return building != null && building.getBuildingType() == BuildingType.MILITARY;
	}

	@Override
	public boolean isMutualExclusive() {
		return false;
	}

	@Override
	public String getText() {
		int radius = 0;
		if (draft.carSpawners != null) {
			for (BuildingDraft.CarSpawnerDraft spawner : draft.carSpawners) {
				// Spawners without the military flag are ignored; for example, radii 3 (military)
				// and 8 (not military) give 3.
				if ((spawner.carFlags & Car.FLAG_MILITARY) != 0)
					radius = Math.max(radius, spawner.radius);
			}
		}
		// With no military spawner, or a draft with no spawners at all, the radius stays 0 and the
		// section adds no text.
		return radius > 0 ? StringFormatter.format(translator.translate(1973), radius) + "\n" : "";
	}
}
