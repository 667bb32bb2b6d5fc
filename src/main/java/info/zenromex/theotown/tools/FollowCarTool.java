/*
 * Locks the camera onto one car and lets its route be steered. update re-picks a random car
 * whenever none is set or the current one is invalid. It then eases the view toward the car's
 * position on every tick. drive asks the car traffic handler to change the path, and getPendingDir
 * reports that direction until the car's progress passes the returned index. While bound, the tool
 * forces the UI hidden. An optional special view clips buildings around the car's screen column
 * and redraws the road under the car on top, so the car stays visible.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.ListSampler;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

import java.util.List;

public class FollowCarTool extends DefaultTool {

    Car currentCar;
    /**
     * targetDir is the direction requested by drive. prefIndex is the path progress at which that
     * request counts as done; zero means nothing is pending.
     */
    int targetDir;
    int prefIndex;
    /**
     * x and y hold the smoothed camera target in tile units. Car coordinates are halved to get
     * tile coordinates.
     */
    float x;
    float y;

    /**
     * myDrawer is a separate Drawer for this city. It converts the car's tile into screen
     * coordinates without disturbing the Drawer passed into draw calls.
     */
    Drawer myDrawer;

    public FollowCarTool() {
        actions.add(new ToolAction() {

            @Override
            public void onClick() {
                selectCar();
            }

            @Override
            public int getIcon() {
                return Resources.ICON_RANDOM;
            }

            @Override
            public String getId() {
                return "cmdRandomCar";
            }
        });

        actions.add(new ToolAction() {

            @Override
            public void onClick() {
                Settings.specialViewFollowCarTool = !Settings.specialViewFollowCarTool;
            }

            @Override
            public int getIcon() {
                return Resources.ICON_EYE;
            }

            @Override
            public boolean isPressed() {
                return Settings.specialViewFollowCarTool;
            }

            @Override
            public String getId() {
                return "cmdSpecialViewFCT";
            }
        });
    }

    /**
     * The request is cleared once there is no car or the car's prog has reached prefIndex.
     * Otherwise the pending direction keeps being returned.
     */
    public int getPendingDir() {
        if (currentCar == null || currentCar.prog >= prefIndex) {
            targetDir = 0;
            prefIndex = 0;
            return 0;
        }

        return targetDir;
    }

    public void drive(int dir) {
        if (currentCar != null) {
            targetDir = dir;
            // The handler changes the car's route and returns the path index where the turn
            // completes. That index is stored so getPendingDir can tell when the request has been
            // fulfilled.
            prefIndex = traffic.getTrafficHandler(CarTrafficHandler.class).changePath(currentCar, dir);
        }
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        myDrawer = new Drawer(city);
        // The UI stays hidden for as long as this tool is bound. update re-asserts it every tick,
        // and unbind restores it.
        Settings.hideUI = true;
    }

    @Override
    public void unbind() {
        super.unbind();
        Settings.hideUI = false;
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        selectCar(t);
    }

    /**
     * A random car is drawn from all cars, and any pending direction request is dropped, because
     * it belonged to the previous car.
     */
    private void selectCar() {
        List<Car> cars = traffic.getTrafficHandler(CarTrafficHandler.class).getCars();
        currentCar = new ListSampler<>(cars).sample(Resources.RND);
        targetDir = 0;
        prefIndex = 0;
        afterCarSelection();
    }

    private void selectCar(Tile tile) {
        // The level-1 road is preferred, and level 0 is the fallback, matching how the eye dropper
        // ranks road levels.
        Road road = tile.getRoad(1);
        if (road == null)
            road = tile.getRoad(0);
        if (road != null) {
            List<Car> cars = traffic.getTrafficHandler(CarTrafficHandler.class).getCars(road);
            if (!cars.isEmpty()) {
                ListSampler<Car> carSampler = new ListSampler<>(cars);
                // Up to 100 random draws are tried to find a car whose parent is null. If every
                // draw has a parent, currentCar stays null and the next update falls back to a
                // random car from the whole city.
                currentCar = null;
                for (int i = 0; i < 100 && currentCar == null; i++) {
                    currentCar = carSampler.sample(Resources.RND);
                    if (currentCar.parent != null)
                        currentCar = null;
                }
                afterCarSelection();
            }
        }
    }

    private void afterCarSelection() {
        if (currentCar != null) {
            // The car's direction is rotated against the city rotation before the offset is
            // applied. The camera target is half of (position + direction offset × p). For
            // example, x=10 with an offset of +1 and p=0.5 gives 0.5 × 10.5 = 5.25.
            int dir = Direction.rotateCCW(currentCar.dir, city.getRotation());
            x = 0.5f * (currentCar.x + Direction.differenceX(dir) * currentCar.p);
            y = 0.5f * (currentCar.y + Direction.differenceY(dir) * currentCar.p);
            city.focus(x, y, city.getScale());
        }
    }

    @Override
    public void update() {
        Settings.hideUI = true;
        if (currentCar == null || currentCar.invalid)
            selectCar();
        if (currentCar != null) {
            int dir = currentCar.dir;
            // Exponential smoothing: each tick keeps 80% of the old target and moves 20% toward
            // the car. For example, x=5 with the car at 6 becomes 5.2, so the camera trails the
            // car without jumping.
            float alpha = 0.8f;
            x = alpha * x + (1 - alpha) * 0.5f * (currentCar.x + Direction.differenceX(dir) * currentCar.p);
            y = alpha * y + (1 - alpha) * 0.5f * (currentCar.y + Direction.differenceY(dir) * currentCar.p);
            city.focus(x, y, city.getScale());
        }
    }

    @Override
    public void drawBuilding(int x, int y, Tile tile, Drawer d) {
        if (Settings.specialViewFollowCarTool) {
            Engine engine = d.engine;
            int w = engine.getVirtualWidth();
            int h = engine.getVirtualHeight();
            // cw is the width of the clear strip, 32 scaled by the drawer's horizontal scale,
            // starting at the car's screen x.
            int cw = (int) (32 * d.scaleX);

            myDrawer.begin(engine);
            if (currentCar != null)
                myDrawer.setRealTile(currentCar.x / 2, currentCar.y / 2);
            int cx = (int) myDrawer.getDrawingX();
            int cy = (int) myDrawer.getDrawingY();
            myDrawer.end();

            // Only tiles drawn below the car's screen y are split. Each is drawn three times under
            // different clips: left of the column at full height, inside the column only from cy
            // downward, and right of the column. This leaves the part of the column above the car
            // unpainted, so the car stays visible. Clipping must be reset afterwards, or later
            // drawing would stay clipped.
            if (d.getDrawingY() > cy && currentCar != null) {
                if (d.getDrawingX() < cx) {
                    engine.setClipRect(0, 0, cx, h);
                    super.drawBuilding(x, y, tile, d);
                }
                if (d.getDrawingX() < cx + cw) {
                    engine.setClipRect(cx, cy, cw, h - cy);
                    super.drawBuilding(x, y, tile, d);
                }
                engine.setClipRect(cx + cw, 0, w, h);
                super.drawBuilding(x, y, tile, d);
                engine.resetClipping();
            }
            else
                super.drawBuilding(x, y, tile, d);
        }
        else
            super.drawBuilding(x, y, tile, d);
    }

    @Override
    public void drawAfter(Engine engine) {
        super.drawAfter(engine);
        engine.setColor(Colors.WHITE);
        if (currentCar != null) {
            // Car coordinates are halved to get the tile. The road at that tile is then redrawn on
            // the car's level after the rest of the scene, with the engine scaled to match
            // myDrawer. The scale is set back to 1 so later drawing is not affected.
            int x = currentCar.x / 2;
            int y = currentCar.y / 2;
            if (city.isValid(x, y)) {
                Tile tile = city.getTile(x, y);

                myDrawer.begin(engine);
                myDrawer.setRealTile(x, y);
                engine.setScale(myDrawer.scaleX, myDrawer.scaleY);
                drawRoad(x, y, tile, myDrawer, currentCar.level);
                myDrawer.end();
                engine.setScale(1, 1);
            }
        }
    }

    @Override
    public boolean canMove(float absX, float absY) {
        return true;
    }

    @Override
    public boolean move(float absX, float absY, float movementX, float movementY) {
        return true;
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle("$tool_car_follower00");
    }

    /**
     * The user cannot pan the map, because update drives the camera every tick.
     */
    @Override
    public boolean allowMapMovement() {
        return false;
    }
}
