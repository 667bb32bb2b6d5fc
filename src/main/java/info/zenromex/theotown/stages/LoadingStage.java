/*
 * Runs game startup as a queue of named tasks, starting at most one per frame from update while it
 * draws a logo, a progress bar, the current task label and the version. prepare fills the queue in
 * a fixed order, and the steps depend on each other through shared static state. GL limits
 * measured in Startup choose the texture layout in Texture, and Fonts, Skin and Frames then cut
 * that layout into frames. Drafts are collected, loaded and finished in three steps that share one
 * ContentLoader, and Loading textures uploads every texture gathered by then. Tasks flagged async
 * run on a single background thread, the rest run inline in update, a watchdog is fed each task
 * name, and the last task pops this stage off the game stack.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.InAppHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draftloader.ContentLoader;
import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.ContentCollector;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderRepository;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.StaticFiles;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.resources.TopicManager;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.scripting.ManagedLibrary;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.libraries.AnalyticsLibrary;
import info.zenromex.theotown.scripting.libraries.ArrayLibrary;
import info.zenromex.theotown.scripting.libraries.DebugLibrary;
import info.zenromex.theotown.scripting.libraries.DraftLibrary;
import info.zenromex.theotown.scripting.libraries.DrawingLibrary;
import info.zenromex.theotown.scripting.libraries.RuntimeLibrary;
import info.zenromex.theotown.scripting.libraries.ScriptLibrary;
import info.zenromex.theotown.scripting.libraries.TheoTownLibrary;
import info.zenromex.theotown.scripting.libraries.UtilLibrary;
import info.zenromex.theotown.ui.StartLogoDrawer;
import info.zenromex.theotown.util.DecInputStream;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.FontFactory;
import info.zenromex.theotown.util.PixmapUtil;
import info.zenromex.theotown.util.ProgressSetter;
import info.zenromex.theotown.util.StopWatch;
import info.zenromex.theotown.util.Watchdog;

import io.fenvatix.stapel2d.drawing.AbstractBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.drawing.TextureSource;
import io.fenvatix.stapel2d.drawing.TiledTextureSource;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * prepare must run before enter, because enter starts the watchdog that prepare builds. update
 * draws through the StartLogoDrawer that enter creates and leave disposes, so update is only valid
 * between enter and leave.
 */
public class LoadingStage extends Stage {

	/**
	 * Supplies the engine, the translation manager and beginFrame/endFrame, and is handed to
	 * several scripting libraries and to BaseStage.createBGCity.
	 */
	Stapel2DGameContext context;
	/**
	 * Every texture that loadTexture uploads. createTexture adds the world texture at its end, and
	 * the out-of-space handler may append one extra plugin texture later, while drafts load.
	 */
	private List<Texture> textures = new ArrayList<Texture>();
	/**
	 * Built in prepare, started in enter, told each task's name through alive as the task starts,
	 * and stopped in leave.
	 */
	private Watchdog watchdog;
	private Setter<Float> progress;
	/**
	 * Pending tasks in run order. update removes them from the front one at a time, so the order
	 * of addTask calls in prepare is the execution order.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	/**
	 * Holds tasks that have been started, not necessarily finished; its size against the total
	 * drives the bar. Example with the 21 tasks queued in prepare: once the third task starts, the
	 * bar is at 3/21, about 0.14.
	 */
	private List<Task> completedTasks = new ArrayList<Task>();
	/**
	 * Keeps the tiled source that createTexture builds for the world texture.
	 */
	private TiledTextureSource textureSource;
	/**
	 * Created in collectDrafts and used again by loadDrafts and finishDraftLoading, so those three
	 * tasks must keep their relative order.
	 */
	private ContentLoader contentLoader;
	/**
	 * Filled by ContentCollector in collectDrafts. contents is passed to loadDrafts and files to
	 * the image prefetch, both in later tasks.
	 */
	List<String> contents = new ArrayList<String>();
	List<String> files = new ArrayList<String>();

	/**
	 * A single worker thread, so async tasks never overlap each other. update also waits for
	 * taskFuture before starting anything else, so at most one task runs at any moment.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Non-null while an async task is in flight, or until update notices that it finished. A sync
	 * task is cleared right after it runs.
	 */
	private Task currentTask;
	/**
	 * Future of the submitted async task; isDone on it is how update learns the task ended.
	 */
	private Future<?> taskFuture;
	/**
	 * These two are written through pg, possibly from the executor thread, and read by update to
	 * build the "done/total" text.
	 */
	private int progressDone;
	private int progressTotal;
	/**
	 * Handed to ContentCollector, PluginHelper.preloadImages and ContentLoader.loadContents.
	 * update resets it to 0/0 whenever a task starts or finishes, so a count left by one task is
	 * not shown under the next task's name.
	 */
	private ProgressSetter pg = new ProgressSetter() {

		@Override
		public void set(int doneWork, int totalWork) {
			progressDone = doneWork;
			progressTotal = totalWork;
		}
	};

	/**
	 * Draws the startup logo and bar on every loading frame.
	 */
	private StartLogoDrawer startLogoDrawer;

	public LoadingStage(Stapel2DGameContext context, Setter<Float> progress) {
		this.context = context;
		this.progress = progress;
	}

	/**
	 * Only appends to the queue; nothing runs until update takes the task.
	 */
	private void addTask(Task task) {
		tasks.add(task);
	}

	/**
	 * Only builds the watchdog and the queue; all work happens later in update. The timeout
	 * handler logs an analytics event and then throws an Error carrying the timeout and the last
	 * hint passed to alive, which is the name of the task most recently started.
	 */
	@Override
	public void prepare() {
		// The timeout comes from the "loading" config key "loading watchdog timeout" and falls
		// back to 60000 ms when the key is absent.
		watchdog = new Watchdog(Resources.getSpecificConfig("loading").optInt("loading watchdog timeout", 60000), new Watchdog.TimeoutHandler() {

			@Override
			public void handle(long timeout, Object lastHint) {
				TheoTown.analytics.logEvent("Watchdog", "" + lastHint, "" + timeout);
				throw new Error("Timeout after " + timeout + "ms, hint: " + lastHint);
			}
		});

		// Warm-up has an empty body but is async, so it still costs at least two update calls: one
		// to submit it and one to see its future done. The loading screen is therefore drawn
		// before any real work starts.
		addTask(new Task("Warm-up", new Runnable() {

			@Override
			public void run() {
			}
		}, true));

		// Startup runs inline, on the thread that calls update, which also holds the GL context
		// that the glGetIntegerv calls in analyzeGL need. loadSettings must come first because
		// later steps read Settings, and analyzeGL must run before assertPerformance, which checks
		// the limits it stores.
		addTask(new Task("Startup", new Runnable() {

			@Override
			public void run() {
				loadSettings();
				GlobalTransitionVariables.init();
				TheoTown.notifications.setSubscription(Settings.pushNotifications);

				ExperimentManager.getInstance().init();
				StaticFiles.getInstance().init(Resources.KEYS);
				analyzeGL();
				assertPerformance();
				// Applies the language with whatever localization patches exist now; the
				// Translation task applies it again after drafts have been loaded.
				context.getTranslationManager().setLanguage(Settings.locale, Resources.getEffectiveLocalizationPatches());
			}
		}, false));
		// Must follow Startup: createTexture reads MAX_TEXTURE_SIZE from analyzeGL, and createSkin
		// reads the IMAGE_WORLD that createTexture has just set.
		addTask(new Task("Texture", new Runnable() {

			@Override
			public void run() {
				textureSource = createTexture();
				createSkin();
			}
		}, false));
		// Needs Resources.skin from createSkin and the plugin area that createTexture registered
		// with PluginHelper.
		addTask(new Task("Fonts", new Runnable() {

			@Override
			public void run() {
				loadFonts();
			}
		}, false));
		// Skin and Frames both change the shared offset and scale of IMAGE_WORLD. The
		// single-thread executor and the wait on taskFuture keep them from interleaving.
		addTask(new Task("Skin", new Runnable() {

			@Override
			public void run() {
				loadSkin();
			}
		}, true));

		// copies the sample plugin into the plugin directory
		addTask(new Task("Sample", new Runnable() {

			@Override
			public void run() {
				provideSamplePlugins();
			}
		}, true));
		addTask(new Task("Frames", new Runnable() {

			@Override
			public void run() {
				loadFrames();
			}
		}, true));
		// Registers the scripting libraries inline; initScripts, much later in Finishing drafts,
		// calls into the environment these libraries make up.
		addTask(new Task("Scripting", new Runnable() {

			@Override
			public void run() {
				loadScriptingLibraries();
			}
		}, false));
		// Creates contentLoader and fills contents and files, which the next two tasks consume.
		addTask(new Task("Collecting drafts", new Runnable() {

			@Override
			public void run() {
				collectDrafts();
			}
		}, true));
		// Reads the files list filled by the previous task.
		addTask(new Task("Prefetching images", new Runnable() {

			@Override
			public void run() {
				prefetchImages();
			}
		}, true));
		// Uses the contentLoader created two tasks earlier.
		addTask(new Task("Loading drafts", new Runnable() {

			@Override
			public void run() {
				loadDrafts();
			}
		}, true));
		// finishDraftLoading must run before loadDraftDefinedFrames reads draft frames, and the
		// script phases start only after both the scripting libraries and the drafts are in place.
		addTask(new Task("Finishing drafts", new Runnable() {

			@Override
			public void run() {
				finishDraftLoading();
				loadDraftDefinedFrames();
				initScripts();
			}
		}, true));

		// Registers bundled tracks and any music files found in the user music folder.
		addTask(new Task("Loading music", new Runnable() {

			@Override
			public void run() {
				loadMusic();
			}
		}, true));
		addTask(new Task("Loading sounds", new Runnable() {

			@Override
			public void run() {
				loadSounds();
			}
		}, true));
		// Second language pass. It is skipped when no draft registered translations, since the
		// Startup pass already applied the same locale and patches.
		addTask(new Task("Translation", new Runnable() {

			@Override
			public void run() {
				if (!Drafts.TRANSLATIONS.isEmpty())
					context.getTranslationManager().setLanguage(Settings.locale, Resources.getEffectiveLocalizationPatches());
			}
		}, true));
		// loadShaders branches on SINGLE_TEXTURE_MODE, which createTexture set in the Texture
		// task.
		addTask(new Task("Shaders", new Runnable() {

			@Override
			public void run() {
				loadShaders();
			}
		}, true));
		// Registers the topic ids and their dated entries with TopicManager.
		addTask(new Task("Topics", new Runnable() {
			@Override
			public void run() {
				loadTopics();
			}
		}, true));
		// Runs inline after all frames, fonts and plugin images exist, so any extra plugin texture
		// the out-of-space handler made is already in textures.
		addTask(new Task("Loading textures", new Runnable() {

			@Override
			public void run() {
				loadTexture();

			}
		}, false));
		// Sets the winter state from the saved winter setting.
		addTask(new Task("Checking winter", new Runnable() {

			@Override
			public void run() {
				checkWinter();
			}
		}, true));
		// Runs inline, after Loading textures has uploaded the textures.
		addTask(new Task("Preparing background", new Runnable() {

			@Override
			public void run() {
				BaseStage.createBGCity(context);
			}
		}, false));
		// The last task pops this stage. With the queue now empty, the next update call takes the
		// branch that forwards to the game stack.
		addTask(new Task("Finishing", new Runnable() {

			@Override
			public void run() {

				getGameStack().pop();
			}
		}, false));
	}

	/**
	 * Works on the "sample" folder inside the plugin directory. When that folder neither exists
	 * nor can be created, nothing is copied and neither no-media file is written.
	 */
	private void provideSamplePlugins() {
		File pluginDir = new File(Resources.getPluginDir(), "sample");
		if (pluginDir.exists() || pluginDir.mkdirs()) {
			replaceWithIfNew(new File(pluginDir, "sample_dsc.json"), Gdx.files.internal("sample_dsc.json"));
			replaceWithIfNew(new File(pluginDir, "sample_bmp.png"), Gdx.files.internal("sample_bmp.png"));

			Resources.createNoMediaFile(pluginDir.getParentFile());
			Resources.createNoMediaFile(pluginDir);
		}
	}

	/**
	 * Libraries are registered in a fixed order and env.protect() is called only after all of
	 * them, so a new library must be loaded before that call.
	 */
	private void loadScriptingLibraries() {
		ScriptingEnvironment env = ScriptingEnvironment.getInstance();
		env.loadLibrary(new UtilLibrary());
		env.loadLibrary(new RuntimeLibrary(context));
		env.loadLibrary(new ArrayLibrary());
		env.loadLibrary(new ManagedLibrary("libs/Vector.lua"));
		env.loadLibrary(new DebugLibrary());
		env.loadLibrary(new AnalyticsLibrary());
		env.loadLibrary(new TheoTownLibrary(context));
		env.loadLibrary(new DrawingLibrary(context));
		env.loadLibrary(new DraftLibrary(context));
		env.loadLibrary(new ScriptLibrary());
		env.protect();
	}

	/**
	 * Calls the four script phases by name in a fixed order: initBase, earlyInit, init, then
	 * lateInit.
	 */
	private void initScripts() {
		ScriptingEnvironment env = ScriptingEnvironment.getInstance();
		env.callMethodOnce("initBase");
		env.callMethodOnce("earlyInit");
		env.callMethodOnce("init");
		env.callMethodOnce("lateInit");
	}

	/**
	 * Copies only when the target is absent. An existing file is kept whatever its content; no
	 * date or content comparison is made.
	 */
	private void replaceWithIfNew(File file, FileHandle src) {
		if (!file.exists()) {
			Files.copyFile(src, file);
		}
	}

	private void checkWinter() {
		WinterManager.setWinter(WinterManager.shouldItBeWinter(Settings.winter));
	}

	/**
	 * The plugin cache is loaded before content collection and saved again in finishDraftLoading.
	 */
	private void collectDrafts() {
		contentLoader = new ContentLoader();
		PluginHelper.loadCache();
		ContentCollector.getContentStrings(contents, files, context, pg);
	}

	/**
	 * Prefetch runs only when the diamond count reported by GameHandler is below 100000. The
	 * choice is stored on PluginHelper.USE_PREFETCH, so code outside this method sees it too. Each
	 * branch logs a debug line, with the elapsed milliseconds when prefetch runs.
	 */
	private void prefetchImages() {
		PluginHelper.USE_PREFETCH = GameHandler.getInstance().getDiamonds() < 100000;
		if (PluginHelper.USE_PREFETCH) {
			long ms = TimeUtils.millis();
			PluginHelper.preloadImages(files, pg);
			Gdx.app.debug("LoadingStage", "Prefetch plugin images took " + (TimeUtils.millis() - ms) + "ms");
		} else {
			Gdx.app.debug("LoadingStage", "Skip plugin image prefetch");
		}
	}

	/**
	 * Patch strings are passed together with the collected contents, and progress is reported
	 * through pg.
	 */
	private void loadDrafts() {
		List<String> patches = ContentCollector.getPatchStrings();
		contentLoader.loadContents(patches, contents, pg);
	}

	/**
	 * Saves the plugin cache before afterLoading and analyzeContents run. InAppHandler is
	 * initialised last, once the drafts have been analysed.
	 */
	private void finishDraftLoading() {
		PluginHelper.saveCache();
		PluginHelper.afterLoading();
		contentLoader.analyzeContents();

		InAppHandler.getInstance().init();
	}

	/**
	 * Settings.load must come first, because orientation, the task manager, the features and the
	 * fullscreen switch all read values it fills.
	 */
	private void loadSettings() {
		Settings.load();

		TheoTown.runtimeFeatures.applyOrientation(Settings.screenOrientation);

		TaskManager.getInstance().init();

		Features.getInstance().init();

		// Fullscreen is switched only when the setting is on and the platform reports support;
		// otherwise the call is skipped.
		if (Settings.fullscreen && TheoTown.runtimeFeatures.supportsFullscreen())
			TheoTown.runtimeFeatures.setFullscreen(Settings.fullscreen);
	}

	/**
	 * Needs IMAGE_WORLD from createTexture; assigning Resources.skin replaces any skin built
	 * earlier.
	 */
	private void createSkin() {
		Resources.skin = new Skin();
		Resources.skin.img = Resources.IMAGE_WORLD;
	}

	/**
	 * Each call pairs an id with a vertex and a fragment shader file. Single-texture mode
	 * registers six programs; otherwise only id 62 is registered, with the unit variants, so id 62
	 * maps to different files depending on the mode.
	 */
	private void loadShaders() {
		ShaderRepository shader = ShaderRepository.getInstance();
		if (Resources.SINGLE_TEXTURE_MODE) {
			shader.registerShader(62, "shader_default_vs.lby", "shader_default_fs.lby");
			shader.registerShader(944, "shader_default_vs.lby", "shader_fancy_fs.lby");
			shader.registerShader(836, "shader_default_vs.lby", "shader_fancy2_fs.lby");
			shader.registerShader(879, "shader_default_vs.lby", "shader_smooth_fs.lby");
			shader.registerShader(1872, "shader_default_vs.lby", "shader_lol_fs.lby");
			shader.registerShader(246, "shader_default_vs.lby", "shader_inverted_fs.lby");
		} else {
			shader.registerShader(62, "shader_default_unit_vs.lby", "shader_default_unit_fs.lby");
		}
	}

	/**
	 * Picks the world texture size from the GL limit and the settings, then fills it with
	 * 1024-pixel tiles. Example: a limit of 8192 with both big-texture flags on gives 8192x8192; a
	 * limit of 4096 gives 4096x4096; a limit of 2048 gives 2048x2048. Only the 2048 branch passes
	 * 4 as the third argument, and assertPerformance rejects sizes below 4096 that have fewer than
	 * 4 texture units.
	 */
	private TiledTextureSource createTexture() {
		boolean bigTextureIfPossible;
		JSONObject textureConfig = Resources.getSpecificConfig("texture");
		bigTextureIfPossible = textureConfig.optBoolean("dedicated plugin texture", false);
		bigTextureIfPossible = textureConfig.optBoolean("huge texture", false);

		// Huge mode implies single mode, since 8192 ≥ 4096. It also needs the config flag and the
		// user setting useBigTextureIfPossible.
		Resources.SINGLE_TEXTURE_MODE = Constants.MAX_TEXTURE_SIZE >= 4096;
		Resources.HUGE_TEXTURE_MODE = Constants.MAX_TEXTURE_SIZE >= 8192 && bigTextureIfPossible && Settings.useBigTextureIfPossible;

		TiledTextureSource textureSource;
		if (Resources.HUGE_TEXTURE_MODE) {
			textureSource = new TiledTextureSource(8192, 8192, 1);
		} else if (Resources.SINGLE_TEXTURE_MODE) {
			textureSource = new TiledTextureSource(4096, 4096, 1);
		} else {
			textureSource = new TiledTextureSource(2048, 2048, 4);
		}

		// The twelve tiles cover a 4096x4096 layout except the 2048x2048 block at (2048, 2048),
		// which no tile fills. In the non-huge branch below, that block becomes the plugin area.
		textureSource.addSource(getBitmap("world_0_0.lby"), 0, 0);
		textureSource.addSource(getBitmap("world_1024_0.lby"), 1024, 0);
		textureSource.addSource(getBitmap("world_0_1024.lby"), 0, 1024);
		textureSource.addSource(getBitmap("world_1024_1024.lby"), 1024, 1024);
		textureSource.addSource(getBitmap("world_1024_2048.lby"), 1024, 2048);
		textureSource.addSource(getBitmap("world_3072_0.lby"), 3072, 0);
		textureSource.addSource(getBitmap("world_3072_1024.lby"), 3072, 1024);
		textureSource.addSource(getBitmap("world_1024_3072.lby"), 1024, 3072);
		textureSource.addSource(getBitmap("world_0_2048.lby"), 0, 2048);
		textureSource.addSource(getBitmap("world_0_3072.lby"), 0, 3072);
		textureSource.addSource(getBitmap("world_2048_0.lby"), 2048, 0);
		textureSource.addSource(getBitmap("world_2048_1024.lby"), 2048, 1024);

		Resources.TEXTURE_WORLD = new Texture(textureSource);

		// create the image object for the texture
		Resources.IMAGE_WORLD = new Image(Resources.TEXTURE_WORLD);
		// These two frames are added before any other frame on IMAGE_WORLD: a zero-size frame
		// first, then one spanning the whole texture.
		Resources.IMAGE_WORLD.addFrame(0, 0, 0, 0); // null frame
		Resources.IMAGE_WORLD.addFrame(0, 0, Resources.TEXTURE_WORLD.getWidth(), Resources.TEXTURE_WORLD.getHeight()); // whole
																														// texture

		PluginHelper.outOfSpaceHandler = new PluginHelper.OutOfSpaceHandler() {

			int created = 0;

			@Override
			public boolean handle() {
				if (created < 1) {
					// Capped at 8192. Example: a limit of 16384 gives 8192; a limit of 4096 gives
					// 4096.
					int pluginTextureSize = Math.min(Constants.MAX_TEXTURE_SIZE, 8192);

					TextureSource src = new TiledTextureSource(pluginTextureSize, pluginTextureSize, 1);
					Texture texture = new Texture(src);
					PluginHelper.textureId = Resources.IMAGE_WORLD.addTexture(texture);
					PluginHelper.setTexureArea(0, 0, texture.getWidth(), texture.getHeight());
					PluginHelper.clearOccupiedSpace();
					// Appended to textures so that loadTexture uploads it. This only happens if
					// drafts run out of room before the Loading textures task.
					textures.add(texture);
					created++;
					return true;
				} else
					return false;
			}

		};

		// In huge mode the plugin area is the lower half of the 8192 texture, from y 4096 down,
		// below the 4096-pixel tile layout. Otherwise it is the untiled lower-right 2048 block.
		if (Resources.HUGE_TEXTURE_MODE)
			PluginHelper.setTexureArea(0, 4096, 8192, 4096);
		else
			PluginHelper.setTexureArea(2048, 2048, 2048, 2048);

		textures.add(Resources.TEXTURE_WORLD);

		return textureSource;
	}

	/**
	 * Decoding waits until the texture source asks for pixels; it does not happen when
	 * createTexture builds the source. The asset is read through DecInputStream, decoded as
	 * RGBA8888, and its alpha is premultiplied in place. On IOException the stack trace is printed
	 * and null is returned.
	 */
	private AbstractBitmapTextureSource getBitmap(final String id) {
		return new AbstractBitmapTextureSource() {
			@Override
			public Pixmap getBitmap(Texture texture) {
				InputStream is = new DecInputStream(Gdx.files.internal(id).read());
				try {
					Pixmap bmp = new Pixmap(new Gdx2DPixmap(is, Gdx2DPixmap.GDX2D_FORMAT_RGBA8888));
					is.close();
					PixmapUtil.premultiplyAlpha(bmp);
					return bmp;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}

	/**
	 * Logs heap and engine memory in MB using bytes/1024/1024, so 268435456 bytes shows as 256.
	 * Then stops loading by throwing: always below 2048, and below 4096 when there are fewer than
	 * 4 units. Examples: 2048 with 8 units passes, 2048 with 2 units throws, 4096 with 2 units
	 * passes.
	 */
	private void assertPerformance() {
		Gdx.app.debug(getClass().getSimpleName(), "Max heap size is " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB");
		Gdx.app.debug(getClass().getSimpleName(), "Engine consumes " + context.getEngine().getMemoryConsumption() / 1024 / 1024 + "MB");

		TheoTown.analytics.logEvent("Max texture size", "Size: " + Constants.MAX_TEXTURE_SIZE, "Units: " + Constants.MAX_TEXTURE_UNITS);

		if (Constants.MAX_TEXTURE_SIZE < 2048)
			throw new RuntimeException("Texture size " + Constants.MAX_TEXTURE_SIZE + " is too small for TT!");

		if (Constants.MAX_TEXTURE_SIZE < 4096 && Constants.MAX_TEXTURE_UNITS < 4)
			throw new RuntimeException("Texture unit count " + Constants.MAX_TEXTURE_UNITS + " is too small for TT in not single mode!");
	}

	/**
	 * Uses a 64-byte direct buffer in native byte order, as GL needs for client memory, with room
	 * for 16 ints; only the first int of each query is read. The results go to Constants for
	 * createTexture, assertPerformance and the out-of-space handler.
	 */
	private void analyzeGL() {
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * 16);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer v = bb.asIntBuffer();
		Gdx.gl20.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, v);
		Constants.MAX_TEXTURE_SIZE = v.get(0);
		Gdx.gl20.glGetIntegerv(GL20.GL_MAX_TEXTURE_IMAGE_UNITS, v);
		Constants.MAX_TEXTURE_UNITS = v.get(0);
		Gdx.app.debug(getClass().getSimpleName(), String.format("Max texture size on this system is %dx%d", Constants.MAX_TEXTURE_SIZE, Constants.MAX_TEXTURE_SIZE));
		Gdx.app.debug(getClass().getSimpleName(), String.format("Max number of texture units is %d", Constants.MAX_TEXTURE_UNITS));
	}

	/**
	 * Builds the three skin fonts from the bundled font files and reports characters that were
	 * recorded as missing.
	 */
	private void loadFonts() {
		JSONObject fontConfig = Resources.getSpecificConfig("font");

		Skin skin = Resources.skin;

		// Settings.missingChars is filled by the listener below; anything already in it is sent to
		// analytics before new fonts are generated.
		if (!Settings.missingChars.isEmpty())
			TheoTown.analytics.logEvent("Font loader", "Missing chars: " + Settings.missingChars, "");

		// Adds a frame over the current PluginHelper target area, which at this point is the area
		// set at the end of createTexture.
		Resources.IMAGE_WORLD.addFrame(PluginHelper.getTargetX(), PluginHelper.getTargetY(), PluginHelper.getTargetWidth(), PluginHelper.getTargetHeight());

		FontFactory ff = new FontFactory();
		ff.addPreloadedChars(" ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ" + "0123456789.,!?:;-=+/*_&()€@" + "abcdefghijklmnopqrstuvwxyzäöüß#'%<>{}[]$\\\"");
		ff.addReplacement(0x372, 0x54);
		// Records each missing code point in Settings.missingChars at most once, using an indexOf
		// check, and returns false every time.
		ff.setMissingCharListener(new Image.MissingCharListener() {

			@Override
			public boolean handle(int missingChar) {
				if (Settings.missingChars.indexOf(missingChar) < 0)
					Settings.missingChars += (char) missingChar;
				return false;
			}
		});
		ff.addFont(Gdx.files.internal("font_cabin.ttf"));
		ff.addFont(Gdx.files.internal("font_firasans.ttf"));
		ff.addFont(Gdx.files.internal("font_kanit.ttf"));
		ff.addFont(Gdx.files.internal("font_notosans_jp.otf"));
		ff.addFont(Gdx.files.internal("font_notosans_kr.otf"));
		ff.addFont(Gdx.files.internal("font_notosans_sc.otf"));
		ff.addFont(Gdx.files.internal("font_notosans_tc.otf"));
		// Sizes come from the "font" config with defaults 18, 22 and 36; the 256 and 0.5f
		// arguments are the same for all three. Font scaling is applied only after all three
		// exist.
		skin.fontSmall = ff.generate(fontConfig.optInt("small size", 18), 256, 0.5f);
		skin.fontDefault = ff.generate(fontConfig.optInt("medium size", 22), 256, 0.5f);
		skin.fontBig = ff.generate(fontConfig.optInt("big size", 36), 256, 0.5f);
		Resources.applyFontScaling(Settings.fontScaling);
	}

	/**
	 * Reads the skin patches from the region at offset (3072, 0). Offset and scale are shared
	 * state on IMAGE_WORLD, so every change is undone before return and later callers start from
	 * the defaults.
	 */
	private void loadSkin() {
		Image img = Resources.IMAGE_WORLD;
		Skin skin = Resources.skin;

		skin.colorFontDefault = Colors.BLACK;
		skin.colorDefault = Colors.WHITE;

		img.setOffset(3072, 0);
		img.setScale(0.5f, 0.5f);
		skin.npPanel = img.addNinePatch(210, 90, 10, 10); // panel background
		skin.npFramedPanel = img.addNinePatch(0, 0, 10, 10); // framed panel
		skin.npButtonDefault = img.addNinePatch(30, 0, 10, 10);
		skin.npButtonDown = img.addNinePatch(60, 0, 10, 10);
		skin.npButtonMarked = img.addNinePatch(60, 30, 10, 10);
		skin.npWindow = img.addNinePatch(90, 0, 20, 20);
		skin.npWhiteSpace = img.addNinePatch(180, 0, 10, 10);
		skin.npListItemDefault = img.addNinePatch(210, 0, 10, 10);
		skin.npListItemSelected = img.addNinePatch(240, 0, 10, 10);
		skin.npListBox = img.addNinePatch(270, 0, 10, 10);
		skin.npProgressBar = img.addNinePatch(180, 60, 10, 10);
		skin.npProgressBarFilled = img.addNinePatch(210, 60, 10, 10);

		// npRect and npRectShadow come after resetScale, so they keep the 3072 offset but not the
		// half scale.
		img.resetScale();

		skin.npRect = img.addNinePatch(40, 30, 3, 3);
		skin.npRectShadow = img.addNinePatch(180, 90, 10, 10);

		img.resetOffset();
	}

	/**
	 * Stores frame and nine-patch ids for the UI in Resources fields. Blocks of calls are wrapped
	 * in setOffset, setScale and reset calls, and each block reads its coordinates relative to the
	 * offset and scale active at that moment.
	 */
	private void loadFrames() {
		Image img = Resources.IMAGE_WORLD;
		// halfsize spritesheet

		img.setOffset(3072, 0);
		// Everything up to resetScale below is read at half scale inside the 3072 offset.
		img.setScale(0.5f, 0.5f);
		Resources.NP_GROUPBOX = img.addNinePatch(150, 0, 10, 10); // groupbox
																	// (icons)
		Resources.NP_UI_PAUSE = img.addNinePatch(150, 30, 10, 10); // pause
																	// notification
		Resources.NP_SIDEBAR = img.addNinePatch(180, 30, 10, 10); // sidebar
		Resources.NP_STATUSBAR = img.addNinePatch(210, 30, 10, 10); // statusbar
																		// top
		Resources.NP_TOOLSELECTOR_RIGHT = img.addNinePatch(300, 0, 10, 10);
		Resources.NP_TOOLSELECTOR_BOTTOM = img.addNinePatch(330, 0, 10, 10);
		Resources.NP_TOOLSELECTOR_LEFT = img.addNinePatch(120, 60, 10, 10);
		Resources.NP_TOOLSELECTOR_TOP = img.addNinePatch(150, 60, 10, 10);
		Resources.NP_PANEL_FRAMED = img.addNinePatch(300, 30, 10, 10); // framed
																		// panel
		Resources.NP_STATUSBAR_BUTTON = img.addNinePatch(330, 30, 10, 10); // statusbar
																			// button
		Resources.NP_NOTIFICATION_BAR = img.addNinePatch(0, 90, 24, 24); // notification
																			// panel
		Resources.NP_NOTIFICATION_BAR_BUTTON = img.addNinePatch(30, 60, 10, 10); // notification
																					// panel
																					// button
		Resources.NP_TUTORIAL_MARK = img.addNinePatch(60, 60, 10, 10);
		Resources.NP_TUTORIAL_UNMARK = img.addNinePatch(90, 60, 10, 10);

		Resources.NP_BLUE_BUTTON = img.addNinePatch(240, 164, 16, 16);
		Resources.NP_BLUE_BUTTON_PRESSED = img.addNinePatch(288, 164, 16, 16);
		Resources.FRAME_CHECKBOX_OFF = img.addFrame(240, 30, 30, 30); // off
		Resources.FRAME_CHECKBOX_ON = img.addFrame(270, 30, 30, 30); // on
		Resources.FRAME_RECT = img.addFrame(53, 31, 6, 6); // rectangle
		Resources.skin.rect = Resources.FRAME_RECT;
		Resources.FRAME_LOGO_THEOTOWN = img.addFrame(0, 928, 384, 96); // logo
		img.addFrame(0, 928, 192, 96); // logo theo
		img.addFrame(192, 928, 192, 96); // logo town
		Resources.FRAME_CLOSE_BUTTON = img.addFrame(240, 60, 52, 52); // ButtonSmall
																		// for
																		// close
		Resources.FRAME_SEARCH_BUTTON = img.addFrame(240, 112, 52, 52);
		Resources.FRAME_HALO = img.addFrame(293, 61, 50, 50, 12, 12); // glowing
																		// halo
		Resources.FRAME_SHOPITEM_BACKGROUND = img.addFrame(368, 0, 272, 160); // Background
																				// for
																				// Shop
																				// Items
		Resources.FRAME_GRADIENT_Y = img.addFrame(0, 30, 20, 20);
		Resources.FRAME_GRADIENT_X = img.addFrame(20, 30, 20, 20);
		Resources.FRAME_GRADIENT_MX = img.addFrame(344, 60, 20, 20); // Gradient
																		// with
																		// alpha
																		// on
																		// right
		Resources.FRAME_TOUCH_POINT = img.addFrame(40, 39, 16, 16, 4, 4); // Touch
																			// point
																			// for
																			// info/help
																			// action

		Resources.NP_GOLD_BUTTON = new int[12];
		// Both arrays have 12 slots, but only the first 8 get their own patch.
		Resources.NP_GREEN_BUTTON = new int[12];
		// large buttons
		for (int i = 0; i < 8; i++) {
			Resources.NP_GOLD_BUTTON[i] = img.addNinePatch(30 * i, 215, 10, 10);
			Resources.NP_GREEN_BUTTON[i] = img.addNinePatch(30 * i, 245, 10, 10);
		}
		for (int i = 8; i < 12; i++) { // the ICONs don't have enough space, so
										// let's stretch the 210 one
			Resources.NP_GOLD_BUTTON[i] = Resources.NP_GOLD_BUTTON[7];
			Resources.NP_GREEN_BUTTON[i] = Resources.NP_GREEN_BUTTON[7];
		}

		// large icons
		Resources.ICON_ROCKETAIMTOOL = img.addFrame(52, 162, 52, 52);
		Resources.ICON_INHABITANTS = img.addFrame(104, 162, 52, 52);

		img.resetScale();

		{
			// The indicator source depends on the "colored ui test" experiment value. Value 0 or
			// any unlisted value reads (0, 50). Case 1 reads (18, 50) and case 2 reads (27, 50).
			// Cases 3 to 5 read x 359 with y 0, 9 and 18. All of these are still inside the 3072
			// offset but at reset scale, and an unnamed patch at (9, 50) follows in every case.
			int indicatorX = 0;
			int indicatorY = 50;
			switch (ExperimentManager.getInstance().getValue("colored ui test")) {
			case 1:
				indicatorX = 3 * 6;
				break;
			case 2:
				indicatorX = 3 * 9;
				break;
			case 3:
				indicatorX = 359;
				indicatorY = 0;
				break;
			case 4:
				indicatorX = 359;
				indicatorY = 3 * 3;
				break;
			case 5:
				indicatorX = 359;
				indicatorY = 6 * 3;
				break;
			}
			Resources.NP_INDICATOR = img.addNinePatch(indicatorX, indicatorY, 3, 3);
			img.addNinePatch(3 * 3, 50, 3, 3);
		}

		// From here on, coordinates are absolute within the world texture.
		img.resetOffset();

		// Icons 26x26
		Resources.ICON_BUILD = img.addFrame(0, 527, 26, 26);
		Resources.ICON_RESIDENTIAL = img.addFrame(0, 553, 26, 26);
		Resources.ICON_COMMERCIAL = img.addFrame(0, 579, 26, 26);
		Resources.ICON_INDUSTRIAL = img.addFrame(0, 605, 26, 26);
		Resources.ICON_RESIDENTIAL_LVL2 = img.addFrame(26 * 16, 787, 26, 26);
		Resources.ICON_COMMERCIAL_LVL2 = img.addFrame(26 * 13, 813, 26, 26);
		Resources.ICON_INDUSTRIAL_LVL2 = img.addFrame(26 * 14, 813, 26, 26);
		Resources.ICON_FARM = img.addFrame(390, 813, 26, 26);
		Resources.ICON_HARBOR = img.addFrame(416, 813, 26, 26);
		Resources.ICON_OK = img.addFrame(26, 553, 26, 26);
		Resources.ICON_CANCEL = img.addFrame(26, 579, 26, 26);
		Resources.ICON_REMOVE = img.addFrame(26, 605, 26, 26);
		Resources.ICON_ROAD = img.addFrame(52, 553, 26, 26);
		Resources.ICON_ROAD_SMALL = img.addFrame(52, 579, 26, 26);
		Resources.ICON_PARK = img.addFrame(52, 605, 26, 26);
		Resources.ICON_PUBLIC = img.addFrame(78, 553, 26, 26);
		Resources.ICON_LOAD = img.addFrame(78, 579, 26, 26);
		Resources.ICON_SAVE = img.addFrame(78, 605, 26, 26);
		Resources.ICON_MAP = img.addFrame(104, 553, 26, 26);
		Resources.ICON_PAUSE = img.addFrame(104, 579, 26, 26);
		Resources.ICON_PLAY = img.addFrame(104, 605, 26, 26);
		Resources.ICON_PLAYFAST = img.addFrame(0, 631, 26, 26);
		Resources.ICON_CLOSE = img.addFrame(26, 631, 26, 26);
		Resources.ICON_BUS_TRANSPORT = img.addFrame(52, 631, 26, 26);
		Resources.ICON_SETTINGS = img.addFrame(78, 631, 26, 26);
		Resources.ICON_MENU = img.addFrame(104, 631, 26, 26);
		Resources.ICON_FORWARD = img.addFrame(0, 657, 26, 26);
		Resources.ICON_BACKWARD = img.addFrame(26, 657, 26, 26);
		Resources.ICON_RESET = img.addFrame(52, 657, 26, 26);
		Resources.ICON_RANDOM = img.addFrame(78, 657, 26, 26);
		Resources.ICON_WIZARD = img.addFrame(288, 736, 32, 32);
		Resources.ICON_WATER = img.addFrame(104, 657, 26, 26);
		Resources.ICON_ENERGY = img.addFrame(130, 553, 26, 26);
		Resources.ICON_MEDIC = img.addFrame(130, 579, 26, 26);
		Resources.ICON_POLICE = img.addFrame(130, 605, 26, 26);
		Resources.ICON_FIREDEPARTMENT = img.addFrame(130, 631, 26, 26);
		Resources.ICON_EDUCATION = img.addFrame(130, 657, 26, 26);
		Resources.ICON_ZONES = img.addFrame(156, 553, 26, 26);
		Resources.ICON_CAMERA = img.addFrame(156, 579, 26, 26);
		Resources.ICON_TRASH = img.addFrame(156, 605, 26, 26);
		Resources.ICON_DEBUGINFO = img.addFrame(156, 631, 26, 26);
		Resources.ICON_AWARD = img.addFrame(156, 657, 26, 26);
		Resources.ICON_MUSIC = img.addFrame(0, 683, 26, 26);
		Resources.ICON_CITY = img.addFrame(26, 683, 26, 26);
		Resources.ICON_MONEY = img.addFrame(52, 683, 26, 26);
		Resources.ICON_INFO = img.addFrame(78, 683, 26, 26);
		Resources.ICON_PLAYFASTFAST = img.addFrame(104, 683, 26, 26);
		Resources.ICON_LOCATE = img.addFrame(130, 683, 26, 26);
		Resources.ICON_TERRAIN = img.addFrame(156, 683, 26, 26);
		Resources.ICON_LAND = img.addFrame(0, 709, 26, 26);
		Resources.ICON_RIVER = img.addFrame(26, 709, 26, 26);
		Resources.ICON_TREE = img.addFrame(52, 709, 26, 26);
		Resources.ICON_TURN_RIGHT = img.addFrame(78, 709, 26, 26);
		Resources.ICON_TURN_LEFT = img.addFrame(104, 709, 26, 26);
		Resources.ICON_UPGRADE = img.addFrame(156, 709, 26, 26);
		Resources.ICON_SPORTS = img.addFrame(182, 709, 26, 26);
		Resources.ICON_ALERT = img.addFrame(182, 683, 26, 26);
		Resources.ICON_CALL_FIREDEPARTMENT = img.addFrame(26 * 7, 657, 26, 26);
		Resources.ICON_CALL_MEDIC = img.addFrame(26 * 12, 794, 26, 26);
		Resources.ICON_CALL_POLICE = img.addFrame(208, 820, 26, 26);
		Resources.ICON_SMALL_MAP = img.addFrame(182, 631, 26, 26);
		Resources.ICON_MIDDLE_MAP = img.addFrame(208, 631, 26, 26);
		Resources.ICON_BIG_MAP = img.addFrame(208, 657, 26, 26);
		Resources.ICON_HUGE_MAP = img.addFrame(208, 683, 26, 26);
		Resources.ICON_GAMEMODE_EASY = img.addFrame(208, 709, 26, 26);
		Resources.ICON_GAMEMODE_MIDDLE = img.addFrame(234, 709, 26, 26);
		Resources.ICON_GAMEMODE_HARD = img.addFrame(260, 709, 26, 26);
		Resources.ICON_GAMEMODE_SANDBOX = img.addFrame(3228, 277, 26, 26);
		Resources.ICON_RELIGION = img.addFrame(312, 709, 26, 26);
		Resources.ICON_CATASTROPHES = img.addFrame(364, 709, 26, 26);
		Resources.ICON_DISASTER_FIRE = img.addFrame(390, 709, 26, 26);
		Resources.ICON_DISASTER_METEOR = img.addFrame(416, 709, 26, 26);
		Resources.ICON_DISASTER_EARTHQUAKE = img.addFrame(26 * 13, 735, 26, 26);
		Resources.ICON_DISASTER_ILLNESS = img.addFrame(364, 735, 26, 26);
		Resources.ICON_DISASTER_FLOODING = img.addFrame(390, 735, 26, 26);
		Resources.ICON_DISASTER_GODZILLA = img.addFrame(416, 735, 26, 26);
		Resources.ICON_DISASTER_NUKE = img.addFrame(390, 787, 26, 26);
		Resources.ICON_DISASTER_TORNADO = img.addFrame(26 * 13, 839, 26, 26);
		Resources.ICON_DISASTER_RIOT = img.addFrame(234, 820, 26, 26);
		Resources.ICON_DISASTER_UFO = img.addFrame(182, 605, 26, 26);
		Resources.ICON_NOISE = img.addFrame(26 * 13, 761, 26, 26);
		Resources.ICON_POLLUTION = img.addFrame(364, 761, 26, 26);
		Resources.ICON_PUBLICTRANSPORT = img.addFrame(390, 761, 26, 26);
		Resources.ICON_LOAN = img.addFrame(416, 761, 26, 26);
		Resources.ICON_LOAN_TAKE = img.addFrame(26 * 13, 787, 26, 26);
		Resources.ICON_LOAD_PAYBACK = img.addFrame(364, 787, 26, 26);
		Resources.ICON_UNTOUCHABLE = img.addFrame(364, 839, 26, 26);
		Resources.ICON_LOCKED = img.addFrame(390, 839, 26, 26);
		Resources.ICON_RATING = img.addFrame(416, 839, 26, 26);
		Resources.ICON_EDUCATION_LOW = img.addFrame(208, 768, 26, 26);
		Resources.ICON_EDUCATION_HIGH = img.addFrame(234, 768, 26, 26);
		Resources.ICON_DENSITY = img.addFrame(260, 768, 26, 26);
		Resources.ICON_HAPPINESS = img.addFrame(286, 768, 26, 26);
		Resources.ICON_LEVEL = img.addFrame(312, 768, 26, 26);
		Resources.ICON_MAP_SCREENSHOT = img.addFrame(208, 794, 26, 26);
		Resources.ICON_SAVE_AND_CLOSE = img.addFrame(234, 794, 26, 26);
		Resources.ICON_PREVIOUS = img.addFrame(260, 794, 26, 26);
		Resources.ICON_NEXT = img.addFrame(286, 794, 26, 26);
		Resources.ICON_EDIT = img.addFrame(260, 820, 26, 26);
		Resources.ICON_COPY = img.addFrame(26, 527, 26, 26);
		Resources.ICON_TRAFFIC_LIGHTS_ON = img.addFrame(52, 527, 26, 26);
		Resources.ICON_TRAFFIC_LIGHTS_OFF = img.addFrame(78, 527, 26, 26);
		Resources.ICON_WASTE_DISPOSAL = img.addFrame(104, 527, 26, 26);
		Resources.ICON_DECORATION = img.addFrame(130, 527, 26, 26);
		Resources.ICON_ROAD_DECORATION = img.addFrame(364, 865, 26, 26);
		Resources.ICON_MILITARY = img.addFrame(156, 527, 26, 26);
		Resources.ICON_RANK = img.addFrame(182, 527, 26, 26);
		Resources.ICON_AUTOROAD = img.addFrame(208, 527, 26, 26);
		Resources.ICON_PLUS = img.addFrame(182, 553, 26, 26);
		Resources.ICON_MINUS = img.addFrame(208, 553, 26, 26);
		Resources.ICON_FEATURES = img.addFrame(182, 579, 26, 26);
		Resources.ICON_AIRPORT = img.addFrame(208, 579, 26, 26);
		Resources.ICON_ROAD_GROUND = img.addFrame(234, 683, 26, 26);
		Resources.ICON_ROAD_BRIDGE = img.addFrame(260, 683, 26, 26);
		Resources.ICON_ROAD_AIR = img.addFrame(286, 683, 26, 26);
		Resources.ICON_ROAD_UP = img.addFrame(312, 683, 26, 26);
		Resources.ICON_ROAD_DOWN = img.addFrame(338, 683, 26, 26);
		Resources.ICON_STATISTICS = img.addFrame(208, 605, 26, 26);
		Resources.ICON_RED_BUTTON = img.addFrame(364, 683, 26, 26);
		Resources.ICON_DIAMOND = img.addFrame(390, 683, 26, 26);
		img.setScale(0.5f, 0.5f);
		// Reads the same 26x26 region as ICON_DIAMOND, since 26 * 15 = 390 at y 683, but under
		// half scale.
		Resources.ICON_DIAMOND_SMALL = img.addFrame(26 * 15, 683, 26, 26);
		img.setScale(1f, 1f);
		Resources.ICON_PLAY_AD_VIDEO = img.addFrame(416, 683, 26, 26);
		Resources.ICON_REGION = img.addFrame(234, 657, 26, 26);
		Resources.ICON_UNLOCK = img.addFrame(260, 657, 26, 26);
		Resources.ICON_CLOCK = img.addFrame(286, 657, 26, 26);
		Resources.ICON_CLOCK_EMPTY = img.addFrame(3202, 277, 26, 26);
		Resources.ICON_REMOVE_UNDER = img.addFrame(26 * 12, 657, 26, 26);
		Resources.ICON_SIGN = img.addFrame(338, 657, 26, 26);
		Resources.ICON_PLAYSLOW = img.addFrame(364, 657, 26, 26);
		Resources.ICON_SINGLELANE = img.addFrame(390, 657, 26, 26);
		Resources.ICON_NEIGHBORHOOD_COMMERCIAL = img.addFrame(416, 657, 26, 26);
		Resources.ICON_ROADAUTOJOIN = img.addFrame(26 * 9, 631, 26, 26);
		Resources.ICON_WEATHER_SUNNY = img.addFrame(260, 631, 26, 26);
		Resources.ICON_WEATHER_RAINY = img.addFrame(286, 631, 26, 26);
		Resources.ICON_WEATHER_LIGHTING = img.addFrame(312, 631, 26, 26);
		Resources.ICON_CENTER = img.addFrame(338, 631, 26, 26);
		Resources.ICON_WEATHER_FOG = img.addFrame(364, 631, 26, 26);
		Resources.ICON_EYE_DROPPER = img.addFrame(390, 631, 26, 26);
		Resources.ICON_WINTER = img.addFrame(416, 631, 26, 26);
		Resources.ICON_CHRISTMAS = img.addFrame(26 * 9, 553, 26, 26);
		Resources.ICON_ROUTE = img.addFrame(260, 605, 26, 26);
		Resources.ICON_PERFORMANCE = img.addFrame(260, 579, 26, 26);
		Resources.ICON_DAILY_AWARD = img.addFrame(260, 553, 26, 26);
		Resources.ICON_SHORT_BUILD_TIME = img.addFrame(260, 527, 26, 26);
		Resources.ICON_HEART = img.addFrame(286, 605, 26, 26);
		Resources.ICON_HALF_TUNNEL_PRICE = img.addFrame(286, 579, 26, 26);
		Resources.ICON_LEVEL_UP = img.addFrame(286, 553, 26, 26);
		Resources.ICON_LEVEL_DOWN = img.addFrame(286, 527, 26, 26);
		Resources.ICON_NOTIFICATION = img.addFrame(312, 579, 26, 26);
		Resources.ICON_MOVE_BUILDING = img.addFrame(260, 846, 26, 26);
		Resources.ICON_LANDMARK = img.addFrame(312, 605, 26, 26);
		Resources.ICON_BODY_DISPOSAL = img.addFrame(286, 872, 26, 26);
		Resources.ICON_GOLDEN_PRESENT = img.addFrame(390, 865, 26, 26);
		Resources.ICON_INFINITY = img.addFrame(3364, 112, 52, 52);
		Resources.ICON_HELP = img.addFrame(166, 926, 26, 26);
		Resources.ICON_HILLS = img.addFrame(286, 898, 26, 26);
		Resources.ICON_FOLLOW_CAR_TOOL = img.addFrame(3150, 277, 26, 26);
		Resources.ICON_UBER = img.addFrame(26 * 7, 527, 26, 26);

		// achievement and leaderboard icons
		img.setScale(0.25f, 0.25f);
		Resources.ICON_ACHIEVEMENTS = img.addFrame(320, 960, 64, 64);
		Resources.ICON_LEADERBOARDS = img.addFrame(320, 896, 64, 64);
		img.setScale(1f, 1f);

		// These tool icons are 64x32; the last one reads a 32x16 region.
		Resources.ICON_BUS_STOP = img.addFrame(448, 688, 64, 32);
		Resources.ICON_PIPE = img.addFrame(448, 720, 64, 32);
		Resources.ICON_WIRE = img.addFrame(448, 752, 64, 32);
		Resources.ICON_REMOVE_ANY = img.addFrame(448, 784, 64, 32);
		Resources.ICON_REMOVE_PIPE = img.addFrame(448, 816, 64, 32);
		Resources.ICON_REMOVE_ZONE = img.addFrame(448, 848, 64, 32);
		Resources.ICON_REMOVE_TUNNEL = img.addFrame(512, 720, 64, 32);
		Resources.ICON_REMOVE_UNDERGROUND_WIRE = img.addFrame(512, 752, 64, 32);
		Resources.ICON_REMOVE_ROAD_DECORATION = img.addFrame(576, 736, 64, 32);
		Resources.ICON_REMOVE_METRO_TUNNEL = img.addFrame(544, 784, 32, 16);

		// eyes
		img.setOffset(3072, 0);
		img.setScale(0.25f, 0.25f);
		Resources.ICON_EYE = img.addFrame(0, 162, 52, 52);

		img.setOffset(0, 0);
		img.resetScale();
		Resources.ICON_EYE = img.addFrame(26 * 5, 709, 26, 26);

		// Zone tiles are 32x16 cells at x = 32 * n, all with the extra arguments (0, 8). Example:
		// FRAME_INDUSTRIAL_ZONE is read at x 384, y 0.
		Resources.FRAME_RESIDENTIAL_ZONE = img.addFrame(32 * 10, 0, 32, 16, 0, 8);
		Resources.FRAME_COMMERCIAL_ZONE = img.addFrame(32 * 11, 0, 32, 16, 0, 8);
		Resources.FRAME_INDUSTRIAL_ZONE = img.addFrame(32 * 12, 0, 32, 16, 0, 8);

		Resources.FRAME_RESIDENTIAL_LVL2_ZONE = img.addFrame(32 * 10, 16, 32, 16, 0, 8);
		Resources.FRAME_COMMERCIAL_LVL2_ZONE = img.addFrame(32 * 11, 16, 32, 16, 0, 8);
		Resources.FRAME_INDUSTRIAL_LVL2_ZONE = img.addFrame(32 * 12, 16, 32, 16, 0, 8);
		Resources.FRAME_FARM_ZONE = img.addFrame(32 * 13, 16, 32, 16, 0, 8);
		Resources.FRAME_HARBOR_ZONE = img.addFrame(32 * 14, 16, 32, 16, 0, 8);

		Resources.FRAME_MILITARY_ZONE = img.addFrame(32 * 12, 3099, 32, 16, 0, 8);
		Resources.FRAME_AIRPORT_ZONE = img.addFrame(32 * 13, 3099, 32, 16, 0, 8);
		Resources.FRAME_OTHER_ZONE = img.addFrame(32 * 13, 0, 32, 16, 0, 8);
		Resources.FRAME_DESTROYED_ZONE = img.addFrame(32 * 7, 0, 32, 16, 0, 8);
		Resources.FRAME_REMOVE_TILE = img.addFrame(32 * 14, 0, 32, 16, 0, 8);
		Resources.FRAME_BLANK_TILE = img.addFrame(32 * 15, 0, 32, 16, 0, 8);

		// Four unnamed 16x16 frames split the cells at x 480 and 496 into halves; the right halves
		// pass -16 where the left halves pass 0.
		img.addFrame(32 * 15, 16, 16, 16, 0, 8);
		img.addFrame(32 * 15 + 16, 16, 16, 16, -16, 8);
		img.addFrame(32 * 15, 0, 16, 16, 0, 8);
		img.addFrame(32 * 15 + 16, 0, 16, 16, -16, 8);

		Resources.FRAME_CAUSTICS1 = img.addFrame(0, 256, 64, 64);

		// The two addStrip calls take their layout from the numeric arguments; each assigns the
		// value addStrip returns.
		Resources.FRAME_TOOLMARK = img.addStrip(0, 224, 512, 32, 32, 16, 32, 0, 8);
		Resources.FRAME_CONSTRUCTION_TILE = img.addStrip(512, 256, 128, 32, 32, 32, 4, 0, 24);
		Resources.FRAME_REGION_BORDER = img.addFrame(32 * 11, 96, 64, 48);

		// full big zone icons
		Resources.FRAME_ZONE_NO_ROAD = img.addFrame(0, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_UNHAPPY = img.addFrame(32 * 1, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_NO_ENERGY = img.addFrame(32 * 2, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_EMPTY = img.addFrame(32 * 3, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_NO_WATER = img.addFrame(32 * 4, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_NO_COAL = img.addFrame(32 * 5, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_OVERLOADED = img.addFrame(32 * 6, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_CRIME_GRAFFITI = img.addFrame(32 * 7, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_CRIME_BURGLARY = img.addFrame(32 * 8, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_CRIME_MURDER = img.addFrame(32 * 9, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_CRIME_RIOT = img.addFrame(32 * 10, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_ILLNESS = img.addFrame(32 * 11, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_DEATH = img.addFrame(32 * 12, 64 * 3, 32, 32, 32 / 2, 32 / 2);
		Resources.FRAME_ZONE_GARBAGE = img.addFrame(32 * 0, 944, 32, 32, 32 / 2, 32 / 2);

		Resources.FRAME_LOGO_ZENROMEX_SMALL = img.addFrame(448, 640, 64, 48);

		// "alert" locate icons
		Resources.FRAME_LOCATE_FIRE_ALERT = img.addFrame(0, 794, 31, 41, 15, 37);
		Resources.FRAME_LOCATE_POLICE_ALERT = img.addFrame(31, 794, 31, 41, 15, 37);
		Resources.FRAME_LOCATE_MEDIC_ALERT = img.addFrame(62, 794, 31, 41, 15, 37);
		Resources.FRAME_LOCATE_SWAT_ALERT = img.addFrame(93, 794, 31, 41, 15, 37);
		Resources.FRAME_LOCATE_GARBAGE_ALERT = img.addFrame(32, 935, 31, 41, 15, 37);

		// The unnamed frame after FRAME_RAIN reads the same 126-wide region backwards, starting at
		// 511 = 385 + 126 with width -126. The winter registration below relies on it having the
		// id FRAME_RAIN + 1, so no frame may be added between these two lines.
		Resources.FRAME_RAIN = img.addFrame(385, 897, 126, 126);
		img.addFrame(511, 897, -126, 126);

		// The winter versions use the same pattern at 1921, with the reversed copy starting at
		// 2047 = 1921 + 126, and are paired with FRAME_RAIN and FRAME_RAIN + 1.
		WinterManager.registerWinterFrames(Resources.FRAME_RAIN, img.addFrame(1921, 2049, 126, 126));
		WinterManager.registerWinterFrames(Resources.FRAME_RAIN + 1, img.addFrame(2047, 2049, -126, 126));

		// building destructions
		Resources.FRAMES_DESTRUCTION_COUNT = 10;
		Resources.FRAMES_DESTRUCTION = img.addStrip(0, 976, 32 * Resources.FRAMES_DESTRUCTION_COUNT, 48, 32.0f, 48.0f,
				Resources.FRAMES_DESTRUCTION_COUNT, 0, 32 + 8.0f);

		// The logo frames sit in 26-pixel cells. The first row is at y 768, the second at 848 (768
		// + 80), and x then moves by 208 (8 cells) for the next group, some of which read y + 26,
		// + 52 or + 78.
		int logoOffX = 0, logoOffY = 768, logoSize = 26;
		Resources.LOGO_BLAZE = img.addFrame(logoOffX, logoOffY, logoSize, logoSize);
		Resources.LOGO_ZENROMEX = img.addFrame(logoOffX + logoSize * 1, logoOffY, logoSize, logoSize);
		Resources.LOGO_THEO = img.addFrame(logoOffX + logoSize * 2, logoOffY, logoSize, logoSize);
		Resources.LOGO_LUCAS = img.addFrame(logoOffX + logoSize * 3, logoOffY, logoSize, logoSize);
		Resources.LOGO_LOBBY = img.addFrame(logoOffX + logoSize * 4, logoOffY, logoSize, logoSize);
		Resources.LOGO_PHOENIX = img.addFrame(logoOffX + logoSize * 5, logoOffY, logoSize, logoSize);
		Resources.LOGO_MAXIME = img.addFrame(logoOffX + logoSize * 6, logoOffY, logoSize, logoSize);
		Resources.LOGO_STAPEL2D = img.addFrame(logoOffX + logoSize * 7, logoOffY, logoSize, logoSize);
		logoOffY += 80;
		Resources.LOGO_AZULA = img.addFrame(logoOffX - logoSize * 0, logoOffY, logoSize, logoSize);
		Resources.LOGO_HERNAN = img.addFrame(logoOffX + logoSize * 1, logoOffY, logoSize, logoSize);
		Resources.LOGO_HAKANUCKUS = img.addFrame(logoOffX + logoSize * 2, logoOffY, logoSize, logoSize);
		Resources.LOGO_DANIIL = img.addFrame(logoOffX + logoSize * 3, logoOffY, logoSize, logoSize);
		Resources.LOGO_RONNIE = img.addFrame(logoOffX + logoSize * 4, logoOffY, logoSize, logoSize);
		Resources.LOGO_Bearbear65 = img.addFrame(logoOffX + logoSize * 5, logoOffY, logoSize, logoSize);
		Resources.LOGO_DUSKO = img.addFrame(logoOffX + logoSize * 6, logoOffY, logoSize, logoSize);
		Resources.LOGO_WADERS = img.addFrame(logoOffX + logoSize * 7, logoOffY, logoSize, logoSize);
		logoOffX += logoSize * 8;
		Resources.LOGO_KHADAFI = img.addFrame(logoOffX - logoSize * 0, logoOffY, logoSize, logoSize);
		Resources.LOGO_REMAINSSTAY = img.addFrame(logoOffX + logoSize * 1, logoOffY, logoSize, logoSize);
		Resources.LOGO_RENO = img.addFrame(logoOffX + logoSize * 1, logoOffY + 52, logoSize, logoSize);
		Resources.LOGO_JA = img.addFrame(logoOffX + logoSize * 0, logoOffY + 26, logoSize, logoSize);
		Resources.LOGO_AB = img.addFrame(logoOffX + logoSize * 0, logoOffY + 52, logoSize, logoSize);
		Resources.LOGO_SGG = img.addFrame(63, logoOffY + 78, logoSize, logoSize);

		// At half scale, three 52x52 regions are read at y 874 (848 + 26), at x 0, 52 and 104.
		img.setScale(0.5f, 0.5f);
		Resources.LOGO_FACEBOOK = img.addFrame(2 * logoSize * 0, logoOffY + logoSize, 2 * logoSize, 2 * logoSize);
		Resources.LOGO_TWITTER = img.addFrame(2 * logoSize * 1, logoOffY + logoSize, 2 * logoSize, 2 * logoSize);
		Resources.LOGO_DISCORD = img.addFrame(2 * logoSize * 2, logoOffY + logoSize, 2 * logoSize, 2 * logoSize);
		img.setScale(1f, 1f);
	}

	/**
	 * Runs after finishDraftLoading, because it looks up an animation draft by id and takes that
	 * draft's first frame as a base. The 28 people constants are the base plus 0 through 27, so
	 * they rely on the draft providing consecutive frames. Example: base 5000 makes the last
	 * constant 5027.
	 */
	private void loadDraftDefinedFrames() {
		Resources.FRAME_PEOPLE = Drafts.get("$anim_people_source01", AnimationDraft.class).frames[0];
		Gdx.app.debug("FRAME_PEOPLE", "" + Resources.FRAME_PEOPLE);
		Resources.PEOPLE_MINER = Resources.FRAME_PEOPLE;
		Resources.PEOPLE_WORKMAN = Resources.FRAME_PEOPLE + 1;
		Resources.PEOPLE_ROADWORKER = Resources.FRAME_PEOPLE + 2;
		Resources.PEOPLE_WORKER = Resources.FRAME_PEOPLE + 3;
		Resources.PEOPLE_MEDIC = Resources.FRAME_PEOPLE + 4;
		Resources.PEOPLE_LAWYER = Resources.FRAME_PEOPLE + 5;
		Resources.PEOPLE_MECHANIC = Resources.FRAME_PEOPLE + 6;
		Resources.PEOPLE_MANAGER = Resources.FRAME_PEOPLE + 7;
		Resources.PEOPLE_OFFICER = Resources.FRAME_PEOPLE + 8;
		Resources.PEOPLE_JUDGE = Resources.FRAME_PEOPLE + 9;
		Resources.PEOPLE_MAYOR = Resources.FRAME_PEOPLE + 10;
		Resources.PEOPLE_SERVANT = Resources.FRAME_PEOPLE + 11;
		Resources.PEOPLE_MUSICIAN = Resources.FRAME_PEOPLE + 12;
		Resources.PEOPLE_NONE = Resources.FRAME_PEOPLE + 13;
		Resources.PEOPLE_OFFICEWORKER = Resources.FRAME_PEOPLE + 14;
		Resources.PEOPLE_PROSTITUTE = Resources.FRAME_PEOPLE + 15;
		Resources.PEOPLE_GRANDMA_DONT_USE = Resources.FRAME_PEOPLE + 16;
		Resources.PEOPLE_PRIEST = Resources.FRAME_PEOPLE + 17;
		Resources.PEOPLE_WIZARD = Resources.FRAME_PEOPLE + 18;
		Resources.PEOPLE_TEACHER0 = Resources.FRAME_PEOPLE + 19;
		Resources.PEOPLE_SWAT = Resources.FRAME_PEOPLE + 20;
		Resources.PEOPLE_TEACHER1 = Resources.FRAME_PEOPLE + 21;
		Resources.PEOPLE_GARBAGE_COLLECTOR = Resources.FRAME_PEOPLE + 22;
		Resources.PEOPLE_SOLDIER = Resources.FRAME_PEOPLE + 23;
		Resources.PEOPLE_GENERAL = Resources.FRAME_PEOPLE + 24;
		Resources.PEOPLE_RANGER = Resources.FRAME_PEOPLE + 25;
		Resources.PEOPLE_FIREFIGHTER0 = Resources.FRAME_PEOPLE + 26;
		Resources.PEOPLE_FIREFIGHTER1 = Resources.FRAME_PEOPLE + 27;
	}

	/**
	 * Registers four bundled tracks from internal files. Then it builds a list of names resolved
	 * under the "music" folder in the game directory, adding any user files found there. The
	 * predeclared names are registered whether or not that folder exists.
	 */
	private void loadMusic() {
		MusicBox box = MusicBox.getInstance();

		box.addMusic(MusicBox.TYPE_GAME, Gdx.files.internal("music_joy.mp3"));
		box.addMusic(MusicBox.TYPE_GAME, Gdx.files.internal("music_lapse.mp3"));
		box.addMusic(MusicBox.TYPE_GAME, Gdx.files.internal("music_natsukusanokaori.mp3"));
		box.addMusic(MusicBox.TYPE_ACTION, Gdx.files.internal("music_fightorflee.mp3"));

		List<String> gameMusic = new ArrayList<String>();

		gameMusic.add("bensound-anewbeginning.mp3");
		gameMusic.add("bensound-badass.mp3");
		gameMusic.add("bensound-clearday.mp3");
		gameMusic.add("bensound-downtown.mp3");
		gameMusic.add("bensound-goinghigher.mp3");
		gameMusic.add("bensound-straight.mp3");
		gameMusic.add("bensound-sweet.mp3");

		gameMusic.add("bensound-acousticbreeze.mp3");
		gameMusic.add("bensound-buddy.mp3");
		gameMusic.add("bensound-funnysong.mp3");
		gameMusic.add("bensound-happiness.mp3");
		gameMusic.add("bensound-littleidea.mp3");
		gameMusic.add("bensound-sunny.mp3");
		gameMusic.add("bensound-tenderness.mp3");

		gameMusic.add("emergency/bensound-extremeaction.mp3");

		File musicDir = new File(Resources.getTheoTownDir(), "music");
		// Scanning only happens for an existing directory; the predeclared names stay in the list
		// either way.
		if (musicDir.exists() && musicDir.isDirectory()) {
			collectMusic(musicDir, "", gameMusic);
		}

		// The type is chosen by name. One exact top-level name is skipped entirely, names starting
		// with "emergency/" become TYPE_ACTION, and all others become TYPE_GAME. Example:
		// "emergency/alarm.ogg" is action music; "rock/song.mp3" is game music.
		for (int i = 0; i < gameMusic.size(); i++) {
			int type = MusicBox.TYPE_GAME;
			if (gameMusic.get(i).equals("bensound-extremeaction.mp3")) {
				continue;
			} else if (gameMusic.get(i).startsWith("emergency/")) {
				type = MusicBox.TYPE_ACTION;
			}

			// The relative name is joined to musicDir and passed as an absolute path.
			box.addMusic(type, Gdx.files.absolute(new File(musicDir, gameMusic.get(i)).getPath()));
		}
	}

	/**
	 * Walks the folder depth-first and builds names relative to the music folder with "/"
	 * separators, so the "emergency/" prefix test works on nested files. A null listing ends the
	 * walk at that level.
	 */
	private void collectMusic(File dir, String parent, List<String> list) {
		File[] files = dir.listFiles();
		if (files == null)
			return;

		for (File file : files) {
			String name = file.getName();
			// The underscore test uses the bare file name, so a directory starting with "_" hides
			// its whole subtree.
			if (name.startsWith("_"))
				continue;
			if (!parent.isEmpty())
				name = parent + "/" + name;

			// Only names ending in ".mp3" or ".ogg" are taken, compared case-sensitively. The
			// contains check keeps a predeclared name from being added a second time.
			if (file.isFile() && (name.endsWith(".mp3") || name.endsWith(".ogg"))) {
				if (!list.contains(name))
					list.add(name);
			} else if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
				collectMusic(file, name, list);
			}
		}
	}

	/**
	 * Each sound is loaded from an internal file, and the id the player returns is stored in its
	 * Resources field for later playback.
	 */
	private void loadSounds() {
		SoundPlayer player = SoundPlayer.getInstance();

		Resources.SOUND_CLICK = player.loadSound(Gdx.files.internal("sound_click.mp3"));
		Resources.SOUND_MONEY = player.loadSound(Gdx.files.internal("sound_money.mp3"));
		Resources.SOUND_NOTIFICATION = player.loadSound(Gdx.files.internal("sound_notification_population.mp3"));
		Resources.SOUND_CAR_FIRE = player.loadSound(Gdx.files.internal("sound_car_fire.mp3"));
		Resources.SOUND_CAR_POLICE = player.loadSound(Gdx.files.internal("sound_car_police.mp3"));
		Resources.SOUND_CAR_MEDIC = player.loadSound(Gdx.files.internal("sound_car_medic.mp3"));
		Resources.SOUND_FIRE = player.loadSound(Gdx.files.internal("sound_fire.mp3"));
		Resources.SOUND_METEORITE_IMPACT = player.loadSound(Gdx.files.internal("sound_meteorite_impact.mp3"));
		Resources.SOUND_METEORITE_FLY = player.loadSound(Gdx.files.internal("sound_meteorite_fly.mp3"));
		Resources.SOUND_EARTHQUAKE = player.loadSound(Gdx.files.internal("sound_earthquake.mp3"));
		Resources.SOUND_DESTROY = player.loadSound(Gdx.files.internal("sound_destroy.mp3"));
		Resources.SOUND_BUILD = player.loadSound(Gdx.files.internal("sound_build.mp3"));
		Resources.SOUND_BUILD_LAND = player.loadSound(Gdx.files.internal("sound_build_land.mp3"));
		Resources.SOUND_BUILD_WATER = player.loadSound(Gdx.files.internal("sound_build_water.mp3"));
		Resources.SOUND_WIND = player.loadSound(Gdx.files.internal("sound_wind.mp3"));
		Resources.SOUND_RESIDENTIAL = player.loadSound(Gdx.files.internal("sound_residential.mp3"));
		Resources.SOUND_COMMERCIAL = player.loadSound(Gdx.files.internal("sound_commercial.mp3"));
		Resources.SOUND_INDUSTRIAL = player.loadSound(Gdx.files.internal("sound_industrial.mp3"));
		Resources.SOUND_PARK = player.loadSound(Gdx.files.internal("sound_park.mp3"));
		Resources.SOUND_SPORT = player.loadSound(Gdx.files.internal("sound_sport.mp3"));
		Resources.SOUND_FIREDEPARTMENT = player.loadSound(Gdx.files.internal("sound_firedepartment.mp3"));
		Resources.SOUND_POLICE = player.loadSound(Gdx.files.internal("sound_police.mp3"));
		Resources.SOUND_MEDIC = player.loadSound(Gdx.files.internal("sound_medic.mp3"));
		Resources.SOUND_POWER = player.loadSound(Gdx.files.internal("sound_power.mp3"));
		Resources.SOUND_DEMO = player.loadSound(Gdx.files.internal("sound_demo.mp3"));
		Resources.SOUND_RIOT = player.loadSound(Gdx.files.internal("sound_riot.mp3"));
		Resources.SOUND_ROAD = player.loadSound(Gdx.files.internal("sound_road.mp3"));
		Resources.SOUND_SCHOOL = player.loadSound(Gdx.files.internal("sound_school.mp3"));
		Resources.SOUND_NEWRANK = player.loadSound(Gdx.files.internal("sound_newrank.mp3"));
		Resources.SOUND_RAIN = player.loadSound(Gdx.files.internal("sound_rain.mp3"));
		Resources.SOUND_THUNDER = player.loadSound(Gdx.files.internal("sound_thunder.mp3"));
		Resources.SOUND_SNOW = player.loadSound(Gdx.files.internal("sound_snow.mp3"));
		Resources.SOUND_HALLOWEEN = player.loadSound(Gdx.files.internal("sound_halloween.mp3"));
	}

	/**
	 * Registers topics by numeric id: plain topics first, one more only on desktop, then dated
	 * topics. Five single-day topics get weight 1000, the two multi-day topics get 10, and the
	 * last gets Float.MAX_VALUE.
	 */
	private void loadTopics() {
		TopicManager topicMgr = TopicManager.getInstance();

		topicMgr.addTopic(885);
		topicMgr.addTopic(715);
		topicMgr.addTopic(129);
		topicMgr.addTopic(1207);
		topicMgr.addTopic(585);
		topicMgr.addTopic(907);
		topicMgr.addTopic(797);
		topicMgr.addTopic(182);
		topicMgr.addTopic(857);
		topicMgr.addTopic(1205);
		topicMgr.addTopic(561);
		topicMgr.addTopic(1762);
		topicMgr.addTopic(1728);
		topicMgr.addTopic(1811);
		topicMgr.addTopic(405);
		topicMgr.addTopic(1779);
		topicMgr.addTopic(1946);
		topicMgr.addTopic(1943);
		topicMgr.addTopic(294);
		topicMgr.addTopic(303);
		topicMgr.addTopic(849);
		topicMgr.addTopic(869);
		topicMgr.addTopic(739);
		topicMgr.addTopic(1288);
		topicMgr.addTopic(312);
		topicMgr.addTopic(1579);
		topicMgr.addTopic(2060);
		topicMgr.addTopic(539);
		topicMgr.addTopic(291);
		topicMgr.addTopic(1571);
		topicMgr.addTopic(2050);
		topicMgr.addTopic(1846);
		topicMgr.addTopic(87);
		topicMgr.addTopic(1328);
		topicMgr.addTopic(621);
		topicMgr.addTopic(1941);
		topicMgr.addTopic(816);
		topicMgr.addTopic(845);
		topicMgr.addTopic(502);
		topicMgr.addTopic(560);
		topicMgr.addTopic(569);
		topicMgr.addTopic(1532);
		topicMgr.addTopic(1070);
		topicMgr.addTopic(1197);
		// desktop only topic
		if(Gdx.app.getType() == Application.ApplicationType.Desktop)
			topicMgr.addTopic(883);

		TopicManager.Topic topic = topicMgr.addTopic(1734);
		topic.addDay(31, 2);
		topic.setWeight(1000f);

		topic = topicMgr.addTopic(577);
		topic.addDay(2, 11);
		topic.setWeight(1000f);

		topic = topicMgr.addTopic(1430);
		topic.addDay(26, 11);
		topic.setWeight(1000f);

		topic = topicMgr.addTopic(666);
		topic.addDay(31, 0);
		topic.setWeight(1000f);

		topic = topicMgr.addTopic(638);
		topic.addDay(31, 7);
		topic.setWeight(1000f);

		TopicManager.Topic christmasTopic = topicMgr.addTopic(1281);
		christmasTopic.setWeight(10);
		christmasTopic.addDays(25, 11, 3);

		TopicManager.Topic newYearTopic = topicMgr.addTopic(821);
		newYearTopic.setWeight(10);
		newYearTopic.addDays(31, 11, 2);

		TopicManager.Topic fstAprilTopic = topicMgr.addTopic(1292);
		fstAprilTopic.setWeight(Float.MAX_VALUE);
		fstAprilTopic.addDay(1, 3);
	}

	/**
	 * Brackets the upload with a saved flag: crashedWhileLoadingTexture is saved as true before
	 * any upload and saved as false only after the test draw. If the process dies in between, the
	 * stored flag stays true for the next start to read.
	 */
	private void loadTexture() {
		Engine engine = context.getEngine();

		Settings.crashedWhileLoadingTexture = true;
		Settings.save();

		StopWatch.start("Loading textures");

		// The low-colour setting only changes the world texture and texture 0 of the default font
		// to 16 bits before upload; other textures in the list keep their depth unless the retry
		// path runs.
		if (Settings.useLowColorDepth) {
			Resources.TEXTURE_WORLD.setColorDepth(16);
			for (Image image : new Image[] { Resources.skin.fontDefault })
				image.getTextureOfId(0).setColorDepth(16);
		}

		try {
			try {
				for (Texture texture : textures)
					engine.loadTexture(texture);
			} catch (Exception e) {
				boolean wasSet = Settings.useLowColorDepth;
				TheoTown.analytics.logException("Loading textures", e);
				TheoTown.analytics.logEvent("Loading texture", e.toString(), Settings.missingChars);
				Settings.useLowColorDepth = true;

				// retry with reduced color depth
				for (Texture texture : textures)
					engine.releaseTexture(texture);
				for (Texture texture : textures)
					texture.setColorDepth(16);
				for (Texture texture : textures)
					engine.loadTexture(texture);

				// A failure inside the retry is not caught here, except OutOfMemoryError, and
				// leaves the method through the task that called it.
				Settings.useBigTextureIfPossible = false;
				Settings.useLowColorDepth = wasSet;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// Draws a 1x1 piece of the world image and the text "Hi", then flushes, so the world
		// texture and the default font are each used once before the flag is cleared.
		engine.drawImage(Resources.IMAGE_WORLD, 0, 0, 1, 1, 0);
		engine.drawText(Resources.skin.fontDefault, "Hi", 0, 0);
		engine.flush();

		StopWatch.stop("Loading textures");

		Settings.crashedWhileLoadingTexture = false;
		Settings.save();
	}

	@Override
	public void drop() {
		// Adds nothing to the superclass behaviour.
		super.drop();
	}

	@Override
	public void enter() {
		// Starting here means the timeout counts from the first frame of this stage.
		watchdog.start();

		startLogoDrawer = new StartLogoDrawer(context.getEngine());
	}

	@Override
	public void leave() {
		// Stops the watchdog first, then disposes the logo drawer created in enter.
		watchdog.stop();

		startLogoDrawer.dispose();
	}

	/**
	 * Called once per frame. An empty queue means loading is over: the frame is cleared red and
	 * the game stack is updated if it has entries. Otherwise the method advances the queue by at
	 * most one step and draws the progress screen.
	 */
	@Override
	public void update() {
		if (tasks.isEmpty()) {
			context.beginFrame();
			context.getEngine().clear(Colors.RED);
			context.endFrame();

			if (!getGameStack().isEmpty())
				getGameStack().update();
		} else {
			// let's do tasks
			String taskName = "";
			// An async task has been started.
			if (currentTask != null) {
				taskName = currentTask.name;

				if (taskFuture != null && !taskFuture.isDone()) {
					// keep going
					taskName = currentTask.name;
				} else {
					// The task has finished. Its state is cleared but no new task starts this
					// frame; the label previews the next name, and the next call starts that task.
					// Each async task therefore takes at least two update calls.
					taskFuture = null;
					currentTask = null;
					pg.set(0, 0);

					if (!tasks.isEmpty()) {
						taskName = tasks.get(0).name;
					}
				}
			} else {
				// Starts the next task. It is counted in completedTasks as soon as it starts, and
				// the watchdog gets its name as the hint.
				currentTask = tasks.remove(0);
				completedTasks.add(currentTask);
				Gdx.app.debug("Loading", currentTask.name);
				watchdog.alive(currentTask.name);
				pg.set(0, 0);

				if (currentTask.async) {
					taskName = currentTask.name;
					// Exceptions thrown by an async task are printed and swallowed, so its future
					// completes normally and loading goes on to the next task; Errors are not
					// caught here.
					taskFuture = executor.submit(new Runnable() {

						@Override
						public void run() {
							try {
								currentTask.runnable.run();
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					});
				} else {
					// The frame is drawn after the sync task has already run, so the label shows
					// the next queued name, or this task's own name when it is the last.
					// currentTask is cleared so that the next call starts another task.
					if (!tasks.isEmpty()) {
						taskName = tasks.get(0).name;
					} else {
						taskName = currentTask.name;
					}
					Gdx.app.debug("LoadingStage", taskName);
					currentTask.runnable.run();
					currentTask = null;
				}
			}

			context.beginFrame();

			Engine engine = context.getEngine();

			// The scale is the screen height in 600-pixel steps, rounded up and at least 1.
			// Example: 1080 gives ceil(1.8) = 2 and a 32-pixel bar; 600 or less gives 1 and a
			// 16-pixel bar.
			float scale = Math.max((int)Math.ceil(engine.getHeight() / (float)600), 1);
			float barHeight = 16 * scale;
			
			startLogoDrawer.drawLogo();
			// The fraction is started tasks over all tasks, so it reaches 1 when the last task
			// starts.
			startLogoDrawer.drawBar(completedTasks.size() / (float) (tasks.size() + completedTasks.size()), barHeight);
			
			// Text appears only after createSkin and loadFonts have set the skin and fontDefault;
			// earlier frames show just the logo and the bar.
			if (Resources.skin != null) {
				Image font = Resources.skin.fontDefault;
				if (font != null) {
					// Index 3 of the top-right-bottom-left insets is the left inset, so the text
					// clears a screen cutout on that side.
					int textX = (int) TheoTown.runtimeFeatures.getInsetsTRBL()[3];

					String progress = "";
					if (progressTotal > 0) {
						progress = "" + progressDone + "/" + progressTotal;
					}

					engine.reset();
					engine.setColor(Colors.WHITE);
					engine.setScale(scale, scale);

					float lineHeight = scale * font.getHeight();
					// Both lines stack upward from the bar: the task label sits one line above it
					// and the version line one line higher.
					engine.drawText(font, taskName + "... " + progress, textX, engine.getVirtualHeight() - lineHeight - barHeight);
					engine.drawText(font, "v" + TheoTown.VERSION_NAME + " (" + TheoTown.VERSION_CODE + ")", textX, engine.getVirtualHeight() - 2 * lineHeight - barHeight);

					engine.reset();
					// The engine is reset before and after the text, so the colour and scale set
					// for the text do not carry over to later drawing.
					engine.flip();
				}
			}

			context.endFrame();
		}
	}

	@Override
	public String toString() {
		return "LoadingStage";
	}

	/**
	 * One queued loading step. name is both the screen label and the watchdog hint; async chooses
	 * between the executor and an inline run in update.
	 */
	class Task {
		String name;
		Runnable runnable;
		boolean async;

		public Task(String name, Runnable runnable, boolean async) {
			this.name = name;
			this.runnable = runnable;
			this.async = async;
		}
	}
}
