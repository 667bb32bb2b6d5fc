/*
 * Alert tool for fire incidents. It passes the FIRE action place type to AlertTool and, once bound
 * to a city, overlays the fire department's influence as its marker.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

public class FireBrigadeAlertTool extends AlertTool {

    public FireBrigadeAlertTool() {
        super(ActionPlaceType.FIRE);
    }
    
    @Override
    public void bind(City city) {
        super.bind(city);
        setMarker(new InfluenceMarker(city, InfluenceType.FIREDEPARTMENT));
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(getId());
    }

    @Override
    public int getIcon() {
        return Resources.ICON_CALL_FIREDEPARTMENT;
    }
    
    /**
     * This key is used both as the lookup key for the localized title in getName and as a static
     * identifier that other code can refer to without an instance.
     */
    public static String getId() {
        return "$alert_fire00";
    }
    
}
