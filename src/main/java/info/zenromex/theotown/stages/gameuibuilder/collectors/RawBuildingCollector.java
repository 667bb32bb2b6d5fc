/*
 * Lists the visible drafts of one building type in three groups for levels 1 to 3, separated by
 * Separators. Each group is sorted by footprint width, then by habitants plus workers. For the
 * industrial type it then appends farms, followed by harbor piers and harbors, skipping hidden
 * drafts. Title and icon ids come from the constructor.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.selectable.SelectableRawBuildingDraft;
import info.zenromex.theotown.ui.selectable.Separator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RawBuildingCollector extends SelectableCollector {
    protected BuildingType type;
    protected int titleId, icon;

    public RawBuildingCollector(City city, int titleId,
                                BuildingType type, int icon) {
        super(city);
        this.titleId = titleId;
        this.type = type;
        this.icon = icon;
    }

    @Override
    public int getNameId() {
        return titleId;
    }

    @Override
    public int getIconId() {
        return icon;
    }

    @Override
    public void collect(List<Selectable> list) {
        // i is the level minus one. A separator precedes levels 2 and 3 even when a level has no
        // drafts, and drafts of any other level are never listed.
        for (int i = 0; i < 3; i++) {
            List<BuildingDraft> newBuildings = new ArrayList<BuildingDraft>();
            if (i > 0)
                list.add(new Separator());
            for (BuildingDraft draft : Drafts.BUILDINGS) {
                if (draft.buildingType == type && draft.level - 1 == i
                        && !draft.hidden)
                    newBuildings.add(draft);
            }
            Collections.sort(newBuildings, new Comparator<BuildingDraft>() {
                @Override
                public int compare(BuildingDraft lhs,
                                   BuildingDraft rhs) {
                    // For example, widths 1 and 2 are ordered by width alone, while of two width-2
                    // drafts with 10+0 and 4+4 people the 8-person one comes first.
                    if (lhs.width != rhs.width)
                        return lhs.width - rhs.width;
                    return (lhs.habitants + lhs.workers)
                            - (rhs.habitants + rhs.workers);
                }
            });
            for (BuildingDraft draft : newBuildings)
                list.add(new SelectableRawBuildingDraft(city, draft));
        }

        // Piers and harbors share one block, with no separator between them.
        if (type == BuildingType.INDUSTRIAL) {
            list.add(new Separator());
            for (BuildingDraft draft : Drafts.FARMS) {
                if (!draft.hidden)
                    list.add(new SelectableRawBuildingDraft(city, draft));
            }

            list.add(new Separator());
            for (BuildingDraft draft : Drafts.HARBOR_PIERS) {
                if (!draft.hidden)
                    list.add(new SelectableRawBuildingDraft(city, draft));
            }

            for (BuildingDraft draft : Drafts.HARBORS) {
                if (!draft.hidden)
                    list.add(new SelectableRawBuildingDraft(city, draft));
            }
        }
    }

    @Override
    public String getTag() {
        return "RawBuldingCollector";
    }
}
