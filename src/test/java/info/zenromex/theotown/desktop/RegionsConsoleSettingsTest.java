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
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.ConsoleStage;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.LoadWaitingStage;
import info.zenromex.theotown.stages.RegionStage;
import info.zenromex.theotown.stages.WaitingStage;
import info.zenromex.theotown.stages.gameuibuilder.ScreenshotProcessorBuilder;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.util.Setter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
		Settings.autoLoading = Settings.isFirstStart = false;
		regionScreen(new GameStack());
		FileHandle regions = Gdx.files.absolute(Resources.getRegionsDir().getPath());
		for (FileHandle file : regions.child("default").list()) {
			file.copyTo(regions.child("Vale").child(file.name()));
		}
		GameStack stack = new GameStack();
		RegionStage region = regionScreen(stack);
		List<?> all = (List<?>) field(RegionStage.class, region, "regions");
		for (int i = 0; i < all.size(); i++) {
			if (((MapDirectory) all.get(i)).getDirectory().getName().equals("Vale")) {
				call(region, "selectRegion", i);
			}
		}
		MapDirectory vale = (MapDirectory) field(RegionStage.class, region, "mapDirectory");
		RegionInformation info = (RegionInformation) field(RegionStage.class, region, "regionInformation");
		info.setName("Green Vale");
		vale.saveRegionInformation(info);

		Object map = ((List<?>) field(RegionStage.class, region, "maps")).get(0);
		CityKeeper keeper = (CityKeeper) field(map.getClass(), map, "keeper");
		// the board draws a map from its preview
		assertTrue(keeper.getInfo().hasPreview());
		call(region, "unlockMap", map);
		call(region, "createCity", "Newtown", GameMode.HARD, map, info.getCityInformation(keeper));
		GameStage game = open(stack);
		assertEquals("Newtown", keeper.getCity().getName());
		assertEquals(GameMode.HARD, keeper.getCity().getGameMode());
		game.prepare();
		((Thread) call(game, "getSaveThread", false, false)).run();
		assertTrue(vale.getRegionInformation().getCityInformation(keeper).isCreated());

		Settings.autoLoading = true;
		stack = new GameStack();
		region = regionScreen(stack);
		assertEquals("Green Vale", ((RegionInformation) field(RegionStage.class, region, "regionInformation")).getName());
		CityKeeper opened = (CityKeeper) field(GameStage.class, open(stack), "cityKeeper");
		assertEquals(keeper.getFile(), opened.getFile());
		assertEquals("Newtown", opened.getCity().getName());
	}

	/**
	 * A screenshot is written as a PNG into the screenshot folder, named after the city.
	 */
	@Test
	public void screenshotIsSavedAsPng() {
		Pixmap shot = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
		shot.drawPixel(3, 2, Color.rgba8888(Color.RED));
		File file = ScreenshotProcessorBuilder.getSaveFile("Shot town");
		assertTrue(ScreenshotProcessorBuilder.save(file, shot));
		assertEquals(Resources.getScreenshotDir(), file.getParentFile());
		assertTrue(file.getName().startsWith("Shot_town_"));
		Pixmap read = new Pixmap(new FileHandle(file));
		assertEquals(64, read.getWidth());
		assertEquals(Color.rgba8888(Color.RED), read.getPixel(3, 2));
	}

	/**
	 * A setting changed as the settings stage does is saved when the stage is left and is there
	 * again after the settings are loaded anew, as on the next start.
	 */
	@Test
	public void settingPersistsOverRestart() {
		boolean changed = !Settings.energySavingPlus;
		Settings.energySavingPlus = changed;
		Settings.save();
		Settings.load();
		assertEquals(changed, Settings.energySavingPlus);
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
