/*
 * Runs one pass over every road of a city per cycle, giving each road to the road controllers that
 * can handle its draft. Each pass has three phases: every controller's beforePass under the city
 * lock, the unlocked road sweep, then every afterPass under the lock again. The worker persists
 * nothing of its own, and callers can look up a registered controller by its exact class.
 */
package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.roadcontroller.InfluenceRoadController;
import info.zenromex.theotown.components.roadcontroller.RoadController;
import info.zenromex.theotown.components.roadcontroller.SnowRoadController;
import info.zenromex.theotown.components.roadcontroller.TransitionRoadController;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RoadWorker extends CyclicWorker implements Runnable, Saveable {

    private City city;
    private SafeListAccessor<Road> roads;
    private List<RoadController> controllers = new ArrayList<>();

    public RoadWorker(City city) {
        this.city = city;
        this.roads = new SafeListAccessor<>(city.getRoads());

        // Controllers are visited in this registration order in every phase, so for each road the
        // transition controller runs before the snow and influence controllers.
        controllers.add(new TransitionRoadController(city));
        controllers.add(new SnowRoadController(city));
        controllers.add(new InfluenceRoadController(city));

        // Hands this object to the CyclicWorker base as the task whose run method performs the
        // pass.
        setTask(this);
    }

    @Override
    public void load(JsonReader src) throws IOException {
        // Nothing is saved, so any values found in the source are skipped to move the reader past
        // them.
        while (src.hasNext()) {
            src.skipValue();
        }
    }

    @Override
    public void save(JsonWriter dest) throws IOException {
    }

    public void prepare() {
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).prepare();
        }
    }

    @Override
    public void run() {
        synchronized (city) {
            for (int i = 0; i < controllers.size(); i++) {
                RoadController controller = controllers.get(i);
                controller.beforePass();
            }
        }

        // The sweep runs without the city lock, and one road may be given to several controllers,
        // one after another in registration order.
        for (Road road : roads) {
            for (int i = 0; i < controllers.size(); i++) {
                RoadController controller = controllers.get(i);

                if (controller.canHandle(road.draft))
                    controller.accept(road);
            }
        }

        synchronized (city) {
            for (int i = 0; i < controllers.size(); i++) {
                RoadController controller = controllers.get(i);
                controller.afterPass();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends RoadController> T getController(Class<T> type) {
        for (int i = 0; i < controllers.size(); i++) {
            RoadController controller = controllers.get(i);

            // Only an exact class match counts: asking for a superclass or an interface returns
            // null rather than a subclass instance.
            if (controller.getClass().equals(type)) {
                return (T) controller;
            }
        }

        return null;
    }
}
