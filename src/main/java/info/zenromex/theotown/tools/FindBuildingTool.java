/*
 * Cycles the camera through every building that uses one given draft. A custom marker highlights
 * all buildings of that draft and marks the one currently selected. Two actions step forward and
 * backward through the list of matching buildings. That list is fetched fresh from the city on
 * each use, so it reflects buildings added or removed since the last step. The constructor selects
 * the first building in the list, so it expects at least one to exist.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.BuildingMarker;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.StringFormatter;

import java.util.List;

public class FindBuildingTool extends BuildTool {

    /**
     * Only buildings whose draft is this exact instance count as matches; the comparison is by
     * reference.
     */
    private BuildingDraft draft;
    /**
     * Compared by identity against list entries, and read by the marker to decide which tile to
     * mark.
     */
    private Building currentBuilding;
    
    public FindBuildingTool(City city, final BuildingDraft draft) {
        this.city = city;
        this.draft = draft;
        // Every building of the draft is highlighted at full intensity 1. Only tiles belonging to
        // currentBuilding get the marker.
        setMarker(new BuildingMarker() {
            
            @Override
            public String getTag() {
                return null;
            }
            
            @Override
            public float getInvolvedIntensity(Building building) {
                return 1;
            }
            
            @Override
            public boolean buildingIsInvolved(Building building) {
                return building.getDraft() == draft;
            }
            
            @Override
            public boolean markBuilding(Tile tile, int x, int y) {
                Building building = tile.building;
                return building == currentBuilding;
            }
            
        });
        actions.add(new ToolAction() {
            
            @Override
            public void onClick() {
                selectNext();
            }
            
            @Override
            public int getIcon() {
                return Resources.ICON_NEXT;
            }
            
            @Override
            public boolean isVisible() {
                // The next and previous buttons only appear when there is more than one building
                // to cycle through.
                return getList().size() > 1;
            }
            
            @Override
            public String getId() {
                return "cmdNext";
            }
        });
        actions.add(new ToolAction() {
            
            @Override
            public void onClick() {
                selectPrev();
            }
            
            @Override
            public int getIcon() {
                return Resources.ICON_PREVIOUS;
            }
            
            @Override
            public boolean isVisible() {
                return getList().size() > 1;
            }
            
            @Override
            public String getId() {
                return "cmdPrev";
            }
        });
        
        setBuilding(getList().get(0));
    }

    /**
     * The camera is focused only on a non-null building, so a null entry is stored without moving
     * the view.
     */
    private void setBuilding(Building building) {
        currentBuilding = building;
        if (currentBuilding != null)
            city.focus(currentBuilding);
    }

    /**
     * The current building is found by identity, and its successor is taken with wraparound. For
     * example, with 3 buildings and the current one at index 2, the result is (2+1)%3 = 0. If the
     * current building is no longer in the list, or there are fewer than 2, the selection falls
     * back to index 0.
     */
    private void selectNext() {
        List<Building> list = getList();
        if (list.size() >= 2)
            for (int i = 0; i < list.size(); i++) {
                Building b = list.get(i);
                if (b != null && b == currentBuilding) {
                    setBuilding(list.get((i + 1) % list.size()));
                    return;
                }
            }
        setBuilding(list.get(0));
    }

    /**
     * Adding list.size() before the modulo keeps the index non-negative. For example, with 3
     * buildings and the current one at index 0, the result is (0-1+3)%3 = 2, which wraps to the
     * last building.
     */
    private void selectPrev() {
        List<Building> list = getList();
        if (list.size() >= 2)
            for (int i = 0; i < list.size(); i++) {
                Building b = list.get(i);
                if (b != null && b == currentBuilding) {
                    setBuilding(list.get((i - 1 + list.size()) % list.size()));
                    return;
                }
            }
        setBuilding(list.get(0));
    }
    
    private List<Building> getList() {
        return city.getBuildings().getBuildingsOfDraft(draft);
    }
    
    @Override
    public int getIcon() {
        return Resources.ICON_EYE;
    }

    @Override
    public String getName() {
        // The label is the draft's localized title followed by the current count in brackets, so
        // it updates as matching buildings appear or vanish.
        return StringFormatter.format("%s (%d)", new DraftLocalizer(city).getTitle(draft), getList().size());
    }

}
