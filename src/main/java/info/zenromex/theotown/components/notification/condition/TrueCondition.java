/*
 * A condition whose evaluate always returns true and which holds no state of its own.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.map.City;

public class TrueCondition extends Condition {

    public TrueCondition(City city) {
        super(city);
    }

    @Override
    public boolean evaluate() {
        return true;
    }
}
