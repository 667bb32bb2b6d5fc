/*
 * Combines four traffic handlers (cars, ships, trains, flying objects) with an action place
 * controller into one city traffic component. The loading constructor or bind creates the
 * handlers, and every later call is passed on to all of them in list order. Per-tile draw calls go
 * to the one matching handler. drawAfter also places a marker image over each area of every active
 * action place type. Saving writes each part as a named sub-object, and the loading constructor
 * reads back those same names.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.actionplace.ActionPlaceController;
import info.zenromex.theotown.components.actionplace.ActionPlaceType;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.FlyingTrafficHandler;
import info.zenromex.theotown.components.traffic.ShipTrafficHandler;
import info.zenromex.theotown.components.traffic.TrafficHandler;
import info.zenromex.theotown.components.traffic.TrainTrafficHandler;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Traffic;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultTraffic extends Traffic {
    private CarTrafficHandler carHandler;
    private ShipTrafficHandler shipHandler;
    private TrainTrafficHandler trainHandler;
    private FlyingTrafficHandler flyingObjectHandler;
    /**
     * Created eagerly, unlike the handlers, so the no-argument constructor already has one.
     */
    private ActionPlaceController actionPlaceController = new ActionPlaceController();
    /**
     * Null until prepareHandler runs. prepare, drawAfter, nextDay, update, dispose, reset and
     * getTrafficHandler all iterate it, so bind or the loading constructor must come first.
     */
    private List<TrafficHandler> handlers;

    public DefaultTraffic() {
    }

    public DefaultTraffic(JsonReader src, City city) throws IOException {
        this();
        // The city must be set before prepareHandler, because each handler is constructed with it.
        this.city = city;
        prepareHandler();
        while (src.hasNext()) {
            // A missing key leaves that handler freshly constructed. Unknown keys are skipped.
            switch (src.nextName()) {
                case "car handler":
                    src.beginObject();
                    carHandler.load(src);
                    src.endObject();
                    break;
                case "ship handler":
                    src.beginObject();
                    shipHandler.load(src);
                    src.endObject();
                    break;
                case "train handler":
                    src.beginObject();
                    trainHandler.load(src);
                    src.endObject();
                    break;
                case "flyingObject handler":
                    src.beginObject();
                    flyingObjectHandler.load(src);
                    src.endObject();
                    break;
                case "action place controller":
                    src.beginObject();
                    actionPlaceController.load(src);
                    src.endObject();
                    break;
                default:
                    src.skipValue();
            }
        }
    }

    public void save(JsonWriter dest) throws IOException {
        // Each part writes its fields into its own object, under the same names the loading
        // constructor reads.
        dest.name("car handler").beginObject();
        carHandler.save(dest);
        dest.endObject();
        dest.name("ship handler").beginObject();
        shipHandler.save(dest);
        dest.endObject();
        dest.name("train handler").beginObject();
        trainHandler.save(dest);
        dest.endObject();
        dest.name("flyingObject handler").beginObject();
        flyingObjectHandler.save(dest);
        dest.endObject();
        dest.name("action place controller").beginObject();
        actionPlaceController.save(dest);
        dest.endObject();
    }

    private void prepareHandler() {
        // Guarded so the handlers are built only once. A later call, such as from bind, keeps
        // handlers that already exist, including loaded ones.
        if (handlers == null) {
            handlers = new ArrayList<>();
            // This list order is the order in which handlers are prepared, drawn, advanced,
            // updated, disposed and reset.
            handlers.add(carHandler = new CarTrafficHandler(city));
            handlers.add(shipHandler = new ShipTrafficHandler(city));
            handlers.add(trainHandler = new TrainTrafficHandler(city));
            handlers.add(flyingObjectHandler = new FlyingTrafficHandler(city));
        }
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        // If the handlers already exist they are kept, so they stay tied to the city they were
        // created with.
        prepareHandler();
        super.bind(city);
    }

    @Override
    public void prepare() {
        for (TrafficHandler handler : handlers)
            handler.prepare();
        // Handlers prepare before the base component does.
        super.prepare();
    }

    @Override
    public void drawAfter(Engine engine) {
        // Handlers start drawing with white at full opacity.
        engine.setColor(Colors.WHITE);
        engine.setTransparency(255);
        for (TrafficHandler handler : handlers) {
            handler.drawAfter(engine);
        }
        // Set again after the handlers so the markers are not affected by whatever colour or
        // transparency the handlers left behind.
        engine.setColor(Colors.WHITE);
        engine.setTransparency(255);
        if (!Settings.hideUI) {
            // Markers are drawn only for active types and are hidden together with the rest of the
            // UI.
            for (int type = 0; type < ActionPlaceType.COUNT; type++)
                if (actionPlaceController.isActive(type)) {
                    List<MapArea> target = actionPlaceController.getAreas(type);
                    for (int i = 0; i < target.size(); i++) {
                        MapArea place = target.get(i);
                        float x = place.getCenterX();
                        float y = place.getCenterY();
                        // Map coordinates are rotated to the current view, and +0.5 moves to the
                        // tile centre before iso conversion.
                        float rx = city.originalToRotatedX(x, y) + 0.5f;
                        float ry = city.originalToRotatedY(x, y) + 0.5f;
                        IsoConverter iso = city.getIsoConverter();
                        int px = (int) Math.floor(iso.isoToAbsX(rx, ry));
                        int py = (int) Math.floor(iso.isoToAbsY(rx, ry));
                        // Lifted by 12 units per parcel level, scaled vertically, so the marker
                        // sits on raised ground.
                        py -= place.getParcelLevel(0) * 12
                                * engine.getScaleY();
                        int frame = ActionPlaceType.frame[type];
                        Image img = Resources.IMAGE_WORLD;
                        int width = Math.round(img.getWidth(frame) * engine.getScaleX());
                        int height = Math.round(img.getHeight(frame) * engine.getScaleY());
                        // Each area is drawn with the frame for its type.
                        engine.drawImage(Resources.IMAGE_WORLD, px, py, frame);
                    }
                }
        }
    }

    public void drawRoad(int x, int y, Road road, Drawer drawer) {
        // Per-tile draw calls go straight to the matching handler, so the handlers must already
        // exist.
        carHandler.draw(x, y, road, drawer);
    }

    public void drawShip(int x, int y, Tile tile, Ship ship, Drawer drawer) {
        shipHandler.draw(x, y, tile, ship, drawer);
    }

    public void drawTrain(int x, int y, Tile tile, int groundLevel, Drawer drawer) {
        trainHandler.draw(x, y, tile, groundLevel, drawer);
    }

    public void drawFlyingObject(int x, int y, Tile tile, Drawer drawer) {
        flyingObjectHandler.draw(x, y, tile, drawer);
    }

    @Override
    public void nextDay() {
        // The base component advances before the handlers.
        super.nextDay();
        for (TrafficHandler handler : handlers)
            handler.nextDay();
    }

    @Override
    public void update() {
        super.update();
        // The controller updates before the handlers on every tick.
        actionPlaceController.update();
        for (TrafficHandler handler : handlers)
            handler.update();
    }

    public int countCars() {
        return carHandler.countCars();
    }

    public void addOrRemovePlaceOfAction(int type, MapArea place) {
        actionPlaceController.addOrRemoveActionPlace(place, type);
    }

    public <T extends TrafficHandler> T getTrafficHandler(Class<T> type) {
        for (int i = 0; i < handlers.size(); i++) {
            TrafficHandler trafficHandler = handlers.get(i);
            // Requires an exact class match, so asking for a supertype returns null. Matching the
            // class first keeps the unchecked cast in line with the requested type.
            if (trafficHandler.getClass().equals(type)) {
                return (T) trafficHandler;
            }
        }
        return null;
    }

    @Override
    public void dispose() {
        super.dispose();
        for (TrafficHandler handler : handlers)
            handler.dispose();
    }

    public void reset() {
        // Only the handlers are reset; the action place controller keeps its places.
        for (int i = 0; i < handlers.size(); i++) {
            TrafficHandler trafficHandler = handlers.get(i);
            trafficHandler.reset();
        }
    }

    public ActionPlaceController getActionPlaceController() {
        return actionPlaceController;
    }

}
