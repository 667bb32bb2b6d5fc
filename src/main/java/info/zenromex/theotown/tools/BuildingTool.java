/*
 * Lets the player preview, position and place a building draft on the city map. update() turns the
 * view centre plus a drag offset into a top-left anchor (ix, iy), moves it to a buildable
 * neighbour if needed, and sets price and the two buildability flags. The draw methods then read
 * those fields to paint a tinted preview, footprint marks and a zone-radius ring. onBuild sends
 * placement either through an optional PostponedCharger or straight into finallyBuild, which may
 * ask for missing money, then places the zone, water mask, building, optional rails or roads and
 * edge pipes. The low two bits of frame act as a rotation choice that is combined with the map
 * rotation.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.soundsource.BuildingSoundSource;
import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Composition;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.modifier.ZoneBuilder;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.ScreenRect;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.List;

/**
 * Fields are shared state: update() writes the anchor, price and flags; the draw, click and build
 * methods read them. bind(city) must run before update(), because update() uses zoneBuilder.
 */
public class BuildingTool extends BuildTool implements FrameCollectionTool {

    protected BuildingDraft draft;
    /**
     * Index into draft.frames; -1 is kept only for random-frame drafts. Values modulo 4 are also
     * read as the chosen rotation.
     */
    protected int frame;
    /**
     * Top-left footprint tile in original (unrotated) map coordinates, recomputed by update().
     */
    protected int ix, iy;
    /**
     * Set by update() to the right-most tile of the top row, (ix + width - 1, iy).
     */
    protected int sx, sy;
    /**
     * Cost at the current anchor from getPrice(), including any zone; it is the amount spent in
     * finallyBuild.
     */
    protected long price;
    /**
     * After update(), true only when the spot is valid and affordable; it is never true together
     * with notBuildableBecauseOfPrice.
     */
    protected boolean buildable;
    /**
     * True when the spot is valid but the budget cannot spend price; finallyBuild then asks for
     * money instead of refusing.
     */
    protected boolean notBuildableBecauseOfPrice;
    /**
     * Map rotation copied from the Drawer on each draw(); later update() and drawOnTop calls use
     * it.
     */
    protected int rotation;
    /**
     * Screen-pixel offset of the anchor from the view centre; move() adds to it and mouseMove()
     * overwrites it.
     */
    protected float absOffsetX, absOffsetY;
    protected ZoneBuilder zoneBuilder;
    /**
     * When set, onBuild hands the build step to this charger instead of building at once.
     */
    private PostponedCharger postponedCharger;

    /**
     * -1 asks for a random frame; the other constructor turns it into 0 unless the draft uses
     * random frames.
     */
    public BuildingTool(BuildingDraft draft) {
        this(draft, -1);
    }

    public BuildingTool(BuildingDraft draft, int frame) {
        super();

        this.draft = draft;
        // Only random-frame drafts may keep a negative frame, which makes hasFrames() false and
        // hides frame cycling.
        if (draft != null && !draft.randomFrame)
            frame = Math.max(frame, 0);
        this.frame = frame;

        // The build button also shows when only money is missing, so pressing it can start the
        // money request in finallyBuild.
        actions.add(new ToolAction() {
            @Override
            public int getIcon() {
                return Resources.ICON_OK;
            }

            @Override
            public String getId() {
                return "cmdBuildTool";
            }

            @Override
            public void onClick() {
                onBuild();
            }

            @Override
            public boolean isVisible() {
                return BuildingTool.this.draft != null && (buildable || notBuildableBecauseOfPrice);
            }
        });
        // Next and previous buttons appear only when hasFrames() allows cycling.
        actions.add(new ToolAction() {
            @Override
            public int getIcon() {
                return Resources.ICON_NEXT;
            }

            @Override
            public String getId() {
                return "cmdNext";
            }

            @Override
            public void onClick() {
                nextFrame();
            }

            @Override
            public boolean isVisible() {
                return hasFrames();
            }
        });
        actions.add(new ToolAction() {
            @Override
            public int getIcon() {
                return Resources.ICON_PREVIOUS;
            }

            @Override
            public String getId() {
                return "cmdPrev";
            }

            @Override
            public void onClick() {
                prevFrame();
            }

            @Override
            public boolean isVisible() {
                return hasFrames();
            }
        });
    }

    public void setPostponedCharger(PostponedCharger postponedCharger) {
        this.postponedCharger = postponedCharger;
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        // A fresh ZoneBuilder per bound city; getPrice, isBuildable and finallyBuild all
        // reconfigure this one instance.
        zoneBuilder = new ZoneBuilder(city);
    }

    @Override
    public boolean ensureValidPosition() {
        return false;
    }

    @Override
    public boolean hasFrames() {
        // Cycling needs more than one frame, a draft that allows selection, and a non-random frame
        // (not -1).
        return draft != null && draft.frames.length > 1 && draft.selectableFrames && frame >= 0;
    }

    @Override
    public void nextFrame() {
        if (draft != null)
            frame = (frame + 1) % draft.frames.length;
    }

    @Override
    public void prevFrame() {
        if (draft != null)
            frame = (frame - 1 + draft.frames.length) % draft.frames.length;
    }

    /**
     * If called after update() this shows if the currently selected building
     * can be built or not.
     */
    public boolean isBuildable() {
        return buildable;
    }

    /**
     * This is the width of the building within the given rotation
     */
    private int getBuildingWidth(int rotation) {
        // Composition footprints change with rotation; plain drafts always use their fixed width.
        return draft.composition != null ? draft.composition.getWidth(rotation) : draft.width;
    }

    /**
     * This is the height of the building within the given rotation
     */
    private int getBuildingHeight(int rotation) {
        return draft.composition != null ? draft.composition.getHeight(rotation) : draft.height;
    }

    @Override
    public void draw(int x, int y, Tile tile, Drawer d) {
        this.rotation = d.rotation;
        // Inverse of the frame's rotation: frame 0 gives 0, frame 1 gives 3, frame 2 gives 2,
        // frame 3 gives 1.
        int visualRotation = (-(frame % 4) + 4) % 4;
        // Frame rotation plus map rotation, e.g. frame 1 at map rotation 2 gives 3. This sets the
        // footprint size used for the marks.
        int effectiveRotation = (frame + rotation) % 4;
        boolean shading = d.useShading;

        super.draw(x, y, tile, d);
        if (draft != null) {
            int width = getBuildingWidth(effectiveRotation);
            int height = getBuildingHeight(effectiveRotation);

            // Shading is turned off for the preview and restored from the saved value at the end
            // of the method.
            d.useShading = false;

            // Marks each tile inside the footprint.
            if (x >= ix && y >= iy && x < ix + width && y < iy + height) {
                drawTileOverlayFrame(d, tile, Resources.FRAME_TOOLMARK + 17);
            }

            int visualWidth = getBuildingWidth(visualRotation);
            // The whole preview is drawn once, from the tile Building.isPivot selects. It is
            // shifted back by visualWidth - 1 tiles and lifted 12 pixels per terrain level.
            if (Building.isPivot(x, y, rotation, draft, effectiveRotation, ix, iy, visualWidth - 1, 0)) {
                d.addShiftToTile(1 - visualWidth, 0);
                d.addShift(0, -getMaxTerrainHeight(draft, ix, iy, visualRotation) * 12);
                if (draft.composition == null) {
                    drawBuilding(draft, x, y, tile, d, frame);
                } else {
                    Image img = Resources.IMAGE_WORLD;
                    // listXY returns flat (dx, dy) pairs; each cell is drawn under its own visual
                    // shift, which is undone after the cell.
                    int[] xy = draft.composition.listXY(visualRotation);
                    for (int i = 0; i < xy.length; i += 2) {
                        int dx = xy[i];
                        int dy = xy[i + 1];
                        int vx = draft.composition.toVisualX(dx, dy, visualRotation);
                        int vy = draft.composition.toVisualY(dx, dy, visualRotation);

                        // Same 1 - visualWidth correction as the pivot shift, so cell tiles line
                        // up with the shifted drawing.
                        int _x = x + dx + 1 - visualWidth;
                        int _y = y + dy;
                        if (city.isValid(_x, _y)) {
                            Tile _tile = city.getTile(_x, _y);
                            d.addShiftToTile(vx, vy);
                            Composition.Building b = draft.composition.getBuilding(dx, dy);

                            if (b != null) {
                                // Rotation-aware sub-buildings add the preview rotation to their
                                // own frame, e.g. preview frame 1, b.frame 2, 4 frames gives 3.
                                // Other sub-buildings keep b.frame.
                                int bframe = b.draft.rotationAware ? (frame % 4 + b.frame) % b.draft.frames.length : b.frame;
                                if (Building.isPivot(dx, dy, rotation, b.draft, b.draft.rotationAware ? bframe % 4 : 0, b.x, b.y, 0, 0)) {
                                    drawBuilding(b.draft, _x, _y, _tile, d, bframe);
                                }
                            } else {
                                if (draft.composition.hasRoad(dx, dy)) {
                                    int minLevel = draft.composition.getMinRoadLevel(dx, dy);
                                    int maxLevel = draft.composition.getMaxRoadLevel(dx, dy);
                                    // Each road level is drawn 12 pixels higher per level; the
                                    // lift is removed again after that level.
                                    for (int level = minLevel; level <= maxLevel; level++) {
                                        Composition.Road road = draft.composition.getRoad(dx, dy, level);
                                        if (road != null) {
                                            setBuildingPreviewColor(d.engine);
                                            int align = draft.composition.getRoadAlignment(dx, dy);
                                            align = Direction.rotateCW(align, visualRotation);
                                            d.addShift(0, -level * 12);
                                            int upDir = draft.composition.getRoadUpDir(dx, dy, level);
                                            // upDir 0 is a flat road drawn with the alignment
                                            // frame; otherwise a bridge frame is chosen by slope
                                            // direction.
                                            if (upDir == 0) {
                                                d.draw(img, 0, 0, road.draft.frames[align]);
                                                Composition.RoadDecoration deco = draft.composition.getRoadDecoration(dx, dy);
                                                if (deco != null) {
                                                    drawAnimationSpots(d, deco.draft.animationSpots,
                                                            deco.draft.animationSpotIndices, deco.draft.animationFGSpots,
                                                            deco.draft.animationFGSpotIndices, align, 0, false);
                                                }
                                            } else {
                                                // Rising parts use road.dir and falling parts the
                                                // opposite direction; the result is rotated into
                                                // view before indexing bridgeFrames.
                                                int dLevel = upDir > 0 ? road.dir : upDir < 0 ? Direction.opposite(road.dir) : 0;
                                                int rotatedFrame = Direction.rotateCW(dLevel, visualRotation);
                                                int f = road.draft.bridgeFrames[Direction.toIndex(rotatedFrame)];
                                                // On level 0, drafts with at least 16 bridge frames
                                                // per bridge first draw the frame 12 entries further
                                                // on, beneath the main frame.
                                                if (level == 0 && road.draft.framesPerBridge >= 16) {
                                                    int bf = road.draft.bridgeFrames[Direction.toIndex(rotatedFrame) + 12];
                                                    d.draw(img, 0, 0, bf);
                                                }
                                                d.draw(img, 0, 0, f);
                                            }
                                            d.engine.setColor(Colors.WHITE);
                                            d.addShift(0, level * 12);
                                        }
                                    }
                                }

                                Composition.Tree tree = draft.composition.getTree(dx, dy);
                                if (tree != null) {
                                    setBuildingPreviewColor(d.engine);
                                    // Trees store a variant; each variant owns framesPerTree
                                    // frames, so the first frame is variant * framesPerTree.
                                    d.draw(img, 0, 0, tree.draft.frames[tree.frame * tree.draft.framesPerTree]);
                                    d.engine.setColor(Colors.WHITE);
                                }
                            }
                            d.addShiftToTile(-vx, -vy);
                        }
                    }
                }
                // Clears the tile shift and terrain lift added for this pivot.
                d.resetShift();
            }
        }

        d.useShading = shading;
    }

    /**
     * Slope-supporting drafts use the anchor tile's average height. Others use the highest terrain
     * level under the whole footprint in the given rotation.
     */
    private float getMaxTerrainHeight(BuildingDraft buildingDraft, int x, int y, int visualRotaion) {
        if (buildingDraft.supportsSlope)
            return city.getTile(x, y).ground.getTerrainAverageHeight();
        if (buildingDraft.composition == null)
            return modifier.getMaxTerrainLevel(x, y, buildingDraft.width, buildingDraft.height);
        else
            return modifier.getMaxTerrainLevel(x, y, buildingDraft.composition.getWidth(visualRotaion), buildingDraft.composition.getHeight(visualRotaion));
    }

    /**
     * Green when buildable and red otherwise; yellow overrides both when money is the only
     * obstacle or the charger reports it cannot build.
     */
    private void setBuildingPreviewColor(Engine engine) {
        Color colorGreen = Colors.LIGHT_GREEN;
        Color colorYellow = Colors.YELLOW;
        Color colorRed = Colors.RED;
        engine.setColor(buildable ? colorGreen : colorRed);
        if (notBuildableBecauseOfPrice || (postponedCharger != null && !postponedCharger.canBeBuilt()))
            engine.setColor(colorYellow);
    }

    /**
     * Four black copies offset around the image form an outline; the tinted copy at (0, -1) sits
     * inside them. Offsets are halved by the other drawBuilding overload.
     */
    private void drawBuilding(BuildingDraft draft, int x, int y, Tile tile, Drawer d, int frame) {
        Engine engine = d.engine;

        // Draw the black shadow
        engine.setColor(Colors.BLACK);
        drawBuilding(d, draft, 0, 0, frame);
        drawBuilding(d, draft, 0, -2, frame);
        drawBuilding(d, draft, -1, -1, frame);
        drawBuilding(d, draft, 1, -1, frame);

        // Draw effective tile
        setBuildingPreviewColor(engine);
        drawBuilding(d, draft, 0, -1, frame);
        engine.setColor(Colors.WHITE);

        if (!Settings.buildingToolOld) {
            // Draw translucent indicator image
            engine.setTransparency(200);
            // Centres the marker over the footprint, e.g. width 3 gives 32 * 2 / 2 = 32 pixels.
            d.draw(Resources.IMAGE_WORLD, 32 * (draft.width - 1) / 2, 0, Resources.FRAME_TOOLMARK);
            engine.setTransparency(255);
        }
    }

    @Override
    public void drawOnTop(int x, int y, Tile t, Drawer d) {
        super.drawOnTop(x, y, t, d);
        // The zone ring is drawn only for drafts that place a zone with a positive radius, and
        // only when the setting is enabled.
        if (draft != null && draft.buildZone && draft.zone.radius > 0 && Settings.useZoneRadius) {
            int width = getBuildingWidth((rotation + frame) % 4);
            int height = getBuildingHeight((rotation + frame) % 4);
            // Chebyshev distance from the footprint rectangle, which is 0 or less inside it. For
            // example, a footprint at ix 10 with width 2 and x 14 gives 14 - 10 - 2 + 1 = 3.
            int distance = Math.max(
                    Math.max(ix - x, x - ix - width + 1),
                    Math.max(iy - y, y - iy - height + 1));

            // Only tiles exactly at the radius are drawn, forming a square ring.
            if (distance == draft.zone.radius) {
                Engine engine = d.engine;
                // Alternating colors along the zone radius border
                engine.setColor((x + y) % 2 == 0 ? Colors.WHITE : Colors.LIGHT_GRAY);
                drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16 + 10);
                engine.setColor(Colors.WHITE);
            }
        }
    }

    protected void drawBuilding(Drawer d, BuildingDraft draft, float x, float y, int frame) {
        // Offsets are halved, so the shadow offsets of ±1 and -2 become half and whole pixels.
        x /= 2;
        y /= 2;
        // A random frame (-1) is drawn as frame 0.
        frame = Math.max(0, frame);
        // The shift covers the image and its animations and is removed afterwards, so callers'
        // shifts stay balanced.
        d.addShift(x, y);
        d.draw(Resources.IMAGE_WORLD, x, y, draft.frames[Math.max(frame, 0)]);
        if (draft.animationSpots != null)
            Drawing.drawAnimations(d, draft.animationSpots, draft.animationSpotIndices, frame, frame, 0, 0, false);
        if (draft.animationFGSpots != null)
            Drawing.drawAnimations(d, draft.animationFGSpots, draft.animationFGSpotIndices, frame, frame, 0, 0, false);
        d.addShift(-x, -y);
    }

    protected void drawAnimationSpots(Drawer d, List<AnimationSpot> animationSpots, int[][] animationSpotIndices, List<AnimationSpot> animationFGSpots,
            int[][] animationFGSpotIndices, int frame, int rotationFrame, boolean rotationAware) {
        Image img = Resources.IMAGE_WORLD;
        // A fixed time of 0 gives a still frame for the preview.
        int time = 0; // Simulate the time of 0 ms
        if (animationSpots != null) {
            // With no index table every spot is drawn; otherwise the row for frame lists which
            // spots belong to that frame.
            if (animationSpotIndices == null) {
                for (int i = 0; i < animationSpots.size(); i++) {
                    drawAnimationSpot(d, img, animationSpots.get(i), time, rotationFrame, rotationAware);
                }
            } else {
                int[] indices = animationSpotIndices[frame];
                for (int i = 0; i < indices.length; i++) {
                    drawAnimationSpot(d, img, animationSpots.get(indices[i]), time, rotationFrame, rotationAware);
                }
            }
        }

        if (animationFGSpots != null) {
            if (animationFGSpotIndices == null) {
                for (int i = 0; i < animationFGSpots.size(); i++) {
                    drawAnimationSpot(d, img, animationFGSpots.get(i), time, rotationFrame, rotationAware);
                }
            } else {
                int[] indices = animationFGSpotIndices[frame];
                for (int i = 0; i < indices.length; i++) {
                    drawAnimationSpot(d, img, animationFGSpots.get(indices[i]), time, rotationFrame, rotationAware);
                }
            }
        }
    }

    private void drawAnimationSpot(Drawer d, Image img, AnimationSpot spot, int time, int rotationFrame, boolean rotationAware) {
        // Only spots with no flags set are drawn.
        if (spot.flags == 0) {
            // With time 0 this always gives index 0.
            int spotFrame = Math.round(spot.draft.speed * time) % spot.draft.frames.length;
            if (spot.draft.rotationAware && rotationAware)
                spotFrame = spot.draft.frames.length / 4 * (frame % 4);
            d.draw(img, spot.x, spot.y, spot.draft.frames[spotFrame]);
        }
    }

    @Override
    public void drawBefore(Engine engine) {
        // drawBefore adds temporary influence over the footprint and drawAfter removes the same
        // amounts. Both depend on buildable, ix and iy being unchanged between the two calls.
        if (buildable && draft != null) {
            // Component 2 is the influence component
            DefaultInfluence inf = (DefaultInfluence) city.getComponent(2);

            if (draft.composition == null) {
                for (int x = ix; x < ix + draft.width; x++) {
                    for (int y = iy; y < iy + draft.height; y++) {
                        inf.addTempInfluence(draft.influenceInduceVector, x, y);
                    }
                }
            }
        }
    }

    @Override
    public void drawAfter(Engine engine) {
        if (buildable && draft != null) {
            DefaultInfluence inf = (DefaultInfluence) city.getComponent(2);

            if (draft.composition == null) {
                for (int x = ix; x < ix + draft.width; x++) {
                    for (int y = iy; y < iy + draft.height; y++) {
                        inf.removeTempInfluence(draft.influenceInduceVector, x, y);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // A click on or near the preview builds; a click elsewhere on a tile recentres the camera
        // there and clears the drag offset.
        if (isWithinBuilding(x, y, mx, my) && (buildable || notBuildableBecauseOfPrice)) {
            onBuild();
        } else if (t != null) {
            city.focus(px, py, city.getScale());
            absOffsetX = 0;
            absOffsetY = 0;
        }
    }

    /**
     * First checks, in tile space, whether the tile lies within one tile of the footprint. It
     * steps the tile one place diagonally in rotated space up to buildHeight / 2 times, so clicks
     * on the upper part of tall buildings still hit. It then falls back to a screen-pixel
     * rectangle test.
     */
    private boolean isWithinBuilding(int x, int y, int mx, int my) {
        IsoConverter iso = city.getIsoConverter();
        int visualRotation = (-(frame % 4) + 4) % 4;
        // Lowers the pointer by the terrain lift used when drawing, so the hit test matches the
        // raised preview.
        my -= getMaxTerrainHeight(draft, ix, iy, visualRotation) * 12 * iso.getAbsScaleY();
        int width = draft.width;
        int height = draft.height;
        if (draft.composition != null) {
            width = draft.composition.getWidth(visualRotation);
            height = draft.composition.getHeight(visualRotation);
        }
        // Runs buildHeight / 2 + 1 times, e.g. 3 steps for buildHeight 5.
        for (int i = 0; i <= draft.buildHeight / 2; i++) {
            int dx = x - ix;
            int dy = y - iy;
            // Bounds from -1 up to and including width and height give a one-tile margin on every
            // side.
            if (-1 <= dx && dx <= width && -1 <= dy && dy <= height)
                return true;
            int rx = city.originalToRotatedX(x, y);
            int ry = city.originalToRotatedY(x, y);

            rx++;
            ry--;

            x = city.rotatedToOriginalX(rx, ry);
            y = city.rotatedToOriginalY(rx, ry);
        }

        int rmx = city.originalToRotatedX(ix, iy);
        int rmy = city.originalToRotatedY(ix, iy);

        int _mx = iso.isoToAbsX(rmx, rmy);
        int _my = iso.isoToAbsY(rmx, rmy);
        // The rectangle is 32 * width scaled pixels wide and 8 * buildHeight scaled pixels tall,
        // above the anchor's screen point.
        return mx >= _mx && mx <= _mx + iso.getAbsScaleX() * 32 * width && my <= _my && my >= _my - 8 * draft.buildHeight * iso.getAbsScaleY();
    }

    /**
     * The mask is a row-major list of w * h booleans for the unrotated draft. Shorter or missing
     * masks are ignored. Each footprint cell reads its source entry through the effective
     * rotation.
     */
    private void ensureWaterMask(JSONArray mask) {
        int w = draft.width;
        int h = draft.height;

        if (mask == null || mask.length() < w * h)
            return;

        boolean[] waterMask = new boolean[w * h];

        for (int i = 0; i < waterMask.length; i++) {
            int x, y;
            int newX, newY;
            int accessIndex = i;
            int effectiveRot = (frame + rotation) % 4;

            if (effectiveRot > 0) {
                x = i % w;
                y = i / w;
                newX = x;
                newY = y;
                switch (effectiveRot) {
                    case 1:
                        // Example for rotation 1 with w 3: cell i 0 (x 0, y 0) reads index 2; cell
                        // i 4 (x 1, y 1) reads index 4.
                        newX = w - y - 1;
                        newY = x;
                        break;
                    case 2:
                        newX = w - x - 1;
                        newY = h - y - 1;
                        break;
                    case 3:
                        newX = y;
                        newY = h - x - 1;
                        break;
                    default:
                        break;
                }
                accessIndex = newX + newY * w;
            }

            waterMask[i] = mask.optBoolean(accessIndex);
        }

        for (int i = 0; i < waterMask.length; i++) {
            int x = i % w;
            int y = i / w;
            // Terrain changes only where the tile's water state differs from the mask and the
            // modifier allows the change.
            if (city.getTile(ix + x, iy + y).ground.isWater() != waterMask[i] && modifier.isTerrainBuildable(waterMask[i], ix + x, iy + y)) {
                modifier.buildTerrain(waterMask[i], ix + x, iy + y);
            }
        }
    }

    /**
     * The player has sent the signal to build. (click or enter)
     */
    public void onBuild() {
        // The charger receives a getter that builds with alreadyPaid true; without a charger,
        // finallyBuild may still ask for money itself.
        if (postponedCharger != null) {
            postponedCharger.charge(new Getter<Building>() {
                @Override
                public Building get() {
                    return finallyBuild(true);
                }
            });
        } else {
            finallyBuild(false);
        }
    }

    /**
     * Actually place the building in the city, also may ensure zones and water masks.
     * 
     * @param alreadyPaid
     *            True if the missing money has already been dealt with elsewhere.
     * @return The placed building object.
     */
    private Building finallyBuild(boolean alreadyPaid) {
        // Returns null when the spot is invalid for reasons other than money.
        if (!buildable && !notBuildableBecauseOfPrice)
            return null;

        if (notBuildableBecauseOfPrice && !alreadyPaid && price > 0) {
            // Asks for price minus the non-negative estate. For price 500, estate 200 gives 300
            // and estate -100 gives 500. On success it re-runs update() and builds as paid; until
            // then this call returns null.
            moneyNeededListener.beg(price - Math.max(getBudget().getEstate(), 0), new Runnable() {
                @Override
                public void run() {
                    update();
                    finallyBuild(true);
                }
            }, draft.id);
            return null;
        }

        ZoneDraft zone = draft.zone;

        // if this is a zone draft, first apply the zone, then the building
        if (draft.buildZone && zone.placeable) {
            // The zone is placed before the building; its cost is already part of price, as
            // computed by getPrice in update, and is paid by the single spend below.
            zoneBuilder.setArea(ix, iy, ix + draft.width - 1, iy + draft.height - 1);
            // The zone is placed only if the builder accepts it at the anchor; getPrice added its
            // cost under the same check.
            zoneBuilder.setZone(zone);
            if (zoneBuilder.isBuildable()) {
                zoneBuilder.build();
            }
        }

        // The water mask is applied before the building is placed, so terrain already matches when
        // modifier.build runs.
        if (draft.meta != null && draft.meta.has("water mask")) {
            ensureWaterMask(draft.meta.optJSONArray("water mask"));
        }

        // subtract the price of this paid building
        beforeBuiding();
        // The cost is charged at the footprint centre, e.g. ix 10 and width 3 give x 11.0.
        getBudget().spend(price, ix + draft.width / 2f - 0.5f, iy + draft.height / 2f - 0.5f);
        // Rotates the low two bits by the map rotation and keeps the group of four, e.g. frame 5
        // at rotation 2 gives 3 + 4 = 7.
        int turnedFrame = (frame % 4 + rotation) % 4 + frame / 4 * 4;
        int effectiveFrame = draft.rotationAware ? turnedFrame : frame;
        Building building = modifier.build(draft, ix, iy, effectiveFrame);
        if (building != null) {
            // After placement, the placed building's frame drives the rail and road orientation;
            // drafts that are not rotation-aware use 0.
            turnedFrame = draft.rotationAware ? building.getFrame() % 4 : 0;
            effectiveFrame = building.getFrame();
        }

        // Optional: Also build rails or roads
        JSONObject buildRail = draft.getMetaTag("build rail");
        // The "build rail" meta tag names a rail or road draft by id and may add "offsets"
        // (default one offset of 0). Roads also read "level", "all" and a "dir" bitmask (default
        // 1).
        if (buildRail != null) {
            String id = buildRail.optString("id");
            if (id != null) {
                IntList offsets = new IntList();
                offsets.add(0);

                if (buildRail.has("offsets")) {
                    JSONArray arrOffsets = buildRail.optJSONArray("offsets");
                    if (arrOffsets != null) {
                        // An explicit offsets array replaces the default single 0.
                        offsets.clear();

                        for (int i = 0; i < arrOffsets.length(); i++) {
                            offsets.add(arrOffsets.optInt(i));
                        }
                    }
                }

                // Ids that resolve to neither a rail nor a road draft are skipped.
                Draft railObj = Drafts.ALL.get(id);
                if (railObj instanceof RailDraft) {
                    RailDraft railDraft = (RailDraft) railObj;

                    for (int i = 0; i < offsets.size(); i++) {
                        buildRail(railDraft, turnedFrame, offsets.get(i));
                    }
                } else if (railObj instanceof RoadDraft) {
                    int level = buildRail.optInt("level");
                    boolean all = buildRail.optBoolean("all", false);
                    int dir = buildRail.optInt("dir", 1);
                    RoadDraft roadDraft = (RoadDraft) railObj;

                    for (int i = 0; i < offsets.size(); i++) {
                        buildRoad(roadDraft, turnedFrame, level, all, dir, offsets.get(i));
                    }
                }
            }
        }
        if (building != null) {
            // Some game modes complete construction at once instead of leaving a construction
            // site.
            if (city.getGameMode().buildImmediately()) {
                modifier.finishBuilding(building);
            }

            soundManager.playOnce(Resources.SOUND_BUILD, SoundType.GAME, new BuildingSoundSource(city, building));

            // RCI buildings are locked against automatic changes when the setting asks for it.
            if (draft.buildingType.isRCI() && Settings.autoUntouchable) {
                building.setUntouchable(true);
            }
        } else {
            // Without a building object, the sound is placed over the footprint instead.
            soundManager.playOnce(Resources.SOUND_BUILD, SoundType.GAME, new TileSoundSource(city, ix, iy, draft.width, draft.height));
        }

        issueMovement();

        // Add pipes
        if (draft.water > 0 || draft.waterWaste < 0) {
            // Drafts with water > 0 or waterWaste < 0 get the first pipe draft on every buildable
            // border tile of their footprint.
            PipeDraft pipe = Drafts.PIPES.get(0);
            for (int x = ix; x < ix + draft.width; x++) {
                for (int y = iy; y < iy + draft.height; y++) {
                    if ((x == ix || y == iy || x == ix + draft.width - 1 || y == iy + draft.height - 1) && modifier.isBuildable(pipe, x, y, x, y)) {
                        modifier.build(pipe, x, y, x, y);
                    }
                }
            }
        }

        TheoTown.analytics.logEvent("building", "build", draft.id);

        // The hook runs even when building is null.
        afterBuilding(building);

        return building;
    }

    /**
     * Build a road according to the properties specified in the meta tag "build rail" of the current draft
     */
    private void buildRoad(RoadDraft roadDraft, int turnedFrame, int level, boolean all, int dirs, int offset) {
        // Each set bit of dirs builds one road pass; turnedFrame rises by one per bit, so the next
        // bit uses the next axis. For example, dirs 3 builds along both axes, and dirs 1 builds
        // along one.
        RoadBuilder roadBuilder = modifier.getRoadBuilder();

        while (dirs != 0) {
            if ((dirs & 1) != 0) {
                // When dir is 1 the line runs at row iy + height / 2 + offset (or every row with
                // all); otherwise at column ix + width / 2 + offset.
                int dir = Direction.axis(Direction.fromIndex(turnedFrame % 4)) & 3;
                int dx = Direction.differenceX(dir);
                int dy = Direction.differenceY(dir);

                // With all false the loop breaks after one line; with all true it builds one line
                // per i up to draft.width.
                for (int i = 0; i < draft.width; i++) {
                    int sx = ix, sy = iy;
                    if (dir == 1) {
                        sy = all ? iy + i : iy + draft.height / 2 + offset;
                    } else {
                        sx = all ? ix + i : ix + draft.width / 2 + offset;
                    }

                    int tx, ty;
                    // The end tile lies width - 1 or height - 1 tiles along dx and dy, e.g. ix 10,
                    // width 4, offset 0 gives sx 12.
                    tx = sx + dx * (draft.width - 1);
                    ty = sy + dy * (draft.height - 1);

                    // Build road
                    roadBuilder.setLine(sx, sy, tx, ty);
                    roadBuilder.setLevels(level);
                    roadBuilder.setDraft(roadDraft);
                    roadBuilder.build();

                    // Extend road before
                    roadBuilder.setLine(sx - dx, sy - dy, tx, ty);
                    roadBuilder.setLevels(level);
                    roadBuilder.setDraft(roadDraft);
                    if (roadBuilder.isBuildable()) {
                        sx -= dx;
                        sy -= dy;
                    }

                    // Extend road after
                    roadBuilder.setLine(sx, sy, tx + dx, ty + dy);
                    roadBuilder.setLevels(level);
                    roadBuilder.setDraft(roadDraft);
                    if (roadBuilder.isBuildable()) {
                        tx += dx;
                        ty += dy;
                    }

                    // Rebuild road if it was extended
                    roadBuilder.setLine(sx, sy, tx, ty);
                    roadBuilder.setLevels(level);
                    roadBuilder.setDraft(roadDraft);
                    roadBuilder.build();

                    if (!all)
                        break;
                }
            }

            turnedFrame++;
            dirs /= 2;
        }
    }

    /**
     * Build a rail according to the properties specified in the meta tag "build rail" of the current draft
     */
    private void buildRail(RailDraft railDraft, int turnedFrame, int offset) {
        // Uses the same axis and centre-line rule as buildRoad, but builds a single rail line per
        // offset.
        int dir = Direction.axis(Direction.fromIndex(turnedFrame % 4)) & 3;
        int dx = Direction.differenceX(dir);
        int dy = Direction.differenceY(dir);
        int sx, sy;
        if (dir == 1) {
            sx = ix;
            sy = iy + draft.height / 2 + offset;
        } else {
            sx = ix + draft.width / 2 + offset;
            sy = iy;
        }

        int tx, ty;
        tx = sx + dx * (draft.width - 1);
        ty = sy + dy * (draft.height - 1);

        // Build rail
        modifier.build(railDraft, sx, sy, tx, ty);

        // Extend rail before
        if (modifier.isBuildable(railDraft, sx - dx, sy - dy, tx, ty)) {
            sx -= dx;
            sy -= dy;
        }

        // Extend rail after
        if (modifier.isBuildable(railDraft, sx, sy, tx + dx, ty + dy)) {
            tx += dx;
            ty += dy;
        }

        // Rebuild rail if it was extended
        modifier.build(railDraft, sx, sy, tx, ty);
    }

    /**
     * Empty hook for subclasses, called just before the price is spent.
     */
    protected void beforeBuiding() {
    }

    protected void afterBuilding(Building building) {
    }

    /**
     * Centres the footprint on the tile under the view centre plus the drag offset; a null lookup
     * leaves ix and iy unchanged. For example, width 3 gives w 2, so centre tile 50 gives ix 49
     * and a span of 49 to 51, clamped into the map.
     */
    private void inferPosition() {
        ScreenRect view = city.getIsoConverter().getView();
        int vx = view.getWidth() / 2 + (int) absOffsetX;
        int vy = view.getHeight() / 2 + (int) absOffsetY;
        City.ScreenToTileData screenPos = city.resolveScreenToTile(vx, vy);
        if (screenPos != null && draft != null) {
            int w = getBuildingWidth((rotation + frame) % 4) - 1;
            int h = getBuildingHeight((rotation + frame) % 4) - 1;

            ix = screenPos.originalX - w / 2;
            iy = screenPos.originalY - h / 2;

            ix = Math.min(Math.max(ix, 0), city.getWidth() - w);
            iy = Math.min(Math.max(iy, 0), city.getHeight() - h);
        } else if (screenPos != null) {
            ix = screenPos.originalX;
            iy = screenPos.originalY;

            ix = Math.min(Math.max(ix, 0), city.getWidth() - 1);
            iy = Math.min(Math.max(iy, 0), city.getHeight() - 1);
        }
    }

    @Override
    public void update() {
        super.update();
        if (draft != null) {
            inferPosition();

            // Try neighbour tiles if this one is not buildable
            if (!isBuildable(ix, iy)) {
                // Four orthogonal neighbours, then four diagonal ones; the first buildable one
                // becomes the anchor.
                int[] mx = { 1, 0, -1, 0, 1, 1, -1, -1 };
                int[] my = { 0, 1, 0, -1, 1, -1, -1, 1 };
                for (int i = 0; i < mx.length; i++) {
                    if (isBuildable(ix + mx[i], iy + my[i])) {
                        ix += mx[i];
                        iy += my[i];
                        break;
                    }
                }
            }

            sx = ix + draft.width - 1;
            sy = iy;

            // Price is computed for the final anchor before the affordability check uses it.
            price = getPrice(ix, iy);

            buildable = isBuildable(ix, iy);
            // Splits validity into the two flags, so an unaffordable but valid spot shows yellow
            // and can still trigger the money request.
            notBuildableBecauseOfPrice = buildable && !getBudget().canSpend(price);
            buildable = buildable && !notBuildableBecauseOfPrice;
        }
    }

    /**
     * Return the price of the building including optional zones.
     */
    protected long getPrice(int x, int y) {
        // Base cost plus the zone cost when the zone can be laid over the footprint. Calling this
        // reconfigures the shared zoneBuilder.
        long price = modifier.getPrice(draft, 1);

        ZoneDraft zone = draft.zone;
        if (zone.placeable && draft.buildZone) {
            zoneBuilder.setZone(zone);
            zoneBuilder.setArea(x, y, x + draft.width - 1, y + draft.height - 1);
            if (zoneBuilder.isBuildable()) {
                price += zoneBuilder.getPrice();
            }
        }

        return price;
    }

    /**
     * Is the specified position suitable for the building to be built?
     */
    protected boolean isBuildable(int x, int y) {
        ZoneDraft zone = draft.zone;
        // Same frame formula as finallyBuild, so the check uses the orientation that will actually
        // be placed.
        int turnedFrame = (frame % 4 + rotation) % 4 + frame / 4 * 4;
        int effectiveFrame = draft.rotationAware ? turnedFrame : frame;

        // Zone drafts need both the zone and the building to fit at this spot.
        if (zone.placeable && draft.buildZone) {
            zoneBuilder.setZone(zone);
            zoneBuilder.setArea(x, y, x + draft.width - 1, y + draft.height - 1);
            return zoneBuilder.isBuildable() && modifier.isBuildable(draft, x, y, true, true, effectiveFrame);
        } else {
            return modifier.isBuildable(draft, x, y, false, true, effectiveFrame);
        }
    }

    @Override
    public boolean canMove(float absX, float absY) {
        // The old-style tool cannot be dragged.
        if (Settings.buildingToolOld)
            return false;
        IsoConverter iso = city.getIsoConverter();
        int ix, iy, ox, oy;
        // Screen point to rotated tile, then to original coordinates, the form isWithinBuilding
        // expects.
        ix = iso.absToIsoX((int) absX, (int) absY);
        iy = iso.absToIsoY((int) absX, (int) absY);
        ox = city.rotatedToOriginalX(ix, iy);
        oy = city.rotatedToOriginalY(ix, iy);
        return isWithinBuilding(ox, oy, (int) absX, (int) absY);
    }

    @Override
    public boolean move(float absX, float absY, float movementX, float movementY) {
        // The offset is read by inferPosition on the next update(), which moves the anchor.
        absOffsetX += movementX;
        absOffsetY += movementY;
        return true;
    }

    @Override
    public void mouseMove(int x, int y, Tile tile, float preciseX, float preciseY, float absX, float absY, boolean down) {
        ScreenRect view = city.getIsoConverter().getView();
        // Offset of the pointer from the view centre, so the next update() centres the footprint
        // under the pointer.
        absOffsetX = absX - view.getWidth() / 2;
        absOffsetY = absY - view.getHeight() / 2;
    }

    @Override
    public boolean reversedMovement() {
        return Settings.reversedBuildTool;
    }

    @Override
    public int getIcon() {
        return draft.getIcon();
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(draft);
    }

}
