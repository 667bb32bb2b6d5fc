package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTransportation;
import info.zenromex.theotown.components.traffic.carcontroller.AirportTaxiCarController;
import info.zenromex.theotown.components.traffic.carcontroller.BuildingCarSpawner;
import info.zenromex.theotown.components.traffic.carcontroller.BusController;
import info.zenromex.theotown.components.traffic.carcontroller.CarController;
import info.zenromex.theotown.components.traffic.carcontroller.CarSpawner;
import info.zenromex.theotown.components.traffic.carcontroller.GenericCarController;
import info.zenromex.theotown.components.traffic.carcontroller.MetroController;
import info.zenromex.theotown.components.traffic.carcontroller.ScriptedCarController;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.CarAnimationSpot;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.Pathfinding;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Way;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Road traffic. Cars are created for DefaultTransportation (as BuildingCarSpawner) and for the car
 * controllers (as CarSpawner), get their ways from Pathfinding and move along them parcel by parcel
 * (half tiles, the unit of car coordinates). Each parcel holds at most one car, registered in
 * Road.CarArray at index x % 2 + 2 * (y % 2); a car waits while its next parcel is taken or the
 * traffic light ahead is red, and pushes on after MAX_WAIT so that jams dissolve. Cars of a draft
 * with a tail pull followers that take over their parent's previous parcel. Each car spawner of a
 * building draft gets its own GenericCarController, after the fixed controllers.
 */
public class CarTrafficHandler extends TrafficHandler implements CarSpawner, BuildingCarSpawner
{
	/**
	 * Parcels per second at speed 1.
	 */
	private static final float SPEED = 2f;
	/**
	 * Animation time in ms after which a blocked car drives on regardless.
	 */
	private static final int MAX_WAIT = 6000;
	/**
	 * Time limit of one way search in ms.
	 */
	private static final int TIMEOUT = 100;

	/**
	 * car.controller is an index into this list, so the order built in the constructor decides
	 * which controller a car belongs to.
	 */
	private final List<CarController> controllers = new ArrayList<CarController>();
	/**
	 * save iterates this list while holding its lock.
	 */
	private final List<Car> cars = Collections.synchronizedList(new ArrayList<Car>());
	private final Pathfinding pathfinding;
	private final TrafficAmountWorker trafficAmountWorker;
	private int nextId;

	public CarTrafficHandler(City city)
	{
		super(city);
		controllers.add(new BusController(this));
		controllers.add(new MetroController(this));
		controllers.add(new ScriptedCarController(this));
		controllers.add(new AirportTaxiCarController(this));
		// One GenericCarController per car spawner, appended after the four fixed controllers.
		for (BuildingDraft draft : Drafts.BUILDINGS)
			if (draft.carSpawners != null)
				for (BuildingDraft.CarSpawnerDraft spawner : draft.carSpawners)
					controllers.add(new GenericCarController(this, draft, spawner));
		pathfinding = new Pathfinding(city);
		trafficAmountWorker = new TrafficAmountWorker(city);
	}

	@Override
	public void prepare()
	{
		for (CarController controller : controllers)
			controller.prepare(city);
		// load does not register cars on their parcels, so prepare has to occupy them afterwards.
		for (Car car : cars)
			occupy(car);
	}

	/**
	 * Measures the traffic amounts, lets the controllers spawn their cars and
	 * DefaultTransportation the traffic between buildings.
	 */
	@Override
	public void nextDay()
	{
		trafficAmountWorker.start();
		for (CarController controller : controllers)
			controller.update();
		((DefaultTransportation) city.getComponent(16)).updateCars(countCars(), this);
	}

	@Override
	public void update()
	{
		int time = ((DefaultDate) city.getComponent(1)).getAnimationTime();
		float step = SPEED * getFrameTime();
		// The size is read again on every pass because controllers may add cars while it runs;
		// remove(i--) keeps the next car from being skipped.
		for (int i = 0; i < cars.size(); i++)
		{
			Car car = cars.get(i);
			if (!car.invalid)
			{
				// A parent is added to the list before its tail, so it moves first and its
				// followers see its new position in the same frame.
				if (car.parent == null)
					move(car, step, time);
				else
					follow(car);
			}
			if (car.invalid)
				remove(i--);
		}
	}

	private void move(Car car, float step, int time)
	{
		Road road = getRoad(car.x, car.y, car.level);
		if (road == null)
		{
			car.invalid = true;
			return;
		}
		// Capped at 2, so one frame advances a car by at most two parcels however long the frame
		// took. With every speed factor 1, a 0.3 s frame adds 2 * 0.3 = 0.6.
		car.p = Math.min(car.p + step * car.speed * car.draft.speed * road.draft.speed * road.getOccupationSpeed(), 2);
		while (car.p >= 1 && !car.invalid && step(car, time))
			;
	}

	/**
	 * Moves the car onto the next parcel of its way. False if it has to wait there, was removed
	 * or reached its target.
	 */
	private boolean step(Car car, int time)
	{
		// Direction 0 means the car stays on its parcel for this step.
		int dir = car.way.getDir(car.prog);
		int nx = car.x + Direction.differenceX(dir), ny = car.y + Direction.differenceY(dir);
		int level = getNextLevel(car.x, car.y, car.level, nx, ny, dir);
		Road next = getRoad(nx, ny, level);
		if (next == null)
		{
			car.invalid = true;
			return false;
		}
		// Slot of parcel (nx, ny) on its tile: nx = 5, ny = 2 gives 1 + 2 * 0 = 1.
		Car other = next.CarArray[nx % 2 + 2 * (ny % 2)];
		// Both coordinates are halved to tile units, so moving between the two parcels of one tile
		// is not entering.
		boolean entering = nx / 2 != car.x / 2 || ny / 2 != car.y / 2;
		// && binds tighter than ||: a red or yellow light blocks only on entering a tile. Another
		// car blocks only if it is not of the same train and this car moved less than MAX_WAIT
		// ago.
		if (entering && next.hasTrafficLights() && !isGreen(next, dir, time)
				|| other != null && getRoot(other) != getRoot(car) && time - car.lastMovement < MAX_WAIT)
		{
			// The car waits at the end of its parcel and tries again next frame.
			car.p = 1;
			return false;
		}
		if (dir != 0)
		{
			release(car);
			car.lastX = car.x;
			car.lastY = car.y;
			car.lastLevel = car.level;
			car.lastDir = dir;
			car.x = nx;
			car.y = ny;
			car.level = level;
			car.paused = false;
			occupy(car);
		}
		car.lastMovement = time;
		car.p -= 1;
		car.prog++;
		if (car.prog < car.way.size())
		{
			car.dir = car.way.getDir(car.prog);
			return true;
		}
		car.p = 0;
		// Kept to detect whether onTarget handed the car a new way via driveTo.
		Way way = car.way;
		// A car whose controller neither removes it nor gives it a new way has nothing left to do.
		car.invalid |= car.controller < 0 || controllers.get(car.controller).onTarget(car, car.x, car.y)
				|| car.way == way;
		return false;
	}

	/**
	 * A follower takes over the parcel its parent has left and keeps pace with it.
	 */
	private void follow(Car car)
	{
		Car parent = car.parent;
		if (parent.invalid)
		{
			car.invalid = true;
			return;
		}
		// A follower moves only once its parent has left the parcel it is following into.
		if (car.x != parent.lastX || car.y != parent.lastY || car.level != parent.lastLevel)
		{
			release(car);
			car.lastX = car.x;
			car.lastY = car.y;
			car.lastLevel = car.level;
			car.lastDir = car.dir;
			car.x = parent.lastX;
			car.y = parent.lastY;
			car.level = parent.lastLevel;
			occupy(car);
		}
		car.dir = parent.lastDir;
		// While the parent is moving, the follower shows the same progress so the train stays
		// together.
		car.p = parent.dir != 0 ? parent.p : 0;
	}

	private static Car getRoot(Car car)
	{
		return car.absParent != null ? car.absParent : car;
	}

	/**
	 * Frames 0 and 1 of a traffic light let the x axis pass (green, yellow), frames 2 and 3 the y
	 * axis; cars only enter on green.
	 */
	private static boolean isGreen(Road road, int dir, int time)
	{
		int frame = road.getTrafficLightFrame(time);
		// Only even frames are green. Frame 0 passes directions in mask 5, frame 2 the others.
		return frame % 2 == 0 && (frame == 0) == Direction.isIn(dir, 5);
	}

	/**
	 * The absolute level of a car that moves from parcel (x, y) to (nx, ny): up when it leaves a
	 * ramp rising in its direction, down when it enters a ramp falling in its direction.
	 */
	private int getNextLevel(int x, int y, int level, int nx, int ny, int dir)
	{
		// Within one tile the level never changes.
		if (nx / 2 == x / 2 && ny / 2 == y / 2)
			return level;
		Road road = getRoad(x, y, level);
		if (road != null && road.dLevel != 0 && road.dLevel == dir)
			return level + 1;
		// The lower level is checked only when the same level has no road at the next parcel.
		Road lower = getRoad(nx, ny, level) == null ? getRoad(nx, ny, level - 1) : null;
		return lower != null && lower.dLevel == Direction.opposite(dir) ? level - 1 : level;
	}

	private Road getRoad(int x, int y, int level)
	{
		// Negative coordinates are refused here because -1 / 2 is 0 in Java and would land on a
		// valid tile.
		return x >= 0 && y >= 0 && city.isValid(x / 2, y / 2) ? city.getTile(x / 2, y / 2).getAbsoluteRoad(level) : null;
	}

	private void occupy(Car car)
	{
		Road road = getRoad(car.x, car.y, car.level);
		if (road != null)
			road.CarArray[car.x % 2 + 2 * (car.y % 2)] = car;
	}

	private void release(Car car)
	{
		Road road = getRoad(car.x, car.y, car.level);
		int slot = car.x % 2 + 2 * (car.y % 2);
		// Cleared only if the slot still holds this car, since another car may have taken it over.
		if (road != null && road.CarArray[slot] == car)
			road.CarArray[slot] = null;
	}

	private void remove(int index)
	{
		Car car = cars.remove(index);
		car.invalid = true;
		release(car);
		if (car.controller >= 0)
			controllers.get(car.controller).unregister(car);
	}

	/**
	 * A new car with its tail; the frame is the variant, one of frames.length / 4.
	 */
	private Car spawnCar(CarDraft draft, int frame, int controller, long data, Way way)
	{
		Car car = new Car(draft, way, frame, controller, nextId++);
		car.data = data;
		car.lastMovement = ((DefaultDate) city.getComponent(1)).getAnimationTime();
		cars.add(car);
		occupy(car);
		Car last = car;
		if (draft.tail != null)
			for (CarDraft tail : draft.tail)
				cars.add(last = new Car(last, tail, frame % (tail.frames.length / 4), nextId++));
		return car;
	}

	private Way findWay(MapArea start, MapArea target, CarDraft draft)
	{
		pathfinding.setRoadFlags(draft.flags);
		pathfinding.addStart(start);
		pathfinding.addTarget(target);
		pathfinding.calculate(TIMEOUT);
		return pathfinding.getResult();
	}

	private static int randomFrame(CarDraft draft)
	{
		return Resources.RND.nextInt(draft.frames.length / 4);
	}

	@Override
	public void spawn(MapArea start, MapArea target, CarController controller, CarDraft car, long data)
	{
		spawn(start, target, controller, car, randomFrame(car), data);
	}

	@Override
	public void spawn(MapArea start, MapArea target, CarController controller, CarDraft car, int attacher, long data)
	{
		Way way = findWay(start, target, car);
		if (way == null)
			controller.onNotSpawn();
		else
			spawn(controller, car, attacher, data, way);
	}

	@Override
	public void spawn(CarController controller, CarDraft car, int attacher, long data, Way way)
	{
		// A controller outside the list gets -1, and the car is then treated as having no
		// controller.
		Car c = spawnCar(car, attacher, controllers.indexOf(controller), data, way);
		if (controller.onSpawn(c))
			controller.register(c);
		else
			c.invalid = true;
	}

	/**
	 * A trip between two buildings, or between a building and the connection road at (x, y) of a
	 * neighbor city when one of them is null; levels are relative to the ground.
	 */
	@Override
	public void spawn(CarDraft car, int attacher, Building startBuilding, Building targetBuilding, int startX, int startY, int startLevel, int targetX, int targetY, int targetLevel)
	{
		DefaultTransportation transportation = (DefaultTransportation) city.getComponent(16);
		Way way = findWay(getArea(startBuilding, startX, startY, startLevel), getArea(targetBuilding, targetX, targetY, targetLevel), car);
		if (way == null)
		{
			if (startBuilding != null && targetBuilding != null)
				transportation.foundNoCarWay(startBuilding, targetBuilding);
			return;
		}
		// A negative attacher means a random variant.
		int frame = attacher >= 0 ? attacher : randomFrame(car);
		transportation.addFoundWay(car, frame, startBuilding, targetBuilding, startX, startY, targetX, targetY, way);
		transportation.foundCarWay(startBuilding, targetBuilding, way.size());
		// Controller -1: DefaultTransportation's cars are removed when they reach their target.
		spawnCar(car, frame, -1, 0, way);
	}

	/**
	 * Drives a way found before once more.
	 */
	@Override
	public void spawn(CarDraft car, int attacher, int startX, int startY, int targetX, int targetY, Way way)
	{
		spawnCar(car, attacher >= 0 ? attacher : randomFrame(car), -1, 0, way);
	}

	private MapArea getArea(Building building, int x, int y, int level)
	{
		MapArea area = new MapArea();
		// x and y must be a valid tile even when a building is given, because the ground height is
		// read there.
		int absoluteLevel = city.getTile(x, y).ground.getBaseTerrainHeight() + level;
		if (building != null)
			area.add(building, absoluteLevel, false);
		else
			area.add(x, y, absoluteLevel);
		return area;
	}

	@Override
	public void driveTo(Car car, MapArea target)
	{
		MapArea start = new MapArea();
		start.addParcel(car.x, car.y, car.level);
		Way way = findWay(start, target, car.draft);
		// Only for cars with a controller; with -1, controllers.get throws.
		CarController controller = controllers.get(car.controller);
		if (way == null)
		{
			car.invalid = true;
			controller.foundNoWay(car);
			return;
		}
		car.driveTo(way);
		controller.foundWay(car);
	}

	/**
	 * Lets the car stand still on its parcel for two steps.
	 */
	@Override
	public void wait(Car car)
	{
		car.driveTo(new Way(car.x, car.y, car.level, 0));
		car.paused = true;
	}

	/**
	 * Lets the car turn into dir at the first parcel ahead on its way whose road allows that and
	 * from which a way leads on to its old target. Returns the index of that parcel in the car's
	 * new way, 0 if there is none.
	 */
	public int changePath(Car car, int dir)
	{
		Way way = car.way;
		int x = car.x, y = car.y, level = car.level;
		// Starts at the car's parcel, but a turn is only tried from parcels after it (i >
		// car.prog).
		for (int i = car.prog; way != null && i < way.size(); i++)
		{
			int d = way.getDir(i);
			Road road = getRoad(x, y, level);
			if (i > car.prog && d != dir && road != null && Direction.isIn(dir, road.getDirs(x % 2, y % 2)))
			{
				int tx = x, ty = y, tLevel = level;
				// Replays the rest of the old way to find its target parcel and level.
				for (int j = i; j < way.size(); j++)
				{
					int nx = tx + Direction.differenceX(way.getDir(j)), ny = ty + Direction.differenceY(way.getDir(j));
					tLevel = getNextLevel(tx, ty, tLevel, nx, ny, way.getDir(j));
					tx = nx;
					ty = ny;
				}
				int nx = x + Direction.differenceX(dir), ny = y + Direction.differenceY(dir);
				pathfinding.setRoadFlags(car.draft.flags);
				pathfinding.addStartParcel(nx, ny, getNextLevel(x, y, level, nx, ny, dir));
				pathfinding.addTargetParcel(tx, ty, tLevel);
				pathfinding.calculate(TIMEOUT);
				Way rest = pathfinding.getResult();
				if (rest != null)
				{
					// Old directions from prog up to i, then the turn, then the new rest. For prog
					// 3 and i 5 that is 2 + 1 + rest.size() steps.
					Way changed = new Way(i - car.prog + 1 + rest.size());
					changed.startFromFront();
					changed.setStart(car.x, car.y, car.level);
					for (int j = car.prog; j < i; j++)
						changed.addDirToFront(way.getDir(j));
					changed.addDirToFront(dir);
					for (int j = 0; j < rest.size(); j++)
						changed.addDirToFront(rest.getDir(j));
					changed.startFromFront();
					car.way = changed;
					int turn = i - car.prog;
					// The new way starts at the car's current parcel, so its progress restarts at
					// 0.
					car.prog = 0;
					return turn;
				}
			}
			int nx = x + Direction.differenceX(d), ny = y + Direction.differenceY(d);
			level = getNextLevel(x, y, level, nx, ny, d);
			x = nx;
			y = ny;
		}
		return 0;
	}

	public void draw(int x, int y, Road road, Drawer drawer)
	{
		for (Car car : road.CarArray)
			if (car != null)
				drawCar(car, road, drawer);
	}

	/**
	 * Draws the car on its parcel, moved by p toward its direction and lifted by the road's
	 * level and, on a ramp, by how far it has climbed.
	 */
	private void drawCar(Car car, Road road, Drawer d)
	{
		int rx = car.x % 2, ry = car.y % 2;
		// Each quarter turn of the view maps the parcel (rx, ry) to (ry, 1 - rx): (0,0) to (0,1)
		// to (1,1) to (1,0).
		for (int i = 0; i < d.rotation; i++)
		{
			int t = rx;
			rx = ry;
			ry = 1 - t;
		}
		int dir = Direction.rotateCW(car.dir, d.rotation);
		// A standing car keeps facing its last direction, or direction 1 if it never moved.
		int look = Direction.rotateCW(car.dir != 0 ? car.dir : car.lastDir != 0 ? car.lastDir : 1, d.rotation);
		float mx = Direction.differenceX(dir) * car.p, my = Direction.differenceY(dir) * car.p;
		float height = road.level * road.draft.bridgeHeight;
		if (road.dLevel != 0)
		{
			boolean xAxis = Direction.isIn(road.dLevel, 5);
			// Fraction of the ramp climbed, in tile units. Parcel offset 0 with p 0 gives 0.5 / 2
			// = 0.25, and offset 1 with p 0.5 moving up gives 1.
			float along = ((xAxis ? car.x : car.y) % 2 + 0.5f + car.p * (xAxis ? Direction.differenceX(car.dir) : Direction.differenceY(car.dir))) / 2;
			// Reversed for ramps with dLevel 4 or 8, then clamped to 0..1.
			along = Math.max(0, Math.min(1, road.dLevel == 4 || road.dLevel == 8 ? 1 - along : along));
			height += along * (road.slope ? 12 : road.draft.bridgeHeight);
		}
		float px = 8 + (rx + ry) * 8 + (mx + my) * 8;
		float py = (rx - ry) * 4 + (mx - my) * 4 - d.baseTerrainHeight * 12 - height;
		CarDraft draft = car.draft;
		// Four frames per variant, one per facing direction.
		int frame = 4 * car.frame + Direction.toIndex(look);
		if (draft.colors != null)
			d.engine.setColor(draft.colors[car.frame]);
		d.draw(Resources.IMAGE_WORLD, px, py, draft.frames[frame]);
		if (draft.overlayFrames != null)
		{
			d.engine.setColor(draft.overlayColors != null ? draft.overlayColors[car.frame] : Colors.WHITE);
			d.draw(Resources.IMAGE_WORLD, px, py, draft.overlayFrames[frame % draft.overlayFrames.length]);
		}
		d.engine.setColor(Colors.WHITE);
		if (draft.animationSpots != null)
			for (CarAnimationSpot spot : draft.animationSpots)
				if (spot.targetsFrame(frame) && spot.pos.size() >= 2)
				{
					int k = 2 * (frame % (spot.pos.size() / 2));
					// The spot's animation changes frame every 100 ms of draw time.
					d.draw(Resources.IMAGE_WORLD, px + spot.pos.get(k), py + spot.pos.get(k + 1), spot.draft.frames[(d.time / 100) % spot.draft.frames.length]);
				}
	}

	public int countCars()
	{
		return cars.size();
	}

	/**
	 * Cars on the tile's road of the given level.
	 */
	public int countCars(int x, int y, int level)
	{
		return getCars(city.getTile(x, y).getRoad(level)).size();
	}

	public List<Car> getCars()
	{
		// This is the live synchronized list; iterating it requires holding its lock, as save
		// does.
		return cars;
	}

	public List<Car> getCars(Road road)
	{
		List<Car> result = new ArrayList<Car>(4);
		if (road != null)
			for (Car car : road.CarArray)
				if (car != null)
					result.add(car);
		return result;
	}

	public Road getBadRoad()
	{
		return trafficAmountWorker.getBadRoad();
	}

	/**
	 * Matches the exact class; null if there is no such controller.
	 */
	public <T extends CarController> T getCarController(Class<T> type)
	{
		for (CarController controller : controllers)
			if (controller.getClass().equals(type))
				return type.cast(controller);
		return null;
	}

	@Override
	public void reset()
	{
		while (!cars.isEmpty())
			remove(cars.size() - 1);
	}

	@Override
	public void dispose()
	{
		// Waits for the traffic amount worker to finish.
		trafficAmountWorker.join();
	}

	@Override
	public void load(JsonReader src) throws IOException
	{
		while (src.hasNext())
		{
			switch (src.nextName())
			{
			case "controllers":
				src.beginObject();
				while (src.hasNext())
				{
					String name = src.nextName();
					CarController controller = null;
					// Controllers are matched by name; sections of unknown names are skipped, and
					// with duplicate names the last one wins.
					for (CarController c : controllers)
						if (c.getName().equals(name))
							controller = c;
					if (controller == null)
					{
						src.skipValue();
						continue;
					}
					src.beginObject();
					controller.load(src, city);
					src.endObject();
				}
				src.endObject();
				break;
			case "cars":
				// Parents are saved before their followers, which find them by id.
				final Map<Integer, Car> loaded = new HashMap<Integer, Car>();
				src.beginArray();
				while (src.hasNext())
				{
					src.beginObject();
					Car car = new Car(src, city, loaded::get);
					src.endObject();
					// Cars without a draft, and heads without a way, are dropped.
					if (car.draft == null || car.parent == null && car.way == null)
						continue;
					loaded.put(car.getId(), car);
					// New ids continue above every loaded id.
					nextId = Math.max(nextId, car.getId() + 1);
					cars.add(car);
					// Parcels are not occupied here; prepare does that.
					if (car.controller >= 0)
						controllers.get(car.controller).register(car);
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("controllers").beginObject();
		for (CarController controller : controllers)
		{
			dest.name(controller.getName()).beginObject();
			controller.save(dest);
			dest.endObject();
		}
		dest.endObject();
		dest.name("cars").beginArray();
		// The list is synchronized, so iteration has to hold its lock.
		synchronized (cars)
		{
			for (Car car : cars)
			{
				dest.beginObject();
				car.save(dest);
				dest.endObject();
			}
		}
		dest.endArray();
	}
}
