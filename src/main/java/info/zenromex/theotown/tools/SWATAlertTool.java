/*
 * Alert tool for SWAT action places that shows police influence as its marker. The marker needs
 * the city, so it is created in bind rather than in the constructor.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;

public class SWATAlertTool extends AlertTool {

    public SWATAlertTool() {
        super(ActionPlaceType.SWAT);
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        setMarker(new InfluenceMarker(city, InfluenceType.POLICE));
    }

    @Override
    public String getName() {
        return "SWAT";
    }

    @Override
    public int getIcon() {
        return Resources.ICON_CALL_POLICE;
    }

    public static String getId() {
        return "$alert_swat00";
    }
}
