/*
 * Builds a small city in setUp and drives its traffic component through whole trips. setUp
 * registers drafts in the static Drafts and Resources registries, lays out ground, road and
 * houses, and then applies the date, transportation and traffic components in that order. The
 * tests cover four cases: a car travelling between connected houses, car and ship state surviving
 * a save and reload, a building's car spawner sending a police car out and back, and an
 * unreachable target.
 */
package info.zenromex.theotown.components.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.DefaultTransportation;
import info.zenromex.theotown.components.traffic.carcontroller.GenericCarController;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Pathfinding;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.DefaultJsonWriter;
import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Traffic of a 12x3 city, driven through DefaultTraffic: row 0 is water, a road runs along row 1
 * from x = 1 to 9 between the houses at (0, 1) and (10, 1); the house at (11, 2) has no road.
 */
public class CarTrafficHandlerTest {
	/**
	 * These fields are rebuilt by setUp before each test; the last two tests replace traffic with
	 * a new component.
	 */
	private City city;
	private DefaultTraffic traffic;
	private CarDraft car;
	private Building home, work, lonely;

	@Before
	public void setUp() throws Exception {
		// The world image gets a single frame at index 0. The zero-filled frame arrays of the
		// drafts below therefore hold only that index.
		Resources.IMAGE_WORLD = new Image(64, 64);
		Resources.IMAGE_WORLD.addFrame(0, 0, 32, 16);
		AnimationDraft blank = new AnimationDraft();
		blank.id = "$anim_blank00";
		blank.frames = new int[3];
		Drafts.ALL.put(blank.id, blank);
		// RANKS is static and outlives each test, so only one rank is added across repeated setUp
		// runs.
		if (Drafts.RANKS.isEmpty())
			Drafts.RANKS.add(new RankDraft());
		car = new CarDraft();
		car.id = "$test_car";
		car.frames = new int[4];
		// This is the same flag the road draft sets in both flags and xFlags below.
		car.flags = RoadDraft.FLAG_PKW;
		car.speed = 1;
		Drafts.ALL.put(car.id, car);
		Drafts.CARS.add(car);

		city = new City(12, 3, null, null);
		GroundDraft land = new GroundDraft(), water = new GroundDraft();
		water.isWater = true;
		RoadDraft road = new RoadDraft();
		road.dirs = new int[64];
		Arrays.fill(road.dirs, 15);
		road.flags = road.xFlags = RoadDraft.FLAG_PKW;
		road.pathfindingMarkers = Pathfinding.calculateMarkers(road);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 12; x++)
				city.getTile(x, y).ground = new Ground(y == 0 ? water : land, 0);
		for (int x = 1; x <= 9; x++)
			city.getTile(x, 1).setRoad(new Road(road, x, 1, 0, 0, 5), 0);
		BuildingDraft house = new BuildingDraft();
		house.width = house.height = 1;
		home = build(house, 0, 1);
		work = build(house, 10, 1);
		lonely = build(house, 11, 2);

		// beginObject is consumed here, so DefaultDate starts reading inside the object at its
		// fields.
		JsonReader date = new DefaultJsonReader(new StringReader("{\"animation time delta\": 250}"));
		date.beginObject();
		city.applyComponent(new DefaultDate(date));
		city.applyComponent(new DefaultTransportation());
		city.applyComponent(traffic = new DefaultTraffic());
		traffic.prepare();
	}

	private Building build(BuildingDraft draft, int x, int y) {
		Building building = new Building(draft, x, y, 0, 0, 0, true);
		city.getTile(x, y).building = building;
		return building;
	}

	/**
	 * The handler is looked up on every call. A cached one would still belong to the traffic
	 * component that some tests replace.
	 */
	private CarTrafficHandler cars() {
		return traffic.getTrafficHandler(CarTrafficHandler.class);
	}

	/**
	 * Updates until the car is gone; true if that happened.
	 */
	private boolean runUntilGone(Car c) {
		// The 500-update cap makes a car that never arrives fail the test instead of looping
		// forever.
		for (int i = 0; i < 500 && !c.invalid; i++)
			traffic.update();
		return c.invalid;
	}

	@Test
	public void carReachesConnectedBuilding() {
		cars().spawn(car, -1, home, work, 0, 1, 0, 10, 1, 0);
		assertEquals(1, traffic.countCars());
		Car c = cars().getCars().get(0);
		// Halving x gives the tile column, the same way the save test passes after.x / 2 to
		// getTile. The car starts on road tile 1, beside home at column 0.
		assertEquals(1, c.x / 2);
		assertTrue(home.getReachability() > 0.5f);

		assertTrue(runUntilGone(c));
		// The trip ends on road tile 9, beside work at column 10, and the tile's car count is back
		// to zero.
		assertEquals(9, c.x / 2);
		assertEquals(0, traffic.countCars());
		assertEquals(0, cars().countCars(9, 1, 0));
	}

	@Test
	public void vehiclesSurviveSaveAndLoad() throws Exception {
		cars().spawn(car, -1, home, work, 0, 1, 0, 10, 1, 0);
		ShipDraft shipDraft = new ShipDraft();
		shipDraft.id = "$test_ship";
		shipDraft.frames = new int[4];
		Drafts.ALL.put(shipDraft.id, shipDraft);
		traffic.getTrafficHandler(ShipTrafficHandler.class).spawn(shipDraft, 1, 0, 11);
		// Twelve updates leave the car partway along the road, so the saved state is mid-trip
		// (checked by x / 2 > 1).
		for (int i = 0; i < 12; i++)
			traffic.update();
		Car before = cars().getCars().get(0);
		Ship ship = traffic.getTrafficHandler(ShipTrafficHandler.class).getShips().get(0);
		assertTrue(before.x / 2 > 1);

		StringWriter text = new StringWriter();
		DefaultJsonWriter writer = new DefaultJsonWriter(text);
		// traffic.save writes into an enclosing object, which the reader mirrors by calling
		// beginObject before it is handed to the loading constructor.
		writer.beginObject();
		traffic.save(writer);
		writer.endObject();
		writer.flush();
		traffic.reset();
		JsonReader reader = new DefaultJsonReader(new StringReader(text.toString()));
		reader.beginObject();
		traffic = new DefaultTraffic(reader, city);
		city.applyComponent(traffic);
		traffic.prepare();

		Car after = cars().getCars().get(0);
		assertSame(car, after.draft);
		assertEquals(before.x, after.x);
		assertEquals(before.y, after.y);
		assertEquals(before.prog, after.prog);
		// The loaded car must be listed on the road of its tile too, not just in the handler; the
		// ship must likewise sit in its water tile.
		assertSame(after, cars().getCars(city.getTile(after.x / 2, 1).getRoad(0)).get(0));
		Ship loadedShip = traffic.getTrafficHandler(ShipTrafficHandler.class).getShips().get(0);
		assertEquals(ship.getX(), loadedShip.getX());
		assertEquals(ship.getDir(), loadedShip.getDir());
		assertSame(loadedShip, city.getTile(loadedShip.getX(), 0).ship);

		// The reloaded car still finishes its trip at road tile 9.
		assertTrue(runUntilGone(after));
		assertEquals(9, after.x / 2);
	}

	@Test
	public void buildingCarSpawnerSendsCarToTargetAndBack() {
		BuildingDraft station = new BuildingDraft(), target = new BuildingDraft();
		station.id = "$test_police";
		target.id = "$test_target";
		// Station and target share the POLICE type. The spawner's single target id, radius of 16
		// and count of 1 admit the target at (8, 2), six columns from the station at (2, 2).
		station.buildingType = target.buildingType = BuildingType.POLICE;
		station.width = station.height = target.width = target.height = 1;
		BuildingDraft.CarSpawnerDraft spawner = new BuildingDraft.CarSpawnerDraft();
		spawner.id = "spawner0";
		spawner.cars = new CarDraft[] {car};
		spawner.tags = new String[0];
		spawner.targetIds = new String[] {target.id};
		spawner.radius = 16;
		spawner.count = 1;
		spawner.carFlags = Car.FLAG_POLICE;
		station.carSpawners = new BuildingDraft.CarSpawnerDraft[] {spawner};
		Drafts.ALL.put(target.id, target);
		Drafts.BUILDINGS.add(station);
		city.applyComponent(traffic = new DefaultTraffic());
		traffic.prepare();
		Building police = build(station, 2, 2);
		// The station sits below road tile (2, 1) and is marked as road-connected by hand.
		police.setHasRoad(true);
		city.getBuildings().add(police);
		city.getBuildings().add(build(target, 8, 2));

		GenericCarController controller = cars().getCarController(GenericCarController.class);
		controller.update();
		controller.update();
		assertEquals(1, traffic.countCars());
		Car c = cars().getCars().get(0);
		assertEquals(Car.FLAG_POLICE, c.flags);
		int farthest = 0;
		// The farthest column reached shows that the car got to road tile 8 above the target; its
		// final column of 2 shows that it returned above the station.
		for (int i = 0; i < 500 && !c.invalid; i++) {
			traffic.update();
			farthest = Math.max(farthest, c.x / 2);
		}
		assertTrue(c.invalid);
		assertEquals(8, farthest);
		assertEquals(2, c.x / 2);
	}

	@Test
	public void unconnectedTargetIsReportedAsNoWay() {
		// lonely at (11, 2) has no road, so no car is spawned, and both buildings report a
		// reachability of 0.4, below the value above 0.5 seen for a connected trip.
		cars().spawn(car, -1, home, lonely, 0, 1, 0, 11, 2, 0);
		assertEquals(0, traffic.countCars());
		assertEquals(0.4f, home.getReachability(), 1e-6f);
		assertEquals(0.4f, lonely.getReachability(), 1e-6f);
	}
}
