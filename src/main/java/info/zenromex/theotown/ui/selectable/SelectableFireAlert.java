/*
 * Alert entry for locating fire alerts. It reuses SelectableAlert with the fire tool's id and a
 * fixed preview frame, and it is unlocked only while the city has at least one fire brigade
 * building.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;
import info.zenromex.theotown.tools.FireBrigadeAlertTool;

public class SelectableFireAlert extends SelectableAlert {

	public SelectableFireAlert(City city) {
		super(city);
		// Overwrites the id of the draft held by the base class, so it must follow super.
		draft.id = FireBrigadeAlertTool.getId();
	}

	@Override
	protected int getPreviewFrame() {
		return Resources.FRAME_LOCATE_FIRE_ALERT;
	}

	@Override
	public boolean isUnlocked() {
		return !city.getBuildings().getBuildingsOfType(BuildingType.FIRE_BRIGADE).isEmpty();
	}

	@Override
	protected AlertTool getAlertTool() {
		return new FireBrigadeAlertTool();
	}
	
}
