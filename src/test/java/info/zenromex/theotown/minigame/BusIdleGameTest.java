package info.zenromex.theotown.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.desktop.HeadlessGame;
import info.zenromex.theotown.desktop.StartToSavedCityTest;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.tools.BusRouteTool;
import info.zenromex.theotown.tools.BusStopTool;
import info.zenromex.theotown.tools.RoadTool;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.util.Setter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bus idle game on its depot: the city gives the depot a game, its first bus is bought as the
 * idle-game dialog does, a route is set with the route tool between two stops, the game earns over
 * time and the city saves and restores it.
 */
public class BusIdleGameTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	@Test
	public void runsOnDepotAndIsSaved() throws Exception {
		CityKeeper keeper = createCity();
		City city = keeper.getCity();
		int[] at = StartToSavedCityTest.findSpot(city, 8, 3);
		int x = at[0], y = at[1];
		// Road along row y from x to x + 7; the stops go on its two ends.
		click(city, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), x, y, x + 7, y);
		// The depot goes in row y + 1 beside the road.
		Building depot = new CityModifier(city).build((BuildingDraft) Drafts.ALL.get("$busdepot00"), x + 2, y + 1, 0);
		DefaultIdleGame idle = (DefaultIdleGame) city.getComponent(20);
		idle.update();
		BusIdleGame game = (BusIdleGame) idle.getGame(depot);
		assertNotNull(game);

		// the dialog's unlock row: the first bus is free
		game.getCurrency().spend(game.priceOfStage(0));
		game.addStage();
		click(city, new BusStopTool((BusStopDraft) Drafts.ALL.get("$busstop00")), x, y, x + 7, y);
		// No income before the line has a route.
		assertEquals(0, game.getOverallIncome(), 0);

		// the stage's route button: the route tool links the two stops; a tap while it still
		// searches a path is ignored, so each stop is tapped until it is taken
		BusRouteTool route = new BusRouteTool(game, 0, null);
		city.applyComponent(route);
		for (int stop = 0; stop < 2; stop++) {
			int sx = x + 7 * stop;
			// The path length equals the number of stops taken so far; 100 tries × 20 ms is about
			// 2 s per stop.
			for (int i = 0; i < 100 && game.getPathLength(0) == stop; i++) {
				route.click(sx, y, city.getTile(sx, y), sx, y, 0, 0);
				// The pause gives the path search time to finish before the next update.
				Thread.sleep(20);
				route.update();
			}
		}
		city.applyComponent(city.getDefaultTool());
		assertEquals(2, game.getPathLength(0));
		// The route with two stops gives the line an income.
		assertTrue(game.getOverallIncome() > 0);

		// 6 × 100 ms of real time, in which the game earns.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(100);
			idle.update();
		}
		double estate = game.getCurrency().getEstate();
		assertTrue(estate > 0);

		keeper.save();
		// A new keeper on the same file, so the game comes back only from the saved file.
		CityKeeper loaded = new CityKeeper(keeper.getFile(), HeadlessGame.context);
		loaded.load();
		City city2 = loaded.getCity();
		DefaultIdleGame idle2 = (DefaultIdleGame) city2.getComponent(20);
		// The depot is found again by its tile in the loaded city.
		BusIdleGame game2 = (BusIdleGame) idle2.getGame(city2.getTile(x + 2, y + 1).building);
		assertEquals(1, game2.countStages());
		assertEquals(2, game2.getPathLength(0));
		// The restored currency is looked up by name and compared within 1e-9.
		assertEquals(estate, idle2.getCurrency("bus currency").getEstate(), 1e-9);
	}

	/**
	 * As CreateCityStage does, on a flat map of a fixed seed.
	 */
	private static CityKeeper createCity() {
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName("Buses");
		generator.setSize(MapSize.SMALL);
		generator.setSeed("6");
		generator.setTerrain(false);
		City city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		CityKeeper keeper = new CityKeeper(MapDirectory.getDefault(HeadlessGame.context).findFileForNewCity("Buses"),
			HeadlessGame.context);
		keeper.setCity(city);
		return keeper;
	}

	private static void click(City city, Tool tool, int sx, int sy, int tx, int ty) {
		city.applyComponent(tool);
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
		city.applyComponent(city.getDefaultTool());
	}
}
