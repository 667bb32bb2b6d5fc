package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.buildingcontroller.TransitionBuildingController;
import info.zenromex.theotown.components.management.BuildingWorker;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.stages.PluginErrorStage;
import info.zenromex.theotown.ui.selectable.SelectableResolver;

import io.fenvatix.stapel2d.gamestack.GameStack;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local plugins in the data folder (test resources plugins/): counter (a park whose frames repeat
 * all the frames before them, with a daily and a click transition, and a tool whose click
 * transition builds it), example (a park draft with its own image and a Lua script) and, loaded
 * after them, faulty (a JSON file with a syntax error).
 */
public class PluginsTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start("plugins");
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * The draft reaches its build-menu category and the script's init hook has run.
	 */
	@Test
	public void loadsPluginAndRunsItsScript() {
		BuildingDraft draft = (BuildingDraft) Drafts.ALL.get("$example_park00");
		assertTrue(draft.plugin);
		assertTrue(Drafts.ALL.get("$cat_park00") == draft.category && draft.category.children.contains(draft));
		// The script's init hook stores exampleStarts; 1 means it ran exactly once during loading.
		assertEquals(1, GlobalTransitionVariables.getInstance().getLuaFileStorage().get("exampleStarts").toint());
	}

	/**
	 * Loading goes on; the error stage stays and names the file its Disable button renames.
	 */
	@Test
	public void faultyPluginLeadsToErrorStage() {
		File faulty = new File(TheoTown.APP_DIR, "plugins/faulty/faulty.json");
		// The recorded error names faulty.json, which loads after the other plugins, whose drafts
		// are there nonetheless.
		assertEquals(faulty.getAbsolutePath(), PluginHelper.getErrorParentFile());
		assertTrue(PluginHelper.getErrorMessage().contains(faulty.getAbsolutePath()));
		GameStack stack = new GameStack();
		PluginErrorStage stage = new PluginErrorStage(HeadlessGame.context);
		stack.push(stage);
		stage.prepare();
		// prepare leaves the error stage on top instead of moving on.
		assertSame(stage, stack.peek());
	}

	/**
	 * The plugin tool, picked as the build menu does, builds the park and earns with its click
	 * transition; in the running city the park's transition counts each day, and a tap earns with
	 * its click transition. An unprivileged plugin earns at most 1 per action.
	 */
	@Test
	public void pluginTransitionsRunInCity() {
		City city = StartToSavedCityTest.createCity("Counter").getCity();
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		long estate = budget.getEstate();
		int[] at = StartToSavedCityTest.findSpot(city, 5, 3);
		new SelectableResolver(city).resolve(Drafts.ALL.get("$counter_tool00")).select();
		// The tool picked above is the city's component 13.
		Tool tool = (Tool) city.getComponent(13);
		tool.click(at[0], at[1], city.getTile(at[0], at[1]), at[0], at[1], 0, 0);
		Building park = city.getTile(at[0], at[1]).building;
		assertSame(Drafts.ALL.get("$counter_park00"), park.getDraft());
		assertEquals(2, park.getDraft().frames.length);
		assertFalse(park.inConstruction());
		// The click transition earns 1, the most an unprivileged plugin may earn per action.
		assertEquals(estate + 1, budget.getEstate());

		// days as DefaultDate ends them, each waiting for the building worker's pass
		DefaultDate date = (DefaultDate) city.getComponent(1);
		BuildingWorker worker = ((DefaultManagement) city.getComponent(3)).getBuildingWorker();
		for (int i = 0; i < 3; i++) {
			// The day is advanced before nextDay, as DefaultDate does; join waits for the worker
			// so each day's transition has run before the next.
			date.setAbsoluteDay(date.getAbsoluteDay() + 1);
			city.nextDay();
			worker.join();
		}
		// One count per passed day: 3 days give 3.
		assertEquals(3L, (long) city.getTransitionVars().get("counterDays"));

		// a tap on the park, as GameStage's default tool passes it on
		estate = budget.getEstate();
		// The tap goes through the worker's transition controller, not through the tool.
		worker.getController(TransitionBuildingController.class).onClick(park);
		assertEquals(estate + 1, budget.getEstate());
	}
}
