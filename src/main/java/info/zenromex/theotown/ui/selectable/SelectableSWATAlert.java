/*
 * SWAT alert entry for the SelectableAlert base: it takes the SWATAlertTool id as its draft id,
 * counts as unlocked once any SWAT building exists, and supplies a fresh SWATAlertTool through
 * getAlertTool.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;
import info.zenromex.theotown.tools.SWATAlertTool;

public class SelectableSWATAlert extends SelectableAlert {

	public SelectableSWATAlert(City city) {
		super(city);
		draft.id = SWATAlertTool.getId();
	}

	@Override
	protected int getPreviewFrame() {
		return Resources.FRAME_LOCATE_SWAT_ALERT;
	}

	@Override
	public boolean isUnlocked() {
		return !city.getBuildings().getBuildingsOfType(BuildingType.SWAT).isEmpty();
	}

	@Override
	protected AlertTool getAlertTool() {
		return new SWATAlertTool();
	}

}
