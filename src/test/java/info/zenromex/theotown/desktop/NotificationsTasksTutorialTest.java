package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.components.notification.task.DefaultTask;
import info.zenromex.theotown.components.notification.task.TaskManager;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationListener;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.BuildingTool;
import info.zenromex.theotown.tools.RoadTool;
import info.zenromex.theotown.tools.WireTool;
import info.zenromex.theotown.tools.ZoneTool;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Files;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What a running city tells and asks the player: notifications, city tasks and the tutorial.
 */
public class NotificationsTasksTutorialTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	@Test
	public void lowBudgetNotifies() {
		City city = StartToSavedCityTest.createCity("Broke").getCity();
		final List<String> shown = new ArrayList<String>();
		DefaultNotificator notificator = (DefaultNotificator) city.getComponent(4);
		// as NotificationBarBuilder listens
		notificator.addListener(new NotificationListener() {
			@Override
			public void onNotification(Notification notification) {
				shown.add(notification.getID());
			}
		});
		// Unlocked before any day passes; the listener above records only what is raised
		// afterwards.
		notificator.unlock();
		city.nextDay();
		city.nextDay();
		// Two days with the starting money raise no low-budget notice, so the one asserted below
		// comes from the emptied budget.
		assertFalse(shown.contains("$lowbudget"));
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		// Spends the whole estate, leaving 0 before the next day.
		budget.spend(budget.getEstate());
		city.nextDay();
		assertTrue(shown.toString(), shown.contains("$lowbudget"));
	}

	/**
	 * TaskManager.ENABLED is off, so only a task saved while it ran can be followed: it is loaded
	 * with the city and done once 5 roads are built.
	 */
	@Test
	public void savedTaskCompletes() throws Exception {
		City city = StartToSavedCityTest.createCity("Tasks").getCity();
		JsonReader src = new DefaultJsonReader(new StringReader("{\"task manager\":{\"current task\":\"road00\","
			+ "\"values\":[0,5],\"tasks\":{\"road00\":{\"running\":true,\"values\":[0,5,0,0]}}}}"));
		// Consumes the opening brace; the notificator then reads "task manager" from inside the
		// object.
		src.beginObject();
		DefaultNotificator notificator = new DefaultNotificator(city, src);
		// Applied to the city so that city.update drives its task manager.
		city.applyComponent(notificator);
		TaskManager tasks = notificator.getTaskManager();
		DefaultTask task = (DefaultTask) tasks.getCurrentTask();
		// A few updates with nothing built: the loaded task must still be running.
		for (int i = 0; i < 3; i++)
			city.update();
		assertTrue(tasks.isActive());
		StartToSavedCityTest.build(city);
		// Up to 10 updates, stopping as soon as the task is done.
		for (int i = 0; i < 10 && tasks.isActive(); i++)
			city.update();
		assertFalse(tasks.isActive());
		assertEquals(1, task.getLevel());
	}

	/**
	 * The built-in tutorial map opens from regions.zip as on the first start; its first frame starts
	 * the tutorial. Zoning the marked area and laying the roads beside it finish their steps; a
	 * house then grows on the zone by play alone, the next step shows it, and its OK moves on. The
	 * solar panel and its power line then light that house, and that step's OK moves on as well.
	 */
	@Test
	public void tutorialCityAdvances() throws Exception {
		// The first entry of files.json lists the zip's contents for the default region.
		JSONObject files = new JSONObject(Files.readTextFile(Gdx.files.internal("files.json")));
		MapDirectory region = MapDirectory.getRegion("default", HeadlessGame.context, Gdx.files.internal("regions.zip"),
			files.getJSONArray("files").getJSONObject(0).getJSONArray("zip"));
		region.restoreFromZipSource();
		CityKeeper keeper = region.getMapByFileName("7_4.city");
		keeper.load();
		City city = keeper.getCity();
		// The stored map starts at $start00; the first frame below moves it on to $build01.
		assertEquals("$start00", city.getCityInfo().tutorialStage);

		// as GameStage.prepare and NotificationBarBuilder hand it over
		Tutorial tutorial = Tutorial.getInstance();
		tutorial.setContext(HeadlessGame.context, new GameStack());
		tutorial.setCity(city);
		// The Master below is made from this skin, so the skin is replaced before it.
		Resources.skin = new Skin();
		Resources.skin.engine = new Engine();
		Resources.skin.img = Resources.IMAGE_WORLD;
		Resources.skin.colorDefault = Colors.WHITE;
		Resources.skin.colorFontDefault = Colors.BLACK;
		// a font whose every char is one blank 8 x 12 glyph
		Resources.skin.fontSmall = Resources.skin.fontDefault = Resources.skin.fontBig = new Image(64, 64);
		Resources.skin.fontSmall.addFrame(0, 0, 8, 12);
		Master gui = new Master(Resources.skin);
		Panel panel = new Panel(0, 0, 640, 400, gui);
		tutorial.setGUI(gui, panel);
		frame(city, panel);
		assertEquals("$build01", city.getCityInfo().tutorialStage);

		// Corners of the marked residential area, from (41, 21) to (46, 24).
		clickTiles(city, panel, new ZoneTool((ZoneDraft) Drafts.ALL.get("$zoneresidential")), 41, 21, 46, 24);
		assertEquals("$build02", city.getCityInfo().tutorialStage);

		// the three roads along the zone, then the first house grows at the stage's speed
		clickTiles(city, panel, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), 47, 20, 40, 20, 40, 20, 40, 25, 40,
			25, 47, 25);
		assertEquals("$build03", city.getCityInfo().tutorialStage);
		// $build030 shows the first house and waits for its OK
		playUntilPaused(city, panel);
		assertEquals("$build04", city.getCityInfo().tutorialStage);

		// the solar panel on its marked square, then the power line to the houses
		BuildingTool panelTool = new BuildingTool((BuildingDraft) Drafts.ALL.get("$solarpanels00"));
		city.applyComponent(panelTool);
		frame(city, panel);
		// Focus, then update, then onBuild, in that order: the panel goes on its marked square at
		// (45, 49).
		city.focus(45, 49);
		panelTool.update();
		panelTool.onBuild();
		frame(city, panel);
		assertEquals("$build05", city.getCityInfo().tutorialStage);
		// The line runs from (45, 46) straight to (45, 27).
		clickTiles(city, panel, new WireTool((WireDraft) Drafts.ALL.get("$wire00")), 45, 46, 45, 27);
		assertEquals("$build06", city.getCityInfo().tutorialStage);
		// $build06 waits until the panel, with no road to it, is built and powers the house; the
		// test runs its days four times faster. $build07 then waits for its OK.
		((DefaultDate) city.getComponent(1)).setSpeed(DefaultDate.SPEED_FASTFAST);
		playUntilPaused(city, panel);
		assertEquals("$build08", city.getCityInfo().tutorialStage);
		// Ends the tutorial on the shared instance.
		tutorial.skip();
	}

	/**
	 * Selects the tool as the build menu does and clicks the tiles (x, y pairs), a frame each.
	 */
	private static void clickTiles(City city, Gadget panel, Tool tool, int... tiles) {
		city.applyComponent(tool);
		frame(city, panel);
		for (int i = 0; i < tiles.length; i += 2) {
			// The tile's coordinates go in twice, with 0, 0 as the last two arguments.
			tool.click(tiles[i], tiles[i + 1], city.getTile(tiles[i], tiles[i + 1]), tiles[i], tiles[i + 1], 0, 0);
			frame(city, panel);
		}
	}

	/**
	 * Plays real frames (at most 60 s) until the tutorial pauses the city for a step that shows
	 * its result, then presses that step's OK.
	 */
	private static void playUntilPaused(City city, Gadget panel) throws InterruptedException {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		// Wall-clock limit of 60 000 ms; the loop ends on a pause or on timeout, and the assertion
		// below tells the two apart.
		for (long end = System.currentTimeMillis() + 60000; date.getSpeed() != DefaultDate.SPEED_PAUSE
			&& System.currentTimeMillis() < end;) {
			frame(city, panel);
			// About one frame at 60 per second, so real time passes between updates.
			Thread.sleep(16);
		}
		assertEquals(DefaultDate.SPEED_PAUSE, date.getSpeed());
		((Button) CityServicesTest.find(panel, g -> "cmdOk".equals(g.getId()))).click();
		frame(city, panel);
	}

	/**
	 * One frame: the city and the GUI's per-frame updates, as drawing runs them.
	 */
	private static void frame(City city, Gadget panel) {
		city.update();
		// Only the panel's direct children get an update call here.
		for (int i = 0; i < panel.countChildren(); i++)
			panel.getChild(i).update();
	}
}
