/*
 * Lays water pipes from a pipe draft along a straight segment that is chosen in two steps. Both
 * isValid overloads price the segment, cache that price, and check buildability and budget. build
 * spends the cached price, builds through the modifier and gathers segment ends at the map edge
 * that lack an outward connection; if there are any, the player is asked, and a yes connects those
 * pipes outward. The drawing overrides paint existing pipes unshaded on the zone, road, ground and
 * marked-building layers, so the network stays visible under the tool.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.WaterPipeMarker;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

import java.util.ArrayList;
import java.util.List;

public class PipeTool extends TwoModesTool {
    /**
     * Refilled by every build and read later by the yes answer of askForConnection, so it holds
     * the ends found by the most recent build.
     */
    private List<ConnectionCandidate> connectionCandidates = new ArrayList<>();

    private PipeDraft draft;

    /**
     * Written by each isValid call, including the calls made while drawing, and spent by build.
     */
    private long price;

    public PipeTool(PipeDraft draft) {
        this.draft = draft;
        setMarker(new WaterPipeMarker());
        setHasToBeLine(true);
        drawUnderground = true;
    }

    @Override
    protected void build(int sx, int sy, int tx, int ty) {
        // Clearing first keeps the ends of an earlier build from being offered again.
        connectionCandidates.clear();

        getBudget().spend(price, tx, ty);
        modifier.build(draft, sx, sy, tx, ty);

        // Collect end pieces at the map border that could connect outward
        if (sx != tx || sy != ty) {
            // The segment is a line, so its differential gives one direction: the start end looks
            // outward opposite to it, and the target end looks along it.
            int dir = Direction.fromDifferential(tx - sx, ty - sy);
            addCandidate(sx, sy, Direction.opposite(dir));
            addCandidate(tx, ty, dir);
        }

        playSound(Resources.SOUND_BUILD_WATER, tx, ty);

        issueMovement();

        if (!connectionCandidates.isEmpty()) {
            askForConnection();
        }
    }

    /**
     * Does nothing without a question listener. A yes takes each pipe out of the city's pipe
     * collection, sets its connection and adds it back, so the collection holds the pipe again
     * after the change. A no leaves everything as built.
     */
    private void askForConnection() {
        if (questionListener != null)
            questionListener.ask(Resources.ICON_CITY, 1093, 491, new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCandidate cc : connectionCandidates) {
                        city.getPipes().remove(cc.pipe);
                        cc.pipe.setConnection(cc.dir);
                        city.getPipes().add(cc.pipe);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Nothing
                }
            });
    }

    /**
     * A tile qualifies only if it has a pipe, city.isValid rejects the neighbour in dir, and dir
     * is not yet among the pipe's connections. Example: for a pipe at x = 0 whose dir has a
     * differenceX of -1, the neighbour x = -1 is checked, and if it is rejected the pipe is kept
     * unless it is already connected that way.
     */
    private void addCandidate(int x, int y, int dir) {
        Tile tile = city.getTile(x, y);
        Pipe pipe = tile.pipe;
        if (pipe != null && !city.isValid(x + Direction.differenceX(dir), y + Direction.differenceY(dir))
                && !Direction.isIn(dir, pipe.getConnectionDir())) {
            ConnectionCandidate cc = new ConnectionCandidate();
            cc.pipe = pipe;
            cc.dir = dir;
            connectionCandidates.add(cc);
        }
    }

    @Override
    public void drawOnTop(int x, int y, Tile tile, Drawer d) {
        // In mode 1 a start tile is selected and gets the start mark. Each tile that forms a valid
        // segment with it gets an overlay: variant +3 where the modifier already reports a pipe,
        // and +1 elsewhere. dist is the Chebyshev distance, so start (2,5) and tile (6,5) give 4.
        // The isValid call here also overwrites price.
        switch (mode) {
            case 1:
                if (x == selectedX && y == selectedY) {
                    d.draw(Resources.IMAGE_WORLD, 0.0F, 0.0F, Resources.FRAME_TOOLMARK + 16);
                } else if (isValid(selectedX, selectedY, x, y)) {
                    int dist = Math.max(Math.abs(selectedX - x), Math.abs(selectedY - y));
                    if (modifier.isPipe(x, y))
                        drawOverlay(d, tile, x, y, Resources.FRAME_TOOLMARK + 16 + 3, dist);
                    else
                        drawOverlay(d, tile, x, y, Resources.FRAME_TOOLMARK + 16 + 1, dist);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void drawZone(int x, int y, Tile tile, Drawer d) {
        // A pipe tile draws its pipe in white with shading off, and the shading flag is restored
        // afterwards so later tiles keep the caller's setting.
        Pipe pipe = tile.pipe;
        if (pipe != null) {
            d.engine.setColor(Colors.WHITE);
            boolean shading = d.useShading;
            d.useShading = false;
            pipe.draw(d);
            d.useShading = shading;
        } else
            super.drawZone(x, y, tile, d);
    }

    @Override
    public void drawRoad(int x, int y, Tile tile, Drawer d, int level) {
        Pipe pipe = tile.pipe;
        // Only a level 0 road gives way to the pipe; other levels draw as usual.
        if (pipe != null && level == 0) {
            boolean shading = d.useShading;
            d.useShading = false;
            pipe.draw(d);
            d.useShading = shading;
        } else
            super.drawRoad(x, y, tile, d, level);
    }

    @Override
    public void drawGround(int x, int y, Tile tile, Drawer d) {
        Pipe pipe = tile.pipe;
        if (pipe != null) {
            // Water ground borders are drawn before the pipe, so the pipe lies over them.
            drawWaterGroundBorders(x, y, tile, d);

            boolean shading = d.useShading;
            d.useShading = false;
            pipe.draw(d);
            d.useShading = shading;
        } else
            super.drawGround(x, y, tile, d);
    }

    @Override
    public void drawBuilding(int x, int y, Tile tile, Drawer d) {
        Building b = tile.building;
        // For a marked building, each tile of its footprint is drawn as a zone, so pipes under it
        // show before the super call draws the building. The loop walks the footprint in rotated
        // coordinates from the last row to the first, maps each tile back to original coordinates
        // to fetch it, and shifts drawing onto it. The color is saved first because drawZone sets
        // it to white.
        if (getMarker().markBuilding(tile, x, y)) {
            Engine engine = d.engine;
            int red = engine.getRed();
            int green = engine.getGreen();
            int blue = engine.getBlue();

            int rx = city.originalToRotatedX(x, y);
            int ry = city.originalToRotatedY(x, y);
            for (int iy = b.getHeight() - 1; iy >= 0; iy--) {// Draw each tile of the building
                for (int ix = 0; ix < b.getWidth(); ix++) {
                    int ox = city.rotatedToOriginalX(ix + rx, iy + ry);
                    int oy = city.rotatedToOriginalY(ix + rx, iy + ry);
                    Tile localTile = city.getTile(ox, oy);
                    d.addShiftToTile(ix, iy);
                    drawZone(x + ix, y + iy, localTile, d);
                    d.resetShift();
                }
            }
            engine.setColor(red, green, blue);
        }
        super.drawBuilding(x, y, tile, d);
    }

    @Override
    protected boolean isValid(int x, int y) {
        price = modifier.getPrice(draft, x, y, x, y);
        return modifier.isBuildable(draft, x, y, x, y) && getBudget().canSpend(price);
    }

    @Override
    protected boolean isValid(int sx, int sy, int tx, int ty) {
        price = modifier.getPrice(draft, sx, sy, tx, ty);
        // Unlike the one-tile check, this rejects a segment whose start and target are the same
        // tile.
        return modifier.isBuildable(draft, sx, sy, tx, ty) && (sx != tx || sy != ty) && getBudget().canSpend(price);
    }

    @Override
    protected void drawMarkerOverlay(int x, int y, Tile t, Drawer d) {
        // Pipe tiles get no marker overlay.
        if (t.pipe == null)
            super.drawMarkerOverlay(x, y, t, d);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_WATER;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(draft);
    }

    /**
     * An end pipe and the outward direction to add to its connection.
     */
    private static class ConnectionCandidate {
        Pipe pipe;
        int dir;
    }
}
