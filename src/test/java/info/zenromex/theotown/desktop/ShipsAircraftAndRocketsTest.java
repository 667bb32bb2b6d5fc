package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.airport.Lane;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.FlyingTrafficHandler;
import info.zenromex.theotown.components.traffic.ShipTrafficHandler;
import info.zenromex.theotown.components.traffic.flyingobjectcontroller.AirplaneController;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.map.objects.Ship;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.stages.tiledialog.ToolActionProvider;
import info.zenromex.theotown.tools.RocketAimTool;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.ui.selectable.SelectableAirplaneDraft;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.ScreenRect;
import io.fenvatix.stapel2d.util.Setter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ships, helicopters, the airport and rockets of one city in developer mode, built with the game's
 * tools and run frame by frame at the fastest speed: a map with water in the north; a road along
 * row 22 with solar panels, a water tower, the control tower, a police station and a rocket
 * launcher south of it on a water pipe; an airport lane along row 28 with a gate at its west end;
 * a buoy in the lake.
 */
public class ShipsAircraftAndRocketsTest {

	/**
	 * Shared by all tests; JUnit fixes no order between them, so each test must work on whatever
	 * the others left, such as the target placed for the rocket.
	 */
	private static City city;
	private static Building tower, police, launcher, buoy;

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName("Port");
		generator.setSize(MapSize.SMALL);
		// The fixed seed and flat terrain fix the map, so (28, 7) is water for the buoy and the
		// land tiles below are buildable.
		generator.setSeed("1");
		generator.setTerrain(false);
		generator.setGameMode(GameMode.DEVELOPER);
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		// the screen of GameStage
		city.setView(new ScreenRect(0, 0, 1280, 720));
		date().setSpeed(DefaultDate.SPEED_FASTFAST);
		// a city in its second year, so airplanes are due
		date().setAbsoluteDay(360);

		// The road runs along row 22 from x 1 to 30; each building placed on row 23 stands against
		// it.
		drag("$road00", 1, 22, 30, 22);
		place("$solarpanels00", 1, 23);
		place("$watertower00", 3, 23);
		tower = place("$ap_tower00", 5, 23);
		police = place("$police00", 7, 23);
		launcher = place("$mltry_rocketlauncher00", 9, 23);
		// The pipe runs along row 23 from the water tower at x 3 to the launcher at x 9.
		drag("$pipe00", 3, 23, 9, 23);
		// The lane road covers x 2 to 15, which is 15 − 2 + 1 = 14 tiles, the lane length checked
		// later.
		drag("$ap_lane00", 2, 28, 15, 28);
		place("$ap_gate00", 2, 26);
		buoy = place("$buoy00", 28, 7);
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	@Test
	public void buoySendsOutShipThatSails() throws Exception {
		final ShipTrafficHandler ships = traffic().getTrafficHandler(ShipTrafficHandler.class);
		assertEquals(BuildingType.BUOY, buoy.getBuildingType());
		// the tile each ship was first seen on; a ship that reaches its goal column on its first
		// tiles is gone before it moved, the next one is sent out a day later
		final Map<Ship, Integer> seen = new HashMap<Ship, Integer>();
		// An array of one, because the lambda cannot assign a captured local.
		final Ship[] moved = new Ship[1];
		assertTrue(runUntil(() -> {
			for (Ship ship : ships.getShips()) {
				// One number per tile: with a width of 100, tile (3, 2) gives 3 + 2 · 100 = 203.
				int xy = ship.getX() + ship.getY() * city.getWidth();
				if (!seen.containsKey(ship)) {
					seen.put(ship, xy);
					// A ship seen for the first time must stand on one of the 3 × 3 tiles around
					// the buoy.
					assertTrue(Math.abs(ship.getX() - buoy.getX()) <= 1 && Math.abs(ship.getY() - buoy.getY()) <= 1);
				} else if (seen.get(ship) != xy)
					moved[0] = ship;
			}
			return moved[0] != null;
		}, 8));
		Ship ship = moved[0];
		assertSame(Drafts.ALL.get("$ship00"), ship.getDraft());
		assertSame(ship, city.getTile(ship.getX(), ship.getY()).ship);
		assertTrue(city.getTile(ship.getX(), ship.getY()).ground.isWater());
	}

	@Test
	public void policeHelicopterTakesOffAndFlies() throws Exception {
		final FlyingObject heli = awaitFlying("$heli00");
		// within the spawner's radius of its station
		assertTrue(Math.abs(heli.getX() - police.getX()) <= 12 && Math.abs(heli.getY() - police.getY()) <= 12);
		// Both conditions must hold, so a helicopter that only rises over its station tile does
		// not count.
		assertTrue(runUntil(() -> heli.getActualHeight() > 0 && (heli.getX() != police.getX() || heli.getY() != police.getY()), 10));
	}

	@Test
	public void boughtAirplaneLandsOnLaneAndLeaves() throws Exception {
		final DefaultAirport airport = (DefaultAirport) city.getComponent(19);
		// the control tower works and the airport's worker has found the lane road
		assertTrue(runUntil(() -> tower.isWorking() && airport.isTileInVirtualLanes(10, 28), 5));
		// as AirportCityInfo, AirplaneDialog and BuyAirplaneDialog do: add a lane, place it on the
		// lane road, buy an airplane and assign it to the lane
		Lane lane = airport.addLane();
		// (10, 28) lies on the lane road laid from x 2 to 15.
		assertTrue(airport.assignLane(lane, 10, 28));
		assertEquals(14, lane.length());
		FlyingObjectDraft draft = Drafts.AIRPLANES.get(0);
		new SelectableAirplaneDraft(airport, draft).select();
		// Index 0 is the airplane just bought, since no other test buys one.
		Airplane airplane = airport.getAirplanes().get(0);
		airport.assignAirplaneToLane(lane, airplane);
		assertTrue(lane.isActive());

		final FlyingObject plane = awaitFlying(draft.id);
		final AirplaneController controller = flying().getController(AirplaneController.class);
		assertSame(airplane, controller.getAirplaneAirplane(plane));
		assertTrue(runUntil(() -> controller.getAirplaneState(plane) == AirplaneController.STATE_LANDED, 10));
		// A distance of zero or less puts the landed plane on the lane.
		assertTrue(lane.getDistance(plane.getX(), plane.getY()) <= 0);
		// a taxi from the gate fetches the passengers, then it takes off and leaves the map
		final boolean[] taxi = new boolean[1];
		// The flag stays set once a taxi has been seen on any frame, even if it is gone when the
		// plane leaves.
		assertTrue(runUntil(() -> {
			for (Car car : traffic().getTrafficHandler(CarTrafficHandler.class).getCars())
				taxi[0] |= car.draft.id.equals("$taxi00");
			return !flying().getFlyingObjects().contains(plane);
		}, 20));
		assertTrue(taxi[0]);
		// The plane's last day lies after day 360, on which the city was started.
		assertTrue(airplane.getLastDayInCity() > 360);
	}

	@Test
	public void rocketFromLauncherHitsAimedBuilding() throws Exception {
		// The loop below waits until (15, 24) no longer holds the target, so the target placed at
		// (14, 23) must also cover (15, 24).
		final Building target = place("$solarpanels00", 14, 23);
		// a working launcher's tile dialog: launch, aim at the target, fire
		assertTrue(runUntil(() -> launcher.isWorking(), 5));
		ToolActionProvider provider = new ToolActionProvider();
		provider.setContext(city, city.getTile(launcher.getX(), launcher.getY()), launcher.getX(), launcher.getY());
		// The first action of the launcher's dialog must set a RocketAimTool, as the next check
		// asserts.
		provider.getActions()[0].onClick();
		Tool tool = (Tool) city.getComponent(13);
		assertTrue(tool instanceof RocketAimTool);
		// The focus is the aim point, since the tool aims at the view's centre.
		city.focus(15, 24);
		// each frame the tool aims at the view's centre and turns the launcher toward it
		city.update();
		assertTrue(runUntil(() -> date().getAnimationTime() > 0, 1));
		assertEquals(0, launcher.getFrame());
		press(tool, "cmdLaunchRocket");

		// rockets fly as the city is drawn
		final Engine engine = new Engine();
		final DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
		assertTrue(runUntil(() -> {
			catastrophe.drawAfter(engine);
			return city.getTile(15, 24).building != target;
		}, 5));
		assertTrue(city.getTile(15, 24).building.isDestroyed());
		// The launcher itself must still stand on its own tile.
		assertSame(launcher, city.getTile(launcher.getX(), launcher.getY()).building);
	}

	/**
	 * Runs the city frame by frame as GameStage does until done or the time is up.
	 */
	private static boolean runUntil(Callable<Boolean> done, int seconds) throws Exception {
		// A wall-clock deadline: 5 seconds puts the end 5000 ms ahead.
		long end = System.currentTimeMillis() + 1000 * seconds;
		// The condition is checked before the first frame, so one that already holds returns true
		// without any update.
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			city.update();
			Thread.sleep(5);
		}
		return true;
	}

	private static FlyingObject awaitFlying(final String id) throws Exception {
		final FlyingObject[] found = new FlyingObject[1];
		// runUntil's result is ignored here; the assertNotNull below reports a timeout. If several
		// objects match, the last one in the list is kept.
		runUntil(() -> {
			for (FlyingObject flyingObject : flying().getFlyingObjects())
				if (flyingObject.getDraft().id.equals(id))
					found[0] = flyingObject;
			return found[0] != null;
		}, 5);
		assertNotNull(found[0]);
		return found[0];
	}

	/**
	 * Places a building as the building tool of the build menu does: the view is moved onto the
	 * tile and the tool's build button pressed.
	 */
	private static Building place(String id, int x, int y) {
		Tool tool = new ToolResolver(city).resolve((BuildingDraft) Drafts.ALL.get(id));
		city.applyComponent(tool);
		// The view is moved before update, so the tool sees the new view when its button is
		// pressed.
		city.focus(x, y);
		tool.update();
		press(tool, "cmdBuildTool");
		// The default tool is restored so that no build tool is left on the city for later frames
		// or helpers.
		city.applyComponent(city.getDefaultTool());
		Building building = city.getTile(x, y).building;
		// The id as the message names the draft that failed to place.
		assertNotNull(id, building);
		assertSame(Drafts.ALL.get(id), building.getDraft());
		return building;
	}

	/**
	 * Presses a button of the tool's action bar.
	 */
	private static void press(Tool tool, String id) {
		// Every action with the id is clicked; if none matches, nothing happens and no error is
		// raised.
		for (ToolAction action : tool.getActions())
			if (action.getId().equals(id))
				action.onClick();
	}

	/**
	 * Drags the tool of a road or pipe draft from one tile to another.
	 */
	private static void drag(String id, int sx, int sy, int tx, int ty) {
		Tool tool = new ToolResolver(city).resolve(Drafts.ALL.get(id));
		city.applyComponent(tool);
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
		city.applyComponent(city.getDefaultTool());
	}

	private static DefaultDate date() {
		return (DefaultDate) city.getComponent(1);
	}

	private static DefaultTraffic traffic() {
		return (DefaultTraffic) city.getComponent(7);
	}

	private static FlyingTrafficHandler flying() {
		return traffic().getTrafficHandler(FlyingTrafficHandler.class);
	}
}
