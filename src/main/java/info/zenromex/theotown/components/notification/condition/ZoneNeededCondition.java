/*
 * Latches a flag from the management component's last build result for one zone draft. A failed
 * placement sets the flag and only a successful one clears it, so results for other zones, or no
 * result, leave it unchanged.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;

public class ZoneNeededCondition extends Condition {

    private ZoneDraft zone;
    private boolean state;

    public ZoneNeededCondition(City city, ZoneDraft zone) {
        super(city);
        this.zone = zone;
        this.state = false;
    }

    @Override
    public boolean evaluate() {
        DefaultManagement management = (DefaultManagement) city.getComponent(3);
        BuildCommandResult result = management.getLastBuildResult();
        // The draft is compared by reference, so only the exact instance passed to the constructor
        // matches.
        if (result != null && result.getZone() == zone) {
            // A failed build that is not a removal, with pressure above 10 and zero area, sets the
            // flag; other failures keep the previous value.
            if (!result.isRemove() && result.getPressure() > 10 && result.getArea() == 0 && !result.isSuccessful()) {
                state = true;
            } else if (result.isSuccessful()) {
                state = false;
            }
        }
        return state;
    }
}
