/*
 * Alert entry for locating garbage alerts. It reuses SelectableAlert with the garbage tool's id
 * and a fixed preview frame, and it is unlocked only while the city has at least one waste
 * disposal building.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;
import info.zenromex.theotown.tools.GarbageAlertTool;

public class SelectableGarbageAlert extends SelectableAlert {

	public SelectableGarbageAlert(City city) {
		super(city);
		// Overwrites the id of the draft held by the base class, so it must follow super.
		draft.id = GarbageAlertTool.getId();
	}
	
	@Override
	protected int getPreviewFrame() {
		return Resources.FRAME_LOCATE_GARBAGE_ALERT;
	}

	@Override
	public boolean isUnlocked() {
		return !city.getBuildings().getBuildingsOfType(BuildingType.WASTE_DISPOSAL).isEmpty();
	}

	@Override
	protected AlertTool getAlertTool() {
		return new GarbageAlertTool();
	}
	
}
