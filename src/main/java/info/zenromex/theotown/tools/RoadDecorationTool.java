/*
 * Lets the player put a road decoration draft on roads across the rectangle between two picked
 * tiles. getRoad chooses one road per tile inside the level range that both the city and the draft
 * allow. It scans from the top level down, or from the bottom up when the add-under toggle is on.
 * isValid tests a single tile and also stores the price and whether money alone blocks it. build
 * walks every tile of the rectangle and spends that stored price for each road it changes.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

public class RoadDecorationTool extends TwoModesTool {

    private RoadDecorationDraft draft;
    private int price;
    private boolean notBuildableBecauseOfPrice;
    /**
     * Starts false, so getRoad picks the highest road; the action below flips it to pick the
     * lowest instead.
     */
    private boolean addUnder;

    public RoadDecorationTool(RoadDecorationDraft draft) {
        super();
        this.draft = draft;
        setHasToBeLine(true);

        // The toggle button reports addUnder through isPressed, so the button state always matches
        // the scan order getRoad uses.
        actions.add(new ToolAction() {

            @Override
            public int getIcon() {
                return Resources.ICON_REMOVE_UNDER;
            }

            @Override
            public String getId() {
                return "cmdAddUnder";
            }

            @Override
            public void onClick() {
                addUnder = !addUnder;
            }

            @Override
            public boolean isPressed() {
                return addUnder;
            }
        });
    }

    @Override
    public void bind(City city) {
        super.bind(city);
    }

    private Road getRoad(Tile tile) {
        // The usable range is the overlap of the city's and the draft's levels, for example city
        // 0..3 and draft 1..5 give 1..3. If the two ranges don't overlap, minLevel is above
        // maxLevel, neither loop runs and the result is null.
        int maxLevel = Math.min(city.getRoads().getMaxLevel(), draft.maxLevel);
        int minLevel = Math.max(city.getRoads().getMinLevel(), draft.minLevel);

        if (tile.hasRoad()) {
            if (addUnder) {
                for (int level = minLevel; level <= maxLevel; ++level) {
                    Road road = tile.getRoad(level);
                    if (road != null)
                        return road;
                }
            } else {
                for (int level = maxLevel; level >= minLevel; --level) {
                    Road road = tile.getRoad(level);
                    if (road != null)
                        return road;
                }
            }
        }

        return null;
    }

    @Override
    protected void build(int sx, int sy, int tx, int ty) {
        // Both ends are inclusive and the loops start from the smaller corner, so sx=5 and tx=3
        // give ix 0..2 and x = 3, 4, 5.
        for (int iy = 0; iy <= Math.abs(ty - sy); ++iy)
            for (int ix = 0; ix <= Math.abs(tx - sx); ++ix) {
                int x = Math.min(sx, tx) + ix;
                int y = Math.min(sy, ty) + iy;

                Road road = getRoad(city.getTile(x, y));
                if (road == null)
                    continue;

                RoadDecorationDraft deco = road.getDecoration();
                // Roads that already carry this exact draft are skipped, so dragging over them
                // again costs nothing.
                if (draft != deco && modifier.isRoadDecorationBuildable(draft, road)) {
                    modifier.buildRoadDecoration(draft, road);
                    // price is the value last stored by isValid, not recomputed here.
                    getBudget().spend(price, x, y);
                    playSound(Resources.SOUND_BUILD, x, y, 1, 1);

                    issueMovement();
                }
            }
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // The superclass handles the click first, so the mode check below sees the mode after this
        // click.
        super.onClick(x, y, t, px, py, mx, my);
        // Decorations without line mode are placed with a single click
        if (mode == 1 && !draft.lineTool)
            onClick(x, y, t, px, py, mx, my);
    }

    @Override
    protected boolean isValid(int x, int y) {
        // Cleared on every call so a flag from a previously hovered tile is not reported for this
        // one.
        notBuildableBecauseOfPrice = false;
        if (!city.isValid(x, y))
            return false;
        Tile tile = city.getTile(x, y);

        Road road = getRoad(tile);
        if (road != null && modifier.isRoadDecorationBuildable(draft, road)) {
            price = draft.price;
            // The tile counts as buildable only if the budget can cover one decoration.
            notBuildableBecauseOfPrice = !getBudget().canSpend(price);
            return !notBuildableBecauseOfPrice;
        }

        return false;
    }

    @Override
    public void drawOnTop(int x, int y, Tile t, Drawer d) {
        // Mode 0 marks each valid tile under the cursor. Mode 1 marks the chosen start tile and
        // previews the stretch toward the hovered tile.
        switch (mode) {
            case 0:
                if (isValid(x, y))
                    drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 17);
                break;
            case 1:
                if (x == selectedX && y == selectedY)
                    drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
                else if (isValid(selectedX, selectedY, x, y)) {
                    // Chebyshev distance between start and hover; for example, start (2,2) and
                    // hover (5,3) give 3.
                    int dist = Math.max(Math.abs(selectedX - x), Math.abs(selectedY - y));
                    drawOverlay(d, t, x, y, Resources.FRAME_TOOLMARK + 16 + 1, dist);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getIcon() {
        return Resources.ICON_DECORATION;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(draft);
    }
}
