/*
 * Wraps a condition so that it reports true only after the wrapped condition has stayed true for a
 * set number of days on the city's date component. evaluate records the day on which the wrapped
 * condition first became true, and any false result resets that start. Save and load keep the
 * delay, the start day and the wrapped condition's state in a nested object.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.components.DefaultDate;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class DelayedConditionDecorator extends ConditionDecorator {

    private long delayDays;
    private long triggerDay;
    /**
     * Not saved, so after a load it is still false; the next true evaluation then restarts the
     * count from the current day and overwrites the loaded triggerDay.
     */
    private boolean isTriggered;

    public DelayedConditionDecorator(Condition condition, long delayDays) {
        super(condition);
        this.delayDays = delayDays;
        isTriggered = false;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        while (src.hasNext()) {
            switch (src.nextName()) {
                case "delayDays":
                    delayDays = src.nextLong();
                    break;
                case "triggerDay":
                    triggerDay = src.nextLong();
                    break;
                case "condition":
                    src.beginObject();
                    condition.load(src);
                    src.endObject();
                    break;
                default:
                    src.skipValue();
                    break;
            }
        }
    }

    @Override
    public void save(JsonWriter dst) throws IOException {
        dst.name("delayDays").value(delayDays);
        dst.name("triggerDay").value(triggerDay);
        dst.name("condition").beginObject();
        condition.save(dst);
        dst.endObject();
    }

    @Override
    public boolean evaluate() {
        if (condition.evaluate()) {
            long currentDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
            if (!isTriggered) {
                isTriggered = true;
                triggerDay = currentDay;
            }
            // E.g. with delayDays 3 and the wrapped condition first true on day 10, days 10 to 12
            // return false and day 13 returns true. A delay of 0 returns true on the first day.
            return currentDay - triggerDay >= delayDays;
        } else {
            isTriggered = false;
            return false;
        }
    }
}
