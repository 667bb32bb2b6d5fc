/*
 * Turns a click on a tile into a tool selection. It picks up the building or road under the
 * cursor, if its draft allows picking. It resolves that draft to a matching tool through
 * ToolResolver and hands the result to the city to apply.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;

public class EyeDropperTool extends DefaultTool {

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        Building building = t.building;
        Road road0 = t.getRoad(0);
        Road road1 = t.getRoad(1);
        // The checks run in priority order: the building first, then the road on level 1, then the
        // road on level 0. Only the first one whose draft is pickable is used. The building case
        // also passes its frame to the resolver, so the picked variant is kept. If nothing on the
        // tile is pickable, the click does nothing.
        if (building != null && building.getDraft().pickable)
            city.applyComponent(new ToolResolver(city).resolve(building.getDraft(), building.getFrame()));
        else if (road1 != null && road1.draft.pickable)
            city.applyComponent(new ToolResolver(city).resolve(road1.draft));
        else if (road0 != null && road0.draft.pickable)
            city.applyComponent(new ToolResolver(city).resolve(road0.draft));
    }

    @Override
    public int getIcon() {
        return Resources.ICON_EYE_DROPPER;
    }

    @Override
    public String getName() {
        return city.getTranslator().translate(462);
    }
}
