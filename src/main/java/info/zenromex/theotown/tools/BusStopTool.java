/*
 * Tool that places a bus stop from its draft on a clicked tile, showing passenger bus influence as
 * the marker. Both clicking and drawing first call isValid(), which refreshes the price field as a
 * side effect, and onClick() then spends that price before building the stop.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

public class BusStopTool extends BuildTool {

    private BusStopDraft draft;
    /**
     * Price of building the draft at the tile last checked by isValid().
     */
    private long price;

    public BusStopTool(BusStopDraft draft) {
        this.draft = draft;
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        setMarker(new InfluenceMarker(city, InfluenceType.PASSENGER_BUS));
    }

    @Override
    public void onClick(int x, int y, Tile tile, float pixelX, float pixelY,
            int mouseX, int mouseY) {
        // Spends the price computed for this same tile in isValid() just before, then builds and
        // plays the sound.
        if (isValid(x, y)) {
            getBudget().spend(price, x, y);
            modifier.build(draft, x, y);
            playSound(Resources.SOUND_BUILD, x, y, 1, 1);
            issueMovement();
        }
    }

    @Override
    public void drawRoad(int x, int y, Tile tile, Drawer drawer, int level) {
        super.drawRoad(x, y, tile, drawer, level);
        // Each tile under the cursor is shown as a stop mark if it can be built and paid for,
        // otherwise as an invalid mark.
        if (isValid(x, y)) // bus stop
            drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 1);
        else // invalid tile mark
            drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK + 16 + 2);
    }

    private boolean isValid(int x, int y) {
        // Stores the price for reuse by onClick(); a tile that can be built on but exceeds the
        // budget counts as invalid.
        price = modifier.getPrice(draft, x, y);
        return modifier.isBuildable(draft, x, y) && getBudget().canSpend(price);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_BUS_TRANSPORT;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(draft);
    }
}
