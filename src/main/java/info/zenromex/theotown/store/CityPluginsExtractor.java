/*
 * Counts how many map and traffic objects in a city use each plugin. It visits buildings, roads
 * and their decorations, rails, wires, pipes, the tree and ground of every tile, and the cars,
 * trains, flying objects and ships of the traffic component. All visits happen while the city's
 * monitor is held, and the car, train and ship lists are also locked while they are iterated. The
 * result is a flat list of plugin id and count pairs.
 */
package info.zenromex.theotown.store;

import com.badlogic.gdx.utils.IntIntMap;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.FlyingTrafficHandler;
import info.zenromex.theotown.components.traffic.ShipTrafficHandler;
import info.zenromex.theotown.components.traffic.TrainTrafficHandler;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.map.objects.Train;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;

import io.fenvatix.stapel2d.util.IntList;

import java.util.List;

public class CityPluginsExtractor {
	public static IntList collectUsedPlugins(City city) {
		IntIntMap occurrences = new IntIntMap();

		// Holding the city monitor keeps other code that synchronizes on the city from running
		// during the whole walk.
		synchronized (city) {
			for (Building building : city.getBuildings())
				considerDraft(building.getDraft(), occurrences);

			for (Road road : city.getRoads()) {
				considerDraft(road.draft, occurrences);
				RoadDecorationDraft decoration = road.getDecoration();
				if (decoration != null)
					considerDraft(decoration, occurrences);
			}

			for (Rail rail : city.getRails())
				considerDraft(rail.getDraft(), occurrences);

			for (Wire wire : city.getWires())
				considerDraft(wire.getDraft(), occurrences);

			for (Pipe pipe : city.getPipes())
				considerDraft(pipe.getDraft(), occurrences);

			// Every tile is visited, so a 64 by 64 map performs 4096 ground checks, plus one check
			// for each tile that has a tree.
			for (int y = 0; y < city.getHeight(); ++y) {
				for (int x = 0; x < city.getWidth(); ++x) {
					Tile tile = city.getTile(x, y);
					Tree tree = tile.tree;
					if (tree != null)
						considerDraft(tree.getDraft(), occurrences);

					considerDraft(tile.ground.draft, occurrences);
				}
			}

			DefaultTraffic traffic = (DefaultTraffic) city.getComponent(7);
			List<Car> cars = traffic.getTrafficHandler(CarTrafficHandler.class).getCars();
			// Each of these lists is locked on its own monitor while it is iterated; the flying
			// object list below is not.
			synchronized (cars) {
				for (Car car : cars)
					considerDraft(car.draft, occurrences);
			}

			List<Train> trains = traffic.getTrafficHandler(TrainTrafficHandler.class).getTrains();
			synchronized (trains) {
				for (Train train : trains)
					considerDraft(train.getDraft(), occurrences);
			}

			List<FlyingObject> flyingObjects =
					traffic.getTrafficHandler(FlyingTrafficHandler.class).getFlyingObjects();
			for (FlyingObject flyingObject : flyingObjects)
				considerDraft(flyingObject.getDraft(), occurrences);

			List<Ship> ships = traffic.getTrafficHandler(ShipTrafficHandler.class).getShips();
			synchronized (ships) {
				for (Ship ship : ships)
					considerDraft(ship.getDraft(), occurrences);
			}
		}

		// Flattened as pairs of plugin id and occurrence count
		IntList list = new IntList(occurrences.size * 2);
		// Pair order follows the map's iteration order, which is unordered. For example, plugin 12
		// used 3 times and plugin 40 used once can yield [12, 3, 40, 1] or [40, 1, 12, 3].
		for (IntIntMap.Entry entry : occurrences.entries()) {
			list.add(entry.key);
			list.add(entry.value);
		}

		return list;
	}

	private static void considerDraft(Draft draft, IntIntMap occurrences) {
		// Only positive plugin ids are counted, so drafts with id zero or below are left out. The
		// first hit starts from the default 0 and becomes 1.
		if (draft.pluginId > 0)
			occurrences.getAndIncrement(draft.pluginId, 0, 1);
	}
}
