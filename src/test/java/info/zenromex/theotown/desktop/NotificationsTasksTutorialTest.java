package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.components.notification.task.DefaultTask;
import info.zenromex.theotown.components.notification.task.TaskManager;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Notification;
import info.zenromex.theotown.map.components.NotificationListener;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ZoneTool;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.util.Files;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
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
		notificator.unlock();
		city.nextDay();
		city.nextDay();
		assertFalse(shown.contains("$lowbudget"));
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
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
		src.beginObject();
		DefaultNotificator notificator = new DefaultNotificator(city, src);
		city.applyComponent(notificator);
		TaskManager tasks = notificator.getTaskManager();
		DefaultTask task = (DefaultTask) tasks.getCurrentTask();
		for (int i = 0; i < 3; i++)
			city.update();
		assertTrue(tasks.isActive());
		StartToSavedCityTest.build(city);
		for (int i = 0; i < 10 && tasks.isActive(); i++)
			city.update();
		assertFalse(tasks.isActive());
		assertEquals(1, task.getLevel());
	}

	/**
	 * The built-in tutorial map opens from regions.zip as on the first start; its first frame starts
	 * the tutorial, and zoning the marked area finishes the zoning step.
	 */
	@Test
	public void tutorialCityAdvances() throws Exception {
		JSONObject files = new JSONObject(Files.readTextFile(Gdx.files.internal("files.json")));
		MapDirectory region = MapDirectory.getRegion("default", HeadlessGame.context, Gdx.files.internal("regions.zip"),
			files.getJSONArray("files").getJSONObject(0).getJSONArray("zip"));
		region.restoreFromZipSource();
		CityKeeper keeper = region.getMapByFileName("7_4.city");
		keeper.load();
		City city = keeper.getCity();
		assertEquals("$start00", city.getCityInfo().tutorialStage);

		// as GameStage.prepare and NotificationBarBuilder hand it over
		Tutorial tutorial = Tutorial.getInstance();
		tutorial.setContext(HeadlessGame.context, new GameStack());
		tutorial.setCity(city);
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

		ZoneTool tool = new ZoneTool((ZoneDraft) Drafts.ALL.get("$zoneresidential"));
		city.applyComponent(tool);
		frame(city, panel);
		tool.click(41, 21, city.getTile(41, 21), 41, 21, 0, 0);
		frame(city, panel);
		tool.click(46, 24, city.getTile(46, 24), 46, 24, 0, 0);
		frame(city, panel);
		assertEquals("$build02", city.getCityInfo().tutorialStage);
		tutorial.skip();
	}

	/**
	 * One frame: the city and the GUI's per-frame updates, as drawing runs them.
	 */
	private static void frame(City city, Gadget panel) {
		city.update();
		for (int i = 0; i < panel.countChildren(); i++)
			panel.getChild(i).update();
	}
}
