/*
 * Alert tool for garbage incidents. It passes the GARBAGE action place type to AlertTool and, once
 * bound to a city, shows waste disposal influence as its marker.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

public class GarbageAlertTool extends AlertTool {

    public GarbageAlertTool() {
        super(ActionPlaceType.GARBAGE);
    }
    
    @Override
    public void bind(City city) {
        super.bind(city);
        setMarker(new InfluenceMarker(city, InfluenceType.WASTE_DISPOSAL));
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(getId());
    }
    
    /**
     * This key feeds getName's localized title lookup. Being static, it can also be reached
     * without an instance.
     */
    public static String getId() {
        return "$alert_garbage00";
    }

    @Override
    public int getIcon() {
        return Resources.ICON_WASTE_DISPOSAL;
    }
}
