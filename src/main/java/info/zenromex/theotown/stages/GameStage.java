/*
 * Runs an open city as the active game screen. prepare takes the city from the CityKeeper, stores
 * a backup, installs a city controller, a default tool and a day listener, and loads the Lua
 * libraries; it must run before enter, which uses the date and sound manager it sets. enter
 * creates the touch pane and either reapplies a cached GUI or builds it through builders that
 * share one GameStageContext. Each onUpdate runs one queued runnable, picks the music, handles
 * touch and key input, draws and updates the city, counts play time, autosaves when due and checks
 * for a new rank. Every save goes through a thread from getSaveThread, which is run inside a
 * waiting stage, started from leave, or registered as a leave-app hook.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.buildingcontroller.TransitionBuildingController;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.roadcontroller.TransitionRoadController;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.CityController;
import info.zenromex.theotown.map.PreviewCreator;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.TileLogger;
import info.zenromex.theotown.map.components.DateListener;
import info.zenromex.theotown.map.components.Notificator;
import info.zenromex.theotown.map.components.Requirement;
import info.zenromex.theotown.map.components.SoundManager;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.minigame.IdleGame;
import info.zenromex.theotown.minigame.IdleGameDialogBuilder;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.scripting.LuaLibrary;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.scripting.libraries.BuilderLibrary;
import info.zenromex.theotown.scripting.libraries.CityLibrary;
import info.zenromex.theotown.scripting.libraries.DraftLibrary;
import info.zenromex.theotown.scripting.libraries.TileLibrary;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.gameuibuilder.ActionButtonsBuilder;
import info.zenromex.theotown.stages.gameuibuilder.BorderBuilder;
import info.zenromex.theotown.stages.gameuibuilder.DebugLayerBuilder;
import info.zenromex.theotown.stages.gameuibuilder.DialogBuilder;
import info.zenromex.theotown.stages.gameuibuilder.HintBuilder;
import info.zenromex.theotown.stages.gameuibuilder.MinimapBuilder;
import info.zenromex.theotown.stages.gameuibuilder.NotificationBarBuilder;
import info.zenromex.theotown.stages.gameuibuilder.OverlayBuilder;
import info.zenromex.theotown.stages.gameuibuilder.ScreenshotProcessorBuilder;
import info.zenromex.theotown.stages.gameuibuilder.SideBarBuilder;
import info.zenromex.theotown.stages.gameuibuilder.StatusBarBuilder;
import info.zenromex.theotown.stages.gameuibuilder.TaskBuilder;
import info.zenromex.theotown.stages.tiledialog.TileInfoDialogBuilder;
import info.zenromex.theotown.tools.DefaultTool;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.DebugLayer;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.Minimap;
import info.zenromex.theotown.ui.TouchPane;
import info.zenromex.theotown.ui.selectable.SelectableDraft;
import info.zenromex.theotown.util.Files;
import info.zenromex.theotown.util.ScreenshotProcessor;
import info.zenromex.theotown.util.StopWatch;
import info.zenromex.theotown.util.TimeLog;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.GUICache;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;
import io.fenvatix.stapel2d.util.BuilderGroup;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.ScreenRect;
import io.fenvatix.stapel2d.util.Setter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GameStage extends BaseStage
{
	private TouchPane touchPane;
	private CityKeeper cityKeeper;
	private City city;
	private DefaultDate date;
	private SoundManager soundManager;
	private Minimap minimap;
	
	/**
	 * Runnables added through GameStageContext.addPostProcessor; drawCity runs them every frame
	 * after the city update, and drop clears them.
	 */
	private List<Runnable> postProcessors;
	
	/**
	 * Set whenever a save starts; updateSaveCounter clears it on the 12th following frame, so a
	 * leave right after a save does not start a second one.
	 */
	private boolean citySaved;	
	/**
	 * Tool seen in the previous frame; a change triggers a minimap flush.
	 */
	private Tool lastTool;
	
	/**
	 * Save thread registered as a leave-app hook by visitStage; enter removes it, so it only
	 * covers time spent in the visited stage.
	 */
	private Thread saveHook;
	/**
	 * Snapshot of the GUI taken in leave; enter reapplies it when it still fits the GUI, otherwise
	 * frees it and rebuilds.
	 */
	private GUICache guiCache;
	
	private int saveCounter;
	/**
	 * True during a single-touch drag; cleared when neither one nor two touch points are down, so
	 * the next drag picks movingTool again.
	 */
	private boolean moving;
	/**
	 * Tool that accepted the current drag; set to null if the active tool changes mid-drag.
	 */
	private Tool movingTool;
	/**
	 * Pan velocity in units per second; city.move receives deltaTime times this each frame.
	 */
	private float moveMomentumX;
	private float moveMomentumY;
	/**
	 * Time in milliseconds from which the next play-time second is counted.
	 */
	private long lastMS;
	/**
	 * Number of touch points in the previous frame, used to detect the first frame of a pinch.
	 */
	private int lastTpCount;
	
	/**
	 * Baseline of a pinch, captured on its first two-finger frame and compared against on later
	 * frames.
	 */
	private int touchStartAngle, touchStartRotation;
	private float touchStartDistance;
	private float touchStartCityScale;
	
	/**
	 * Play time at the last save; an autosave is due once play time is autoSaveMinutes * 60
	 * seconds past this.
	 */
	private long lastAutoSaveSeconds;

	/**
	 * Queued through handleRunnable; onUpdate runs at most one per frame, oldest first.
	 */
	private List<Runnable> asyncRunnables = new ArrayList<Runnable>();
	
	/**
	 * Handed to every UI builder, this exposes the stage's city, date, engine and timing, and
	 * forwards navigation, dialogs and saving to the outer stage.
	 */
	public class GameStageContext
	{
		public Panel areaPanel, minimapPanel;
		public DebugLayer debugLayer;
		public ScreenshotProcessor screenshot;
		public ScreenshotProcessor mapScreenshot;
		public ScreenshotProcessor onlineScreenshot;
		
		GameStageContext()
		{
			// Covers the whole client area and draws nothing; touchthrough is set so it does not
			// swallow input.
			areaPanel = new Panel(0, 0, gui.getClientWidth(), gui.getClientHeight(), gui)
			{
				public void draw(int x, int y)
				{
					
				}
			};
			areaPanel.setTouchthrough(true);
		}
		
		public void close()
		{
			GameStage.this.close();
		}
		
		public void closeApp()
		{
			GameStage.this.closeApp();
		}
		
		public void visitStage(Stage stage)
		{
			GameStage.this.visitStage(stage);
		}
		
		public Stapel2DGameContext getGameContext()
		{
			return context;
		}
		
		public City getCity()
		{
			return city;
		}
		
		public DefaultDate getDate()
		{
			return date;
		}
		
		/**
		 * Finds the root by walking up from areaPanel, which was created with gui as its parent.
		 */
		public Master getGUI()
		{
			return (Master) areaPanel.getAbsoluteParent();
		}
		
		public void setMinimap(Minimap minimap)
		{
			GameStage.this.minimap = minimap;
		}
		
		public Minimap getMinimap()
		{
			return minimap;
		}
		
		public Engine getEngine()
		{
			return engine;
		}
		
		public int getLastRenderTime()
		{
			return GameStage.this.lastRenderTime;
		}
		
		public int getDelimitedMS()
		{
			return delimitedMS;
		}
		
		public void visitCityInfo(CityInfo type)
		{
			GameStage.this.visitCityInfo(type);
		}
		
		public void addPostProcessor(Runnable p)
		{
			postProcessors.add(p);
		}
		
		public void showDialog(Dialog dialog)
		{
			GameStage.this.showDialog(dialog);
		}
		
		/**
		 * The turn is relative to the current rotation; rotateMap does nothing when the result
		 * equals the current rotation modulo 4.
		 */
		public void turnMap(int turn)
		{
			rotateMap(turn + city.getRotation());
		}
		
		/**
		 * Pushes a waiting stage that runs a save which generates a preview and replaces the
		 * backup; the finish callback does nothing.
		 */
		public void save()
		{
			citySaved = true;
			
			BaseStage stage = new SaveWaitingStage(context, getSaveThread(true, true), new Runnable()
				{	
					public void run()
					{
					}
				}, cityKeeper);
			stage.setOwnBackgroundCity(city);
			
			getGameStack().push(stage);
		}
		
		/**
		 * Calls the Lua save hook first. When Settings.saveForScreenshot is off, a Thread with no
		 * runnable is used, which does nothing when run, so the stage goes straight to the
		 * appended task. Progress is the keeper's progress times 0.5; a finished save shows 0.5.
		 * On abort the stepped task is still evaluated.
		 */
		public void saveForScreenshot(final Getter<PreviewCreator.SteppedTask<Void>> afterSaving)
		{
			citySaved = true;
			ScriptingEnvironment.getInstance().callMethodOnce("save");
			Thread saveThread = null;
			if(Settings.saveForScreenshot)
				saveThread = getSaveThread(false, false);
			else
				saveThread = new Thread();
			
			WaitingStage stage = new WaitingStage(context, Resources.ICON_MAP_SCREENSHOT, context.translate(2031), saveThread, null ,new Getter<Float>()
					{
						@Override
						public Float get() 
						{
							return cityKeeper.getProgress().get() * 0.50f;
						}
					});
			stage.append(afterSaving);
			stage.setAborted(new Runnable() 
					{	
						public void run() 
						{
							PreviewCreator.evaluateSteppedTask(afterSaving.get());
						}
					});
			stage.setOwnBackgroundCity(city);
			getGameStack().push(stage);
		}
		
		public void handleRunnable(Runnable runnable)
		{
			asyncRunnables.add(runnable);
		}
	}
	
	/**
	 * Only stores the keeper; the city and its components are read in prepare.
	 */
	public GameStage(Stapel2DGameContext context, CityKeeper cityKeeper)
	{
		super(context);
		
		this.cityKeeper = cityKeeper;
		postProcessors = new ArrayList<Runnable>();
	}
	
	public void prepare()
	{
		super.prepare();
		// The backup taken here is what leaveStage restores when the player leaves without saving.
		cityKeeper.storeBackupFile();
		city = cityKeeper.getCity();
		date = (DefaultDate) city.getComponent(1);
		soundManager = (DefaultSoundManager) city.getComponent(15);
		
		city.setController(new CityController()
			{
				// Runs the save on the calling thread, replacing the backup and generating a
				// preview first.
				public void save()
				{
					getSaveThread(true, true).run();
				}

				// A missing or unreadable path is ignored. The file loads on a worker inside a
				// LoadWaitingStage; only if that produced a city is this stage replaced by a new
				// GameStage for it, otherwise the current one stays.
				public void load(String path)
				{
					File file = new File(path);
					if(!file.exists() || !file.isFile() || !file.canRead())
						return;
					
					final CityKeeper keeper = new CityKeeper(file, context);
					Thread worker = new Thread() 
					{
						public void run()
						{
							keeper.load();
						}
					};
					
					Runnable finished = new Runnable()
					{
						@Override
						public void run()
						{
							if(keeper.getCity() != null)
							{
								getGameStack().pop();
								getGameStack().push(new GameStage(context, keeper));
							}
						}
					};
					
					WaitingStage waitingStage = new LoadWaitingStage(context, worker, finished, keeper);
					
					getGameStack().push(waitingStage);
				}
				
				@Override
				public void loadFromExternal(String path, boolean overwrite, boolean priv, String targetName)
				{
					File file = new File(path);
					if(!file.exists() || !file.isFile() || !file.canRead())
						return;
					
					File dir = priv ? Resources.getLocalMapSaveDir() : Resources.getOldMapSaveDir();
					if(dir.exists() || dir.mkdirs())
					{
						if(targetName == null || targetName.isEmpty()) 
						{
							targetName = file.getName();
						}
						File targetFile = new File(dir, targetName);
						if(!targetFile.exists() || overwrite)
							Files.copyFile(file, targetFile);
						
						if(targetFile.exists())
						{
							load(targetFile.getPath());
						}
					}
				}
			});
		
		// A fresh default tool is made on each prepare and made the active component.
		city.setDefaultTool(getDefaultTool());
		city.applyComponent(city.getDefaultTool());
		
		// Cleared first so repeated prepare calls do not stack listeners.
		city.clearDateListeners();
		city.addDateListener(new DateListener()
			{
				public void nextMonth()
				{
					
				}
				
				public void nextYear()
				{
					
				}
				
				public void nextDay()
				{
					// Speed 3 costs one stored fast-forward day per game day unless the feature is
					// unlocked or the build is premium; with 2 days left, speed drops to 0 after
					// the second day. Speed 4 is reset at once when its feature is locked.
					if(date.getSpeed() == 3)
						if(!Features.getInstance().FEATURE_FREEFASTSPEED00.get().isUnlocked() && !TheoTown.PREMIUM)
						{
							GameHandler gh = GameHandler.getInstance();
							gh.setFastForwardDays(gh.getFastForwardDays() - 1);
							if(gh.getFastForwardDays() <= 0)
								date.setSpeed(0);
						}
					
					if(date.getSpeed() == 4)
					{
						if(!Features.getInstance().FEATURE_SLOWSPEED.get().isUnlocked())
							date.setSpeed(0);
					}
				}
			});
		
		Tutorial.getInstance().setContext(context, getGameStack());
		Tutorial.getInstance().setCity(city);
		
		// Autosave is counted from the play time at load, not from zero.
		lastAutoSaveSeconds = city.getCityInfo().playtimeSeconds;
		
		loadScripts();
	}
	
	/**
	 * Libraries added in loadScripts and removed again in unloadScripts.
	 */
	private List<LuaLibrary> luaLibraries;
	
	{
		luaLibraries = new ArrayList<>();
	}
	
	public CityKeeper getCityKeeper()
	{
		return cityKeeper;
	}
	
	public City getCity()
	{
		return city;
	}
	
	/**
	 * Loads the three city-bound libraries, passes the city name and noise to draft code, runs
	 * enterCity, then caches the update cluster. A non-null updateMethods is what onUpdate takes
	 * as "scripts loaded".
	 */
	private void loadScripts()
	{
		ScriptingEnvironment env = ScriptingEnvironment.getInstance();
		luaLibraries.add(new CityLibrary(context, cityKeeper, city));
		luaLibraries.add(new TileLibrary(city));
		luaLibraries.add(new BuilderLibrary(city));
		
		for(int i = 0; i < luaLibraries.size(); i++)
			env.loadLibrary(luaLibraries.get(i));
		env.getLibrary(DraftLibrary.class).setCityName(city.getName());
		
		FilterDraft.currentNoise = city.getNoise();
		
		env.callMethodOnce("enterCity");
		updateMethods = env.getMethodCluster("update", Draft.class);
	}
	
	/**
	 * Reverse of loadScripts: leaveCity runs while the libraries are still loaded, and
	 * updateMethods is nulled before unloading so onUpdate stops drawing and updating the city.
	 */
	private void unloadScripts()
	{
		ScriptingEnvironment env = ScriptingEnvironment.getInstance();
		
		env.callMethodOnce("leaveCity");
		updateMethods = null;
		
		for(int i = 0; i < luaLibraries.size(); i++)
			env.unloadLibrary(luaLibraries.get(i));
		
		luaLibraries.clear();
	}
	
	public void enter()
	{
		super.enter();
		
		// Winter holds if the city saved it or the winter setting calls for it.
		WinterManager.setWinter(city.getCityInfo().winter || WinterManager.shouldItBeWinter(Settings.winter));

		if(saveHook != null)
		{
			getGameStack().removeLeaveAppHook(saveHook);
			saveHook = null;
		}
		
		city = cityKeeper.getCity();
		city.setView(new ScreenRect(0, 0, gui.getWidth(), gui.getHeight()));
		
		// Full-screen input layer offset by the GUI padding. Clicks are ignored while a dialog is
		// open; touch or left mouse clicks the city, right mouse reverts to the default tool. A
		// negative scroll zooms in, a positive one out, and the change is cleared once handled.
		touchPane = new TouchPane(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(), gui.getHeight(), gui)
			{
				protected void clickAt(int x, int y, TouchPoint tp)
				{
					if(!isDialogOpen())
					{
						gui.reset();
						
						if(tp != null && (!tp.isMouse() || tp.getButton() == 0))
							city.onClick(x, y);
						else if(tp != null && tp.getButton() == 1)
							city.applyComponent(city.getDefaultTool());
					}
				}
				
				public void updateTouchInput(TouchUpdate tp)
				{
					super.updateTouchInput(tp);
					int scroll = tp.getScrollChange();
					if(scroll != 0)
					{
						tp.clearScrollChnange();
						if(scroll < 0)
							city.zoomIn();
						else
							city.zoomOut();
					}
				}
			};
		
		// Static hooks, so selectable drafts open stages over this city through visitStage and its
		// save hook.
		SelectableDraft.context = context;
		SelectableDraft.stageSetter = new Setter<Stage>()
			{

				@Override
				public void set(Stage value) 
				{
					if(value instanceof BaseStage)
						((BaseStage) value).setOwnBackgroundCity(city);
					visitStage(value);
				}
			
			};
			
		if(guiCache != null && guiCache.canApply(gui))
		{
			guiCache.apply(gui);
			guiCache = null;
		}
		else
		{
			if(guiCache != null)
			{
				guiCache.free();
				guiCache = null;
			}
			
			StopWatch.start("Build builders");
			
			// All builders share this one context and are built together by the group.
			GameStageContext gameStageContext = new GameStageContext();
			BuilderGroup<GameStageContext> builders = new BuilderGroup<GameStageContext>(gameStageContext);
			
			builders.addBuilder(new BorderBuilder(gameStageContext));
			
			builders.addBuilder(new SideBarBuilder(gameStageContext));
			builders.addBuilder(new StatusBarBuilder(gameStageContext));
			builders.addBuilder(new MinimapBuilder(gameStageContext));
			builders.addBuilder(new NotificationBarBuilder(gameStageContext));
			builders.addBuilder(new ScreenshotProcessorBuilder(gameStageContext));
			builders.addBuilder(new OverlayBuilder(gameStageContext));
			builders.addBuilder(new ActionButtonsBuilder(gameStageContext));
			builders.addBuilder(new TaskBuilder(gameStageContext));
			builders.addBuilder(new HintBuilder(gameStageContext));
			
			builders.addBuilder(new DialogBuilder(gameStageContext));
			
			builders.addBuilder(new DebugLayerBuilder(gameStageContext));
			
			builders.build();
			StopWatch.stop("Build builders");
		}
		
		soundManager.resume();
		
		((Notificator) city.getComponent(4)).poll();
		date.flushTime();
	}

	public void onUpdate() 
	{
		if(!asyncRunnables.isEmpty())
			asyncRunnables.remove(0).run();

		if(((DefaultCatastrophe) city.getComponent(6)).isActive())
			MusicBox.getInstance().selectType(MusicBox.TYPE_ACTION);
		else
			MusicBox.getInstance().selectType(MusicBox.TYPE_GAME);
		
		handleTouchInput();
		handleKeyInput();
		
		// With scripts unloaded the city is neither drawn nor updated.
		if(updateMethods != null)
		{
			drawCity();
			updateMethods.invoke();
		}
		updateSaveCounter();
		updateGameTime();
		
		checkForNewRank();
	}
	
	/**
	 * Draws, then updates the city, runs post-processors, and flushes the minimap when the active
	 * tool changed since the last frame.
	 */
	private void drawCity()
	{
		engine.setColor(Colors.WHITE);
		city.draw(engine, true);
		TimeLog.log(0);
		
		if(updateMethods == null)
		{
			Gdx.app.error("GameStage", "city update while not loaded");
			TheoTown.analytics.logEvent("Lua", "GameStage Update", "updateMethods == null");
		}
		else
			city.update();
		TimeLog.log(1);
		
		for(Runnable postProcessor : postProcessors)
			postProcessor.run();
		
		Tool currentTool = (Tool) city.getComponent(13);
		if(currentTool != lastTool)
		{
			lastTool = currentTool;
			minimap.flush();
		}
	}
	
	/**
	 * Zooms in powers of two. At scale 1.5, log2 gives 0.58, floored to 0; PLUS makes it 1, so the
	 * scale becomes 2, clamped to the city's min and max scale.
	 */
	private void handleKeyInput()
	{
		int zoomSteps = 0;
		if(context.getKey().keyHit(Keys.PLUS))
			zoomSteps++;
		if(context.getKey().keyHit(Keys.MINUS))
			zoomSteps--;
		
		if(zoomSteps != 0)
		{
			zoomSteps += (int) Math.floor(Math.log(city.getScale()) / Math.log(2));
			float actualCityScale = (float) Math.min(Math.max(Math.pow(2, zoomSteps), City.getMinScale()), City.getMaxScale());
			city.setScale(actualCityScale);
		}
	}
	
	/**
	 * One trusted touch pans or drives the tool, two touches pinch to rotate and zoom, anything
	 * else ends the drag and forwards mouse hover. Keys and screen edges can then override the
	 * momentum, which moves the city and decays by friction.
	 */
	private void handleTouchInput()
	{
		List<TouchPoint> touchPoints = touchPane.getTouchPoints();
		long ms = TimeUtils.millis();
		
		float fac = engine.getWidthRatio();
		float deltaTime = context.getDeltaTime();
		
		if(touchPoints.isEmpty())
			primaryTouchPointIsTrusted = false;
		
		if(touchPoints.size() == 1)
		{
			TouchPoint tp = touchPoints.get(0);
			float fmx = tp.getFirstX() * fac;
			float fmy = tp.getFirstY() * fac;
			float mx = tp.getX() * fac;
			float my = tp.getY() * fac;
			float moveX = tp.getXSpeed() * fac;
			float moveY = tp.getYSpeed() * fac;
			
			// Drift from the first contact. The touch becomes trusted after 200 ms or 10 units of
			// drift; dmx = 6, dmy = 8 gives exactly 10.
			float dmx = mx - fmx;
			float dmy = my - fmy;
			
			//touch press time control
			if((!primaryTouchPointIsTrusted && ms - tp.getTimestamp() >= 200) || Math.sqrt(dmx * dmx + dmy * dmy) >= 10)
				primaryTouchPointIsTrusted = true;
			
			if(tp.isPrimary() && primaryTouchPointIsTrusted)
			{
				Tool tool = (Tool) city.getComponent(13);
				
				// At the start of a drag the tool keeps it only if it can move at the touch point
				// and the input is not the right mouse button.
				if(!moving)
				{
					movingTool = null;
					if(tool.canMove(mx, my))
						if(!tp.isMouse() || tp.getButton() != 1)
							movingTool = tool;
					
					moving = true;
				}
				
				if(movingTool != tool)
					movingTool = null;
				
				// While the tool handles the drag, panning only happens near the edges, with a
				// border of a quarter of the smaller pane side. With an 800 x 600 pane the border
				// is 150; at mx = 50 the momentum is 20 * 100 / 150 / deltaTime, so the city moves
				// about 13.3 units that frame.
				if(movingTool != null && movingTool.move(mx, my, moveX, moveY))
				{
					moveMomentumX = moveMomentumY = 0;
					
					int border = Math.min(touchPane.getWidth(), touchPane.getHeight()) / 4;
					float speed = 20;
					if(mx < border)
						moveMomentumX = speed * (border - mx) / border / deltaTime;
					
					if(my < border)
						moveMomentumY = speed * (border - my) / border / deltaTime;
					
					if(mx >= touchPane.getWidth() - border)
						moveMomentumX = -speed * (mx - touchPane.getWidth() + border) / border / deltaTime;
					
					if(my >= touchPane.getHeight() - border)
						moveMomentumY = -speed * (my - touchPane.getHeight() + border) / border / deltaTime;
				}
				else
				{
					if(movingTool != null)
						movingTool = null;
					// Otherwise the city follows the finger; dividing by deltaTime undoes the
					// deltaTime that city.move multiplies in.
					if(tool.reversedMovement())
					{
						moveX *= -1;
						moveY *= -1;
					}
					moveMomentumX = moveX / deltaTime;
					moveMomentumY = moveY / deltaTime;
				}
			}
		}
		else if(touchPoints.size() == 2)
		{
			// Pinching cancels any pan momentum.
			moveMomentumX = moveMomentumY = 0;
			
			//calculate pinch angle & distance
			TouchPoint tp1 = touchPoints.get(0);
			TouchPoint tp2 = touchPoints.get(1);
			float dx = (tp2.getX() - tp1.getX()) * engine.getWidthRatio();
			float dy = (tp2.getY() - tp1.getY()) * engine.getHeightRatio();
			float distance = (float) Math.sqrt(dx * dx + dy * dy);
			int angle = (int)Math.toDegrees(Math.atan2(dx, dy));
			
			// First two-finger frame: record the baseline instead of acting.
			if(lastTpCount < 2)
			{
				//initialize start pinch values
				touchStartAngle = angle;
				touchStartRotation = city.getRotation();
				touchStartDistance = distance;
				touchStartCityScale = city.getScale();
			}
			else
			{
				//rotation
				int angleDif = angle - touchStartAngle;
				// atan2 jumps between +180 and -180, so a raw difference of -350 becomes +10 and
				// +350 becomes -10. This keeps a small twist from reading as almost a full turn.
				if(Math.abs(angleDif + 360) < Math.abs(angleDif))
					angleDif += 360;
				else if(Math.abs(angleDif - 360) < Math.abs(angleDif))
					angleDif -= 360;
				// A twist beyond 90 degrees either way turns one step. The +4 keeps the target
				// non-negative for rotateMap's modulo check: start 0 with a 120 degree twist gives
				// 3. Rotation needs both distances to be at least 100 and the touchRotate setting.
				int rotationOffset = 0;
				
				//rotation
				if(angleDif > 90 && angleDif < 270)
					rotationOffset = 1;
				else if(angleDif < -90 && angleDif > -270)
					rotationOffset = -1;
				
				if(Math.min(touchStartDistance, distance) >= 100 && Settings.touchRotate)
					rotateMap(touchStartRotation + 4 - rotationOffset);
				
				//zoom
				if(distance != touchStartDistance && angleDif < 45 && angleDif > -45)
				{
					int scaleLevel = Math.round((float) (Math.log(touchStartCityScale * Math.pow(distance / touchStartDistance, 1)) / Math.log(2)));
					float actualCityScale = (float) Math.min(Math.max(Math.pow(2, scaleLevel), City.getMinScale()), City.getMaxScale());
					city.setScale(actualCityScale);
				}
			}
		}
		else
		{
			// No drag is possible with zero or three or more points.
			moving = false;
			
			if(context.getTouch().isMouse())
				city.onMouseMove(context.getTouch().getMouseX() * fac, context.getTouch().getMouseY() * fac, false);
		}
		
		// Held movement keys replace the momentum with a fixed 100 per axis.
		float keySpeed = 100;
		
		if(context.getKey().keyDown(Keys.W) || context.getKey().keyDown(Keys.DPAD_UP))
			moveMomentumY = keySpeed;
		else if(context.getKey().keyDown(Keys.S) || context.getKey().keyDown(Keys.DPAD_DOWN))
			moveMomentumY = -keySpeed;
		
		if(context.getKey().keyDown(Keys.A) || context.getKey().keyDown(Keys.DPAD_LEFT))
			moveMomentumX = keySpeed;
		else if(context.getKey().keyDown(Keys.D) || context.getKey().keyDown(Keys.DPAD_RIGHT))
			moveMomentumX = -keySpeed;
		
		// Fullscreen edge scrolling applies only when no touch points are active, within 2 pixels
		// of the window border.
		if(TheoTown.runtimeFeatures.isFullscreen() && Settings.scrollEdges)
		{
			float mouseEdgeSpeed = 500;
			int edgeSize = 2;
			if(context.getTouch().getActivePoints().size() == 0)
			{
				int mx = Gdx.input.getX();
				int my = Gdx.input.getY();
				
				if(mx < edgeSize)
					moveMomentumX = mouseEdgeSpeed;
				else if(mx >= Gdx.graphics.getWidth() - edgeSize)
					moveMomentumX = -mouseEdgeSpeed;
				
				if(my < edgeSize)
					moveMomentumY = mouseEdgeSpeed;
				else if(my >= Gdx.graphics.getHeight() - edgeSize)
					moveMomentumY = -mouseEdgeSpeed;
			}
		}
		
		if(!((Tool) city.getComponent(13)).allowMapMovement()) // This tool disallows map movement
		{
			moveMomentumX = 0;
			moveMomentumY = 0;
		}
		
		if(Math.max(Math.abs(moveMomentumX), Math.abs(moveMomentumY)) > 0.01f)
		{
			// pow(0.001, deltaTime) leaves 0.1% of the momentum after one second; at deltaTime
			// 1/60 each frame keeps about 0.891.
			city.move(deltaTime * moveMomentumX, deltaTime * moveMomentumY);
			
			//This value must be between 0 and 1
			float friction = (float) Math.pow(0.001f, deltaTime); //Normal, realistic friction factor
			moveMomentumX *= friction;
			moveMomentumY *= friction;
		}
		// With smooth scrolling off, the momentum only acts in the frame it was set.
		if(Math.max(Math.abs(moveMomentumX), Math.abs(moveMomentumY)) < 0.1f || !Settings.smoothScrolling)
		{
			moveMomentumX = moveMomentumY = 0;
		}
		
		lastTpCount = touchPoints.size();
	}
	
	/**
	 * Counts frames after a save; at 0 it takes 11 increments and then a reset on the 12th frame.
	 */
	private void updateSaveCounter()
	{
		if(citySaved)
		{
			if(saveCounter > 10)
			{
				citySaved = false;
				saveCounter = 0;
			}
			else
				saveCounter++;
		}
	}
	
	/**
	 * Adds one play-time second per call once 1000 ms have passed, or when the clock went
	 * backwards. The overshoot, capped at 1000, is kept so a backlog catches up on the next frame:
	 * a delta of 3500 sets lastMS to ms - 1000, which triggers another second right away, and the
	 * rest is dropped.
	 */
	private void updateGameTime()
	{
		long ms = TimeUtils.millis();
		long delta = ms - lastMS;
		if(delta >= 1000 || delta < 0)
		{
			city.getCityInfo().playtimeSeconds++;
			Settings.playTimeSeconds++;
			lastMS = ms - Math.max(Math.min(delta - 1000, 1000), 0);
		}
		
		// With autoSaveMinutes = 5, a save happens once 300 seconds of play time have passed since
		// the last one.
		if(Settings.autoSaveMinutes > 0 && city.getCityInfo().playtimeSeconds - lastAutoSaveSeconds >= Settings.autoSaveMinutes * 60)
		{
			proceedAutoSave();
		}
	}
	
	private void checkForNewRank() 
	{
		// Opens the rank stage through visitStage, so the save hook applies.
		if(((Requirement) city.getComponent(11)).hasNewRank())
		{
			BaseStage rankStage = new RankStage(context, city);
			rankStage.setOwnBackgroundCity(city);
			visitStage(rankStage);
		}
	}
	
	protected void onUpdateWhileDialogIsOpen() 
	{
		// Keeps the date's time flushed while a dialog pauses normal updates.
		super.onUpdateWhileDialogIsOpen();
		date.flushTime();
	}

	/**
	 * Back closes an open dialog first, then reverts a non-default tool, and only then asks to
	 * quit.
	 */
	public void onBack()
	{
		if(isDialogOpen())
			super.onBack();
		else
		{
			if(city.getDefaultTool() != city.getComponent(13))
			{
				city.applyComponent(city.getDefaultTool());
			}
			else
			{
				closeApp();
			}
		}
	}
	
	public void leave()
	{
		soundManager.pause();		
		
		// The touch pane is removed and freed here; enter creates a new one.
		gui.removeChild(touchPane);
		touchPane.free();
		
		guiCache = new GUICache(gui);
		
		super.leave();
		
		// Background save on leaving unless a save began within the last few frames.
		if(!citySaved && Settings.saveOnAppSwitch)
		{
			citySaved = true;
			ScriptingEnvironment.getInstance().callMethodOnce("save");
			Thread saveThread = getSaveThread(false, false);
			saveThread.start();
		}
		
		Settings.save();
		GlobalTransitionVariables.getInstance().save();
	}
	
	/**
	 * The preview is generated on the caller's thread before the thread exists; the caller has to
	 * start or run the returned thread. With replaceBackup, the old backup is removed and a new
	 * one stored, so it matches the fresh save.
	 */
	private Thread getSaveThread(final boolean replaceBackup, boolean generatePreview)
	{
		if(generatePreview)
			PreviewCreator.generateMiniPreview(cityKeeper);
		
		return new Thread(new Runnable()
			{
				public void run()
				{
					GameHandler.getInstance().submitCity(city);
					GameHandler.getInstance().setLastCity(cityKeeper.getFile().getPath(), city.getName(), city.getGameMode().hasInfinityMoney());
					
					cityKeeper.save();
					GameStage.this.lastAutoSaveSeconds = city.getCityInfo().playtimeSeconds;
					if(replaceBackup)
					{
						cityKeeper.removeBackupFile();
						cityKeeper.storeBackupFile();
					}
				}
			});
	}
	
	/**
	 * Invalidates all GUI caches, so no cached GUI of this stage gets reused.
	 */
	public void drop()
	{
		super.drop();
		GUICache.invalidateAllCaches();
		postProcessors.clear();
		
		unloadScripts();
	}
	
	private void closeApp()
	{
		//close confirm
		Dialog leaveDialog = new Dialog(Resources.FRAME_PEOPLE + 8, context.translate(938), context.translate(1326), gui);
		leaveDialog.addButton(Resources.ICON_CLOSE, context.translate(1858), new Runnable()
		{
			public void run()
			{
				TheoTown.runtimeFeatures.closeApp();
			}
		}, false);
		leaveDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1538)).setGolden(true);
		leaveDialog.setVisible(true);
	}

	/**
	 * Asks to save or discard only when autosave is off and a backup exists. The cancel button is
	 * added but hidden, leaving discard and the gold save button.
	 */
	private void close()
	{
		//close confirm
		if(!Settings.autoSave && cityKeeper.hasBackupFile())
		{
			final Dialog dialog = new Dialog(Resources.ICON_SAVE_AND_CLOSE, context.translate(342), context.translate(1501), gui);
			dialog.addCancelButton(0, "CANCEL").setVisible(false);
			dialog.addButton(Resources.ICON_TRASH, context.translate(1046), new Runnable()
			{
				public void run()
				{
					leaveStage(false);
				}
			}, false);
			
			new GoldButton(Resources.ICON_SAVE, context.translate(594), 
					0, 0, 0, dialog.getControlLine().getClientHeight(), dialog.getControlLine().getThirdPart())
			{
				protected void onClick()
				{
					super.onClick();
					dialog.setVisible(false);
					leaveStage(true);
				}
			};
			showDialog(dialog);
		}
		else
			leaveStage(true);
	}
	
	/**
	 * The baseline is updated before the save thread runs, so the check in updateGameTime does not
	 * fire again while the waiting stage is up. The backup is not replaced.
	 */
	private void proceedAutoSave()
	{
		Runnable onFinished = new Runnable()
		{
			@Override
			public void run() 
			{
				
			}
		};
		
		citySaved = true;
		lastAutoSaveSeconds = city.getCityInfo().playtimeSeconds;
		ScriptingEnvironment.getInstance().callMethodOnce("save");
		
		WaitingStage stage = new SaveWaitingStage(context, getSaveThread(false, false), onFinished, cityKeeper);
		stage.setOwnBackgroundCity(city);
		
		getGameStack().push(stage);
	}
	
	/**
	 * Pops this stage first. Saving runs in a waiting stage that replaces the backup and calls
	 * onSaved on finish or abort. Discarding restores the backup, disposes the city and clears it
	 * from the keeper.
	 */
	private void leaveStage(boolean save)
	{
		citySaved = true;
		getGameStack().pop();
		if(save)
		{
			Runnable onSaved = new Runnable()
			{
				public void run()
				{
					if(cityKeeper.hasBackupFile())
					{
						//restore last save
						cityKeeper.restoreBackupFile();
					}
				}
			};
			ScriptingEnvironment.getInstance().callMethodOnce("save");
			WaitingStage saveStage = new SaveWaitingStage(context, getSaveThread(true, true), onSaved, cityKeeper);
			saveStage.setAborted(onSaved);
			
			saveStage.setOwnBackgroundCity(city);
			getGameStack().push(saveStage);
		}
		else
		{
			if(cityKeeper.hasBackupFile())
				cityKeeper.restoreBackupFile();
			city.dispose();
			cityKeeper.setCity(null);
		}
	}
	
	/**
	 * With saveOnAppSwitch, the save is registered as a leave-app hook rather than run now; enter
	 * removes it on return.
	 */
	private void visitStage(Stage stage)
	{
		if(Settings.saveOnAppSwitch)
		{
			ScriptingEnvironment.getInstance().callMethodOnce("save");
			saveHook = getSaveThread(false, false);
			getGameStack().addLeaveAppHook(saveHook);
			citySaved = true;
		}
		
		getGameStack().push(stage);
	}
	
	/**
	 * Tool whose click plays a sound, logs the tile and picks a draft: a road decoration first,
	 * then the building, then the topmost road, found by scanning levels downward. A Lua click
	 * handler returning false hides the info dialog. Otherwise transition controllers, an idle
	 * game or the tile info dialog handle the click; a null dialog reverts to the default tool.
	 */
	private Tool getDefaultTool()
	{
		return new DefaultTool()
		{
			{
				registerClickListener(new ClickListener()
				{
					public void onClick(Tool tool, int x, int y, Tile tile)
					{
						DefaultIdleGame idleGame = (DefaultIdleGame) city.getComponent(20);
						SoundPlayer.getInstance().play(Resources.SOUND_CLICK, SoundType.UI);
						new TileLogger(city).log(x, y);
						
						Building building = tile.building;
						Road road = null;
						int roadLevel;
						for(roadLevel = city.getRoads().getMaxLevel(); roadLevel >= 0 && road == null; roadLevel--)
							road = tile.getRoad(roadLevel);
						
						RoadDecorationDraft roadDeco = null;
						int level = 0;
						if(road != null)
						{
							roadDeco = road.getDecoration();
							level = road.level;
						}
						
						boolean showDialog = true;				
						
						Draft draft = building != null ? building.getDraft() : null;
						if(draft == null && road != null)
							draft = road.draft;
						if(roadDeco != null)
							draft = roadDeco;
						
						if(draft != null)
							showDialog = ScriptingEnvironment.getInstance().getMethodCluster("click", draft).invoke(x, y, level);
						
						if(showDialog)
						{
							if(building != null && building.isWorking() && building.getDraft().isClickSensitive())
							{
								((DefaultManagement) city.getComponent(3)).getBuildingWorker().getController(TransitionBuildingController.class).onClick(building);
								// The draft's hiddenOnClick value decides whether the info dialog
								// still opens.
								showDialog = building.getDraft().hiddenOnClick;
							}
							else if((roadDeco != null && roadDeco.onClickTransitions != null) || (road != null && road.draft.isClickSensitive()))
							{
								((DefaultManagement) city.getComponent(3)).getRoadWorker().getController(TransitionRoadController.class).onClick(road);
								showDialog = road.draft.hiddenOnClick;
							}
							else if(building != null && building.isWorking())
							{
								IdleGame game = idleGame.getGame(building);
								if(game != null)
								{
									new IdleGameDialogBuilder(city, context, getGameStack(), game).build(gui);
									showDialog = false;
								}
							}
						}
						if(showDialog)
						{
							Dialog dialog = new TileInfoDialogBuilder(city).build(x, y, tile, gui, new Setter<CityInfo>()
								{
									public void set(CityInfo param)
									{
										visitCityInfo(param);
									}
								}, new Setter<Stage>()
								{
									public void set(Stage value)
									{
										visitStage(value);
									}
								}, context);
							
							if(dialog != null)
							{
								dialog.setVisible(false);
								showDialog(dialog);
							}
							else
								city.applyComponent(city.getDefaultTool());
						}	
					}
				});
			}
		};
	}
	
	/**
	 * Opens the city info stage on the given page, over this city.
	 */
	private void visitCityInfo(CityInfo type)
	{
		CityInfoStage stage = new CityInfoStage(city, context);
		stage.selectCityInfo(type);
		stage.setOwnBackgroundCity(city);
		visitStage(stage);
	}
	
	@Override
	public String toString()
	{
		return "GameStage";
	}
	
	private MethodCluster updateMethods;
	/**
	 * Compares against rotation modulo 4, so 3 and 7 count as the same; only a real change sets
	 * the rotation and flushes the minimap.
	 */
	private void rotateMap(int rotation)
	{
		if(city.getRotation() == rotation % 4)
			return;
		
		city.setRotation(rotation);
		minimap.flush();
	}
	
	@Override
	protected void runPostponedTasks()
	{
		// Postponed script tasks run while holding the city's monitor.
		synchronized (city)
		{
			ScriptingEnvironment.getInstance().runPostponedTasks();
		}
	}
	
	/**
	 * Whether the current single touch counts as intended; reset when all touches end.
	 */
	private boolean primaryTouchPointIsTrusted;
}
