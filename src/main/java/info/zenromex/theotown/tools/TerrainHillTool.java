/*
 * Raises, lowers or flattens terrain within a circular brush around the pointed tile, using the
 * modifier's TerrainBuilder. The targets for the chosen draft are queued into the builder and then
 * calculated. The cost is 100 per unit of moved earth. isValid and apply each rebuild the targets
 * and end with clear or apply on the builder. When only money is missing, a click asks
 * moneyNeededListener and applies the change if the request succeeds.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.TerrainBuilder;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;

public class TerrainHillTool extends BuildTool {

    /**
     * Drafts are compared by identity with the tool's draft; a draft that matches none of them
     * queues no targets.
     */
    private static final ToolDraft TOOL_INCREASE = Drafts.get("$tool_terrain_increase00", ToolDraft.class);
    private static final ToolDraft TOOL_LOWER = Drafts.get("$tool_terrain_lower00", ToolDraft.class);
    private static final ToolDraft TOOL_PLATFORM = Drafts.get("$tool_terrain_platform00", ToolDraft.class);

    private static final int PRICE_PER_MOVED_EARTH = 100;

    private ToolDraft draft;
    private boolean notBuildableBecauseOfPrice;
    private long price;

    public TerrainHillTool(ToolDraft draft) {
        super();
        this.draft = draft;

        addRadiusActionButtons(1, 1, 3);
    }

    @Override
    public void drawOnTop(int x, int y, Tile t, Drawer d) {
        // Odd (x+y) tiles get a light-grey tint for a checkerboard look; the colour is reset to
        // white at the end.
        if ((x + y) % 2 == 1)
            d.engine.setColor(Colors.LIGHT_GRAY);

        // Frame 17 marks a buildable spot and frame 26 marks a spot blocked only by price.
        if (isValid(x, y))
            drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 17);
        else if (notBuildableBecauseOfPrice)
            drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 26);

        d.engine.setColor(Colors.WHITE);
    }

    private TerrainBuilder prepareBuilder(int x, int y) {
        // The radius is one less than toolRadius, so toolRadius 1 touches only the centre tile.
        int radius = toolRadius - 1;
        TerrainBuilder terrainBuilder = modifier.getTerrainBuilder();
        // Increase shifts each tile by +1 and lower by -1. Platform sets every tile to the rounded
        // average height of the centre tile.
        if (draft == TOOL_INCREASE) {
            for (int iy = y - radius; iy <= y + radius; ++iy)
                for (int ix = x - radius; ix <= x + radius; ++ix)
                    if (city.isValid(ix, iy) && isInRadius(ix, iy, x, y, radius))
                        terrainBuilder.addTargetShifted(ix, iy, 1);
        } else if (draft == TOOL_LOWER) {
            for (int iy = y - radius; iy <= y + radius; ++iy)
                for (int ix = x - radius; ix <= x + radius; ++ix)
                    if (city.isValid(ix, iy) && isInRadius(ix, iy, x, y, radius))
                        terrainBuilder.addTargetShifted(ix, iy, -1);
        } else if (draft == TOOL_PLATFORM) {
            for (int iy = y - radius; iy <= y + radius; ++iy)
                for (int ix = x - radius; ix <= x + radius; ++ix)
                    if (city.isValid(ix, iy) && isInRadius(ix, iy, x, y, radius))
                        terrainBuilder.addTarget(ix, iy, Math.round(city.getTile(x, y).ground.getTerrainAverageHeight()));
        }

        terrainBuilder.calculate();
        return terrainBuilder;
    }

    private boolean isValid(int x, int y) {
        // Reset first, so a failure for a reason other than price is not reported as a money
        // problem.
        notBuildableBecauseOfPrice = false;
        TerrainBuilder terrainBuilder = prepareBuilder(x, y);

        boolean buildable = terrainBuilder.isBuildable();
        if (buildable) {
            // For example, 7 units of moved earth cost 700. The price is a long, so large jobs
            // don't overflow an int.
            price = PRICE_PER_MOVED_EARTH * terrainBuilder.getMovedEarth();
            notBuildableBecauseOfPrice = !getBudget().canSpend(price);
        }

        // Cleared after the check so the queued targets don't carry into the next prepareBuilder
        // call.
        terrainBuilder.clear();
        return buildable && !notBuildableBecauseOfPrice;
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        super.onClick(x, y, t, px, py, mx, my);

        if (isValid(x, y))
            apply(x, y);
        else if (notBuildableBecauseOfPrice)
            moneyNeededListener.beg(price, new Runnable() {
                @Override
                public void run() {
                    apply(x, y);

                }
            }, "terrainHillPrice");
    }

    private void apply(int x, int y) {
        TerrainBuilder terrainBuilder = prepareBuilder(x, y);

        if (terrainBuilder.isBuildable()) {
            price = PRICE_PER_MOVED_EARTH * terrainBuilder.getMovedEarth();
            getBudget().spend(price, x, y);
            terrainBuilder.apply();
        } else
            terrainBuilder.clear();
    }

    /**
     * Circle test on squared distances. With radius 2, the offset (1,1) gives 2 ≤ 4 and is inside,
     * while (2,1) gives 5 and is outside.
     */
    private boolean isInRadius(int testX, int testY, int x, int y, int radius) {
        int dx = testX - x;
        int dy = testY - y;
        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    public String getName() {
        // The radius is added to the name so the current brush size is visible.
        return new DraftLocalizer(city).getTitle(draft) + ", " + toolRadius;
    }

    @Override
    public int getIcon() {
        return draft.frames[0];
    }
}
