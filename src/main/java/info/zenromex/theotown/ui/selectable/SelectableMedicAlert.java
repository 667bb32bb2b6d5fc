/*
 * Selectable for the medic alert: it gives the inherited alert draft the medic tool's id, uses the
 * medic alert preview frame and supplies a MedicAlertTool to the parent. It stays locked until the
 * city has at least one MEDIC building.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.AlertTool;
import info.zenromex.theotown.tools.MedicAlertTool;

public class SelectableMedicAlert extends SelectableAlert {

    public SelectableMedicAlert(City city) {
        super(city);
        draft.id = MedicAlertTool.getId();
    }

    @Override
    protected int getPreviewFrame() {
        return Resources.FRAME_LOCATE_MEDIC_ALERT;
    }

    @Override
    public boolean isUnlocked() {
        return !city.getBuildings().getBuildingsOfType(BuildingType.MEDIC).isEmpty();
    }

    @Override
    protected AlertTool getAlertTool() {
        return new MedicAlertTool();
    }
}
