/*
 * Holds one map as a row-major grid of tiles in unrotated coordinates, plus the lists of
 * buildings, roads, wires, pipes, rails and bus stops, and one component per component type. Timed
 * ticks (update, nextDay, nextMonth, nextYear) go to every component, then to date listeners, then
 * to Lua script handlers. Drawing computes a daytime shading colour through Lua, paints the water
 * background, runs each component's drawBefore, and walks the visible tiles in screen order,
 * handing each one to the Tool component (slot 13), sometimes replaying a cached draw array
 * instead. Input maps a screen pixel to a tile while allowing for terrain height, then passes it
 * through the BuildMask component (slot 14) and the Tool. prepare requires every component slot to
 * be filled through applyComponent.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.map.components.BuildMask;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.components.ComponentType;
import info.zenromex.theotown.map.components.DateListener;
import info.zenromex.theotown.map.components.LODController;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.DraftResolver;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.libraries.DrawingLibrary;
import info.zenromex.theotown.tools.BuildTool;
import info.zenromex.theotown.tools.DefaultTool;
import info.zenromex.theotown.util.Distance;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.ManhattenDistance;
import info.zenromex.theotown.util.SortedList;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.OpenSimplexNoise;
import io.fenvatix.stapel2d.util.ScreenRect;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public final class City {

	// cache
	private final MethodCluster CLICK_EARLY_HANDLER = ScriptingEnvironment.getInstance()
			.<Draft>getMethodCluster("earlyTap",
			Draft.class);
	/**
	 * Like the early-tap cluster above, these script clusters are looked up once per City. onClick
	 * invokes the tap ones before and after the tool click, and the calendar methods invoke the
	 * date ones after all components and listeners.
	 */
	private final MethodCluster CLICK_HANDLER = ScriptingEnvironment.getInstance()
			.<Draft>getMethodCluster("tap", Draft.class);
	private final MethodCluster NEXT_DAY_HANDLER = ScriptingEnvironment.getInstance()
			.<Draft>getMethodCluster("nextDay",
			Draft.class);
	private final MethodCluster NEXT_MONTH_HANDLER = ScriptingEnvironment.getInstance()
			.<Draft>getMethodCluster("nextMonth",
			Draft.class);
	private final MethodCluster NEXT_YEAR_HANDLER = ScriptingEnvironment.getInstance()
			.<Draft>getMethodCluster("nextYear",
			Draft.class);

	// background
	private AnimationDraft backgroundDraft;
	/**
	 * Frame indices into Resources.IMAGE_WORLD, assigned by setBackground. The LEFT and RIGHT
	 * frames are half-width copies of BLANK_FRAME that are added to the image.
	 */
	private int BLANK_FRAME;
	private int BLANK_FRAME_LEFT;
	private int BLANK_FRAME_RIGHT;
	private int BLANK_FRAME_ABOVE_LEFT;
	private int BLANK_FRAME_ABOVE_RIGHT;

	/**
	 * A null draft falls back to "$anim_blank00". The frames are read in groups of three (blank,
	 * above-left, above-right), and the "background" experiment value selects the group, clamped
	 * to the last complete one. Example: with 7 frames, 7/3 - 1 = 1, so a value of 5 becomes 1 and
	 * the group starts at index 3, giving frames 3, 4 and 5.
	 */
	public void setBackground(AnimationDraft draft) {
		if (draft == null)
			draft = (AnimationDraft) Drafts.ALL.get("$anim_blank00");
		this.backgroundDraft = draft;

		Image img = Resources.IMAGE_WORLD;
		int bgOffset = ExperimentManager.getInstance().getValue("background");
		bgOffset = Math.min(bgOffset, draft.frames.length / 3 - 1);
		bgOffset = 3 * bgOffset;
		BLANK_FRAME = draft.frames[bgOffset];
		BLANK_FRAME_ABOVE_LEFT = draft.frames[bgOffset + 1];
		BLANK_FRAME_ABOVE_RIGHT = draft.frames[bgOffset + 2];

		float x = img.getX(BLANK_FRAME);
		float y = img.getY(BLANK_FRAME);
		float w = img.getWidth(BLANK_FRAME);
		float h = img.getHeight(BLANK_FRAME);
		float handleX = img.getHandleX(BLANK_FRAME);
		float handleY = img.getHandleY(BLANK_FRAME);
		// The right half keeps its handle shifted left by w/2, so both halves draw at the same
		// places as the two halves of the full blank. Each call registers two more frames in the
		// shared image.
		BLANK_FRAME_LEFT = img.addFrame(x, y, w / 2f, h, handleX, handleY);
		BLANK_FRAME_RIGHT = img.addFrame(x + w / 2f, y, w / 2f, h, handleX - w / 2f, handleY);
	}

	public AnimationDraft getBackground() {
		return backgroundDraft;
	}

	/**
	 * The bound used by zoomOut and canZoomOut. Because zooming halves the scale each step, from 4
	 * it reaches 0.25 in four steps, or 0.125 in five.
	 */
	public static float getMinScale() {
		return Settings.maxZoomOut ? 0.125f : 0.25f;
	}

	public static float getMaxScale() {
		return 4f;
	}

	// Cache
	private static final float SCALE_FACTOR = 1f;
	/**
	 * Margins in unscaled pixels that widen the tile walk past the view, so sprites that poke in
	 * from outside are still drawn. DRAWSPACE_BOTTOM is static and not final: drawCity and
	 * drawEdges overwrite it on every call, for all cities.
	 */
	private static final int DRAWSPACE_LEFT = -32;
	private static final int DRAWSPACE_TOP = -20;
	private static final int DRAWSPACE_RIGHT = 0;
	private static int DRAWSPACE_BOTTOM = -1024;
	private static final DraftResolver<AnimationDraft> oceanAnimation = new DraftResolver<AnimationDraft>("$anim_ocean00");
	private static final DraftResolver<AnimationDraft> oceanSparkleAnimation = new DraftResolver<AnimationDraft>("$anim_ocean01");
	// ----

	// map
	private final int width;
	private final int height;
	/**
	 * Indexed x + y * width in original (unrotated) coordinates; the rotation methods convert to
	 * and from the on-screen orientation.
	 */
	private final Tile[] map;
	// ----

	private final Drawer drawer;
	private final IsoConverter iso;
	private ScreenRect view;

	private final Distance distance;

	private String name;
	private String author;
	private String seed;

	private final BuildingList buildings;
	private final RoadList roads;
	private final List<BusStop> busStops;
	private final WireList wires;
	private final PipeList pipes;
	private final List<Rail> rails;

	private GameMode mode;
	private final Translator translator;
	/**
	 * Kept in 0..3 by setRotationRaw. Odd values swap the rotated width and height.
	 */
	private int rotation;
	/**
	 * Recomputed by prepare; otherwise it changes only through setWaterTiles.
	 */
	private int waterTiles;
	private Tool defaultTool;

	/**
	 * Incremented once per draw. Buildings store it in lastDrawn so that a building covering many
	 * tiles is drawn only once per frame.
	 */
	private int drawCounter;
	private RankDraft rank = Drafts.RANKS.get(0);

	private String id;

	private List<NeighborCity> neighbors;
	private long lastSimulationTimestamp;

	private CityInfo cityInfo = new CityInfo();

	/**
	 * Cached draw array. The frame and start/end draw indices locate the recorded vertices, the
	 * offsets hold the screen position of iso tile (0,0) at recording time, and the counter is how
	 * many more replays are allowed.
	 */
	private int drawArrayFrame;
	private int drawArrayStart;
	private int drawArrayEnd;

	private float drawArrayOffsetX;
	private float drawArrayOffsetY;

	private int drawArrayCounter;

	private Map<String, Long> transitionVars = new HashMap<String, Long>();

	private CityController controller;

	private LODController lod;

	private boolean tutorial;

	private int xp;

	private final CityComponent[] components;
	private List<DateListener> dateListeners = new ArrayList<DateListener>();

	/**
	 * One counter per zone draft, sized when the City is created.
	 */
	private int[] zoneCounter = new int[Drafts.ZONES.size()];

	public LuaTable luaStorage = LuaValue.tableOf();

	private boolean disposed = false;

	private OpenSimplexNoise noise;
	/**
	 * Overwritten on each draw from the Lua shading function. It also tints the animated water.
	 */
	private Color shadingColor = new Color(0, 0, 0);
	// cached shading color
	
	private boolean uber;
	
	/**
	 * setBackground runs first; it only touches frame fields and the shared image. The tile loop
	 * creates tiles diagonal by diagonal, along lines of constant x - y, starting at (0,
	 * height-1). For a 3×2 map the order is (0,1); (0,0),(1,1); (1,0),(2,1); (2,0), which gives
	 * each tile exactly once.
	 */
	public City(int width, int height, GameMode mode, Translator translator) {
		// Setup background
		this.setBackground(null);
		// Setup map
		this.width = width;
		this.height = height;
		this.map = new Tile[width * height];
		this.mode = mode;
		this.translator = translator;
		this.rotation = 0;
		// Create tiles
		int ix = 0;
		int iy = height - 1;
		int flag = 0;
		while (ix < width) {
			// Write current column
			while (ix < width && iy < height) {
				setTile(ix, iy, new Tile());
				ix++;
				iy++;
			}
			ix += flag;
			iy -= 1 - flag;
			flag = 1 - flag;
			iy -= ix;
			ix = 0;
			if (iy < 0) {
				ix -= iy;
				iy = 0;
			}
		}
		// Setup rendering
		drawer = new Drawer(this);
		iso = new IsoConverter();
		distance = new ManhattenDistance();
		lod = new LODController();
		// Setup elements
		buildings = new BuildingList();
		roads = new RoadList();
		// Bus stops are kept ordered by their x coordinate.
		busStops = new SortedList<BusStop>(new SortedList.Interpreter<BusStop>() {
			@Override
			public int interprete(BusStop busStop) {
				return busStop.getX();
			}
		});
		wires = new WireList();
		pipes = new PipeList();
		rails = new ArrayList<Rail>();
		neighbors = new ArrayList<NeighborCity>();
		// Setup components
		components = new CityComponent[ComponentType.values.length];
		// Also passes the view to the iso converter, so iso is usable before a real view arrives.
		setView(new ScreenRect(0, 0, 0, 0));
	}
	
	public boolean isUber() {
		return uber;
	}
	
	public void setUber(boolean uber) {
		this.uber = uber;
	}

	public CityController getController() {
		return controller;
	}

	public void setController(CityController controller) {
		this.controller = controller;
	}

	public Map<String, Long> getTransitionVars() {
		return transitionVars;
	}

	public final CityInfo getCityInfo() {
		return cityInfo;
	}

	public final void setCityInfo(CityInfo info) {
		this.cityInfo = info;
	}

	public final int getXp() {
		return this.xp;
	}

	public final void setXp(int xp) {
		this.xp = xp;
	}

	public final int[] getZoneCounter() {
		return this.zoneCounter;
	}

	public final long getLastSimulationTimestamp() {
		return lastSimulationTimestamp;
	}

	public final void setLastSimulationTimestamp(long lastSimulationTimestamp) {
		this.lastSimulationTimestamp = lastSimulationTimestamp;
	}

	public final void clearNeighbors() {
		neighbors.clear();
	}

	public final void addNeighbor(NeighborCity neighborCity) {
		neighbors.add(neighborCity);
	}

	public final List<NeighborCity> getNeighbors() {
		return neighbors;
	}

	/**
	 * Returns the index of the first neighbour whose area contains (x, y), or -1 when none does.
	 */
	public final int getNeighborIndex(int x, int y) {
		for (int i = 0; i < neighbors.size(); i++)
			if (neighbors.get(i).contains(x, y))
				return i;
		return -1;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	public final void clearDateListeners() {
		dateListeners.clear();
	}

	public final void addDateListener(DateListener listener) {
		dateListeners.add(listener);
	}

	public final void removeDateListener(DateListener listener) {
		dateListeners.remove(listener);
	}

	public final void setAsTutorial() {
		this.tutorial = true;
	}

	public final boolean isTutorial() {
		return this.tutorial;
	}

	/**
	 * @return the rank
	 */
	public final RankDraft getRank() {
		return rank;
	}

	/**
	 * @param rank the rank to set
	 */
	public final void setRank(RankDraft rank) {
		this.rank = rank;
	}

	/**
	 * @return the default tool
	 */
	public final Tool getDefaultTool() {
		return defaultTool;
	}

	/**
	 * @param defaultTool
	 *            the default tool
	 */
	public final void setDefaultTool(Tool defaultTool) {
		this.defaultTool = defaultTool;
	}

	/**
	 * @return the waterTiles
	 */
	public final int getWaterTiles() {
		return waterTiles;
	}

	/**
	 * @param waterTiles
	 *            the waterTiles to set
	 */
	public final void setWaterTiles(int waterTiles) {
		this.waterTiles = waterTiles;
	}

	/**
	 * The slot is chosen by the component's own type. Any previous occupant is unbound before the
	 * new one is bound, so only one component per type is ever bound to this city.
	 */
	public final void applyComponent(CityComponent component) {
		CityComponent oldComponent = components[component.getType()];
		if (oldComponent != null)
			oldComponent.unbind();
		components[component.getType()] = component;
		component.bind(this);
	}

	public final CityComponent getComponent(int type) {
		return components[type];
	}

	/**
	 * @return the rotation
	 */
	public final int getRotation() {
		return rotation;
	}

	/**
	 * @param rotation
	 *            the rotation (0-3)
	 */
	public final void setRotation(int rotation) {
		// Records the original tile under the view centre before rotating, then refocuses on it at
		// the current scale, so the same place stays centred after the turn.
		ScreenToTileData hit = resolveScreenToTile(view.getWidth() / 2, view.getHeight() / 2);
		this.setRotationRaw(rotation);
		focus(hit.originalX, hit.originalY, getScale());
	}

	public final void setRotationRaw(int rotation) {
		// Adding 4 before the modulo maps -1 to 3; 5 becomes 1, and 4 becomes 0.
		rotation = (rotation + 4) % 4;
		this.rotation = rotation;
	}

	/**
	 * @return the distance
	 */
	public final Distance getDistance() {
		return distance;
	}

	/**
	 * @return the mode
	 */
	public final GameMode getGameMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	public final void setGameMode(GameMode mode) {
		this.mode = mode;
	}

	/**
	 * @return the translator
	 */
	public final Translator getTranslator() {
		return translator;
	}

	/**
	 * @return the buildings
	 */
	public final BuildingList getBuildings() {
		return buildings;
	}

	/**
	 * @return the roads
	 */
	public final RoadList getRoads() {
		return roads;
	}

	/**
	 * @return the busStops
	 */
	public final List<BusStop> getBusStops() {
		return busStops;
	}

	/**
	 * @return the wires
	 */
	public final WireList getWires() {
		return wires;
	}

	/**
	 * @return the pipes
	 */
	public final PipeList getPipes() {
		return pipes;
	}

	/**
	 * @return the rails
	 */
	public final List<Rail> getRails() {
		return rails;
	}

	/**
	 * @return the name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the author
	 */
	public final String getAuthor() {
		return author;
	}

	/**
	 * @param author
	 *            the author to set
	 */
	public final void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return the seed
	 */
	public final String getSeed() {
		return seed;
	}

	/**
	 * @param seed
	 *            the seed to set
	 */
	public final void setSeed(String seed) {
		this.seed = seed;
	}

	/**
	 * @return the view
	 */
	public final ScreenRect getView() {
		return view;
	}

	/**
	 * Created lazily from the hash of the seed string, so equal seeds give equal noise. The seed
	 * must be set before the first call.
	 */
	public OpenSimplexNoise getNoise() {
		if (noise == null)
			noise = new OpenSimplexNoise(getSeed().hashCode());
		return noise;
	}

	/**
	 * @param view
	 *            the view to set
	 */
	public final void setView(ScreenRect view) {
		this.view = view;
		this.iso.setView(view);
	}

	/**
	 * Water is counted before the components run, so they can read getWaterTiles. Every
	 * component's prepare runs before any finishPrepare, which lets the second pass rely on all
	 * components being prepared. Progress covers each pass as one half: with 4 components it
	 * reports 0.125, 0.25, 0.375, 0.5 and then 0.625 up to 1.0.
	 */
	public final void prepare(Setter<Float> progress) {
		// Count water
		waterTiles = 0;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				waterTiles += getTile(x, y).ground.isWater() ? 1 : 0;
		// Check if all components are added
		for (int i = 0; i < ComponentType.values.length; i++)
			if (components[i] == null)
				throw new IllegalStateException("No component " + ComponentType.names[i] + " set!");
		// Split preparation into two parts
		StopWatch.start("Prepare City");
		for (int i = 0; i < components.length; i++) {
			CityComponent component = components[i];
			component.prepare();
			progress.set((float) (i + 1) / (2 * components.length));
		}
		for (int i = 0; i < components.length; i++) {
			CityComponent component = components[i];
			component.finishPrepare();
			progress.set((float) (i + 1 + components.length) / (2 * components.length));
			StopWatch.step("Prepare City", "Joined " + component.getClass().getSimpleName());
		}
		StopWatch.stop("Prepare City");
	}

	/**
	 * @return the rotatedWidth
	 */
	public final int getRotatedWidth() {
		return rotation % 2 == 0 ? width : height;
	}

	/**
	 * @return the rotatedHeight
	 */
	public final int getRotatedHeight() {
		return rotation % 2 == 0 ? height : width;
	}

	/**
	 * @return the width
	 */
	public final int getWidth() {
		return width;
	}

	/**
	 * @return the height
	 */
	public final int getHeight() {
		return height;
	}

	/**
	 * @return the isoConverter
	 */
	public final IsoConverter getIsoConverter() {
		return iso;
	}

	/**
	 * update, the calendar methods, draw, onClick and onMouseMove all synchronize on this City, so
	 * a tick never interleaves with a frame or an input event.
	 */
	public final synchronized void update() {
		for (CityComponent comp : components)
			comp.update();
	}

	/**
	 * Components run first, then listeners, then the script. The listener loop re-reads size on
	 * each step, so a listener added during the loop is still called, and no
	 * ConcurrentModificationException is thrown.
	 */
	public final synchronized void nextDay() {
		for (CityComponent comp : components) {
			comp.nextDay();
		}
		for (int i = 0; i < dateListeners.size(); i++)
			dateListeners.get(i).nextDay();
		NEXT_DAY_HANDLER.invoke();
	}

	public final synchronized void nextMonth() {
		for (CityComponent comp : components) {
			comp.nextMonth();
		}
		for (int i = 0; i < dateListeners.size(); i++)
			dateListeners.get(i).nextMonth();
		NEXT_MONTH_HANDLER.invoke();
	}

	public final synchronized void nextYear() {
		for (CityComponent comp : components) {
			comp.nextYear();
		}
		for (int i = 0; i < dateListeners.size(); i++)
			dateListeners.get(i).nextYear();
		NEXT_YEAR_HANDLER.invoke();
	}

	/**
	 * Runs with the engine already scaled. The water animation frame advances every 100 time units
	 * and the sparkle every 133, and the tiling origin is the map shift times the scale, so the
	 * water scrolls with the map. The monotone rectangle divides the virtual size by the scale so
	 * that it still fills the screen. Ground.backed records whether any background was painted.
	 */
	private final void drawWaterBackground(Engine engine) {
		if (!lod.isNoBackground()) {
			// Draw normal background
			float sx = engine.getScaleX();
			float sy = engine.getScaleY();
			if (lod.drawWaterBackground()) {
				// Draw animated water texture
				engine.setColor(shadingColor);
				int time = ((DefaultDate) getComponent(1)).getAnimationTime();
				AnimationDraft ocean = oceanAnimation.get();
				drawTiled(engine, Resources.IMAGE_WORLD, ocean.frames, time / 100,
						(int) Math.floor(iso.getAbsShiftX() * iso.getAbsScaleX()),
						(int) Math.floor(iso.getAbsShiftY() * iso.getAbsScaleY()));
				if (Settings.drawWaterSparkle) {
					// Draw sparkle overlay
					AnimationDraft sparkle = oceanSparkleAnimation.get();
					drawTiled(engine, Resources.IMAGE_WORLD, sparkle.frames, time / 133,
							(int) Math.floor(iso.getAbsShiftX() * iso.getAbsScaleX()),
							(int) Math.floor(iso.getAbsShiftY() * iso.getAbsScaleY()));
				}
			} else {
				// Draw monotone background
				engine.setColor(72, 90, 100);
				engine.drawImage(Resources.IMAGE_WORLD, 0, 0, engine.getVirtualWidth() / sx,
						engine.getVirtualHeight() / sy, Resources.FRAME_RECT);
				engine.setColor(Colors.WHITE);
			}
		}
		Ground.backed = !lod.isNoBackground();
	}

	/**
	 * The drawing library points at this city only while draw runs. The Lua function receives the
	 * fractional absolute day and 60, and its first three results become the RGB shading colour.
	 * The LOD scale is log2 of the zoom, rounded: 0.25 gives -2 and 4 gives 2.
	 */
	public final synchronized void draw(Engine engine, boolean daytimeShading) {
		ScriptingEnvironment.getInstance().getLibrary(DrawingLibrary.class).setCity(this);

		DefaultDate date = (DefaultDate) getComponent(1);
		LuaFunction bgShading = ScriptingEnvironment.getInstance().getGlobals().get("TheoTown")
				.get("getDaytimeShadingColor").checkfunction();
		Varargs shadingColorArgs = bgShading.invoke(LuaValue.valueOf((double) date.getAbsoluteDay() + date.getDayPart()),
				LuaValue.valueOf(60));
		shadingColor.setTo((int) shadingColorArgs.checkdouble(1), (int) shadingColorArgs.checkdouble(2),
				(int) shadingColorArgs.checkdouble(3), 255);

		// Setup drawer
		drawer.begin(engine);
		drawer.setShadingColor(shadingColor.getRed(), shadingColor.getGreen(), shadingColor.getBlue());
		drawer.setUseShading(daytimeShading);

		lod.setCityScale(Math.round((float) (Math.log(iso.getAbsScaleX()) / Math.log(2))));

		// Draw background
		engine.setScale(iso.getAbsScaleX(), iso.getAbsScaleY());
		drawWaterBackground(engine);

		// Draw components
		for (int i = 0; i < components.length; i++)
			components[i].drawBefore(engine);

		// Draw city
		if (iso.getAbsScaleX() > 0.25f || lod.isNoBuffering() || (PluginHelper.textureId != 0)) {
			// Draw arrays are only used when zoomed out far enough
			drawWholeCity(engine);
		} else {
			// How far tile (0,0) has moved on screen since the cached array was recorded. A move
			// of one pixel or more on either axis forces a fresh draw; smaller moves are replayed
			// with this offset.
			float offsetX = iso.isoToAbsX(0, 0) - drawArrayOffsetX;
			float offsetY = iso.isoToAbsY(0, 0) - drawArrayOffsetY;
			// Redraw if the cached draw array is missing, invalid, expired or shifted
			if (drawArrayFrame == 0 || !engine.isDrawArrayValid(drawArrayFrame, drawArrayStart, drawArrayEnd)
					|| drawArrayCounter <= 0 || Math.max(Math.abs(offsetX), Math.abs(offsetY)) >= 1f) {
				drawArrayOffsetX = iso.isoToAbsX(0, 0);
				drawArrayOffsetY = iso.isoToAbsY(0, 0);
				drawArrayStart = engine.getDrawIndex();
				int drawArrayFrameBefore = engine.getFrame();
				drawWholeCity(engine);
				drawArrayEnd = engine.getDrawIndex();
				drawArrayFrame = engine.getFrame();
				// Allows five replays before a fresh draw. If the engine frame changed while
				// recording, the cache cannot be replayed, so the counter drops to 0.
				drawArrayCounter = 5;
				if (drawArrayFrameBefore != drawArrayFrame)
					drawArrayCounter = 0;
			} else {
				int start = engine.getDrawIndex();
				int drawArrayFrameBefore = engine.getFrame();
				engine.drawDrawArray(Resources.TEXTURE_WORLD, drawArrayFrame, drawArrayStart, drawArrayEnd, offsetX, offsetY);
				drawArrayEnd = engine.getDrawIndex();
				drawArrayFrame = engine.getFrame();
				// The replay emits a new copy of the vertices, so the cache now points at that
				// copy for the next frame.
				drawArrayStart = start;
				drawArrayCounter--;
				if (drawArrayFrameBefore != drawArrayFrame)
					drawArrayCounter = 0;
			}
		}
		drawer.end();

		// Draw components
		for (int i = 0; i < components.length; i++)
			components[i].drawAfter(engine);

		engine.setScale(1f, 1f);
		drawCounter++;

		ScriptingEnvironment.getInstance().getLibrary(DrawingLibrary.class).setCity(null);
	}

	private void drawWholeCity(Engine engine) {
		drawCity(engine);
		drawEdges(engine);
	}

	/**
	 * Paints tiles in screen order, top row first and left to right within a row, so later tiles
	 * overlap earlier ones. The bottom margin grows with the tallest building: a maximum build
	 * height of 200 gives -(204 * 8) = -1632, while low cities stay at -1536.
	 */
	private void drawCity(Engine engine) {
		final Tool tool = (Tool) getComponent(13);
		DRAWSPACE_BOTTOM = -Math.max(Math.max(buildings.getMaxBuildHeight() + 4, 16) * 8, 1536);

		float scaleX = iso.getAbsScaleX();
		float scaleY = iso.getAbsScaleY();
		int viewX = view.getX();
		int viewY = view.getY();
		int viewX2 = viewX + view.getWidth();
		int viewY2 = viewY + view.getHeight();
		int viewX3 = viewX2 - Math.round(DRAWSPACE_RIGHT * scaleY);
		int viewY3 = viewY2 - Math.round(DRAWSPACE_BOTTOM * scaleX);

		// The walk starts at the tile under the view's top-left corner, pushed out by the left and
		// top margins.
		int ix = (int) iso.absToIsoX(view.getX() + DRAWSPACE_LEFT * iso.getAbsScaleX(), view.getY() + DRAWSPACE_TOP * iso.getAbsScaleY());
		int iy = (int) iso.absToIsoY(view.getX() + DRAWSPACE_LEFT * iso.getAbsScaleX(), view.getY() + DRAWSPACE_TOP * iso.getAbsScaleY());
		int x = ix;
		int y = iy;
		// Stepping x and y together moves one tile to the right, that is, deltaX pixels. Between
		// rows, yMove alternates between decreasing iy and increasing ix, and each change moves
		// half a tile, deltaY pixels, down the screen.
		int yMove = 1;
		boolean isFirstY = true;

		// When stepping is on, each building is drawn only at its pivot tile; a BuildTool turns it
		// off, which lets a building be drawn from other tiles as well.
		boolean enableStepping = !(tool instanceof BuildTool);
		int absY = iso.isoToAbsY(x, y);
		int deltaX = Math.round(32 * scaleX);
		int deltaY = Math.round(16 * scaleX / 2f);
		boolean generalWinterState = WinterManager.isWinter();
		boolean localWinterState = generalWinterState;

		boolean noBackground = lod.isNoBackground();
		int blankFrame = 0;
		boolean edges = lod.drawEdges();

		if (!noBackground) {
			blankFrame = BLANK_FRAME;
			drawFirstBlanks(engine);
		}

		while (absY < viewY3) {
			int rowViewX3 = viewX3;
			// Without a background, tiles outside the map are not worth visiting. The start is
			// slid along the row into the map, and the row's end is cut at the point where the row
			// leaves the map. Example for a 10×10 map: (-2,3) becomes (0,5), and the row ends at
			// (5,10).
			if (noBackground) {
				if (x < 0) {
					y -= x;
					x = 0;
				}
				if (y < 0) {
					x -= y;
					y = 0;
				}
				int maxX = x;
				int maxY = y;
				if (maxX > maxY) {
					if (maxX < width) {
						maxY += width - maxX;
						maxX = width;
					}
				} else {
					if (maxY < height) {
						maxX += height - maxY;
						maxY = height;
					}
				}
				rowViewX3 = Math.min(viewX3, iso.isoToAbsX(maxX, maxY));
			}
			boolean isFirstX = true;
			int absX = iso.isoToAbsX(x, y);
			while (absX < rowViewX3) {
				int ox = rotatedToOriginalX(x, y);
				int oy = rotatedToOriginalY(x, y);
				if (ox < 0 || oy < 0 || ox >= width || oy >= height) {
					// Outside this city
					if (absY < viewY2 + Math.round(8f * iso.getAbsScaleY()) && blankFrame != 0) {
						// Positions just past the top-right row (y = -1) and the right column (x =
						// width) are edge positions. Only their two corner tiles get half blanks
						// here; the rest are left for drawEdges.
						if ((y == -1 && x >= 0 && x <= width || x == width && y >= 0 && y < height) && edges) {
							// Draw edge blanks
							if (y == -1 && x == 0) {
								drawer.setTile(x, y, ox, oy);
								drawer.draw(Resources.IMAGE_WORLD, 0, 0, BLANK_FRAME_LEFT);
							} else if (x == width && y == height - 1) {
								drawer.setTile(x, y, ox, oy);
								drawer.draw(Resources.IMAGE_WORLD, 0, 0, BLANK_FRAME_RIGHT);
							}
						} else {
							// Draw common blanks
							drawer.setTile(x, y, ox, oy);
							drawer.draw(Resources.IMAGE_WORLD, 0, 0, blankFrame);
						}
					}
					x++;
					y++;
					absX += deltaX;
					isFirstX = false;
					continue;
				}
				Tile tile = map[ox + oy * width];
				// Global winter forces winter on every tile; otherwise the ground draft decides
				// per tile. WinterManager is switched only on a change, and it is reset to the
				// global state after the walk.
				if ((generalWinterState ? true : tile.ground.draft.winter) != localWinterState) {
					localWinterState = !localWinterState;
					WinterManager.setWinter(localWinterState);
				}
				Building building = tile.building;
				if (building != null) {
					if (enableStepping) {
						int px = building.getPivotX(rotation);// Use pivots if
																// stepping is
																// enabled
						int py = building.getPivotY(rotation);// Use pivots if
																// stepping is
																// enabled
						if (ox == px && oy == py) {
							// Draw here
							drawer.setTile(x, y, ox, oy);
							tool.draw(ox, oy, tile, drawer);
							x += building.getWidth() - 1;
							y += building.getHeight() - 1;
							building.lastDrawn = drawCounter;// Mark as drawn
						} else {
							// Draw at pivot
							if ((isFirstX || isFirstY) && building.lastDrawn != drawCounter) {
								int rpx = originalToRotatedX(px, py);
								int rpy = originalToRotatedY(px, py);
								if (rpx - rpy <= x - y) {
									// The pivot was in front of me
									drawer.setTile(rpx, rpy, px, py);
									Tile pt = map[px + py * width];
									tool.draw(px, py, pt, drawer);
									building.lastDrawn = drawCounter;// Mark
																		// as
																		// drawn
								}
								// else: There is something in the way
							}
						}
					} else {
						// Without stepping, every covered tile is drawn at its own position. A
						// building is also drawn from its pivot once per frame when first met at
						// the start of a row or in the first row.
						if ((isFirstX || isFirstY) && building.lastDrawn != drawCounter) {
							int px = building.getPivotX(rotation);
							int py = building.getPivotY(rotation);
							int rpx = originalToRotatedX(px, py);
							int rpy = originalToRotatedY(px, py);
							if (rpx - rpy <= x - y) {
								// The pivot was in front of me
								drawer.setTile(rpx, rpy, px, py);
								Tile pt = map[px + py * width];
								tool.draw(px, py, pt, drawer);
								building.lastDrawn = drawCounter;// Mark as
																	// drawn
								if (rpx != px || rpy != py) {
									// There is a gap in between, draw this
									// extra
									drawer.setTile(x, y, ox, oy);
									tool.draw(ox, oy, tile, drawer);
								}
							} else {
								// There is something in the way
								drawer.setTile(x, y, ox, oy);
								tool.draw(ox, oy, tile, drawer);
							}
						} else {
							// Draw at origin
							drawer.setTile(x, y, ox, oy);
							tool.draw(ox, oy, tile, drawer);
						}
					}
				} else {
					// Draw
					drawer.setTile(x, y, ox, oy);
					tool.draw(ox, oy, tile, drawer);
				}
				x++;
				y++;
				absX += deltaX;
				isFirstX = false;
			}
			iy -= yMove;
			ix += 1 - yMove;
			yMove = 1 - yMove;
			x = ix;
			y = iy;
			absY += deltaY;
			isFirstY = false;
		}
		WinterManager.setWinter(generalWinterState);
	}
	
	/**
	 * Blanks above the top edges
	 */
	private void drawFirstBlanks(Engine engine) {
		int minX = iso.absToIsoX(DRAWSPACE_LEFT, view.getY() + DRAWSPACE_TOP);
		int minY = iso.absToIsoY(DRAWSPACE_LEFT, view.getY() + DRAWSPACE_TOP);
		int maxX = iso.absToIsoX(view.getX() + view.getWidth() - DRAWSPACE_RIGHT, view.getY() + DRAWSPACE_TOP);
		int maxY = iso.absToIsoY(view.getX() + view.getWidth() - DRAWSPACE_RIGHT, view.getY() + DRAWSPACE_TOP);
		if (!isValid(minX, minY) || !isValid(maxX, maxY)) {
			// Draw edge blanks
			int ix = 0;
			minY += minX;
			maxY += maxX;
			// Top-left corner
			for (int iy = Math.max(minY, 0); iy <= Math.min(maxY, height - 1); iy++) {
				int ox = rotatedToOriginalX(ix, iy);
				int oy = rotatedToOriginalY(ix, iy);
				Tile tile = getTile(ox, oy);
				if (tile.ground.isWater() || tile.ground.isBorder()) {
					drawer.setTile(ix, iy, ox, oy);
					drawer.draw(Resources.IMAGE_WORLD, 0, 0, BLANK_FRAME_ABOVE_LEFT);
				}

			}
			// Top-right corner
			int iy = height - 1;
			minX = minY - width + 1;
			maxX = maxY - width + 1;
			for (ix = Math.min(maxX, width - 1); ix >= Math.max(minX, 0); ix--) {
				int ox = rotatedToOriginalX(ix, iy);
				int oy = rotatedToOriginalY(ix, iy);
				Tile tile = getTile(ox, oy);
				if (tile.ground.isWater() || tile.ground.isBorder()) {
					drawer.setTile(ix, iy, ox, oy);
					drawer.draw(Resources.IMAGE_WORLD, 0, 0, BLANK_FRAME_ABOVE_RIGHT);
				}
			}
		}
	}

	/**
	 * Right-bottom edge
	 */
	private void drawEdges(Engine engine) {
		if(this.lod.drawEdges()) {
		DRAWSPACE_BOTTOM = -8-(int)(180*iso.getAbsScaleY());
		Tool tool = (Tool) getComponent(13);
		int minX = iso.absToIsoX(-48, view.getY() + view.getHeight() - DRAWSPACE_BOTTOM);
		int minY = iso.absToIsoY(-48, view.getY() + view.getHeight() - DRAWSPACE_BOTTOM);
		int maxX = iso.absToIsoX(view.getX() + view.getWidth() - DRAWSPACE_RIGHT, view.getY() + view.getHeight() - DRAWSPACE_BOTTOM);
		int maxY = iso.absToIsoY(view.getX() + view.getWidth() - DRAWSPACE_RIGHT, view.getY() + view.getHeight() - DRAWSPACE_BOTTOM);
		if (!isValid(minX, minY) || !isValid(maxX, maxY)) {
			// Draw edge blanks
			int iy = 0;
			minX += minY;
			maxX += maxY;
			// Bottom-left corner
			for (int ix = Math.max(minX, 0); ix <= Math.min(maxX, width - 1); ix++) {
				int ox = rotatedToOriginalX(ix, iy);
				int oy = rotatedToOriginalY(ix, iy);
				drawer.setTile(ix, iy, ox, oy);
				tool.drawEdge(ox, oy, getTile(ox, oy), drawer, 8);
			}
			// Bottom-bottom corner
			int ix = width - 1;
			minY = minX - height + 1;
			maxY = maxX - height + 1;
			for (iy = Math.min(maxY, height - 1); iy >= Math.max(minY, 0); iy--) {
				int ox = rotatedToOriginalX(ix, iy);
				int oy = rotatedToOriginalY(ix, iy);
				drawer.setTile(ix, iy, ox, oy);
				tool.drawEdge(ox, oy, getTile(ox, oy), drawer, 1);
			}
		}
		}
	}

	/**
	 * Both overloads tile the frame or animation over the whole virtual screen, starting from the
	 * given pixel shift.
	 */
	private void drawTiled(Engine engine, Image img, int frame, int shiftX, int shiftY) {
		Drawing.drawTiled(engine, img, shiftX, shiftY, frame, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight());
	}

	private void drawTiled(Engine engine, Image img, int[] frames, int frameOffset, int shiftX, int shiftY) {
		Drawing.drawTiled(engine, img, shiftX, shiftY, frames, frameOffset, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight());
	}

	/**
	 * The screen delta is divided by the scale to get map units. The view is then re-clamped by
	 * recentring on the tile now in the middle; the -0.5 cancels the +0.5 that setViewTo adds.
	 */
	public final void move(float x, float y) {
		iso.setAbsShift(iso.getAbsShiftX() + x / iso.getAbsScaleX(), iso.getAbsShiftY() + y / iso.getAbsScaleY());
		float isoX = iso.absToIsoX(view.getWidth() / 2f, view.getHeight() / 2f) - 0.5f;
		float isoY = iso.absToIsoY(view.getWidth() / 2f, view.getHeight() / 2f) - 0.5f;
		setViewTo(isoX, isoY);
	}

	public final void setViewToCenter() {
		setViewTo((width - 1) / 2f, (height - 1) / 2f);
	}

	/**
	 * The target may lie at most 10 tiles outside the map, and +0.5 aims at the tile's centre.
	 * Example: on a 64-wide map an isoX of 100 clamps to 73.5. The shift then changes by the
	 * screen distance between that point and the view centre, divided by the scale.
	 */
	public final void setViewTo(float isoX, float isoY) {
		int tolerance = 10;
		float _isoX = Math.min(Math.max(isoX, -tolerance), width - 1 + tolerance) + 0.5f;
		float _isoY = Math.min(Math.max(isoY, -tolerance), height - 1 + tolerance) + 0.5f;
		iso.setAbsShift(iso.getAbsShiftX() + (iso.getView().getWidth() / 2f - iso.isoToAbsX(_isoX, _isoY)) / iso.getAbsScaleX(),
				iso.getAbsShiftY() + (iso.getView().getHeight() / 2f - iso.isoToAbsY(_isoX, _isoY)) / iso.getAbsScaleY());
	}

	/**
	 * Uses view-relative centre coordinates without adding view.getX(), unlike getFocusX. The
	 * result is truncated to a whole tile.
	 */
	public final int getViewX() {
		int w = iso.getView().getWidth();
		int h = iso.getView().getHeight();
		return iso.absToIsoX(w / 2, h / 2);
	}

	public final int getViewY() {
		int w = iso.getView().getWidth();
		int h = iso.getView().getHeight();
		return iso.absToIsoY(w / 2, h / 2);
	}

	/**
	 * Checks original, not rotated, dimensions.
	 */
	public final boolean isValid(int x, int y) {
		return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
	}

	/**
	 * Used only while the constructor fills the grid.
	 */
	private void setTile(int x, int y, Tile tile) {
		map[x + y * width] = tile;
	}

	public final Tile getTile(int x, int y) {
		return map[x + y * width];
	}

	/**
	 * Maps an on-screen (rotated) tile to its stored position. Example on a 4×4 map at rotation 1:
	 * rotated (0,0) becomes original (3,0).
	 */
	public final int rotatedToOriginalX(int x, int y) {
		switch (rotation) {
		case 0:
			return x;
		case 1:
			return width - 1 - y;
		case 2:
			return width - 1 - x;
		case 3:
			return y;
		default:
			return 0;
		}
	}

	public final int rotatedToOriginalY(int x, int y) {
		switch (rotation) {
		case 0:
			return y;
		case 1:
			return x;
		case 2:
			return height - 1 - y;
		case 3:
			return height - 1 - x;
		default:
			return 0;
		}
	}

	public final float rotatedToOriginalX(float x, float y) {
		switch (rotation) {
		case 0:
			return x;
		case 1:
			return width - 1 - y;
		case 2:
			return width - 1 - x;
		case 3:
			return y;
		default:
			return 0f;
		}
	}

	public final float rotatedToOriginalY(float x, float y) {
		switch (rotation) {
		case 0:
			return y;
		case 1:
			return x;
		case 2:
			return height - 1 - y;
		case 3:
			return height - 1 - x;
		default:
			return 0f;
		}
	}

	/**
	 * Maps a stored tile to its on-screen position. At rotation 1 on a 4×4 map, original (3,0)
	 * becomes rotated (0,0).
	 */
	public final int originalToRotatedX(int x, int y) {
		switch (rotation) {
		case 0:
			return x;
		case 1:
			return y;
		case 2:
			return width - 1 - x;
		case 3:
			return width - 1 - y;
		default:
			return 0;
		}
	}

	public final int originalToRotatedY(int x, int y) {
		switch (rotation) {
		case 0:
			return y;
		case 1:
			return height - 1 - x;
		case 2:
			return height - 1 - y;
		case 3:
			return x;
		default:
			return 0;
		}
	}

	public final float originalToRotatedX(float x, float y) {
		switch (rotation) {
		case 0:
			return x;
		case 1:
			return y;
		case 2:
			return width - 1 - x;
		case 3:
			return width - 1 - y;
		default:
			return 0f;
		}
	}

	public final float originalToRotatedY(float x, float y) {
		switch (rotation) {
		case 0:
			return y;
		case 1:
			return height - 1 - x;
		case 2:
			return height - 1 - y;
		case 3:
			return x;
		default:
			return 0f;
		}
	}

	public final LODController getLod() {
		return lod;
	}

	/**
	 * Tries terrain levels from 16 down to 0. Ground at level n is drawn 12 * n scaled pixels
	 * higher, so the pointer is pushed down by that much before projecting, and the highest
	 * matching level wins, because higher ground hides lower ground. Example at scale 1: level 2
	 * looks at the tile under (x, y + 24). Buildings that do not support slopes are matched at
	 * their highest terrain level, unless the DefaultTool is drawing underground.
	 */
	public final ScreenToTileData resolveScreenToTile(int x, int y) {
		Tool tool = (Tool) getComponent(13);
		boolean allowBuildingPlateau = true;
		if (tool instanceof DefaultTool) {
			DefaultTool defaultTool = (DefaultTool) tool;
			if (defaultTool.drawUnderground)
				allowBuildingPlateau = false;
		}

		ScreenToTileData data = new ScreenToTileData();

		// Search from the highest terrain level downwards
		for (int level = 16; level >= 0; level--) {
			int yOffset = (int) (12 * level * iso.getAbsScaleY());
			int ix = iso.absToIsoX(x, y + yOffset);
			int iy = iso.absToIsoY(x, y + yOffset);
			int ox = rotatedToOriginalX(ix, iy);
			int oy = rotatedToOriginalY(ix, iy);
			if (isValid(ox, oy)) {
				Tile tile = getTile(ox, oy);
				Ground ground = tile.ground;
				Building building = tile.building;
				int baseHeight = ground.getBaseTerrainHeight();
				if (baseHeight == level // Clicked ground at this level surely
										// found tile
						|| building != null && !building.getDraft().supportsSlope // Special
																					// clicking
																					// for
																					// buildings
								&& building.getMaxTerrainLevel() == level && allowBuildingPlateau) {

					// Found ground
					data.x = ix;
					data.y = iy;
					data.originalX = ox;
					data.originalY = oy;
					data.fx = iso.absToIsoX((float) x, (float) (y + yOffset));
					data.fy = iso.absToIsoY((float) x, (float) (y + yOffset));

					return data;
				}
			}

			// Check slopes above
			yOffset = (int) (12 * (level - 1) * iso.getAbsScaleY());
			// Between level-1 and level, the 13 pixel steps are scanned for a sloped tile whose
			// base is level-1. For such a tile, the diamond's corners are lifted where the rotated
			// height mask is set: bit 0 is left, bit 1 bottom, bit 2 right and bit 3 top.
			for (int i = 12; i >= 0; i--) {
				int yOffsetInbetween = (int) (yOffset + i * iso.getAbsScaleY());
				ix = iso.absToIsoX(x, y + yOffsetInbetween);
				iy = iso.absToIsoY(x, y + yOffsetInbetween);
				ox = rotatedToOriginalX(ix, iy);
				oy = rotatedToOriginalY(ix, iy);

				if (isValid(ox, oy)) {
					Tile tile = getTile(ox, oy);
					Ground ground = tile.ground;
					int baseHeight = ground.getBaseTerrainHeight();
					if (!ground.isFlat() && baseHeight == level - 1) {
						// Slope
						int heights = Direction.rotateCW(tile.ground.getTerrainHeights(), rotation);
						int left = (heights >> 0) & 1;
						int bottom = (heights >> 1) & 1;
						int right = (heights >> 2) & 1;
						int top = (heights >> 3) & 1;

						int beginX = iso.isoToAbsX(ix, iy);
						int endX = iso.isoToAbsX(ix + 1, iy + 1);
						int centerX = (beginX + endX) / 2;
						float leftY = iso.isoToAbsY(ix, iy) - left * 12 * iso.getAbsScaleY();
						float rightY = iso.isoToAbsY(ix + 1, iy + 1) - right * 12 * iso.getAbsScaleY();
						float topY = Math.min(iso.isoToAbsY(ix, iy + 1) - top * 12 * iso.getAbsScaleY(), (leftY + rightY) / 2f);
						float bottomY = iso.isoToAbsY(ix + 1, iy) - bottom * 12 * iso.getAbsScaleY();

						// Interpolate between rectangle corners to efficiently
						// find the slope edge
						int expectedMinY, expectedMaxY;
						// The top and bottom outlines of the tilted diamond are interpolated at
						// the pointer's x, on the left or right half. The tile is hit when the
						// shifted y lies between them.
						if (x < centerX) {
							float alpha = (float) (x - beginX) / (centerX - beginX);
							expectedMinY = (int) ((1 - alpha) * leftY + alpha * topY);
							expectedMaxY = (int) ((1 - alpha) * leftY + alpha * bottomY);
						} else {
							float alpha = (float) (x - centerX) / (endX - centerX);
							expectedMinY = (int) ((1 - alpha) * topY + alpha * rightY);
							expectedMaxY = (int) ((1 - alpha) * bottomY + alpha * rightY);
						}
						if (y + yOffset >= expectedMinY && y + yOffset <= expectedMaxY) {
							// This is the hit slope
							data.x = ix;
							data.y = iy;
							data.originalX = ox;
							data.originalY = oy;
							data.fx = iso.absToIsoX((float) x, (float) (y + yOffset));
							data.fy = iso.absToIsoY((float) x, (float) (y + yOffset));
							return data;
						}
					}
				}
			}
		}
		// No slope found
		data.x = iso.absToIsoX(x, y);
		data.y = iso.absToIsoY(x, y);
		data.originalX = rotatedToOriginalX(data.x, data.y);
		data.originalY = rotatedToOriginalY(data.x, data.y);
		data.fx = iso.absToIsoX((float) x, (float) y);
		data.fy = iso.absToIsoY((float) x, (float) y);
		return data;
	}

	/**
	 * The early script sees the uncorrected original tile. The mask may then move the position,
	 * but the tile object and the fractional coordinates stay those of the first hit. The tool is
	 * clicked only where the mask allows it, and only on a real tile unless the tool accepts
	 * positions outside the map. Resetting the counter makes the next frame redraw instead of
	 * replaying the cache.
	 */
	public final synchronized void onClick(int x, int y) {
		ScreenToTileData hit = resolveScreenToTile(x, y);
		int ix = hit.x;
		int iy = hit.y;
		float ixf = hit.fx;
		float iyf = hit.fy;
		int ox = rotatedToOriginalX(ix, iy);
		int oy = rotatedToOriginalY(ix, iy);
		float oxf = rotatedToOriginalX(ixf, iyf);
		float oyf = rotatedToOriginalY(ixf, iyf);
		Tool tool = (Tool) getComponent(13);
		BuildMask mask = (BuildMask) getComponent(14);
		Tile tile = isValid(ox, oy) ? getTile(ox, oy) : null;
		// Execute callback method
		CLICK_EARLY_HANDLER.invoke(LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(ox), LuaValue.valueOf(oy),
				LuaValue.valueOf(x), LuaValue.valueOf(y) }));
		// Check whether to use alternative position
		int[] xyCorrection = mask.correct(ox, oy);
		if (xyCorrection != null) {
			ox = xyCorrection[0];
			oy = xyCorrection[1];
		}
		// Normal click
		if (mask.isClickable(ox, oy)// Use only tiles that are in this city
				&& (tile != null || !tool.ensureValidPosition()))
			tool.click(ox, oy, tile, oxf, oyf, x, y);
		// Execute callback method
		CLICK_HANDLER.invoke(LuaValue.varargsOf(new LuaValue[] { LuaValue.valueOf(ox), LuaValue.valueOf(oy),
				LuaValue.valueOf(x), LuaValue.valueOf(y) }));
		drawArrayCounter = 0;
	}

	/**
	 * Uses a flat projection without terrain height or mask correction. The tile is null outside
	 * the map.
	 */
	public final synchronized void onMouseMove(float x, float y, boolean down) {
		int ix = iso.absToIsoX((int) x, (int) y);
		int iy = iso.absToIsoY((int) x, (int) y);
		float ixf = iso.absToIsoX(x, y);
		float iyf = iso.absToIsoY(x, y);
		int ox = rotatedToOriginalX(ix, iy);
		int oy = rotatedToOriginalY(ix, iy);
		float oxf = rotatedToOriginalX(ixf, iyf);
		float oyf = rotatedToOriginalY(ixf, iyf);
		Tool tool = (Tool) getComponent(13);
		BuildMask mask = (BuildMask) getComponent(14);
		Tile tile = isValid(ox, oy) ? getTile(ox, oy) : null;
		// Normal mouse move
		tool.mouseMove(ox, oy, tile, oxf, oyf, x, y, down);
	}

	/**
	 * CyclicWorker.dispose is static, so it is not tied to this instance.
	 */
	public final void dispose() {
		disposed = true;
		for (CityComponent component : components)
			component.dispose();
		CyclicWorker.dispose();
	}

	public final boolean isDisposed() {
		return disposed;
	}

	/**
	 * x and y are rotated tile coordinates, originalX and originalY the stored ones, and fx and fy
	 * the fractional rotated position.
	 */
	public static final class ScreenToTileData {
		public int x;
		public int y;
		public int originalX;
		public int originalY;
		public float fx;
		public float fy;
	}

	/**
	 * The 0.0001 margin absorbs float error at the limits. Scales only double or halve between
	 * bounds that are powers of two, so the limits are reached exactly.
	 */
	public boolean canZoomIn() {
		return this.getScale() < this.getMaxScale() - 0.0001f;
	}

	public boolean canZoomOut() {
		return this.getScale() > this.getMinScale() + 0.0001f;
	}

	public void zoomIn() {
		float scale = Math.min(this.getScale() * 2f, getMaxScale());
		this.setScale(scale);
	}

	public void zoomOut() {
		float scale = Math.max((float) this.getScale() * 0.5f, getMinScale());
		this.setScale(scale);
	}

	/**
	 * SCALE_FACTOR is 1, so the scale equals the iso converter's absolute X scale.
	 */
	public final float getScale() {
		return this.iso.getAbsScaleX() / SCALE_FACTOR;
	}

	public final void setScale(float s) {
		this.iso.setAbsScale(SCALE_FACTOR * s, SCALE_FACTOR * s);
	}

	public final void focus(float x, float y) {
		this.focus(x, y, 2f);
	}

	/**
	 * The tile is clamped only for the height lookup. After centring on the rotated point, the
	 * view shifts by the tile's average terrain height times 12, so a raised tile appears in the
	 * centre; the new scale is applied last.
	 */
	public final void focus(float x, float y, float scale) {
		Tile tile = this.getTile(Math.max(Math.min((int) x, this.width - 1), 0), Math.max(Math.min((int) y, this.height - 1), 0));
		this.setViewTo(this.originalToRotatedX(x, y), this.originalToRotatedY(x, y));
		this.iso.setAbsShift(this.iso.getAbsShiftX(), this.iso.getAbsShiftY() + tile.ground.getTerrainAverageHeight() * 12f);
		this.getIsoConverter().setAbsScale(scale, scale);
	}

	/**
	 * Centres on the middle of the footprint: width 3 at x = 10 gives 11.0, and width 2 gives
	 * 10.5.
	 */
	public final void focus(Building building) {
		if (building != null)
			focus(building.getX() + (building.getWidth() - 1) / 2f, building.getY() + (building.getHeight() - 1) / 2f);
	}

	public final float getFocusX() {
		return iso.absToIsoX((float) view.getX() + view.getWidth() / 2, (float) view.getY() + view.getHeight() / 2) - 0.5f;
	}

	public final float getFocusY() {
		return iso.absToIsoY((float) view.getX() + view.getWidth() / 2, (float) view.getY() + view.getHeight() / 2) - 0.5f;
	}

	/**
	 * Returns a height in pixels. A building alone decides it, as build height times 8. Otherwise
	 * a first-layer wire, rail or tree gives 16, and only second-layer ones give 32. A top road
	 * lifts this to at least 12 per road level and adds 16, and terrain adds 12 per average
	 * height. Example: a tree with a level-1 road on flat ground gives max(16, 12) + 16 = 32.
	 * Tiles outside the map give 0.
	 */
	public final int getTileHeight(int x, int y) {
		if (isValid(x, y)) {
			Tile tile = getTile(x, y);
			Wire wire0 = tile.getWire(0);
			Wire wire1 = tile.getWire(1);
			Rail rail0 = tile.getRail(0);
			Rail rail1 = tile.getRail(1);
			Tree tree = tile.tree;
			Building building = tile.building;

			if (building != null)
				return building.getDraft().buildHeight * 8;

			int height = 0;
			if (wire0 != null || tree != null || rail0 != null)
				height = 16;
			else if (rail1 != null || wire1 != null)
				height = 32;
			Road topRoad = tile.getTopRoad();
			if (topRoad != null)
				height = Math.max(height, topRoad.level * 12) + 16;
			return height + (int) (tile.ground.getTerrainAverageHeight() * 12f);
		}
		return 0;
	}

}
