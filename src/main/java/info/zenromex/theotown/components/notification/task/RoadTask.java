/*
 * A task that counts roads, either all of them or only those of the listed road drafts. Its target
 * grows by a fifth of amount for each completed level.
 */
package info.zenromex.theotown.components.notification.task;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;

import java.util.List;

public class RoadTask extends DefaultTask {

    private List<RoadDraft> roadDrafts;
    private int amount;

    public RoadTask(int icon, String text, List<RoadDraft> roadDrafts, int amount,
                    City city) {
        super(icon, text, city);
        this.roadDrafts = roadDrafts;
        this.amount = amount;
    }

    @Override
    public long getRawValue() {
        // A null or empty list counts every road, and a draft listed twice is counted twice.
        if (roadDrafts == null || roadDrafts.isEmpty()) {
            return city.getRoads().size();
        } else {
            int count = 0;
            for (int i = 0; i < roadDrafts.size(); i++) {
                count += city.getRoads().getRoadsOfDraft(roadDrafts.get(i)).size();
            }
            return count;
        }
    }

    @Override
    public long getTargetValue() {
        // With amount 10, level 0 adds 10, level 1 adds 12 and level 5 adds 20.
        return getRawValue() + amount * (getLevel() + 5) / 5;
    }
}
