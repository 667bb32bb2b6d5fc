/*
 * Records a daily time series of values for a fixed set of 22 city statistics and writes them to
 * and from JSON. The constructor fixes the item order, and that order is the shared index into
 * both the items list and the per-item data lists. Each day nextDay asks every item to evaluate
 * itself and appends a day+value pair. Every 30th day, and after loading, older pairs are thinned
 * so that distant history keeps fewer points. Callers read the series back through an item index
 * and an entry index.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.statistics.BuildingsItem;
import info.zenromex.theotown.components.statistics.CarsItem;
import info.zenromex.theotown.components.statistics.CommercialLvl1Item;
import info.zenromex.theotown.components.statistics.CommercialLvl2Item;
import info.zenromex.theotown.components.statistics.CommercialLvl3Item;
import info.zenromex.theotown.components.statistics.EducationHighItem;
import info.zenromex.theotown.components.statistics.EducationLowItem;
import info.zenromex.theotown.components.statistics.HealthItem;
import info.zenromex.theotown.components.statistics.IncomeItem;
import info.zenromex.theotown.components.statistics.IndustrialLvl1Item;
import info.zenromex.theotown.components.statistics.IndustrialLvl2Item;
import info.zenromex.theotown.components.statistics.IndustrialLvl3Item;
import info.zenromex.theotown.components.statistics.InhabitantsAllItem;
import info.zenromex.theotown.components.statistics.InhabitantsLvl1Item;
import info.zenromex.theotown.components.statistics.InhabitantsLvl2Item;
import info.zenromex.theotown.components.statistics.InhabitantsLvl3Item;
import info.zenromex.theotown.components.statistics.MoneyItem;
import info.zenromex.theotown.components.statistics.RailsItem;
import info.zenromex.theotown.components.statistics.ResidentialLvl1Item;
import info.zenromex.theotown.components.statistics.ResidentialLvl2Item;
import info.zenromex.theotown.components.statistics.ResidentialLvl3Item;
import info.zenromex.theotown.components.statistics.RoadsItem;
import info.zenromex.theotown.components.statistics.StatisticsItem;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Statistics;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultStatistics extends Statistics implements Saveable {
    /**
     * The position of an item here is also its index into data and into every accessor below, so
     * adding or reordering items shifts those indices.
     */
    private List<StatisticsItem> items = new ArrayList<>();
    // this list contains day+value pairs
    private IntList[] data;

    public DefaultStatistics() {
        items.add(new InhabitantsAllItem());
        items.add(new InhabitantsLvl1Item());
        items.add(new InhabitantsLvl2Item());
        items.add(new InhabitantsLvl3Item());
        items.add(new ResidentialLvl1Item());
        items.add(new ResidentialLvl2Item());
        items.add(new ResidentialLvl3Item());
        items.add(new CommercialLvl1Item());
        items.add(new CommercialLvl2Item());
        items.add(new CommercialLvl3Item());
        items.add(new IndustrialLvl1Item());
        items.add(new IndustrialLvl2Item());
        items.add(new IndustrialLvl3Item());
        items.add(new MoneyItem());
        items.add(new IncomeItem());
        items.add(new HealthItem());
        items.add(new EducationLowItem());
        items.add(new EducationHighItem());
        items.add(new BuildingsItem());
        items.add(new RoadsItem());
        items.add(new CarsItem());
        items.add(new RailsItem());
        // Sized after all items are added so that every item gets its own list. An empty list
        // means that no day has been recorded yet.
        data = new IntList[items.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = new IntList();
    }

    public void load(JsonReader src) throws IOException {
        // Saved series are matched to items by tag, not by position. Series whose tag has no item
        // are skipped further down.
        Map<String, Integer> nameToIndex = new HashMap<>();
        for (int i = 0; i < items.size(); i++)
            nameToIndex.put(items.get(i).getTag(), i);

        // Expects the reader to already be inside the enclosing object. Only the data key is read,
        // and any other key is skipped.
        while (src.hasNext()) {
            String key = src.nextName();
            switch (key) {
                case "data": {
                    src.beginObject();
                    while (src.hasNext()) {
                        String name = src.nextName();
                        Integer indexObj = nameToIndex.get(name);
                        int index = indexObj != null ? indexObj : -1;
                        // Stays -1 when the array is empty or holds only the capacity marker, and
                        // that skips compaction below.
                        int lastDay = -1;
                        if (index >= 0) {
                            IntList list = data[index];
                            src.beginArray();
                            while (src.hasNext()) {
                                int day = src.nextInt();
                                // array format:
                                // elements are stored like this:
                                // [-32767, 15, 3, 60, 12, 120, 25]
                                // first element is capacity as negative number [-capa-1]
                                // thereafter the values are in day+value pairs
                                if (day < 0 && list.size() == 0) {
                                    // init capacity
                                    list.setCapacity(-(day + 1));
                                    // 2 marks the end of the array
                                    if (src.peek() == 2)
                                        break;
                                    else
                                        day = src.nextInt();
                                }
                                // A negative first number is taken as the capacity marker, so the
                                // pair starts with the next number. For example, [-11, 15, 3] sets
                                // capacity 10 and stores day 15 with value 3.
                                int value = src.nextInt();
                                list.add(day);
                                list.add(value);
                                lastDay = day;
                            }
                            src.endArray();
                            // Thins the loaded series relative to its own newest day.
                            if (lastDay >= 0)
                                compactifyList(list, lastDay);
                        } else
                            src.skipValue();
                    }
                    src.endObject();
                    break;
                }
                default:
                    src.skipValue();
            }
        }
    }

    public void save(JsonWriter dest) throws IOException {
        dest.name("data").beginObject();
        for (int i = 0; i < items.size(); i++) {
            StatisticsItem item = items.get(i);
            IntList list = data[i];
            dest.name(item.getTag());
            dest.beginArray();

            // See the load function for more info about this data format
            dest.value(-list.getCapacity() - 1);
            // The capacity goes first as -capacity-1, so even a capacity of 0 is written as -1.
            // That lets load tell it apart from a day, which nextDay never stores as negative.
            for (int j = 0; j < list.size(); j++)
                dest.value(list.get(j));

            dest.endArray();
        }
        dest.endObject();
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).bind(city);
        }
    }

    @Override
    public void nextDay() {
        // The component at index 1 is cast to DefaultDate. Negative absolute days are not
        // recorded.
        int day = (int) ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
        if (day >= 0) { // evaluate only real world time
            for (int i = 0; i < items.size(); i++) {
                StatisticsItem item = items.get(i);
                int value = item.evaluate();
                IntList targetList = data[i];
                // Appends only when the list is empty or its last day (at size-2) is older than
                // today, so a second call on the same day records nothing.
                if (targetList.isEmpty() || targetList.get(targetList.size() - 2) < day) {
                    // On every 30th day the older entries are thinned before today's pair is
                    // added.
                    if (day % 30 == 0)
                        compactifyList(targetList, day);
                    targetList.add(day);
                    targetList.add(value);
                }
            }
        }
    }

    /**
     * Walks the pairs from oldest to newest and keeps fewer dates the further they lie from day.
     * Distance is measured in 180-day steps, and dates that are not a multiple of the power of two
     * below that step count are removed. Consecutive removable pairs are collected into one run
     * and deleted together when the next kept pair is reached.
     */
    private void compactifyList(IntList list, int day) {
        int removeIndex = 0;
        int removeAmount = 0;
        for (int i = 0; i < list.size(); i += 2) {
            int date = list.get(i);
            int delta = Math.abs(day - date);
            delta /= 180;
            // For delta 0 the log is negative infinity, and the cast gives a large negative exp.
            // For delta 1 exp is 0. Both cases keep the entry.
            int exp = (int) Math.floor(Math.log(delta) / Math.log(2));
            // Example: day 1000 and date 100 give delta 900/180 = 5 and exp 2. Date 100 is
            // divisible by 4 and is kept, while date 101 would be removed.
            if (exp > 0 && date % (1 << exp) != 0) {
                // remove this date
                if (removeAmount == 0)
                    removeIndex = i;
                removeAmount++;
            } else if (removeAmount > 0) {
                // keep this, delete previous
                list.removeAt(removeIndex, 2 * removeAmount);
                // Removing a run shifts later pairs left, so i steps back by the removed length
                // and the loop's += 2 lands on the pair after the kept one.
                i -= 2 * removeAmount;
                removeAmount = 0;
            }
            // Pairs less than 180 days from day are never removed. The loop stops at the first
            // such pair, which relies on days ascending.
            if (delta == 0)// most recent entries
                break;
        }
    }

    /**
     * @return The index of the item in the statistical method with the given class, or -1 if not found
     */
    public int getItemIndex(Class<? extends StatisticsItem> type) {
        // Compares exact classes, so a subclass of type does not match.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getClass().equals(type))
                return i;
        return -1;
    }

    public StatisticsItem getItem(int index) {
        return items.get(index);
    }

    public int countEntries(int index) {
        // Each entry is one day+value pair, hence half the list size.
        return data[index].size() / 2;
    }

    public int getDay(int entry, int index) {
        // entry is the pair position and index is the item position. Bounds are checked only by
        // the list itself.
        return data[index].get(2 * entry);
    }

    public int getValue(int entry, int index) {
        // The value sits right after its day in the same pair.
        return data[index].get(2 * entry + 1);
    }
}
