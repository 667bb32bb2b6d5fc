package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.stages.PluginErrorStage;

import io.fenvatix.stapel2d.gamestack.GameStack;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local plugins in the data folder (test resources plugins/): example (a park draft with its own
 * image and a Lua script) and, loaded after it, faulty (a JSON file with a syntax error).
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
		assertEquals(1, GlobalTransitionVariables.getInstance().getLuaFileStorage().get("exampleStarts").toint());
	}

	/**
	 * Loading goes on; the error stage stays and names the file its Disable button renames.
	 */
	@Test
	public void faultyPluginLeadsToErrorStage() {
		File faulty = new File(TheoTown.APP_DIR, "plugins/faulty/faulty.json");
		assertEquals(faulty.getAbsolutePath(), PluginHelper.getErrorParentFile());
		assertTrue(PluginHelper.getErrorMessage().contains(faulty.getAbsolutePath()));
		GameStack stack = new GameStack();
		PluginErrorStage stage = new PluginErrorStage(HeadlessGame.context);
		stack.push(stage);
		stage.prepare();
		assertSame(stage, stack.peek());
	}
}
