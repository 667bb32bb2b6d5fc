/*
 * A task that counts buildings, either all of the city's buildings or only those of the listed
 * drafts. Its target is a fixed amount above the count at the time of the call, independent of
 * level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;

import java.util.List;

public class BuildingTask extends DefaultTask {

    private List<BuildingDraft> buildingDrafts;
    private int amount;

    public BuildingTask(int icon, String text, List<BuildingDraft> buildingDrafts, int amount, City city) {
        super(icon, text, city);
        this.buildingDrafts = buildingDrafts;
        this.amount = amount;
    }

    @Override
    protected long getRawValue() {
        // A null or empty list means every building counts.
        if (buildingDrafts == null || buildingDrafts.isEmpty()) {
            return city.getBuildings().size();
        } else {
            int count = 0;
            for (int i = 0; i < buildingDrafts.size(); i++) {
                // Counts are summed per draft, so a draft that appears twice in the list is
                // counted twice.
                count += city.getBuildings().getBuildingsOfDraft(buildingDrafts.get(i)).size();
            }
            return count;
        }
    }

    @Override
    public long getTargetValue() {
        // The target is amount more buildings than at start.
        return getRawValue() + amount;
    }
}
