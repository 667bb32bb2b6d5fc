/*
 * Relocates an existing building in two modes. In select mode, draft is null and a marker
 * highlights the buildings that can be moved. Clicking one switches to move mode, which takes that
 * building's draft and frame and restores the normal build marker. From then on the inherited
 * build logic places a copy. The old building is removed before the copy is built, and its
 * untouchable and diamonds flags carry over afterwards. Moving costs a fifth of the normal price,
 * rounded up.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.BuildToolMarker;
import info.zenromex.theotown.tools.marker.BuildingMarker;

import io.fenvatix.stapel2d.drawing.Colors;

public class MoveBuildingTool extends BuildingTool {

    /**
     * building is the original being moved; it is null in select mode. marker keeps the build
     * marker while the selection marker is shown, so move mode can put it back.
     */
    private Building building;
    private BuildToolMarker marker;

    public MoveBuildingTool() {
        super(null);
        enterSelectBuildingMode();
        // The reset button is inserted at index 1 and only shows in move mode. Pressing it drops
        // the chosen building and returns to selection.
        actions.add(1, new ToolAction() {

            @Override
            public void onClick() {
                enterSelectBuildingMode();
            }

            @Override
            public int getIcon() {
                return Resources.ICON_MINUS;
            }

            @Override
            public String getId() {
                return "resetMoveBuildingTool";
            }

            @Override
            public boolean isVisible() {
                return draft != null;
            }
        });
    }

    private void enterSelectBuildingMode() {
        draft = null;
        building = null;
        // The current marker is saved before the selection marker replaces it, so
        // enterMoveBuildingMode can restore it.
        marker = getMarker();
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
                return isMoveable(building);
            }

        });
    }

    private void enterMoveBuildingMode(Building building) {
        draft = building.getDraft();
        frame = building.getFrame();
        // The camera is centred on the building's footprint. For example, x=10 with width 3 gives
        // 10 + (3-1)/2 = 11.
        city.focus(building.getX() + (building.getWidth() - 1) / 2f, building.getY() + (building.getHeight() - 1) / 2f, city.getScale());
        // The placement offset is reset so the placement preview does not keep an offset left from
        // a previous move.
        absOffsetX = 0;
        absOffsetY = 0;
        setMarker(marker);
    }

    private boolean isMoveable(Building building) {
        // A building can be moved only if it is not under construction, its draft allows moving,
        // and it is not locked against removal.
        return !building.inConstruction() && building.getDraft().moveable && !building.isLockedAndNotRemoveable();
    }

    @Override
    public boolean isBuildable() {
        return super.isBuildable();
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // In move mode the click places the building through the base tool. In select mode a
        // moveable building under the cursor is chosen; otherwise the selection is cleared.
        if (draft != null)
            super.onClick(x, y, t, px, py, mx, my);
        else if (t != null) {
            building = t.building;
            if (building != null && isMoveable(building))
                enterMoveBuildingMode(building);
            else
                building = null;
        }
    }

    @Override
    public void drawBuilding(int x, int y, Tile tile, Drawer d) {
        Building building = tile.building;
        // The building being moved is tinted blue. The colour is set back to white so other
        // buildings draw normally.
        if (building != null && building == this.building) {
            d.engine.setColor(Colors.BLUE);
            super.drawBuilding(x, y, tile, d);
            d.engine.setColor(Colors.WHITE);
        }
        else
            super.drawBuilding(x, y, tile, d);
    }

    @Override
    protected long getPrice(int x, int y) {
        // Integer ceiling of one fifth of the base price. For example, 101 becomes 105/5 = 21, 100
        // becomes 20, and 0 stays 0.
        return (super.getPrice(x, y) + 4) / 5;
    }

    @Override
    protected void beforeBuiding() {
        // The original is removed before the new one is placed, so its tiles are free for the new
        // footprint.
        modifier.remove(building);
    }

    @Override
    protected void afterBuilding(Building building) {
        TheoTown.analytics.logEvent("building", "moved", draft.id);
        // The untouchable and diamonds flags are copied from the old building to the new one. The
        // tool then goes back to select mode, ready for another move.
        building.setUntouchable(this.building.isUntouchable());
        building.setSpentDiamondsOn(this.building.isSpentDiamondsOn());
        enterSelectBuildingMode();
    }

    @Override
    protected boolean isBuildable(int x, int y) {
        // The building being moved is taken off its tiles and out of the city's building list
        // while the base check runs, so its own footprint does not block placement. Both are put
        // back in the same way afterwards. In select mode no tile is buildable.
        if (draft != null) {
            setBuildingTiles(null);
            city.getBuildings().remove(building);
            boolean value = super.isBuildable(x, y);
            setBuildingTiles(building);
            city.getBuildings().add(building);
            return value;
        }
        else
            return false;
    }

    private void setBuildingTiles(Building b) {
        // Visits the moved building's whole footprint and sets each valid tile's building to b.
        // Coordinates off the map are skipped.
        for (int iy = 0; iy < building.getHeight(); iy++)
            for (int ix = 0; ix < building.getWidth(); ix++) {
                int x = ix + building.getX();
                int y = iy + building.getY();
                if (city.isValid(x, y)) {
                    Tile tile = city.getTile(x, y);
                    tile.building = b;
                }
            }
    }

    @Override
    public boolean reversedMovement() {
        // Movement, icon and name follow the base build tool only in move mode. In select mode,
        // canMove and reversedMovement are false, and the tool shows its own move icon and
        // translated name.
        return draft != null && super.reversedMovement();
    }

    @Override
    public boolean canMove(float absX, float absY) {
        return draft != null && super.canMove(absX, absY);
    }

    @Override
    public int getIcon() {
        return draft != null ? super.getIcon() : Resources.ICON_MOVE_BUILDING;
    }

    @Override
    public String getName() {
        return draft != null ? super.getName() : city.getTranslator().translate(765);
    }

}
