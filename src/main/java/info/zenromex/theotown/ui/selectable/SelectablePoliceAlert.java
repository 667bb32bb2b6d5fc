/*
 * Selectable for the police alert: it gives the inherited alert draft the police tool's id, uses
 * the police alert preview frame and supplies a PoliceAlertTool to the parent. It stays locked
 * until the city has at least one POLICE building.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;
import info.zenromex.theotown.tools.PoliceAlertTool;

public class SelectablePoliceAlert extends SelectableAlert {

    public SelectablePoliceAlert(City city) {
        super(city);
        draft.id = PoliceAlertTool.getId();
    }

    @Override
    protected int getPreviewFrame() {
        return Resources.FRAME_LOCATE_POLICE_ALERT;
    }

    @Override
    public boolean isUnlocked() {
        return !city.getBuildings().getBuildingsOfType(BuildingType.POLICE).isEmpty();
    }

    @Override
    protected AlertTool getAlertTool() {
        return new PoliceAlertTool();
    }
}
