/*
 * A task that counts buildings of the listed building types, or all buildings when no types are
 * given. Its target grows by a third of amount for each completed level, so repeated successes ask
 * for more.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;

import java.util.List;

public class BuildingTypeTask extends DefaultTask {

    private List<BuildingType> types;
    private int amount;

    public BuildingTypeTask(int icon, String text, List<BuildingType> types, int amount,
                            City city) {
        super(icon, text, city);
        this.types = types;
        this.amount = amount;
    }

    @Override
    public long getRawValue() {
        if (types == null || types.isEmpty()) {
            return city.getBuildings().size();
        } else {
            int count = 0;
            for (int i = 0; i < types.size(); i++) {
                BuildingType type = types.get(i);
                // A type listed twice adds its count twice.
                count += city.getBuildings().getBuildingsOfType(type).size();
            }
            return count;
        }
    }

    @Override
    public long getTargetValue() {
        // With amount 6, level 0 adds 6, level 1 adds 8 and level 3 adds 12.
        return getRawValue() + amount * (getLevel() + 3) / 3;
    }
}
