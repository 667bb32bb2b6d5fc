/*
 * Watches one building property from the management component's building survey and reports true
 * while its value stays low, with hysteresis between two thresholds. Each evaluate call recomputes
 * a latched flag from the property's current value and the flag's previous result.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.BuildingProperty;
import info.zenromex.theotown.map.components.BuildingSurvey;

public class BuildingPropertyCondition extends Condition {

    private int property;
    private float threshold;
    private float untriggerThreshold;

    /**
     * Latched result of the last evaluate call; it keeps a property that already crossed the
     * threshold reported until its value rises above untriggerThreshold.
     */
    private boolean triggered;

    public BuildingPropertyCondition(City city, int property, float trigger, float untrigger) {
        super(city);
        this.property = property;
        this.threshold = trigger;
        this.untriggerThreshold = untrigger;
    }

    @Override
    public boolean evaluate() {
        DefaultManagement management = (DefaultManagement) city.getComponent(3);
        BuildingSurvey survey = management.getBuildingSurvey();

        BuildingProperty bp = survey.properties[property];
        // E.g. threshold 0.3 and untrigger 0.5: a value of 0.25 triggers, a later 0.4 keeps it
        // triggered, and 0.6 clears it. An unset property, or one whose building is under
        // construction, clears the flag in both branches.
        triggered = bp.isSet() && bp.getValue() <= threshold && !bp.getBuilding().inConstruction()
                || triggered && bp.isSet() && bp.getValue() <= untriggerThreshold && !bp.getBuilding().inConstruction();
        return triggered;
    }
}
