/*
 * Round-trips GlobalTransitionVariables through save and a second init, inside a headless libGDX
 * application with its own preferences folder and a temporary app directory. A plain variable, the
 * Lua storage and the Lua file storage are each written, saved and read back from the instance
 * that the new init provides.
 */
package info.zenromex.theotown.resources;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import info.zenromex.theotown.crossplatform.TheoTown;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.LuaValue;

public class GlobalTransitionVariablesTest {

	private static final String PREFS = ".prefs-test-" + System.nanoTime() + "/";
	private static HeadlessApplication app;

	@BeforeClass
	public static void setUp() throws Exception {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		// Relative to the user's home; a fresh folder keeps earlier runs out.
		config.preferencesDirectory = PREFS;
		app = new HeadlessApplication(new ApplicationAdapter() {
		}, config);
		// tearDown deletes this temporary folder together with the preferences folder.
		TheoTown.APP_DIR = Files.createTempDirectory("theotown").toFile();
	}

	@AfterClass
	public static void tearDown() {
		// Runs before app.exit, while Gdx.files still serves the application.
		Gdx.files.external(PREFS).deleteDirectory();
		Gdx.files.absolute(TheoTown.APP_DIR.getPath()).deleteDirectory();
		app.exit();
	}

	/**
	 * Variables and both Lua tables survive save and a reload.
	 */
	@Test
	public void survivesReload() {
		GlobalTransitionVariables.init();
		GlobalTransitionVariables vars = GlobalTransitionVariables.getInstance();
		// The value lies beyond int range, so a long must survive saving intact.
		vars.set("!counter", 1234567890123L);
		vars.getLuaStorage().set("unlocked", LuaValue.TRUE);
		vars.getLuaFileStorage().set("name", "Theo");
		vars.save();

		// init runs again and the instance is fetched anew, so the reads below come from what save
		// stored.
		GlobalTransitionVariables.init();
		vars = GlobalTransitionVariables.getInstance();
		assertEquals(1234567890123L, vars.get("!counter", 0));
		assertEquals(true, vars.getLuaStorage().get("unlocked").optboolean(false));
		assertEquals("Theo", vars.getLuaFileStorage().get("name").tojstring());
		// Only "!counter" was set as a variable; the keys of the Lua tables are not among the
		// names.
		assertEquals(1, vars.getNames().size());
	}
}
