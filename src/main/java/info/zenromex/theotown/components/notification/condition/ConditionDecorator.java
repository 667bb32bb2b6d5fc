/*
 * Base for conditions that wrap another condition; the wrapper reuses the wrapped condition's
 * city, so both evaluate against the same city.
 */
package info.zenromex.theotown.components.notification.condition;

public abstract class ConditionDecorator extends Condition {

    protected Condition condition;

    public ConditionDecorator(Condition condition) {
        super(condition.getCity());
        this.condition = condition;
    }
}
