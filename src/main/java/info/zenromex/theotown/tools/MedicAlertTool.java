package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

/**
 * Alert tool for medical incidents that overlays health coverage.
 */
public class MedicAlertTool extends AlertTool {

    public MedicAlertTool() {
        super(ActionPlaceType.MEDIC);
    }
    
    @Override
    public void bind(City city) {
        super.bind(city);
        // Created on bind because the marker needs the city.
        setMarker(new InfluenceMarker(city, InfluenceType.HEALTH));
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(getId());
    }
    
    public static String getId() {
        return "$alert_medic00";
    }

    @Override
    public int getIcon() {
        return Resources.ICON_CALL_MEDIC;
    }
}
