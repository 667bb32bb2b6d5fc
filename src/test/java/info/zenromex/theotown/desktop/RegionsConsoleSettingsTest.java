package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.cityfile.RegionInformation;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.components.QuestionListener;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.ConsoleStage;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.LoadWaitingStage;
import info.zenromex.theotown.stages.RegionStage;
import info.zenromex.theotown.stages.WaitingStage;
import info.zenromex.theotown.stages.cityinfo.ListBasedCityInfo;
import info.zenromex.theotown.stages.cityinfo.NeighborCityInfo;
import info.zenromex.theotown.stages.gameuibuilder.ScreenshotProcessorBuilder;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Regions and their cities from the region screen, the developer console, screenshots and
 * settings, through the game's own code.
 */
public class RegionsConsoleSettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * The console, opened from the region screen, lists the regions and removes one ("cr" draws
	 * map previews, which takes GL).
	 */
	@Test
	public void consoleListsAndRemovesRegion() {
		regionScreen(new GameStack());
		// Each command adds exactly one answer, so out holds 3 lines in command order.
		List<String> out = console("lr", "rr:\"default\"", "lr");
		assertTrue(out.get(0), out.get(0).contains("default - Default"));
		assertEquals("Removed region default - Default", out.get(1));
		assertFalse(new File(Resources.getRegionsDir(), "default").exists());
		assertFalse(out.get(2), out.get(2).contains("default"));
	}

	/**
	 * In a region a player added: rename it, unlock a map and found a city on it as the region
	 * screen does, save it as the game does; on the next start the region screen selects that
	 * region under its new name and opens the city by itself.
	 */
	@Test
	public void foundsCityOnRegionMapAndOpensItOnNextStart() throws Exception {
		// Both off, so no city is opened before the test asks for one.
		Settings.autoLoading = Settings.isFirstStart = false;
		GameStack stack = new GameStack();
		RegionStage region = regionOfItsOwn(stack, "Vale");
		MapDirectory vale = (MapDirectory) field(RegionStage.class, region, "mapDirectory");
		RegionInformation info = (RegionInformation) field(RegionStage.class, region, "regionInformation");
		info.setName("Green Vale");
		// Written to disk, so the region screen made at the next start reads the new name.
		vale.saveRegionInformation(info);

		Object map = ((List<?>) field(RegionStage.class, region, "maps")).get(0);
		CityKeeper keeper = keeper(map);
		// the board draws a map from its preview
		assertTrue(keeper.getInfo().hasPreview());
		// The map is unlocked before a city is founded on it.
		call(region, "unlockMap", map);
		call(region, "createCity", "Newtown", GameMode.HARD, map, info.getCityInformation(keeper));
		GameStage game = open(stack);
		assertEquals("Newtown", keeper.getCity().getName());
		assertEquals(GameMode.HARD, keeper.getCity().getGameMode());
		// Saving marks the map's city as created in the region information.
		save(game);
		assertTrue(vale.getRegionInformation().getCityInformation(keeper).isCreated());

		// A new stack and region screen act as the next start; with autoLoading on it opens the
		// saved city by itself.
		Settings.autoLoading = true;
		stack = new GameStack();
		region = regionScreen(stack);
		assertEquals("Green Vale", ((RegionInformation) field(RegionStage.class, region, "regionInformation")).getName());
		CityKeeper opened = (CityKeeper) field(GameStage.class, open(stack), "cityKeeper");
		assertEquals(keeper.getFile(), opened.getFile());
		assertEquals("Newtown", opened.getCity().getName());
	}

	/**
	 * Two founded cities side by side in a region: West exports its spare solar power over a
	 * power line across the shared border with the neighbour page's slider; saved, East reads
	 * the relation reversed, as an import.
	 */
	@Test
	public void powerExportIsReadReversedByTheNeighbour() throws Exception {
		Settings.autoLoading = Settings.isFirstStart = false;
		Settings.energySaving = false;
		GameStack stack = new GameStack();
		RegionStage region = regionOfItsOwn(stack, "Twin");
		RegionInformation info = (RegionInformation) field(RegionStage.class, region, "regionInformation");
		Object west = null, east = null;
		for (Object map : (List<?>) field(RegionStage.class, region, "maps")) {
			// West and East are the maps stored as 7_4.city and 8_4.city.
			String name = keeper(map).getFile().getName();
			if (name.equals("7_4.city"))
				west = map;
			if (name.equals("8_4.city"))
				east = map;
		}
		call(region, "unlockMap", west);
		call(region, "unlockMap", east);
		call(region, "createCity", "West", GameMode.EASY, west, info.getCityInformation(keeper(west)));
		GameStage game = open(stack);
		City city = keeper(west).getCity();
		// a solar plant by a road and a power line to the east border, linked to the neighbour
		// as asked
		int w = city.getWidth(), y = 2;
		while (!free(city, w - 6, y))
			y++;
		// Finished at once, so the plant works without waiting for construction.
		Building plant = new CityModifier(city).build((BuildingDraft) Drafts.ALL.get("$solarpanels00"), w - 6, y, 0);
		new CityModifier(city).finishBuilding(plant);
		click(city, "$road00", w - 6, y + 2, w - 5, y + 2);
		// The line ends at w - 1, the easternmost column, on the border to East.
		click(city, "$wire00", w - 4, y, w - 1, y);
		save(game);

		call(region, "createCity", "East", GameMode.EASY, east, info.getCityInformation(keeper(east)));
		// East is founded and saved after West, so loading West again below finds a founded
		// neighbour.
		save(open(stack));

		// West again, now beside a founded East: the neighbour page's power slider, a tap right
		// of the amount as the page lays it out in a 400 wide list
		call(region, "loadCity", keeper(west));
		game = open(stack);
		city = keeper(west).getCity();
		DefaultPower power = (DefaultPower) city.getComponent(5);
		// Up to 50 days, stopping once the plant's power is available.
		passDays(city, 50, () -> power.nativeAvailablePower() > 0);
		NeighborCityInfo page = new NeighborCityInfo();
		page.build(city, new Master(Resources.skin), HeadlessGame.context, stack);
		// Item 1 of the page's list is the power slider.
		ListItem slider = ((ListBox) field(ListBasedCityInfo.class, page, "listBox")).getItem(1);
		// The track bounds the page sets in a 400 wide list; the tap at x 300 lies 250 of the 320
		// units past minX.
		field(slider.getClass(), slider, "minX", 50);
		field(slider.getClass(), slider, "maxX", 370);
		slider.onClick(300, 10);
		// the power goes over the line: days later the export is still whole
		TradingRelation relation = city.getNeighbors().get(0).getTradingRelation();
		int export = relation.getEnergyExport();
		assertTrue(export > 0);
		passDays(city, 5, () -> false);
		// Five more days leave the export unchanged.
		assertEquals(export, relation.getEnergyExport());
		save(game);

		call(region, "loadCity", keeper(east));
		open(stack);
		NeighborCity neighbour = keeper(east).getCity().getNeighbors().get(0);
		assertEquals("West", neighbour.getName());
		// East holds the same relation with the opposite sign.
		assertEquals(-export, neighbour.getTradingRelation().getEnergyExport());
	}

	/**
	 * A screenshot is written as a PNG into the screenshot folder, named after the city.
	 */
	@Test
	public void screenshotIsSavedAsPng() {
		Pixmap shot = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
		shot.drawPixel(3, 2, Color.rgba8888(Color.RED));
		// The space in the city name becomes an underscore: "Shot town" gives a name starting
		// "Shot_town_".
		File file = ScreenshotProcessorBuilder.getSaveFile("Shot town");
		assertTrue(ScreenshotProcessorBuilder.save(file, shot));
		assertEquals(Resources.getScreenshotDir(), file.getParentFile());
		assertTrue(file.getName().startsWith("Shot_town_"));
		Pixmap read = new Pixmap(new FileHandle(file));
		assertEquals(64, read.getWidth());
		assertEquals(Color.rgba8888(Color.RED), read.getPixel(3, 2));
	}

	/**
	 * Settings changed as the settings stage does (among them hiding the rank and money features)
	 * are saved when the stage is left and are there again after the settings are loaded anew, as
	 * on the next start.
	 */
	@Test
	public void settingPersistsOverRestart() {
		// Flipping the current value makes sure load has a changed value to bring back.
		boolean changed = !Settings.energySavingPlus;
		Settings.energySavingPlus = changed;
		Settings.hideRankFeature = Settings.hideMoneyFeature = true;
		Settings.save();
		// Reset in memory first, so the asserts pass only if load read the values from the file.
		Settings.hideRankFeature = Settings.hideMoneyFeature = false;
		Settings.load();
		assertEquals(changed, Settings.energySavingPlus);
		assertTrue(Settings.hideRankFeature);
		assertTrue(Settings.hideMoneyFeature);
	}

	/**
	 * A stored shader name that this version no longer has keeps the default, and the settings
	 * stored after it still load.
	 */
	@Test
	public void unknownShaderConfigKeepsLoading() throws Exception {
		Settings.energySavingPlus = true;
		Settings.save();
		FileHandle file = new FileHandle(new File(Resources.getTheoTownDir(), ".settings.json"));
		JSONObject stored = new JSONObject(file.readString());
		// An unknown shader name is written straight into the saved settings.
		stored.put("shader config", "GONE");
		file.writeString(stored.toString(), false);
		// Reset before loading, so true afterwards shows the other settings were still read.
		Settings.energySavingPlus = false;
		Settings.load();
		assertTrue(Settings.fullyLoaded);
		assertTrue(Settings.energySavingPlus);
	}

	/**
	 * A copy of the default region under the name, selected on a new region screen.
	 */
	private static RegionStage regionOfItsOwn(GameStack stack, String name) throws Exception {
		regionScreen(new GameStack());
		FileHandle regions = Gdx.files.absolute(Resources.getRegionsDir().getPath());
		for (FileHandle file : regions.child("default").list()) {
			file.copyTo(regions.child(name).child(file.name()));
		}
		// A new region screen made after the copy, so it lists the copied region.
		RegionStage region = regionScreen(stack);
		List<?> all = (List<?>) field(RegionStage.class, region, "regions");
		// Selects the copy by folder name; if none matches, selectRegion is not called.
		for (int i = 0; i < all.size(); i++) {
			if (((MapDirectory) all.get(i)).getDirectory().getName().equals(name)) {
				call(region, "selectRegion", i);
			}
		}
		return region;
	}

	/**
	 * Reads the private "keeper" field of a map entry.
	 */
	private static CityKeeper keeper(Object map) throws Exception {
		return (CityKeeper) field(map.getClass(), map, "keeper");
	}

	/**
	 * Saves the city as the game stage does.
	 */
	private static void save(GameStage game) throws Exception {
		// prepare comes before the save thread, as in the game stage; the thread runs on this
		// thread, so saving has finished on return.
		game.prepare();
		((Thread) call(game, "getSaveThread", false, false)).run();
	}

	/**
	 * Passes days as DefaultDate does, with a frame after each, until the condition holds.
	 */
	private static void passDays(City city, int days, BooleanSupplier until) throws InterruptedException {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		// The condition is checked before each day, so no day passes if it already holds.
		for (int day = 0; day < days && !until.getAsBoolean(); day++) {
			date.setAbsoluteDay(date.getAbsoluteDay() + 1);
			city.nextDay();
			Thread.sleep(20);
			city.update();
		}
	}

	/**
	 * Selects the draft's tool as the build menu does, clicks the two tiles and answers yes to
	 * its question.
	 */
	private static void click(City city, String id, int sx, int sy, int tx, int ty) {
		Tool tool = new ToolResolver(city).resolve((Draft) Drafts.ALL.get(id));
		city.applyComponent(tool);
		// Every question the tool asks, such as linking to a neighbour, is answered yes.
		tool.setQuestionListener(new QuestionListener() {
			@Override
			public void ask(int icon, String title, String text, Runnable onOk, Runnable onCancel) {
				onOk.run();
			}

			@Override
			public void ask(int icon, int title, int text, Runnable onOk, Runnable onCancel) {
				onOk.run();
			}
		});
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
		// Puts the city's default tool back afterwards.
		city.applyComponent(city.getDefaultTool());
	}

	/**
	 * Whether the 6 × 3 tiles from (x, y) are flat, dry and empty.
	 */
	private static boolean free(City city, int x, int y) {
		// 18 = 6 × 3 tiles: i % 6 is the column and i / 6 the row, so i = 7 checks (x + 1, y + 1).
		for (int i = 0; i < 18; i++) {
			Tile tile = city.getTile(x + i % 6, y + i / 6);
			if (tile.ground.isWater() || !tile.ground.isFlat() || tile.building != null || tile.hasRoad() || tile.tree != null)
				return false;
		}
		return true;
	}

	private static void field(Class<?> type, Object of, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(of, value);
	}

	/**
	 * Runs commands in the console as opened from the region screen; returns their answers.
	 */
	private static List<String> console(String... commands) {
		final List<String> out = new ArrayList<String>();
		ConsoleStage console = new ConsoleStage(HeadlessGame.context, null, MapDirectory.getDefault(HeadlessGame.context));
		for (String command : commands) {
			console.process(command, new Setter<String>() {
				@Override
				public void set(String value) {
					out.add(value);
				}
			});
		}
		return out;
	}

	/**
	 * The region screen as the game starts it.
	 */
	private static RegionStage regionScreen(GameStack stack) {
		RegionStage region = new RegionStage(HeadlessGame.context);
		stack.push(region);
		region.prepare();
		return region;
	}

	/**
	 * Lets the loading stage on top run its work and open the game stage.
	 */
	private static GameStage open(GameStack stack) throws Exception {
		// The loading stage's worker is run on this thread, then its finished callback, which
		// leaves the game stage on top.
		assertTrue(stack.peek() instanceof LoadWaitingStage);
		((Thread) field(WaitingStage.class, stack.peek(), "worker")).run();
		((Runnable) field(WaitingStage.class, stack.peek(), "finished")).run();
		return (GameStage) stack.peek();
	}

	private static Object field(Class<?> type, Object of, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	/**
	 * Takes the first declared method with that name and argument count; superclass methods are
	 * not searched, and among overloads of equal count the pick follows getDeclaredMethods, whose
	 * order is unspecified.
	 */
	private static Object call(Object of, String name, Object... args) throws Exception {
		for (Method method : of.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(of, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
