package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.traffic.TrainTrafficHandler;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ResourceNeededListener;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Train;
import info.zenromex.theotown.minigame.BusIdleGame;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.tools.BuildingTool;
import info.zenromex.theotown.tools.BusStopTool;
import info.zenromex.theotown.tools.RailTool;
import info.zenromex.theotown.tools.RoadTool;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.StringReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transport built with the build menu's tools on a generated city and run by its traffic: a road
 * tunnel paid with diamonds and a bridge, a train between two stations, a bus line of the bus
 * depot and a metro between two metro stations.
 */
public class TransportTest {

	/**
	 * Starts the headless game once for the class; every test builds on its context, drafts and
	 * GameHandler instance.
	 */
	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * Fails after 120 s instead of blocking the run if the tool clicks never finish.
	 */
	@Test(timeout = 120000)
	public void buildsTunnelForDiamondsAndBridge() {
		City city = createCity(GameMode.EASY, "6");
		GameHandler game = GameHandler.getInstance();
		// Earning 20 first keeps the balance above the 10 the tunnel costs, whatever the city
		// started with.
		game.earnDiamonds(20, false);
		// Later checks compare against this starting balance, not against fixed amounts.
		int diamonds = game.getDiamonds();
		int[] at = StartToSavedCityTest.findSpot(city, 6, 1);
		int x = at[0], y = at[1];
		RoadTool tool = new RoadTool((RoadDraft) Drafts.ALL.get("$road01"));
		city.applyComponent(tool);
		// An array so the anonymous listener can hand the asked amount back to the test.
		final long[] asked = new long[1];
		// as the diamond button of the dialog that DialogBuilder's listener opens: build, then pay
		tool.setDiamondNeededListener(new ResourceNeededListener() {
			@Override
			public void beg(long amount, Runnable yes, String purpose) {
				asked[0] = amount;
				yes.run();
				GameHandler.getInstance().spendDiamonds((int) amount);
			}
		});
		// from the ground down into a tunnel of 5 tiles, 2 diamonds each
		tool.click(x, y, city.getTile(x, y), x, y, 0, 0);
		// Level down is chosen between the two clicks: the start tile stays at ground level, the
		// rest go to level -1.
		action(tool, "cmdRoadLevelDown");
		tool.click(x + 5, y, city.getTile(x + 5, y), x + 5, y, 0, 0);
		assertNotNull(city.getTile(x, y).getRoad(0));
		assertNotNull(city.getTile(x + 1, y).getRoad(-1));
		assertNotNull(city.getTile(x + 5, y).getRoad(-1));
		// Tiles x + 1 to x + 5 are tunnel: 5 tiles × 2 diamonds = 10.
		assertEquals(10, asked[0]);
		assertEquals(diamonds - 10, game.getDiamonds());

		// free tunnels are used up before diamonds
		game.addFreeTunnels(4);
		// Reset so any non-zero amount can only come from this second tunnel.
		asked[0] = 0;
		int[] next = StartToSavedCityTest.findSpot(city, 4, 1);
		click(city, tool, next[0], next[1], next[0] + 3, next[1]);
		assertNotNull(city.getTile(next[0], next[1]).getRoad(-1));
		assertEquals(0, asked[0]);
		assertEquals(0, game.getFreeTunnels());
		assertEquals(diamonds - 10, game.getDiamonds());

		// bridge: two land tiles, water, two land tiles in a row
		int[] bridge = findBridgeSpot(city);
		int bx = bridge[0], by = bridge[1], length = bridge[2];
		// A new tool so the level-down setting of the tunnels does not carry over into the bridge.
		tool = new RoadTool((RoadDraft) Drafts.ALL.get("$road01"));
		city.applyComponent(tool);
		action(tool, "cmdRoadBridge");
		click(city, tool, bx, by, bx + length - 1, by);
		assertNotNull(city.getTile(bx, by).getRoad(0));
		// bx + 2 is always the first water tile, since findBridgeSpot puts two land tiles before
		// the water.
		assertNotNull(city.getTile(bx + 2, by).getRoad(1));
		assertNotNull(city.getTile(bx + length - 1, by).getRoad(0));
		// The bridge asks for no diamonds, so the balance is still the one after the first tunnel.
		assertEquals(diamonds - 10, game.getDiamonds());

		// the road dialog's bridge button steps through every style and back to the first
		Road road = city.getTile(bx + 2, by).getRoad(1);
		// Stepping countBridges() times from the first style has to wrap back to style 0.
		for (int i = 0; i < road.draft.countBridges(); i++)
			new CityModifier(city).setBridge(road, road.bridgeType + 1);
		assertEquals(0, road.bridgeType);
	}

	@Test
	public void trainRunsBetweenStations() throws Exception {
		// Developer cities finish buildings at once, so the stations need no construction time.
		City city = createCity(GameMode.DEVELOPER, "0");
		int[] at = StartToSavedCityTest.findSpot(city, 14, 4);
		int x = at[0], y = at[1];
		// each station lays its rail along its lower row; the rail tool joins them
		Building home = build(city, "$trainstation00", x + 1, y + 1);
		Building other = build(city, "$trainstation00", x + 11, y + 1);
		RailDraft rail = (RailDraft) Drafts.ALL.get("$rail00");
		// the rail tool lays and charges every tile from the first to the last
		CityModifier modifier = new CityModifier(city);
		assertTrue(rail.price > 0);
		// x + 3 to x + 10 inclusive is 8 tiles; the positive price keeps this check from passing
		// at zero.
		assertEquals(8 * rail.price, modifier.getPrice(rail, x + 3, y + 2, x + 10, y + 2));
		click(city, new RailTool(rail), x + 3, y + 2, x + 10, y + 2);
		// only the home station gets a road and so works and sends a train
		click(city, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), x, y + 3, x + 4, y + 3);
		// Road access is only checked by this pass; without it the home station does not work.
		runBuildingWorker(city);
		assertTrue(home.isWorking());
		DefaultTraffic traffic = startTraffic(city);
		// A waiter at the far station gives the train a trip; the loop below stops once it is
		// picked up.
		other.addWaiter();

		// The new day sends the train; there are none before it.
		traffic.nextDay();
		TrainTrafficHandler trains = traffic.getTrafficHandler(TrainTrafficHandler.class);
		assertEquals(1, trains.getTrains().size());
		Train train = trains.getTrains().get(0);
		int farthest = 0;
		// 400 updates × 250 ms is 100 s of animation time before the waiting check fails.
		for (int i = 0; i < 400 && other.getWaiting() > 0; i++) {
			traffic.update();
			// The train's x is in half tiles, so halving it gives the tile column.
			farthest = Math.max(farthest, train.getX() / 2);
		}
		assertEquals(0, other.getWaiting());
		assertTrue(farthest >= x + 11);
		// Arriving neither adds nor removes a train.
		assertEquals(1, trains.getTrains().size());
	}

	@Test
	public void busLineSendsBusToStops() throws Exception {
		City city = createCity(GameMode.DEVELOPER, "0");
		int[] at = StartToSavedCityTest.findSpot(city, 14, 4);
		int x = at[0], y = at[1];
		// Both stops and the depot's road access use this row y + 3.
		click(city, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), x, y + 3, x + 13, y + 3);
		Building depot = build(city, "$busdepot00", x + 1, y + 1);
		BusStopTool stops = new BusStopTool((BusStopDraft) Drafts.ALL.get("$busstop00"));
		city.applyComponent(stops);
		stops.click(x + 6, y + 3, city.getTile(x + 6, y + 3), 0, 0, 0, 0);
		stops.click(x + 12, y + 3, city.getTile(x + 12, y + 3), 0, 0, 0, 0);
		city.applyComponent(city.getDefaultTool());
		assertEquals(2, city.getBusStops().size());
		DefaultTraffic traffic = startTraffic(city);

		// the depot's bus game; its first line is unlocked for free and runs to both stops
		DefaultIdleGame idleGames = (DefaultIdleGame) city.getComponent(20);
		idleGames.update();
		BusIdleGame game = (BusIdleGame) idleGames.getGame(depot);
		game.addStage();
		assertEquals(2, game.getPathLength(0));
		for (BusStop stop : city.getBusStops())
			stop.addWaiter();

		traffic.nextDay();
		// One line sends one bus.
		assertEquals(1, traffic.countCars());
		// 1000 updates × 250 ms is 250 s of animation time.
		for (int i = 0; i < 1000 && waiting(city) > 0; i++)
			traffic.update();
		assertEquals(0, waiting(city));
		assertEquals(1, traffic.countCars());
	}

	@Test
	public void metroRunsBetweenStations() throws Exception {
		City city = createCity(GameMode.DEVELOPER, "0");
		int[] at = StartToSavedCityTest.findSpot(city, 16, 5);
		int x = at[0], y = at[1];
		// each station lays a metro tunnel through its middle row, the tunnel tool joins them
		Building home = build(city, "$metrostation00", x + 2, y + 2);
		Building other = build(city, "$metrostation00", x + 12, y + 2);
		RoadTool tunnel = new RoadTool((RoadDraft) Drafts.ALL.get("$metro_tunnel00"));
		// metro tunnels cost diamonds like road tunnels; accepted as the dialog's diamond button does
		tunnel.setDiamondNeededListener(new ResourceNeededListener() {
			@Override
			public void beg(long amount, Runnable yes, String purpose) {
				// Accepted without spending; this test does not check the diamond balance.
				yes.run();
			}
		});
		click(city, tunnel, x + 4, y + 2, x + 10, y + 2);
		// Metro tunnels lie at level -2, below the road tunnels at level -1.
		assertNotNull(city.getTile(x + 7, y + 2).getRoad(-2));
		// A road only to the home station, so only it works and sends the metro.
		click(city, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), x + 1, y + 4, x + 4, y + 4);
		runBuildingWorker(city);
		assertTrue(home.isWorking());
		DefaultTraffic traffic = startTraffic(city);
		other.addWaiter();

		traffic.nextDay();
		assertEquals(1, traffic.countCars());
		// 500 updates × 250 ms is 125 s of animation time.
		for (int i = 0; i < 500 && other.getWaiting() > 0; i++)
			traffic.update();
		assertEquals(0, other.getWaiting());
		assertEquals(1, traffic.countCars());
	}

	/**
	 * As CreateCityStage does, in the given game mode: developer cities finish buildings at once.
	 */
	private static City createCity(GameMode mode, String seed) {
		// Generation progress is not needed here.
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName("Transport");
		generator.setSize(MapSize.SMALL);
		// A fixed seed puts findSpot and findBridgeSpot on the same tiles in every run.
		generator.setSeed(seed);
		generator.setTerrain(false);
		generator.setGameMode(mode);
		City city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		return city;
	}

	/**
	 * Places the building with the building tool centred on the tile, as after panning the view
	 * there and pressing build.
	 */
	private static Building build(City city, String id, int x, int y) {
		BuildingTool tool = new BuildingTool((BuildingDraft) Drafts.ALL.get(id));
		city.applyComponent(tool);
		// The building tool builds at the view's centre, so the view is centred on the target tile
		// first.
		city.focus(x, y);
		// The update takes over the new focus before onBuild.
		tool.update();
		tool.onBuild();
		city.applyComponent(city.getDefaultTool());
		Building building = city.getTile(x, y).building;
		// Fails if a different building already stands on the tile.
		assertEquals(id, building.getDraft().id);
		return building;
	}

	/**
	 * Selects the tool as the build menu does and clicks the two tiles.
	 */
	private static void click(City city, Tool tool, int sx, int sy, int tx, int ty) {
		city.applyComponent(tool);
		// The first click picks the start tile, the second the end tile and builds.
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
		city.applyComponent(city.getDefaultTool());
	}

	private static void action(Tool tool, String id) {
		for (ToolAction action : tool.getActions())
			if (id.equals(action.getId()) && action.isVisible()) {
				action.onClick();
				return;
			}
		throw new AssertionError("No action " + id);
	}

	/**
	 * One pass of the building controllers (construction, road access, ...), as the management's
	 * worker runs them.
	 */
	private static void runBuildingWorker(City city) {
		((DefaultManagement) city.getComponent(3)).getBuildingWorker().run();
	}

	/**
	 * The city's traffic, driven with a date of a fixed 250 ms animation step per update.
	 */
	private static DefaultTraffic startTraffic(City city) throws Exception {
		// Opening the object before DefaultDate reads its fields from the reader.
		JsonReader date = new DefaultJsonReader(new StringReader("{\"animation time delta\": 250}"));
		date.beginObject();
		city.applyComponent(new DefaultDate(date));
		// Traffic is run by the date applied just above.
		return (DefaultTraffic) city.getComponent(7);
	}

	private static int waiting(City city) {
		int waiting = 0;
		for (BusStop stop : city.getBusStops())
			waiting += stop.getWaiting();
		return waiting;
	}


	/**
	 * @return x, y and length of a row of two free land tiles, 1 to 3 water tiles and two free land
	 *         tiles
	 */
	private static int[] findBridgeSpot(City city) {
		// Rows 0 and height - 1 are left out.
		for (int y = 1; y < city.getHeight() - 1; y++) {
			// The row reads tiles up to x + 3 + water, at most x + 6, so x + 7 < width keeps them
			// on the map.
			for (int x = 1; x + 7 < city.getWidth(); x++) {
				int water = 0;
				// Counting stops at 4, which counts as too long; land, land, water, water, land,
				// land gives water = 2 and length 6.
				while (water < 4 && city.getTile(x + 2 + water, y).ground.isWater())
					water++;
				if (water > 0 && water < 4 && isFreeLand(city.getTile(x, y)) && isFreeLand(city.getTile(x + 1, y))
						&& isFreeLand(city.getTile(x + 2 + water, y)) && isFreeLand(city.getTile(x + 3 + water, y)))
					return new int[] { x, y, water + 4 };
			}
		}
		// Null when no row fits.
		return null;
	}

	private static boolean isFreeLand(Tile tile) {
		return !tile.ground.isWater() && tile.ground.isFlat() && tile.building == null && !tile.hasRoad();
	}
}
