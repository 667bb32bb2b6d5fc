/*
 * Lays rails from a rail draft along a straight segment chosen in two steps, and shows passenger
 * train influence as its marker. Both isValid overloads price the segment, cache that price, and
 * check buildability and budget. build spends the cached price, builds through the modifier and
 * records rails at the draft's ground level that end at the map edge without an outward
 * connection.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.InfluenceMarker;
import info.zenromex.theotown.util.DraftLocalizer;

import java.util.ArrayList;
import java.util.List;

public class RailTool extends TwoModesTool {
    private RailDraft draft;
    private long price;
    /**
     * Cleared at the start of each build and filled by addCandidate.
     */
    private List<ConnectionCandidate> connectionCandidates = new ArrayList<>();

    public RailTool(RailDraft draft) {
        this.draft = draft;

        setHasToBeLine(true);
    }

    @Override
    public void bind(City city) {
        super.bind(city);

        // InfluenceMarker needs the city, so it is made in bind.
        setMarker(new InfluenceMarker(city, InfluenceType.PASSENGER_TRAIN));
    }

    @Override
    protected void build(int sx, int sy, int tx, int ty) {
        connectionCandidates.clear();
        // Spends the price cached by the last isValid call; no location is passed with it.
        getBudget().spend(price);
        modifier.build(draft, sx, sy, tx, ty);

        // Collect end pieces at the map border that could connect outward
        if (sx != tx || sy != ty) {
            int dir = Direction.fromDifferential(tx - sx, ty - sy);
            // Only the rail at draft.groundLevel is looked at; rails on other levels of the same
            // tile are ignored.
            addCandidate(sx, sy, draft.groundLevel, Direction.opposite(dir));
            addCandidate(tx, ty, draft.groundLevel, dir);
        }

        playSound(Resources.SOUND_BUILD, tx, ty);

        issueMovement();

        if (!connectionCandidates.isEmpty()) {
        }
    }

    private void askForConnection() {
        if (questionListener != null)
            questionListener.ask(Resources.ICON_CITY, 1093, 491, new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCandidate cc : connectionCandidates)
                        cc.rail.setConnection(cc.dir);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Nothing
                }
            });
    }

    /**
     * A rail qualifies only if one exists on the given level, city.isValid rejects the neighbour
     * in dir, and dir is not already among its connections.
     */
    private void addCandidate(int x, int y, int level, int dir) {
        Tile tile = city.getTile(x, y);
        Rail rail = tile.getRail(level);
        if (rail != null && !city.isValid(x + Direction.differenceX(dir), y + Direction.differenceY(dir))
                && !Direction.isIn(dir, rail.getConnectionDir())) {
            ConnectionCandidate cc = new ConnectionCandidate();
            cc.rail = rail;
            cc.dir = dir;
            connectionCandidates.add(cc);
        }
    }

    @Override
    protected boolean isValid(int x, int y) {
        price = modifier.getPrice(draft, x, y, x, y);
        return modifier.isBuildable(draft, x, y, x, y) && getBudget().canSpend(price);
    }

    @Override
    protected boolean isValid(int sx, int sy, int tx, int ty) {
        price = modifier.getPrice(draft, sx, sy, tx, ty);
        // Rejects zero-length segments, while the one-tile overload accepts a single tile.
        return modifier.isBuildable(draft, sx, sy, tx, ty) && (sx != tx || sy != ty) && getBudget().canSpend(price);
    }

    @Override
    public void drawOnTop(int x, int y, Tile t, Drawer d) {
        // In mode 1 the selected start tile gets a framed mark. Every tile that forms a valid
        // segment with it gets the +1 overlay whatever the tile holds, together with the Chebyshev
        // distance; for example, start (3,3) and tile (3,8) give 5. Each isValid call here
        // overwrites price.
        switch (mode) {
            case 1:
                if (selectedX == x && selectedY == y) {
                    drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
                } else if (isValid(selectedX, selectedY, x, y)) {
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
        return Resources.ICON_BUS_TRANSPORT;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(draft);
    }

    /**
     * A rail end and the outward direction to connect it in.
     */
    private static class ConnectionCandidate {
        Rail rail;
        int dir;
    }
}
