/*
 * Lets the player build a bus route for one stage of the bus idle game by clicking bus stops in
 * order, and draws that route on the map. A click near a suitable stop starts a background path
 * search from the last stop, or from the game's building when the route is empty. update() polls
 * the shared pending fields, and it appends the stop only if a path was found. update() also keeps
 * calculatedPaths at one tile set per segment, including the return leg from the last stop back to
 * the building, and starts a search to refill the first empty entry. drawRoad() reads the game's
 * paths and this cache to mark stops and route tiles.
 */
package info.zenromex.theotown.tools;

import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Pathfinding;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Way;
import info.zenromex.theotown.minigame.BusIdleGame;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.BuildToolMarker;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.List;

public class BusRouteTool extends BuildTool {

    private BusIdleGame game;
    /**
     * Index of the stage whose stop list in game this tool edits; every game call here passes it.
     */
    private int stage;
    /**
     * Set from the moment a background search starts until update() consumes its result, so clicks
     * and cache refills never run two searches on the shared pathfinding at once.
     */
    private boolean pendingPathCalculation;

    /**
     * Helper field for status of the computation.
     */
    private boolean pendingCalculationDone;

    /**
     * Path between the last node and the pending new node.
     */
    private Way pendingResult;
    /**
     * Coordinate of the clicked target stop, or -1 when the search refills a cache segment; in
     * that case pendingY holds the segment index instead of a coordinate.
     */
    private int pendingX;
    private int pendingY;
    private int pendingLevel;

    /**
     * Temporary list to determine the active stages of a road tile without
     * garbage.
     */
    private IntList tmpActiveStages = new IntList();

    /**
     * Cache of the tiles covered by each path segment, keyed by their packed
     * level and position. A null entry means that it is not calculated yet.
     */
    private List<IntIntMap> calculatedPaths = new ArrayList<>();

    /**
     * If the user deleted a node of the path while an A*-calculation is still
     * running.
     */
    private boolean abortPending;

    /**
     * Shared by click searches and cache refills, and created anew in bind() for the bound city.
     */
    Pathfinding pathfinding;

    private Runnable onFinish;

    public BusRouteTool(BusIdleGame game, final int stage, Runnable onFinish) {
        this.game = game;
        this.stage = stage;
        this.onFinish = onFinish;
        // Clears the whole route and cache; abortPending makes update() drop the result of any
        // search still running.
        actions.add(new ToolAction() {
            @Override
            public String getId() {
                return "cmdRemoveRoute";
            };

            @Override
            public void onClick() {
                game.clearPath(stage);
                calculatedPaths.clear();
                abortPending = true;
            }

            @Override
            public boolean isVisible() {
                return game.getPathLength(stage) > 0;
            }

            @Override
            public int getIcon() {
                return Resources.ICON_REMOVE;
            }
        });
        actions.add(new ToolAction() {
            @Override
            public int getIcon() {
                return Resources.ICON_BACKWARD;
            }

            @Override
            public void onClick() {
                // Removes the last stop. The cache holds length+1 segments, so with stops A,B,C it
                // is [building→A, A→B, B→C, C→building]; after removal it becomes [building→A,
                // A→B, null], and the null slot is refilled as B→building.
                int len = game.getPathLength(stage) - 1;
                game.removeFromPath(stage, len);
                calculatedPaths.remove(calculatedPaths.size() - 1);
                calculatedPaths.set(calculatedPaths.size() - 1, null);
                abortPending = true;
            }

            @Override
            public boolean isVisible() {
                return game.getPathLength(stage) > 0;
            }

            @Override
            public String getId() {
                return "cmdRouteRemoveLast";
            };
        });
        actions.add(new ToolAction() {
            @Override
            public int getIcon() {
                return Resources.ICON_OK;
            }

            @Override
            public String getId() {
                return "cmdRouteOk";
            }

            @Override
            public void onClick() {
                // Switches the city back to its default tool before running the caller's callback.
                city.applyComponent(city.getDefaultTool());
                onFinish.run();
            }

            @Override
            public boolean isVisible() {
                // A route needs at least two stops before it can be confirmed.
                return game.getPathLength(stage) >= 2;
            }
        });
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        pathfinding = new Pathfinding(city);
        // The traffic factor is zeroed before any search runs.
        pathfinding.setTrafficFactor(0);
        setMarker(new BuildToolMarker() {
            @Override
            public Color getColor() {
                return Colors.BLACK;
            }

            @Override
            public boolean useOverlay(Tile tile, int x, int y) {
                // Tiles without a ground-level road get the full black overlay; buildings are
                // ignored and never marked.
                return tile.getRoad(0) == null;
            }

            @Override
            public float overlayAlpha(Tile tile, int x, int y) {
                return 1;
            }

            @Override
            public float overlayTempAlpha(Tile tile, int x, int y) {
                return 1;
            }

            @Override
            public float getIntensity(Tile tile, int x, int y) {
                return 1;
            }

            @Override
            public float getTempIntensity(Tile tile, int x, int y) {
                return 1;
            }

            @Override
            public boolean ignoreBuilding(Tile tile, int x, int y) {
                return true;
            }

            @Override
            public boolean markBuilding(Tile tile, int x, int y) {
                return false;
            }

            @Override
            public float getBuildingIntensity(Tile tile, int x, int y) {
                return 0;
            }

            @Override
            public int getIcon() {
                return 0;
            }

            @Override
            public String getTag() {
                return "route bus marker";
            }
        });
    }

    /**
     * Returns the bus stop of the highest road level on the tile that has one, or null for off-map
     * coordinates or tiles without a stop.
     */
    private BusStop getBusStop(int x, int y) {
        if (!city.isValid(x, y))
            return null;
        Tile tile = city.getTile(x, y);
        BusStop busStop = null;
        // Scans levels 16 down to 0 and stops at the first road that carries a bus stop.
        for (int i = 16; i >= 0 && busStop == null; i--) {
            Road road = tile.getRoad(i);
            if (road != null)
                busStop = road.getBusStop();
        }
        return busStop;
    }

    /**
     * Lets a click hit a stop even when it is one tile off: the tile itself, then the four
     * directions 1, 2, 4 and 8, then the diagonals.
     */
    private BusStop getNearBusStop(int x, int y) {
        BusStop busStop = getBusStop(x, y);
        for (int dir = 1; dir <= 8 && busStop == null; dir *= 2) {
            busStop = getBusStop(x + Direction.differenceX(dir),
                    y + Direction.differenceY(dir));
        }
        // Diagonal neighbours, combining each direction with the next one
        for (int dir = 1; dir <= 8 && busStop == null; dir *= 2) {
            // Direction 2 gives 2+4=6, and direction 8 wraps to 8+1=9, so the diagonals checked
            // are 3, 6, 12 and 9.
            int diagonal = dir < 8 ? dir + 2 * dir : dir + 1;
            busStop = getBusStop(x + Direction.differenceX(diagonal),
                    y + Direction.differenceY(diagonal));
        }
        return busStop;
    }

    private boolean isValidBusStop(BusStop busStop) {
        // Only stop drafts that induce passenger bus influence can join a route.
        return busStop.getDraft().influenceInduceVector[InfluenceType.PASSENGER_BUS.ordinal()] > 0;
    }

    /**
     * Starts the search for a new stop; the stop is only added later, in update(), once a path is
     * known to exist.
     */
    @Override
    public void onClick(int x, int y, Tile tile, float pixelX, float pixelY,
                        int mouseX, int mouseY) {
        BusStop busStop = getNearBusStop(x, y);
        if (busStop == null || !isValidBusStop(busStop))
            return;
        // A stop already on this stage's route is ignored, so a route never lists the same stop
        // twice.
        if (game.pathContains(stage, busStop.getX(), busStop.getY(),
                busStop.level) >= 0)
            return;
        // Clicks made while a search is running are dropped rather than queued.
        if (pendingPathCalculation)
            return;
        pendingPathCalculation = true;
        pendingCalculationDone = false;
        pendingResult = null;
        pendingX = busStop.getX();
        pendingY = busStop.getY();
        pendingLevel = busStop.level;
        abortPending = false;
        // Road flags come from the stage's car, so the search follows only roads that car can use.
        pathfinding.setRoadFlags(game.getStageCar(stage).flags);
        int length = game.getPathLength(stage);
        // With an empty route, getArea(-1) yields the building, so the first stop must be
        // reachable from it.
        MapArea start = getArea(length - 1);
        pathfinding.addStart(start);
        MapArea target = new MapArea();
        target.add(pendingX, pendingY, pendingLevel);
        pathfinding.addTarget(target);

        // The search runs off the caller's thread with a limit of 1000; the thread only writes the
        // result and the done flag, and update() acts on them.
        new Thread() {
            @Override
            public void run() {
                pathfinding.calculate(1000);
                if (pathfinding.hasResult())
                    pendingResult = pathfinding.getResult();
                pendingCalculationDone = true;
            };
        }.start();
    }

    /**
     * Converts a found Way into the set of packed (level, tile) keys it passes through, which
     * drawRoad() uses for lookups.
     */
    private IntIntMap buildWaySet(Way way) {
        IntIntMap set = new IntIntMap();
        int x = way.getStartX();
        int y = way.getStartY();
        int level = way.getStartLevel();
        set.put(pack(level, x, y), 0);
        int lastDir = way.getDir(0);
        for (int i = 0; i < way.size(); i++) {
            int dir = way.getDir(i);
            int lastX = x, lastY = y;
            x += Direction.differenceX(dir);
            y += Direction.differenceY(dir);
            // Way steps move in half-tile units, so x/2 and y/2 give the tile; the level is
            // adjusted only when a step enters a new tile.
            boolean tileChanged = x / 2 != lastX / 2 || y / 2 != lastY / 2;
            if (tileChanged) {
                Road lastRoad = city.getTile(lastX / 2, lastY / 2).getRoad(
                        level);
                // Leaving a ramp whose dLevel matches the direction of travel means the path
                // climbed one level.
                if (lastRoad != null && lastRoad.dLevel == lastDir)
                    level += 1;
                Road newRoad = city.getTile(x / 2, y / 2).getRoad(level);
                // If the new tile has no road at the current level, the path went down a level; it
                // never drops below 0.
                if (newRoad == null && level > 0)
                    level -= 1;
            }
            set.put(pack(level, x / 2, y / 2), 0);
            lastDir = dir;
        }
        return set;
    }

    /**
     * Packs the level into bits 28 and up, x into bits 14 to 27 and y into bits 0 to 13; for
     * example level 1, x 3, y 5 gives 268435456+49152+5 = 268484613. Coordinates must stay below
     * 16384 to avoid overlapping bits.
     */
    private int pack(int lvl, int x, int y) {
        return (lvl << 28) | (x << 14) | y;
    }

    /**
     * Consumes a finished search, then makes sure the cache is complete, starting at most one
     * refill search per call.
     */
    @Override
    public void update() {
        if (pendingPathCalculation && pendingCalculationDone) {
            if (!abortPending) {
                // A click search (pendingX >= 0) that found a path appends the stop to the route.
                if (pendingResult != null && pendingX >= 0) {
                    // The old last slot, the return leg from the previous last stop, is no longer
                    // valid once a stop follows it, so it is cleared for recalculation.
                    if (calculatedPaths.size() == game.getPathLength(stage) + 1)
                        calculatedPaths.set(game.getPathLength(stage), null);
                    game.addToPath(stage, pendingX, pendingY, pendingLevel);
                } else if (pendingResult != null
                        && pendingY < calculatedPaths.size()) {
                    calculatedPaths.set(pendingY, buildWaySet(pendingResult));
                }
            }
            // Flags are reset even when the result was aborted or empty, so the next click or
            // refill can start.
            abortPending = false;
            pendingPathCalculation = false;
            pendingCalculationDone = false;
        }

        // Check for cache anomalies
        while (calculatedPaths.size() <= game.getPathLength(stage))
            calculatedPaths.add(null);

        // Finds the first segment still lacking a tile set; segments are refilled one at a time,
        // lowest index first.
        int missingPart = -1;
        for (int i = 0; i < calculatedPaths.size(); i++)
            if (calculatedPaths.get(i) == null) {
                missingPart = i;
                break;
            }

        if (!pendingPathCalculation && missingPart >= 0
                && game.getPathLength(stage) > 0) {
            pendingPathCalculation = true;
            pendingCalculationDone = false;
            abortPending = false;
            pendingResult = null;
            pendingX = -1;
            // pendingX of -1 marks this as a refill; pendingY carries the segment index, not a
            // coordinate.
            pendingY = missingPart;
            pathfinding.setRoadFlags(game.getStageCar(stage).flags);
            // Segment i runs from node i-1 to node i; index 0 starts at the building and index
            // length ends there, because getArea() maps out-of-range indexes to the building.
            MapArea start = getArea(missingPart - 1);
            pathfinding.addStart(start);
            MapArea target = getArea(missingPart);
            pathfinding.addTarget(target);
            new Thread() {
                @Override
                public void run() {
                    pathfinding.calculate(1000);
                    if (pathfinding.hasResult())
                        pendingResult = pathfinding.getResult();
                    pendingCalculationDone = true;
                };
            }.start();
        }
    }

    /**
     * Builds a one-cell area for route node i, or the building's area, placed at its ground's base
     * terrain height, when i is outside the route.
     */
    private MapArea getArea(int i) {
        MapArea area = new MapArea();
        if (i >= 0 && i < game.getPathLength(stage))
            area.add(game.getPathX(stage, i), game.getPathY(stage, i),
                    game.getPathLevel(stage, i));
        else {
            Building building = game.getBuilding();
            area.add(building,
                    city.getTile(building.getX(), building.getY()).ground.getBaseTerrainHeight(),
                    false);
        }
        return area;
    }

    /**
     * Stops get highlight and numbering marks; plain road tiles get one-way arrows and marks for
     * each cached segment that covers them.
     */
    @Override
    public void drawRoad(int x, int y, Tile tile, Drawer drawer, int level) {
        super.drawRoad(x, y, tile, drawer, level);
        Engine engine = drawer.engine;
        engine.setTransparency(255);
        BusStop busStop = getBusStop(x, y);
        if (busStop != null && isValidBusStop(busStop)) {
            // Collects every stage whose route includes this stop into a reused list, so drawing
            // allocates nothing.
            tmpActiveStages.clear();
            for (int i = 0; i < game.countStages(); i++) {
                if (game.pathContains(i, x, y, level) >= 0)
                    tmpActiveStages.add(i);
            }
            int index = game.pathContains(stage, x, y, level);
            if (index >= 0)
                engine.setColor(game.getStageColor(stage));
            // Pulses between 0.6 and 1.0 of full opacity (153 to 255) over 4000 ms; the x and y
            // terms shift the phase for each tile so stops do not pulse in step.
            engine.setTransparency((int) (255 * (0.8f + 0.2f * Math
                    .sin((TimeUtils.millis() + 37481 * x + 347397 * y) % 4000
                            / 4000f * 2f * Math.PI))));
            drawer.draw(Resources.IMAGE_WORLD, 0, 0,
                    TILE_HIGHLIGHT.frames[0]);
            engine.setColor(Colors.WHITE);
            engine.setTransparency(255);
            // Stops on this route show their 1-based position, with a different mark for the last
            // stop.
            if (index >= 0) {
                if (index < game.getPathLength(stage) - 1)
                    drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK
                            + 16 + 7); // bus stop
                                                                          // (intermediate)
                else
                    drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK
                            + 16 + 8); // bus stop
                                                                          // (end)
                Image font = Resources.skin.fontBig;
                // The number is lifted 2 units per active stage, scaled, so it clears the stacked
                // stage marks below.
                Drawing.drawOutlinedText(index + 1 + "",
                        drawer.x + 16 * drawer.scaleX, drawer.y - 2
                                * tmpActiveStages.size() * drawer.scaleY, font,
                        Colors.BLACK, engine, 0.5f, 1.0f);
            } else if (pendingPathCalculation && x == pendingX
                    && y == pendingY) {
                drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK
                        + 16 + 10);
            } else
                drawer.draw(Resources.IMAGE_WORLD, 0, 0, Resources.FRAME_TOOLMARK
                        + 16 + 1); // bus stop
            // One colored mark per stage using this stop, each drawn 2 units higher than the last.
            for (int i = 0; i < tmpActiveStages.size(); i++) {
                engine.setColor(game.getStageColor(tmpActiveStages.get(i)));
                drawer.draw(Resources.IMAGE_WORLD, 0, -2 * i, Resources.FRAME_TOOLMARK
                        + 16 + 11);
            }
            engine.setColor(Colors.WHITE);
        } else {
            Road road = tile.getRoad(level);
            if (road != null) {
                RoadDraft draft = road.draft;
                // Only flat one-way roads get an arrow; adding 4 before the modulo keeps the
                // result non-negative, e.g. frame 32 at rotation 3 gives (2+4-3)%4 = 3.
                if (draft.oneWay && road.dLevel == 0)
                    drawer.draw(
                            Resources.IMAGE_WORLD,
                            0,
                            -road.level * draft.bridgeHeight,
                            Resources.FRAME_TOOLMARK
                                    + 12
                                    + 16
                                    + (road.getFrame() / 16 + 4 - drawer.rotation)
                                    % 4);
                // Same key layout as buildWaySet(), so a tile is marked once for each cached
                // segment that passes through it.
                int key = pack(level, x, y);
                for (int i = 0; i < calculatedPaths.size(); i++) {
                    IntIntMap set = calculatedPaths.get(i);
                    if (set != null && set.containsKey(key)) {
                        // Ramps get an extra half bridge height so the mark sits midway up the
                        // slope.
                        int rampOffset = road.dLevel != 0 ? road.draft.bridgeHeight / 2
                                : 0;
                        engine.setColor(game.getStageColor(stage));
                        drawer.draw(Resources.IMAGE_WORLD, 0, -(level * road.draft.bridgeHeight + rampOffset),
                                Resources.FRAME_TOOLMARK + 16 + 11);
                        engine.setColor(Colors.WHITE);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        // Name comes from the translator by numeric key.
        return city.getTranslator().translate(1671);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_BUS_TRANSPORT;
    }
}
