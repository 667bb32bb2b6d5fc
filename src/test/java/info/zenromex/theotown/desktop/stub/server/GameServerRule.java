package info.zenromex.theotown.desktop.stub.server;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import info.zenromex.theotown.backend.AndroidUserStore;
import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.BackendConnector;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.desktop.DesktopLauncher;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.PackedUtils;

import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.rules.ExternalResource;

/**
 * For tests of the game's online jobs: the game-server stand-in in a fresh state folder, a
 * headless application whose log lines are kept, the launcher's platform hooks, the keys of
 * keys.lby and a backend on the game's own connector. Surefire's JVM settings map the game's host
 * names to this machine and trust the stand-in's certificate.
 */
public class GameServerRule extends ExternalResource {

	/**
	 * A fresh folder per run, relative to the user's home; after() deletes it.
	 */
	private static final String PREFS = ".prefs-test-" + System.nanoTime() + "/";

	/**
	 * Copy-on-write so tests can read the lines while other threads log.
	 */
	public final List<String> log = new CopyOnWriteArrayList<>();
	public File appDir, stateDir;
	private HeadlessApplication app;
	private GameServer server;

	@Override
	protected void before() throws Throwable {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = PREFS;
		app = new HeadlessApplication(new ApplicationAdapter() {
		}, config);
		// Debug level so debug lines also reach the list.
		app.setLogLevel(Application.LOG_DEBUG);
		app.setApplicationLogger(new Logger());
		appDir = Files.createTempDirectory("theotown").toFile();
		// Needs Gdx from the headless application created above.
		DesktopLauncher.setUp(appDir);
		// KEYS is set before Backend.init, which is given it.
		Resources.KEYS = new JSONObject(PackedUtils.readPackedTextFile(Gdx.files.internal("keys.lby")));
		Resources.CONFIG = new JSONObject();

		stateDir = Files.createTempDirectory("game-server").toFile();
		server = new GameServer(stateDir);
		// The server is started before Backend.init so the backend's first tasks find it running.
		server.start();
		Backend.init(new BackendConnector("https", "backend.example", 443, "theotown_free", TheoTown.VERSION_CODE),
			new AndroidUserStore(Resources.KEYS), Resources.KEYS);
	}

	@Override
	protected void after() {
		// Teardown runs the setup in reverse: backend, server, application, then the folders.
		Backend.getInstance().dispose();
		server.stop();
		app.exit();
		Gdx.files.external(PREFS).deleteDirectory();
		Gdx.files.absolute(appDir.getPath()).deleteDirectory();
		Gdx.files.absolute(stateDir.getPath()).deleteDirectory();
	}

	/**
	 * Signs in through the launcher's sign-in stand-in and waits until the backend has opened a
	 * session with verify_fb.php (the first secured task does so).
	 */
	public void signIn() throws Exception {
		TheoTown.facebookManager.showConnectionDialog(null);
		Backend.getInstance().addTask(new Backend.Task("get_ratings", new JSONObject(), (task, answer) -> {
		}));
		await(() -> Backend.getInstance().getUser().hasAccessKey());
	}

	/**
	 * Waits up to 20 s for condition to hold.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Polled every 50 ms until 20000 ms have passed, so at most about 400 checks.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// passes.
		assertTrue(condition.call());
	}

	private class Logger implements ApplicationLogger {

		@Override
		public void log(String tag, String message) {
			// Every level goes through debug, so each line is kept in log and printed.
			debug(tag, message);
		}

		@Override
		public void log(String tag, String message, Throwable exception) {
			debug(tag, message + " " + exception);
		}

		@Override
		public void error(String tag, String message) {
			debug(tag, message);
		}

		@Override
		public void error(String tag, String message, Throwable exception) {
			debug(tag, message + " " + exception);
		}

		@Override
		public void debug(String tag, String message) {
			log.add(tag + ": " + message);
			System.out.println(tag + ": " + message);
		}

		@Override
		public void debug(String tag, String message, Throwable exception) {
			debug(tag, message + " " + exception);
		}
	}
}
