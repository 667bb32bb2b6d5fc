/*
 * Provides the shared frame loop for game screens: entering a stage sets up the shader, virtual
 * resolution, GUI and Lua libraries. Each update then runs queued tasks, routes input, draws
 * either the dialog-only path or the subclass's onUpdate, and draws overlays. It finishes by
 * pacing the frame with an adaptive sleep. The performance level rises while the stage is idle,
 * which lengthens the frame time, and it drops back to its minimum on any touch or key. Leave
 * undoes what enter set up. The blurred background is built once per stage from a city snapshot
 * and is released on leave.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.resources.ConfigManager;
import info.zenromex.theotown.resources.ResolutionManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderRepository;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.scripting.LuaLibrary;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.libraries.GUILibrary;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.BlurScreen;
import info.zenromex.theotown.util.ScreenRecorder;
import info.zenromex.theotown.util.TimeLog;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.util.SimpleValue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * class for the basic stages
 */
public abstract class BaseStage extends Stage
{
	/**
	 * Performance levels run from 1 to 4 and multiply BASE_PERFORMANCE_MS, so the frame target is
	 * 16 to 64 ms, or 32 to 128 ms with energySavingPlus.
	 */
	private static final int MIN_PERFORMANCE_LEVEL = 1;
	private static final int MAX_PERFORMANCE_LEVEL = 4;
	private static final int BASE_PERFORMANCE_MS = 16;
	/**
	 * Number of idle frames between each step up of the performance level; each touch or key
	 * resets the count to this value.
	 */
	private static final int ACTIVE_COUTNER_VALUE = 30;

	public static final int FPS_MAX_WAIT_TIME = 8;

	/**
	 * Shared by all stages and built lazily by createBGCity when a stage without its own city
	 * first needs a background.
	 */
	protected static City backgroundCity;

	protected Stapel2DGameContext context;
	protected Engine engine;
	protected Master gui;

	/**
	 * Milliseconds left in the frame budget before the wait loop starts, never negative.
	 */
	int delimitedMS;
	/**
	 * Raw time since the previous frame's end, taken before any clamp, so a clock jump backwards
	 * leaves it negative.
	 */
	int lastRenderTime;

	private Dialog openDialog;
	private int performanceLevel = MIN_PERFORMANCE_LEVEL;
	private int stillInputActiveCount;
	City ownBackgroundCity;

	private long lastRenderMS;
	private BlurScreen blurScreen;

	private boolean useBackground = true;
	/**
	 * Static int field resolved in the constructor; indicateCompromised reads it every frame.
	 */
	private Field tampered;
	private MethodCluster overlayMethods;
	private List<LuaLibrary> luaLibraries = new ArrayList<>();

	/**
	 * Runnables queued through addTask and drained at the start of the next update.
	 */
	private List<Runnable> tasks = new ArrayList<>();

	public BaseStage(Stapel2DGameContext context) {
		this.context = context;

		// Resolves the field from Base64-encoded class and field names; if the class or field
		// cannot be found, the process exits with status 1 before the stage exists.
		try {
			String s = new String(Base64Coder.decode("VkVSRMOEQ0hUSUc="), "UTF-8");
			String c = new String(Base64Coder.decode("aW5mby56ZW5yb21leC50aGVvdG93bi5yZXNvdXJjZXMuQ29uc3RhbnRz"), "UTF-8");
			tampered = getClass().getClassLoader().loadClass(c).getDeclaredField(s);
		} catch (Exception e) {
			System.exit(1);
		}
	}

	@Override
	public void prepare() {
	}

	@Override
	public void enter() {
		TheoTown.gamesService.visitStage(this);

		openDialog = null;

		trackScreen();

		// The shader comes first, then the virtual size, then the GUI, so the GUI and its inset
		// scaling are built against the virtual size just set.
		engine = context.getEngine();
		prepareShader();
		prepareResolution();
		prepareGUI();
		
		ScreenRecorder.getInstance().setUp(engine);
	
		// load libraries
		luaLibraries.add(new GUILibrary(gui));

		// Each enter adds a fresh GUILibrary bound to the new gui; leave unloads and clears the
		// list, so libraries do not pile up across visits.
		for (LuaLibrary lib : luaLibraries) {
			ScriptingEnvironment.getInstance().loadLibrary(lib);
		}

		// load overlay methods
		overlayMethods = ScriptingEnvironment.getInstance().getMethodCluster("overlay");

		// invoke open methods
		ScriptingEnvironment.getInstance().getMethodCluster("enterStage").invoke();
	}

	private void prepareGUI() {
		Resources.skin.engine = engine;

		// initialize GUI
		gui = new Master(Resources.skin);
		// Every gadget click in this stage plays the UI click sound.
		gui.addClickListener(new Master.ClickListener() {
			@Override
			public void onClick(Gadget gadget) {
				SoundPlayer.getInstance().play(Resources.SOUND_CLICK, SoundType.UI);
			}
		});

		// The insets come in top, right, bottom, left order, so indices 3, 0, 1, 2 are passed as
		// left, top, right, bottom, each scaled from screen to virtual pixels.
		float[] insets = TheoTown.runtimeFeatures.getInsetsTRBL();
		gui.setPadding((int)(insets[3] * engine.getWidthRatio()),
					   (int)(insets[0] * engine.getHeightRatio()),
					   (int)(insets[1] * engine.getWidthRatio()),
					   (int)(insets[2] * engine.getHeightRatio()));
	}

	private void prepareResolution() {
		// initialize resolution
		ResolutionManager resolution = new ResolutionManager(engine.getWidth(), engine.getHeight());
		int width = resolution.getWidth(Settings.displayResolution);
		int height = resolution.getHeight(Settings.displayResolution);
		engine.setVirtualSize(width, height);
	}

	private void prepareShader() {
		// initialize shader
		if (Resources.SHADER_BLITTING_DEFAULT == null) {
			int shader = Settings.shader;
			Resources.SHADER_BLITTING_DEFAULT = ShaderRepository.getInstance().loadShader(shader, context);
		}
		engine.loadShader(Resources.SHADER_BLITTING_DEFAULT);

		// When the configured shader failed to build, the engine default replaces it for this and
		// every later stage, and the failure is logged rather than thrown.
		if (!Resources.SHADER_BLITTING_DEFAULT.isUseable()) {
			Resources.SHADER_BLITTING_DEFAULT = engine.getDefaultShader();
			engine.loadShader(Resources.SHADER_BLITTING_DEFAULT);
			Exception e = new RuntimeException("Shader may not be compiled/linked!");
			TheoTown.analytics.logException(e);
			e.printStackTrace();
		}
		engine.setShader(Resources.SHADER_BLITTING_DEFAULT);
		Settings.shaderConfig.apply(engine.getShader());
	}

	@Override
	public final void update()
	{
		// run tasks
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).run();
		}
		tasks.clear();

		engine.resetDrawCounter();
		// pass input events to the GUI
		gui.updateTouchInput(context.getTouch().getTouchUpdate());
		gui.updateKeyInput(context.getKey());

		// Either of the two key codes triggers onBack, which closes a dialog before it closes the
		// stage.
		if (context.getKey().keyHit(131) || context.getKey().keyHit(4)) {
			onBack();
		}

		// record frames
		ScreenRecorder.getInstance().processFrame();

		// draw game
		engine.clear(Colors.BLACK);

		TimeLog.log(5);

		// A dialog that needs no background takes the cheap path: the subclass's onUpdate is
		// skipped and only onUpdateWhileDialogIsOpen runs.
		if (isDialogOpen() && !openDialog.needsBackground()) {
			onUpdateWhileDialogIsOpen();
			gui.draw();
		} else {
			// draw background
			if (useBackground && isDialogOpen() && !isBackgroundFinished()) {
				// let the dialog show up
				openDialog.setVisible(false);
				// Hiding and showing again while the blur is still converging re-triggers the
				// dialog's appearance. useBackground is true here only if the previous frame's
				// onUpdate called drawBackground.
				openDialog.setVisible(true);
			}
			useBackground = false;

			onUpdate();
			gui.draw();
		}

		// show success messages
		engine.reset();


		SuccessOverlay.getInstance().draw(engine);

		if (Settings.showTouchPoints) {
			drawTouchPoints();
		}

		overlayMethods.invoke();

		runPostponedTasks();

		indicateCompromised();
		indicateVersion();
		indicateDebugBuild();

		//record frame
		ScreenRecorder.getInstance().takeFrame();
		
		// fetch online configuration
		ConfigManager.getInstance().fetchOnline();

		TimeLog.log(2);
		// A failure in endFrame is logged and swallowed, so pacing and beginFrame still run for
		// this frame.
		try {
			context.endFrame();
		} catch(RuntimeException e) {
			TheoTown.analytics.logException("EndFrame", e);
		}
		TimeLog.log(3);

		int delta = (int) (TimeUtils.millis() - lastRenderMS);
		lastRenderTime = delta;
		int limit = getPerformanceLimit();
		// A negative delta means the clock went backwards; treating it as the full limit skips the
		// wait.
		if (delta < 0) {
			delta = limit;
		}

		Settings.screenTaps += (context.getTouch().getTouchUpdate().getAddedTouchPoint() != null) ? 1 : 0;

		isInputActive();

		delimitedMS = Math.max(0, limit - delta);

		// The loop sleeps in slices of at most 8 ms and stops 4 ms short of the target. Example:
		// limit 16 and delta 5 give a 7 ms sleep; delta then reaches about 12, which is not below
		// 12, so the loop exits. Input during the wait drops the level to 1 and shortens the
		// limit.
		while (delta < limit - 4) {
			try {
				Thread.sleep(Math.min(limit - delta - 4, FPS_MAX_WAIT_TIME));
			} catch (InterruptedException e) {
				Gdx.app.error("FPS DELIMITER", e.toString());
			}

			delta = (int) (TimeUtils.millis() - lastRenderMS);
			if (delta < 0) {
				delta = limit;
			}
			isInputActive();
			limit = getPerformanceLimit();
		}

		// Once 30 frames pass without input, the level rises by one and the counter restarts, so
		// going from level 1 to level 4 takes about 90 idle frames.
		stillInputActiveCount = Math.max(stillInputActiveCount - 1, 0);
		if (stillInputActiveCount <= 0 && performanceLevel < MAX_PERFORMANCE_LEVEL) {
			performanceLevel = Math.min(performanceLevel + 1, MAX_PERFORMANCE_LEVEL);
			stillInputActiveCount = ACTIVE_COUTNER_VALUE;
		}

		lastRenderMS = TimeUtils.millis();

		// Fullscreen toggles only on platforms whose runtime features support it.
		if (context.getKey().keyHit(254) && TheoTown.runtimeFeatures.supportsFullscreen()) {
			Settings.fullscreen = !Settings.fullscreen;
			TheoTown.runtimeFeatures.setFullscreen(Settings.fullscreen);
		}

		TimeLog.log(4);

		context.beginFrame();
	}

	/**
	 * run postponed tasks
	 */
	protected void runPostponedTasks() {
		ScriptingEnvironment.getInstance().runPostponedTasks();
	}

	private void drawTouchPoints() {
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		engine.setScale(2, 2);
		for (int i = 0; i < context.getTouch().getActivePoints().size(); i++) {
			TouchPoint tp = context.getTouch().getActivePoints().get(i);
			engine.drawImage(Resources.IMAGE_WORLD, tp.getX() * engine.getWidthRatio(), tp.getY() * engine.getHeightRatio(), Resources.FRAME_TOUCH_POINT);
		}
		engine.setScale(1, 1);
	}

	private int getPerformanceLimit() {
		if (Settings.energySavingPlus) {
			return performanceLevel * BASE_PERFORMANCE_MS * 2;
		} else {
			return performanceLevel * BASE_PERFORMANCE_MS;
		}
	}

	public void onBack() {
		if (!isDialogOpen()) { // dialog has higher priority
			getGameStack().pop();
		} else {
			openDialog.cancel();
		}
	}

	private void indicateCompromised() {
		try {
			// A nonzero value makes the method draw a message built from the encoded text plus the
			// value, with a black shadow one pixel offset and red text on top. Any failure here is
			// silently ignored.
			int value = (Integer) tampered.get(null);
			if (value != 0) {
				String txt = Base64Coder.encodeString("gfsT0h0is v0er0sio0n ", true) + ";"
						+ Base64Coder.encodeString("69w0ha0s b0e0e0n ha0c0k0ed!", true);
				txt = new String(Base64Coder.decode(txt.substring(0, txt.indexOf(';')))).substring(3).replace("0", "")
						+ new String(Base64Coder.decode(txt.substring(txt.indexOf(';') + 1))).substring(3).replace("0", "") + value;

				engine.setColor(Colors.BLACK);
				engine.drawText(Resources.skin.fontDefault, txt, 1, 1);
				engine.setColor(Colors.RED);
				engine.drawText(Resources.skin.fontDefault, txt, 0, 0);
				engine.setColor(Colors.WHITE);
			}
		} catch (Exception e) { }
	}

	/**
	 * indicate the version by coloring a pixel in the top right corner
	 */
	private void indicateVersion() {
		int size = 1;
		engine.setTransparency(255);
		engine.setColor(Resources.VERSION_COLOR);
		// A single pixel at the virtual top-right corner, tinted with the version color; colour
		// and transparency are restored afterwards.
		engine.drawImage(Resources.IMAGE_WORLD, engine.getVirtualWidth() - size, 0, size, size, Resources.FRAME_RECT);
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
	}

	private void indicateDebugBuild() {
		if (TheoTown.DEBUG) {
			int x = 0,y = 0;
			Image font = Resources.skin.fontSmall;
			// Drawn at 100 transparency with a one-pixel black shadow behind green text, only when
			// TheoTown.DEBUG is set.
			String text = "Debug Build \u3113\u3128\u3125 \u3128\u3123\u02ca \u3117";

			engine.setTransparency(100);
			engine.setColor(Colors.BLACK);
			engine.drawText(font, text, x + 1, y + 1);
			engine.setColor(Colors.GREEN);
			engine.drawText(font, text, x, y);
			engine.setColor(Colors.WHITE);
			engine.setTransparency(255);
		}
	}

	/**
	 * normal update method
	 */
	public abstract void onUpdate();

	@Override
	public void leave()
	{
		ScriptingEnvironment.getInstance().getMethodCluster("leaveStage").invoke();

		for (LuaLibrary lib : luaLibraries) {
			ScriptingEnvironment.getInstance().unloadLibrary(lib);
		}
		luaLibraries.clear();

		if (gui != null) {
			gui.free();
		}
		
		openDialog = null;
		if (blurScreen != null) {
			blurScreen.release();
			blurScreen = null;
		}
		
		ScreenRecorder.getInstance().setDown();
	}

	@Override
	public void drop()
	{
		super.drop();
	}

	private boolean isInputActive()
	{
		// Input counts as active when any touch point or key is live. The stillInputActiveCount
		// grace period keeps the result true after release, but only live input resets the level
		// and the counter.
		boolean result = context.getTouch().getActivePoints().size() > 0
				|| context.getTouch().countActualActivePoints() > 0
				|| context.getKey().getActualActiveKeys() > 0;

		if (result) {
			performanceLevel = MIN_PERFORMANCE_LEVEL;
			stillInputActiveCount = ACTIVE_COUTNER_VALUE;
		} else if (stillInputActiveCount > 0) {
			result = true;
		}

		return result;
	}

	private boolean isBackgroundFinished() {
		// A stage that has not drawn a background yet has no blurScreen and so reports unfinished.
		return blurScreen != null && blurScreen.isFinished();
	}

	/**
	 * draws the background for small windows
	 */
	public void drawBackground() {
		// Setting this tells the next update that the background is being drawn, which enables the
		// dialog re-show in update.
		useBackground = true;

		try {
			// The blur source is captured only once per stage: the city is drawn into the blur's
			// buffer a single time, and each later call only runs another blur iteration on it.
			// Leave releases it so the next visit recaptures.
			if (blurScreen == null) {
				blurScreen = new BlurScreen(engine);
				blurScreen.prepare();

				blurScreen.beginFilling();
				engine.clear(Colors.BLACK);
				drawFancyBackground();
				blurScreen.endFilling();
			}
			blurScreen.iterate();

			engine.setColor(Colors.LIGHT_GRAY);
			engine.drawImage(blurScreen.getImage(), 0,0,0);
			engine.setColor(Colors.WHITE);

			engine.flush();
		} catch(RuntimeException e) {
			e.printStackTrace();
			TheoTown.analytics.logException("Flush", e);
			engine.removeFramebuffer();
		}
		// Winter downfall is drawn only over the shared background city, driven by a millisecond
		// clock wrapped at one million.
		if (ownBackgroundCity == null) {
			if(WinterManager.isWinter())
				DefaultWeather.drawDownfall(engine,(int)(TimeUtils.millis()%1000000),0,0,1,0,0.2f);
		}
	}

	protected void drawSimpleBackground(int px, int py, int w, int h) {
		int sx = 0;
		int sy = 0;
		boolean yAlign = true;
		float maxDist = (float) Math.sqrt(w * w + h * h);
		int y;
		// The inner loop steps ix and iy together, moving x by 32 and leaving y unchanged, so it
		// fills one row of 32x16 tiles up to width w. Each outer step alternates between sy-- and
		// sx++. Both add 8 to y and shift x by -16 or +16, so every row lands half a tile lower
		// and offset. Rows continue until y reaches h.
		do {
			int ix = sx;
			int iy = sy;
			int x;
			do {
				// The px and py remainders scroll the grid by under one tile; the extra -32 and
				// -16 start each row off screen so no edge is left blank.
				x = (ix + iy) * 32 / 2 - px % 32 - 32;
				y = (ix - iy) * 16 / 2 - py % 16 - 16;
				float dist = (float) Math.sqrt(x * x + y * y);
				float p = 1 - 0.5f * dist / maxDist;
				engine.setColor(Colors.WHITE);
				engine.drawImage(Resources.IMAGE_WORLD, x, y, Resources.FRAME_BLANK_TILE);
				ix++;
				iy++;
			} while (x < w);
			if (yAlign) {
				sy--;
			} else {
				sx++;
			}
			yAlign = !yAlign;
		} while (y < h);
	}

	private void drawFancyBackground() {
		// A city set through setOwnBackgroundCity takes precedence over the shared one. Either
		// way, its view is resized to the current virtual size before drawing.
		if (ownBackgroundCity == null) {
			if (backgroundCity == null) {
				createBGCity(context);
			}
			backgroundCity.getView().setWidth(engine.getVirtualWidth());
			backgroundCity.getView().setHeight(engine.getVirtualHeight());
			backgroundCity.draw(engine, true);
		} else {
			ownBackgroundCity.getView().setWidth(engine.getVirtualWidth());
			ownBackgroundCity.getView().setHeight(engine.getVirtualHeight());
			ownBackgroundCity.draw(engine, true);
		}
	}

	public static void createBGCity(Stapel2DGameContext context) {
		CityCreator cityCreator = new CityCreator(context);

		// Create a background city of size 64x64
		backgroundCity = cityCreator.create("bg", 64, GameMode.SANDBOX, "" + Resources.RND.nextInt(), true, true, new SimpleValue(0f));

		// Prepare a dummy city
		cityCreator.prepareDummyCity(backgroundCity);
	}

	@Override
	public abstract String toString();
	
	void showDialog(Dialog d) {
		d.setVisible(true);
		openDialog = d;
	}

	boolean isDialogOpen() {
		// With no gadgets, the cached openDialog is left untouched and false is returned.
		if (gui.countChildren() == 0) {
			return false;
		}
		Gadget topmostGadget = gui.getChild(gui.countChildren() - 1);
		// A dialog opened directly on the gui is adopted here when its background is the topmost
		// child, so dialogs not passed through showDialog are still found.
		if (topmostGadget instanceof Dialog.Background) {
			openDialog = ((Dialog.Background) topmostGadget).getDialog();
		}	
		return openDialog != null && openDialog.isVisible();
	}

	/**
	 * @return if screen tracking is allowed at this screen
	 */
	public boolean allowTracking() {
		return true;
	}

	/**
	 * executes the screen tracking
	 */
	private void trackScreen() {
		if (allowTracking()) {
			TheoTown.analytics.logStage(this);
		}
	}

	public void setOwnBackgroundCity(City ownBackgroundCity) {
		this.ownBackgroundCity = ownBackgroundCity;
	}

	protected void onUpdateWhileDialogIsOpen() {

	}

	/**
	 * add a task to the task queue
	 * @param task
	 */
	public void addTask(Runnable task) {
		// Queued tasks run at the start of the next update, not immediately.
		tasks.add(task);
	}
}
