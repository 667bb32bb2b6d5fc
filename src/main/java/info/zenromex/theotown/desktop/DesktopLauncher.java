package info.zenromex.theotown.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import info.zenromex.theotown.MyGdxGame;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.desktop.stub.BlankVideoAdStage;
import info.zenromex.theotown.desktop.stub.LocalGamesService;
import info.zenromex.theotown.desktop.stub.LocalSignIn;
import info.zenromex.theotown.desktop.stub.RecordingNotifications;
import info.zenromex.theotown.desktop.stub.UnpaidPurchaseManager;
import info.zenromex.theotown.resources.Constants;

import io.fenvatix.stapel2d.gamestack.GameStack;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Desktop entry point: fills every platform hook of {@link TheoTown} and runs the game in a window.
 * All data lives under one folder: the first argument, else the system property "theotown.dir",
 * else the folder {@link Constants#THEOTOWN_DIR} in the user's home.
 */
public class DesktopLauncher {

	public static final int WIDTH = 1280, HEIGHT = 720;

	public static void main(String[] args) throws Exception {
		// Made absolute, so the folder passed on to a restarted game does not depend on the
		// working directory.
		File dir = new File(args.length > 0 ? args[0] : System.getProperty("theotown.dir",
			new File(System.getProperty("user.home"), Constants.THEOTOWN_DIR).getPath())).getAbsoluteFile();
		// Runs before the game object is built, so every TheoTown field is set when the game
		// starts.
		DesktopRuntimeFeatures features = setUp(dir);

		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle(Constants.THEOTOWN_DIR);
		config.setWindowedMode(WIDTH, HEIGHT);
		// Each data folder has its own preferences file.
		config.setPreferencesConfig(new File(dir, ".prefs").getPath(), Files.FileType.Absolute);
		try {
			new Lwjgl3Application(new MyGdxGame() {
				/**
				 * The window closes: by the game's own close, the window's close button or a restart.
				 */
				@Override
				public void dispose() {
					// The game is left like an app going to the background, so a city is saved
					// before the window closes.
					leaveApp(stack);
				}
			}, config);
		} catch (RuntimeException e) {
			// the backend's worker thread would keep the JVM alive
			e.printStackTrace();
			System.exit(1);
		}
		// Lwjgl3Application returns only after the window has closed. On a restart, this process
		// ends with the new game's exit code.
		System.exit(features.restart ? relaunch(dir) : 0);
	}

	/**
	 * Sets every field of {@link TheoTown} for a desktop build with its data under dir; returns
	 * the runtime features so the caller can see a requested restart.
	 */
	public static DesktopRuntimeFeatures setUp(File dir) {
		TheoTown.APP_DIR = dir;
		TheoTown.APP_PRIVATE_DIR = new File(dir, ".private");
		TheoTown.APP_SCREENSHOTS_DIR = new File(dir, "screenshots");
		TheoTown.APP_CACHE_DIR = new File(dir, ".cache");
		TheoTown.APP_SD_CARD_DIR = null;
		for (File d : new File[] { TheoTown.APP_PRIVATE_DIR, TheoTown.APP_SCREENSHOTS_DIR, TheoTown.APP_CACHE_DIR }) {
			d.mkdirs();
		}

		TheoTown.DEVICE_MODEL = System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
			+ System.getProperty("os.arch");
		TheoTown.DEVICE_MANUFACTURER = System.getProperty("os.name");
		TheoTown.VERSION_CODE = 600;
		TheoTown.VERSION_NAME = "1.6.0-desktop";
		TheoTown.APPLICATION_ID = "info.zenromex.theotown";

		// the free edition, no developer shortcuts
		TheoTown.DEBUG = false;
		TheoTown.PREMIUM = false;
		TheoTown.ENFORCE_IP_VALIDATION = false;
		TheoTown.CHECK_TIME_ONLINE = true;

		DesktopRuntimeFeatures features = new DesktopRuntimeFeatures();
		TheoTown.runtimeFeatures = features;
		TheoTown.analytics = new DesktopAnalytics();
		TheoTown.gameSetup = new DesktopGameSetup();
		TheoTown.facebookManager = new LocalSignIn();
		TheoTown.gamesService = new LocalGamesService();
		TheoTown.notifications = new RecordingNotifications();
		TheoTown.videoAdStageFactory = BlankVideoAdStage.FACTORY;
		TheoTown.purchaseManager = new UnpaidPurchaseManager();
		return features;
	}

	/**
	 * Ends the game as a phone does when the app goes to the background, which MyGdxGame.pause
	 * skips on the desktop: the running stage is left (a city is saved as Settings.saveOnAppSwitch
	 * says) and the leave-app hooks start. Waits for the threads this starts, so that the process
	 * exits only after the save.
	 */
	static void leaveApp(GameStack stack) {
		// Threads running before the pause are not waited for. Only threads that onPauseApp starts
		// are joined.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		stack.onPauseApp();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!running.contains(thread)) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					// The interrupt flag is set again, so every later join fails at once and the
					// remaining threads are not waited for.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Starts the game again in a new JVM with the same class path and data folder and waits for it.
	 */
	private static int relaunch(File dir) throws Exception {
		// Starts the java of the running JDK or JRE.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// the JVM settings (e.g. the stand-in's hosts file and trust store) carry over
		List<String> cmd = new ArrayList<String>();
		cmd.add(java);
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-cp", classPath(), DesktopLauncher.class.getName(), dir.getPath()));
		// This process stays until the new game exits and returns its exit code.
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	/**
	 * Under "mvn exec:java" the game runs in its own class loader, not on java.class.path.
	 */
	private static String classPath() throws Exception {
		ClassLoader loader = DesktopLauncher.class.getClassLoader();
		if (!(loader instanceof URLClassLoader)) {
			return System.getProperty("java.class.path");
		}
		StringBuilder path = new StringBuilder();
		for (URL url : ((URLClassLoader) loader).getURLs()) {
			// Each URL must be a file URL. The joined path starts with a separator, e.g.
			// ":a.jar:classes", and substring(1) strips it.
			path.append(File.pathSeparator).append(new File(url.toURI()));
		}
		return path.substring(1);
	}
}
