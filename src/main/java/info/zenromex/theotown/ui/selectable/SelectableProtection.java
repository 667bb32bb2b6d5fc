/*
 * Marker selectable that, once the ProtectedMarker tool is applied, sets its click action so that
 * clicking a tile toggles the untouchable flag of the building standing there.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.tools.MarkTool;
import info.zenromex.theotown.tools.marker.ProtectedMarker;

public class SelectableProtection extends SelectableMarker {

    public SelectableProtection(City city) {
        super(city, new ProtectedMarker());
    }

    @Override
    public void select() {
        super.select();
        ((MarkTool) city.getComponent(13)).setAction(new Tool.ClickListener() {

            @Override
            public void onClick(Tool tool, int x, int y, Tile tile) {
                Building building = tile.building;
                // Only RCI buildings other than DECORATION are toggled, the same rule
                // SelectableResolver uses for raw building drafts; tiles without a building are
                // ignored.
                if (building != null && building.getBuildingType().isRCI() && building.getBuildingType() != BuildingType.DECORATION)
                    building.setUntouchable(!building.isUntouchable());
            }
        });
    }
}
