/*
 * Combines child conditions into one boolean by folding each child's result into a start value
 * with a pluggable operator. The default operator is logical AND with a start value of true, so an
 * empty default group evaluates to true. Children can be added and removed at runtime, and save
 * and load write each child's state under numbered "condition" keys in list order.
 */
package info.zenromex.theotown.components.notification.condition;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConditionGroup extends Condition {

    public static interface Operator {
        public boolean op(boolean a, boolean b);
    }

    /**
     * Order matters: evaluation folds the children in this order, and load matches saved entries
     * to children by position.
     */
    private List<Condition> conditionList;
    private Operator operator;
    private boolean startValue;

    public ConditionGroup(City city) {
        this(new Operator() {
            @Override
            public boolean op(boolean a, boolean b) {
                return a && b;
            }
        }, true, city);
    }

    public ConditionGroup(Operator operator, boolean start, City city) {
        super(city);
        conditionList = new ArrayList<>();
        this.operator = operator;
        this.startValue = start;
    }

    @Override
    public boolean evaluate() {
        boolean result = startValue;
        for (Condition condition : conditionList) {
            // Every child is evaluated even after the result is already decided, so children that
            // keep state, such as hysteresis or delays, update on every call.
            result = operator.op(result, condition.evaluate());
        }
        return result;
    }

    @Override
    public void load(JsonReader src) throws IOException {
        // The number in a saved key is ignored: the n-th "condition..." entry goes to the n-th
        // child. Entries beyond the number of children are skipped.
        Iterator<Condition> it = conditionList.iterator();
        while (src.hasNext()) {
            String name = src.nextName();
            if (name.startsWith("condition") && it.hasNext()) {
                src.beginObject();
                it.next().load(src);
                src.endObject();
            } else {
                src.skipValue();
            }
        }
    }

    @Override
    public void save(JsonWriter dst) throws IOException {
        int i = 0;
        for (Condition condition : conditionList) {
            dst.name("condition" + i);
            dst.beginObject();
            condition.save(dst);
            dst.endObject();
            i++;
        }
    }

    public void addCondition(Condition condition) {
        conditionList.add(condition);
    }

    public boolean removeCondition(Condition condition) {
        return conditionList.remove(condition);
    }
}
