/*
 * Alert tool for police action places; it shows police influence as its marker and takes its title
 * from a fixed id.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

public class PoliceAlertTool extends AlertTool {

    public PoliceAlertTool() {
        super(ActionPlaceType.POLICE);
    }

    @Override
    public void bind(City city) {
        super.bind(city);

        // The marker needs the city, so it is created at binding rather than in the constructor.
        setMarker(new InfluenceMarker(city, InfluenceType.POLICE));
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(getId());
    }

    /**
     * Being static, the id is available without an instance; getName passes it to the localizer.
     */
    public static String getId() {
        return "$alert_police00";
    }

    @Override
    public int getIcon() {
        return Resources.ICON_CALL_POLICE;
    }
}
