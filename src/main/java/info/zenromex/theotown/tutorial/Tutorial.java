/*
 * Runs a scripted tutorial over a city as an ordered list of stages. Each stage holds notification
 * text, an icon, a visibility mask and optional setUp, update and setDown runnables. build() fills
 * the list once, the first time setContext runs. setCity reads the saved stage id from the city
 * info to choose where to resume, and setGUI then sets up the current stage on the given GUI,
 * after which nextStage tears down, advances the index and sets up the next stage that the config
 * leaves switched on. Static bit flags tell other UI code what to show or highlight, while a
 * tutorial build mask and a button filter limit what the player can touch.
 */
package info.zenromex.theotown.tutorial;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.BuildMask;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.CityInfoStage;
import info.zenromex.theotown.tools.BuildingTool;
import info.zenromex.theotown.tools.PipeTool;
import info.zenromex.theotown.tools.RemoveTool;
import info.zenromex.theotown.tools.RoadTool;
import info.zenromex.theotown.tools.TwoModesTool;
import info.zenromex.theotown.tools.WireTool;
import info.zenromex.theotown.tools.ZoneTool;
import info.zenromex.theotown.ui.NotificationBar;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Tutorial {
	// Masks

	private static int nextAllocId = 1;

	/**
	 * Hands out single-bit ids 1, 2, 4 and so on by doubling nextAllocId. After 32 calls the shift
	 * has moved past bit 31 and leaves 0, so a 33rd call throws. The 24 flags below take bits 0
	 * through 23.
	 */
	private static int alloc() {
		int id = nextAllocId;
		if (id == 0)
			throw new IllegalStateException("Out of ids!");
		nextAllocId <<= 1;
		return id;
	}

	/**
	 * Static initializers run in textual order, so each flag gets the next bit: FLAG_DATE is 1,
	 * FLAG_NAME is 2, FLAG_RATING is 4, and so on. Reordering these lines changes their values.
	 * nextAllocId must stay declared above them; otherwise it is still 0 when alloc first runs,
	 * and that call throws.
	 */
	public static final int FLAG_DATE = alloc();
	public static final int FLAG_NAME = alloc();
	public static final int FLAG_RATING = alloc();
	public static final int FLAG_MONEY = alloc();
	public static final int FLAG_DIAMONDS = alloc();
	public static final int FLAG_MAP = alloc();
	public static final int FLAG_REGION = alloc();
	public static final int FLAG_RANK = alloc();
	public static final int FLAG_PRESENT = alloc();
	public static final int FLAG_REMOVE = alloc();
	public static final int FLAG_VIEW = alloc();
	public static final int FLAG_ALERT = alloc();
	public static final int FLAG_DEMAND = alloc();
	public static final int FLAG_BUILD = alloc();
	public static final int FLAG_NOTIFICATION = alloc();
	public static final int FLAG_CATASTROPHE = alloc();
	public static final int FLAG_IDLE_CASH = alloc();
	public static final int FLAG_FEATURES = alloc();
	public static final int FLAG_OFFER = alloc();
	public static final int FLAG_SPECIAL_OFFER = alloc();
	public static final int FLAG_TASK = alloc();
	public static final int FLAG_SHORT_BUILD_TIME = alloc();
	public static final int FLAG_HALF_TUNNEL_PRICE = alloc();
	public static final int FLAG_PLUGIN_STORE = alloc();

	/**
	 * With all bits set, every flag counts as visible until setStageUp replaces the mask with a
	 * stage's own showMask.
	 */
	private static int visibleMask = -1;
	/**
	 * mark adds a flag to both masks and hide removes it from both, so through those two calls a
	 * marked flag is always visible too.
	 */
	private static int markMask = 0;

	/**
	 * True if any bit of flag is set in the mask. A combined argument such as FLAG_PRESENT |
	 * FLAG_DIAMONDS passes when either of its flags is visible.
	 */
	public static boolean isVisible(int flag) {
		return (visibleMask & flag) != 0;
	}

	public static boolean isMarked(int flag) {
		return (markMask & flag) != 0;
	}

	public static void show(int flag) {
		visibleMask |= flag;
	}

	/**
	 * Marking implies showing, so the flag also goes into visibleMask.
	 */
	public static void mark(int flag) {
		visibleMask |= flag;

		markMask |= flag;
	}

	public static void hide(int flag) {
		visibleMask &= ~flag;

		markMask &= ~flag;
	}

	public static void showAll() {
		visibleMask = -1;
	}

	public static void hideAll() {
		visibleMask = 0;
		markMask = 0;
	}

	/**
	 * Only the highlights are dropped; visibility is left as it is.
	 */
	public static void removeMarks() {
		markMask = 0;
	}

	/**
	 * Tool selected by the user during a building process
	 */
	private static Tool tmpTool;

	/**
	 * Shared callback that advances one stage. It is handed to button filters and to build-mask
	 * conditions, so a click or a fulfilled tile condition can move the tutorial on.
	 */
	private Runnable runNextStage = new Runnable() {
		@Override
		public void run() {
			nextStage();
		}
	};

	/**
	 * OK action for a stage's notification bar; pressing it runs runNextStage.
	 */
	private NotificationAction runNextStageAction = new NotificationAction(Resources.ICON_OK, runNextStage,
			"cmdOk");

	/**
	 * Each addStage call copies currentIcon and currentShowMask as they are at that moment. The
	 * order of the icon and mask changes between calls therefore decides what every stage shows.
	 */
	private void build() {
		final Translator t = context;

		currentShowMask = 0;
		currentIcon = Resources.PEOPLE_MAYOR;

		// Very first stage
		addStage(
				"$start00",
				"",
				null,
				new Runnable() {
					@Override
					public void run() {
						((DefaultWeather)city.getComponent(12)).setTime(0);

						// Calling nextStage from setUp is allowed. setStageUp sees that
						// activeStage changed and returns without building a notification or
						// gadget for this stage.
						nextStage();
					}
				},
				null,
				null
		);

		// FLAG_BUILD is set just before the building stages and cleared after them, so only those
		// stages carry it in their showMask.
		currentShowMask |= FLAG_BUILD;
		// The zone is 6 tiles wide and 4 high, starting at (41,21). addZoneStage focuses on (41+3,
		// 21+2) = (44,23) and requires the drag to end at (46,24).
		addZoneStage("$build01", t.translate(1054), Arrays.asList("cmd$cat_zone00", "cmdSelectableSelect$zoneresidential"),
				41, 21, 6, 4, ZoneManager.RESIDENTIAL0);

		// Twelve ints make three segments: (47,20)-(40,20), (40,20)-(40,25) and (40,25)-(47,25).
		// Each segment becomes two sub-stages.
		addLineStage(
				"$build02",
				t.translate(1053),
				Arrays.asList("cmd$cat_road00", "cmdSelectableSelect$road00", "cmdBuild", "selectable:$road00"),
				RoadTool.class,
				IntList.asList(47, 20, 40, 20, 40, 20, 40, 25, 40, 25, 47, 25),
				TutorialBuildMask.getRoadCondition()
		);

		currentShowMask &= ~FLAG_BUILD;

		addStage(
			"$build03",
			t.translate(1052),
			new Runnable() {
				@Override
				public void run() {
					// The date runs at speed 1 while this stage waits; setDown raises it to 2.
					date.setSpeed(1);
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// Polled every frame until the first survey entry returns a building. The
					// building is kept in user_building so the next stage can focus on it.
					user_building = management.getBuildingSurvey().properties[0].getBuilding();
					// Wait until the surveyed building exists

					if (user_building != null)
						nextStage();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					date.setSpeed(2);
				}
			},
			null
		);

		// Not saveable, so the stored id stays at the previous saveable stage, and a reloaded city
		// resumes there.
		addStage(
				"$build030",
				t.translate(48),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);

						// user_building is set only by the waiting stage before this one. If the
						// config switches that stage off, user_building can still be null and no
						// focus happens.
						if (user_building != null)
							focus(user_building.getX(), user_building.getY(), 2);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		).saveable = false;

		currentIcon = Resources.PEOPLE_MINER;

		currentShowMask |= FLAG_BUILD;
		// One x,y pair, (44,48), so exactly one new building of this draft is required, because
		// addBuildingStage counts places.size()/2.
		addBuildingStage(
				"$build04",
				t.translate(1051),
				Arrays.asList("cmd$cat_energy00", "cmdSelectableSelect$solarpanels00"),
				IntList.asList(44, 48),
				(BuildingDraft) Drafts.ALL.get("$solarpanels00")
		);

		// Four ints make a single segment, from (45,46) to (45,27).
		addLineStage(
				"$build05",
				t.translate(1049),
				Arrays.asList("cmd$cat_energy00", "cmdSelectableSelect$wire00", "cmdBuild", "selectable:$wire00"),
				WireTool.class,
				IntList.asList(45, 46, 45, 27),
				new TutorialBuildMask.TileCondition() {
					@Override
					public boolean isFulfilled(Tile tile) {
						return tile.hasWire();
					}
				}
		);

		currentShowMask &= ~FLAG_BUILD;

		addStage(
		"$build06",
		t.translate(1068),
		new Runnable() {
			@Override
			public void run() {
				// Glides to (47,53), allows the 3x3 block at (44,48) and pauses the date with
				// speed 0 while the stage waits.
				focus(47, 53, 1);
				tutorialBuildMask.addTiles(44, 48, 3, 3, true);
				date.setSpeed(0);
				inCaseOfCityInfo();
			}
		},
		new Runnable() {
			@Override
			public void run() {
				BuildingSurvey s = management.getBuildingSurvey();

				// Reads the second survey entry each frame and advances once its building exists
				// and has power. This replaces the building stored by $build03.
				user_building = s.properties[1].getBuilding();
				// Wait until the surveyed building has power

				if (user_building != null && user_building.hasPower())
					nextStage();
			}
		},
		new Runnable() {
			@Override
			public void run() {
				date.setSpeed(2);
			}
		},
		null
		);

		currentIcon = Resources.PEOPLE_MAYOR;

		addStage(
				"$build07",
				t.translate(1066),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);

						if (user_building != null)
							focus(user_building.getX(), user_building.getY(), 2);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		).saveable = false;

		currentIcon = Resources.PEOPLE_MINER;

		currentShowMask |= FLAG_BUILD;
		addBuildingStage(
				"$build08",
				t.translate(1063),
				Arrays.asList("cmd$cat_water00", "cmdSelectableSelect$watertower00"),
				IntList.asList(46, 26),
				(BuildingDraft) Drafts.ALL.get("$watertower00")
		);

		currentShowMask &= ~FLAG_BUILD;

		addStage(
				"$build09",
				t.translate(1061),
				new Runnable() {
					@Override
					public void run() {
						date.setSpeed(1);

						GameHandler h = GameHandler.getInstance();
						// Stores the current diamond count, as a float, so setDown can compare
						// against it.
						user_x = h.getDiamonds();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// Advances when no building is stored or the stored one is no longer in
						// construction.
						if (user_building == null || !user_building.inConstruction())
							nextStage();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						GameHandler h = GameHandler.getInstance();

						// Gives back diamonds spent during this stage. For example, 100 stored and
						// 80 now gives dif 20, which is earned back. If the count rose, dif is 0
						// or less and nothing happens.
						int dif = Math.round(user_x) - h.getDiamonds();
						if (dif > 0)
							h.earnDiamonds(dif, true);
					}
				},
				null
		).saveable = false;

		currentShowMask |= FLAG_BUILD;

		// Two segments: (41,23)-(50,23) and (46,20)-(46,54). Any tile that carries a pipe
		// satisfies the mask condition.
		addLineStage(
				"$build10",
				t.translate(1085),
				Arrays.asList("cmd$cat_water00", "cmdSelectableSelect$pipe00", "cmdBuild", "selectable:$pipe00"),
				PipeTool.class,
				IntList.asList(41, 23, 50, 23, 46, 20, 46, 54),
				new TutorialBuildMask.TileCondition() {
					@Override
					public boolean isFulfilled(Tile tile) {
						return tile.pipe != null;
					}
				}
		);

		currentShowMask &= ~FLAG_BUILD;
		currentIcon = Resources.PEOPLE_MAYOR;

		addStage(
				"$build11",
				t.translate(1084),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		);

		currentIcon = Resources.PEOPLE_OFFICEWORKER;

		addStage(
				"$build110",
				t.translate(994),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		);

		currentIcon = Resources.PEOPLE_MAYOR;
		currentShowMask |= FLAG_DEMAND;

		addStage(
				"$build12",
				t.translate(1083),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						// This stage has no update runnable and no actions, so it ends only
						// through the runNextStage callback handed to the filter for this button.
						filter.addButton("cmdRCI", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				null,
				null,
				null
		);

		currentIcon = Resources.PEOPLE_MANAGER;

		addStage(
				"$build13",
				t.translate(1082),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		).saveable = false;

		addStage(
				"$build14",
				t.translate(1080),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		).saveable = false;

		addStage(
				"$build15",
				t.translate(1079),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdClose", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				null,
				new Runnable() {
					@Override
					public void run() {
						gui.setFilter(null);
					}
				},
				null
		).saveable = false;

		currentIcon = Resources.PEOPLE_MAYOR;
		currentShowMask |= FLAG_BUILD;

		addZoneStage("$build16", t.translate(1077), Arrays.asList("cmd$cat_zone00", "cmdSelectableSelect$zonecommercial"),
				48, 21, 4, 4, ZoneManager.COMMERCIAL0);

		// Clearing FLAG_BUILD and setting it again straight after leaves currentShowMask
		// unchanged, so $build17 carries FLAG_BUILD just like $build16.
		currentShowMask &= ~FLAG_BUILD;
		currentShowMask |= FLAG_BUILD;

		addZoneStage("$build17", t.translate(1092), Arrays.asList("cmd$cat_zone00", "cmdSelectableSelect$zoneindustrial"),
				48, 48, 4, 4, ZoneManager.INDUSTRIAL0);

		currentShowMask &= ~FLAG_BUILD;

		// FLAG_MAP and FLAG_NAME are never cleared later, so every stage from here on includes
		// them, as it does FLAG_DEMAND, set earlier.
		currentShowMask |= FLAG_MAP;
		currentShowMask |= FLAG_NAME;

		currentIcon = Resources.PEOPLE_MAYOR;
		currentShowMask |= FLAG_BUILD;
		// Three x,y pairs, at (48,17), (48,18) and (48,19), so three new buildings of this draft
		// are required.
		addBuildingStage(
				"$build32",
				t.translate(1257),
				Arrays.asList("cmd$cat_park00", "cmdSelectableSelect$park01"),
				IntList.asList(48, 17, 48, 18, 48, 19),
				(BuildingDraft) Drafts.ALL.get("$park01")
		);

		currentShowMask |= FLAG_REMOVE;
		// Allows only tile (48,17), one of the tiles just built on. Its condition holds once that
		// tile has no building.
		addRemoveStage(
				"$build33",
				t.translate(1256),
				Arrays.asList("cmdRemoveCollector", "cmdSelectableSelect$Remove$All"),
				IntList.asList(48, 17),
				RemoveTool.class,
				new TutorialBuildMask.TileCondition() {
					@Override
					public boolean isFulfilled(Tile tile) {
						return tile.building == null;
					}
				}
		);

		currentShowMask |= FLAG_RANK;
		addStage(
				"$build34",
				t.translate(1255),
				new Runnable() {
					@Override
					public void run() {
						// FLAG_RANK is already in this stage's showMask; mark adds the highlight,
						// which setStageDown drops again through removeMarks.
						mark(FLAG_RANK);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdRank", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				null,
				null,
				null
		);
		addStage(
				"$build35",
				t.translate(1253),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdClose", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				null,
				null,
				null
		);

		currentIcon = Resources.PEOPLE_FIREFIGHTER0;
		currentShowMask |= FLAG_ALERT;
		addStage(
				"$build36",
				t.translate(1250),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdAlertCollector", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				null,
				null,
				null
		);

		currentIcon = Resources.PEOPLE_MAYOR;
		currentShowMask |= FLAG_VIEW;
		addStage(
				"$build37",
				t.translate(1249),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdViewMarkerCollector", true, runNextStage);
						filter.addButton("cmdAlertCollector", false);
						gui.setFilter(filter);
					}
				},
				null,
				new Runnable() {
					@Override
					public void run() {
						// Restores the city's default tool when leaving the stage.
						city.applyComponent(city.getDefaultTool());
					}
				},
				null
		);

		currentShowMask |= FLAG_PRESENT | FLAG_DIAMONDS;
		addStage(
				"$present00",
				t.translate(501),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdViewMarkerCollector", false);
						filter.addButton("cmdAlertCollector", false);
						filter.addButton("cmdPresent", true, runNextStage);
						gui.setFilter(filter);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// When no reward is due, the stage skips itself on its first update, so
						// the present button is asked for only when a reward is available.
						if (!GameHandler.getInstance().isTimeForReward())
							runNextStage.run();
					}
				},
				null,
				null
		);

		addStage(
				"$present01",
				t.translate(498),
				new Runnable() {
					@Override
					public void run() {
						// Sets a filter only when a CityInfoStage is on top; otherwise the stage
						// leaves the filter empty.
						inCaseOfCityInfo();
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		);

		addStage(
				"$end00",
				t.translate(1000),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		);

		addStage(
				"$end01",
				t.translate(998),
				new Runnable() {
					@Override
					public void run() {
						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.addButton("cmdOk");
						gui.setFilter(filter);

						// Pauses the date only if it is still at speed 2; any other speed the
						// player chose is left alone.
						if (date.getSpeed() == 2)
							date.setSpeed(0);
					}
				},
				null,
				null,
				Collections.singletonList(runNextStageAction)
		);
	}

	/**
	 * Acts only when a CityInfoStage is on top of the game stack. It then replaces the filter that
	 * setUp just built with one allowing the given ids plus close and OK. Every caller passes no
	 * ids, so only close and OK remain.
	 */
	private void inCaseOfCityInfo(String... allow) {
		if (gameStack.peek() instanceof CityInfoStage) {
			TutorialButtonFilter filter = new TutorialButtonFilter();

			for (int i = 0; i < allow.length; i++)
				filter.addButton(allow[i]);
			filter.addButton("cmdClose");
			filter.addButton("cmdOk");
			gui.setFilter(filter);
		}
	}

	/**
	 * Filled once by build. currentStage indexes this list and may equal stages.size(), which
	 * means no stage is left.
	 */
	private List<Stage> stages = new ArrayList<Stage>();
	private int currentStage = 0;
	/**
	 * Null whenever no stage is set up. setStageDown uses it as the guard that stops a second
	 * teardown.
	 */
	private Stage activeStage;

	private boolean active;

	private NotificationBar notificationBar;
	// Context
	private GameStack gameStack;
	private Stapel2DGameContext context;
	private Gadget gadget;
	private City city;
	private DefaultDate date;
	private DefaultPeople people;
	private DefaultManagement management;
	private Master gui;
	private Gadget parent;
	// User data
	private float user_x;
	private float user_y;
	private float user_z;
	/**
	 * Set by stages that wait for a surveyed building and read by the stages that focus on it
	 * afterwards.
	 */
	private Building user_building;
	@SuppressWarnings("unused")
	private long user_time;

	/**
	 * originalBuildMask is applied again on every teardown; tutorialBuildMask takes its place
	 * while a stage runs.
	 */
	private BuildMask originalBuildMask;
	private TutorialBuildMask tutorialBuildMask;

	/**
	 * currentShowMask and currentIcon only matter while build() runs, since addStage copies them
	 * into each Stage.
	 */
	private int currentShowMask;
	private int currentIcon;

	@SuppressWarnings("unused")
	private long lastStageChange;

	private long focusStartMS;
	private float focusX;
	private float focusY;
	private float focusCurX;
	private float focusCurY;
	private float focusScale;
	private boolean focusActive = false;

	/**
	 * Starts a camera glide from the current view toward (x, y) at the given scale; updateFocus
	 * does the moving.
	 */
	private void focus(float x, float y, float scale) {
		focusX = x;
		focusY = y;
		focusCurX = city.getViewX();
		focusCurY = city.getViewY();
		focusScale = scale;
		focusActive = true;
		focusStartMS = TimeUtils.millis();
	}

	private void updateFocus() {
		if (focusActive) {
			// Elapsed time only decides when the glide stops, after 3000 ms. p is then fixed at
			// 0.05, so each update moves 5% of the remaining distance: from 0 toward 100 that
			// gives 5, then 9.75, then 14.26.
			float p = (TimeUtils.millis() - focusStartMS) / 3000f;
			if (p >= 1) {
				focusActive = false;
			} else {
				p = 0.05f;

				focusCurX += p * (focusX - focusCurX);
				focusCurY += p * (focusY - focusCurY);

				city.focus(focusCurX, focusCurY, focusScale);
			}
		}
	}

	private static Tutorial instance;

	public boolean isActive() {
		return active;
	}

	/**
	 * Does nothing unless active. Because active is cleared before setStageUp, the finishing
	 * branch runs without logging completion, and it clears the saved stage id.
	 */
	public void skip() {
		if (active) {
			// Remove any future notifications
			TheoTown.notifications.remove("tutorial reminder");

			// Logs the id of the stage in progress, or its index when no stage is set up.
			TheoTown.analytics.logEvent("Tutorial", "Skip", activeStage != null ? activeStage.id : "??? (" + currentStage
					+ ")");

			setStageDown();
			active = false; // Important! Also prevents setStageUp() from restarting the stage
			setStageUp();
		}
	}

	/**
	 * Returns at once when no stage is set up, which lets setStageUp call it first every time.
	 * Otherwise it restores the city's build mask, frees the bar, runs setDown, drops the gadget
	 * and resets visibility and the filter.
	 */
	private void setStageDown() {
		if (activeStage != null) {
			// Clean up
			city.applyComponent(originalBuildMask);

			if (notificationBar != null) {
				notificationBar.free();
				notificationBar = null;
			}

			if (activeStage.setDown != null)
				activeStage.setDown.run();

			activeStage = null;

			// Organize GUI
			parent.removeChild(gadget);
			gadget.free();

			// Visibilities
			showAll();
			removeMarks();

			gui.setFilter(null);
		}

	}

	/**
	 * Tears down first, then skips stages that the config switches off. If a stage remains and the
	 * tutorial is active, that stage is set up; otherwise the tutorial finishes and all references
	 * are cleared.
	 */
	private void setStageUp() {
		setStageDown();

		// Find next stage
		while (currentStage < stages.size() && !stages.get(currentStage).isActive())
			currentStage++;

		if (currentStage < stages.size() && active) {
			// Registers the reminder under the same key on every stage change. The config value is
			// multiplied by 60,000, so 30 becomes 1,800,000.
			TheoTown.notifications.add(
					"tutorial reminder",
					context.translate(946),
					context.translate(1786),
					Resources.CONFIG.optJSONObject("notification").optInt("tutorial reminder") * 60 * 1000,
					10L * 1000 * 60 * 60,
					5
			);

			// Setup new stage
			tutorialBuildMask.clear();
			// The mask is cleared first so tiles from the previous stage never carry over; setUp
			// then adds this stage's tiles.
			city.applyComponent(tutorialBuildMask);

			activeStage = stages.get(currentStage);
			// Only saveable stages are written to the city info, so a reloaded city resumes at the
			// last of them.
			if (activeStage.saveable)
				city.getCityInfo().tutorialStage = activeStage.id;
			// Replaces the static visibility with the flags captured when the stage was added.
			visibleMask = activeStage.showMask;
			lastStageChange = TimeUtils.millis();

			focusActive = false;

			gui.setFilter(null);

			if (activeStage.setUp != null) {
				// Kept in a local variable so the log names this stage even if setUp has moved on.
				Stage stage = activeStage;
				activeStage.setUp.run();

				TheoTown.analytics.logEvent("Tutorial", "Stage", stage.id);

				// setUp may already have moved on to another stage, which built its own UI
				if (activeStage != stage)
					return;
			}

			buildNotification();

			// A zero-sized gadget that draws nothing. It exists only to receive onUpdate calls,
			// which drive the camera glide and the stage's update runnable.
			gadget = new Gadget(0, 0, 0, 0, parent) {
				@Override
				protected void onUpdate() {
					updateFocus();

					if (activeStage != null && activeStage.update != null)
						activeStage.update.run();
				}

				@Override
				public void draw(int x, int y) {
				}
			};

		} else {
			// Not logged after skip, because skip clears active first.
			if (active)
				TheoTown.analytics.logEvent("Tutorial", "Completed", "");

			TheoTown.notifications.remove("tutorial reminder");

			// Clean up
			active = false;
			// city can be null here when no city was ever set.
			if (city != null) {
				city.getCityInfo().tutorialStage = null;
			}

			city = null;
			gui = null;
			parent = null;
			activeStage = null;

			gameStack = null;
			context = null;
		}
	}

	/**
	 * No bar is built for a stage whose text is null; an empty string such as the one for $start00
	 * would still build one.
	 */
	private void buildNotification() {
		if (activeStage.text != null) {
			notificationBar = new NotificationBar(parent);
			notificationBar.setIcon(activeStage.icon);
			notificationBar.setText(activeStage.text);
			notificationBar.setActions(activeStage.actions);
			notificationBar.build();
		}
	}

	/**
	 * active follows whether the city info holds a saved stage id. The id is searched for in
	 * stages, so setContext must have built them already. An id missing from the list leaves
	 * currentStage at stages.size(), and the next setStageUp then finishes the tutorial.
	 */
	public void setCity(City city) {
		active = city.getCityInfo().tutorialStage != null;

		if (active) {
			this.city = city;
			date = (DefaultDate) city.getComponent(1);
			people = (DefaultPeople) city.getComponent(9);
			management = (DefaultManagement) city.getComponent(3);
			// The city's current build mask is kept so setStageDown can put it back.
			originalBuildMask = (BuildMask) city.getComponent(14);

			if (tutorialBuildMask == null) {
				// Create mask on first use
				tutorialBuildMask = new TutorialBuildMask();
			}

			currentStage = stages.size();
			for (int i = 0; i < stages.size(); i++) {
				if (stages.get(i).id.equals(city.getCityInfo().tutorialStage)) {
					currentStage = i;
					break;
				}
			}

			if (currentStage == 0)
				TheoTown.analytics.logEvent("Tutorial", "Begin", "");
		}
	}

	/**
	 * Builds the stages on the first call only; later calls just replace the context and the game
	 * stack.
	 */
	public void setContext(Stapel2DGameContext context, GameStack gameStack) {
		this.context = context;
		this.gameStack = gameStack;
		if (stages.isEmpty())
			build();
	}

	/**
	 * Acts only if the GUI or parent changed and the tutorial is active. The current stage is then
	 * torn down and set up again on the new GUI. While inactive, the fields are not updated at
	 * all.
	 */
	public void setGUI(Master gui, Gadget parent) {
		if (gui != this.gui || parent != this.parent) {
			if (active) {
				setStageDown();

				this.gui = gui;
				this.parent = parent;

				setStageUp();
			}
		}
	}

	/**
	 * Ready to move to next stage.
	 */
	private void nextStage() {
		// setStageUp calls setStageDown again, which returns at once because activeStage is
		// already null.
		setStageDown();
		currentStage++;
		setStageUp();
	}

	/**
	 * Creates the single shared instance on the first call and returns the same one afterwards.
	 */
	public static Tutorial getInstance() {
		if (instance == null)
			instance = new Tutorial();

		return instance;
	}

	// Techniques

	private void addZoneStage(String id, String text, final List<String> buttonIds,
							  final int x, final int y, final int w, final int h, final ZoneDraft zoneDraft) {
		// Adds three stages: pick the zone tool, click the start tile (x, y), then drag to the
		// opposite corner (x+w-1, y+h-1). Only the first stage is saveable, so a reload restarts
		// at tool selection. Automatic road building for zones is off during each stage and
		// switched back on in each setDown.
		addStage(
				id,
				text,
				new Runnable() {
					@Override
					public void run() {
						focus(x + w / 2, y + h / 2, 1);

						Settings.autoRoadForZones = false;
						date.setSpeed(2);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						for (int i = 0; i < buttonIds.size(); i++)
							filter.addButton(buttonIds.get(i));
						filter.addButton("cmdBuild");
						filter.addButton("selectable:" + zoneDraft.id);
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// Component 13 is read as the current tool. Once it is a ZoneTool, it is
						// remembered in tmpTool for the two sub-stages.
						if (city.getComponent(13) instanceof ZoneTool) {
							tmpTool = (Tool) city.getComponent(13);

							nextStage();
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Settings.autoRoadForZones = true;
					}
				},
				null
		);

		addStage(
				id + "_0",
				text,
				new Runnable() {
					@Override
					public void run() {
						// Only the start tile is allowed in this step.
						tutorialBuildMask.addTile(x, y);

						Settings.autoRoadForZones = false;
						date.setSpeed(2);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.removeButton("cmdCloseTool");
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Tool tool = (Tool) city.getComponent(13);

						// If the player switched to another tool, tmpTool is applied again on this
						// update.
						if (tool == tmpTool) {
							// Wait until the tool switches its mode
							ZoneTool zoneTool = (ZoneTool) tmpTool;

							if (zoneTool.getMode() == 1)
								nextStage();
						} else
							city.applyComponent(tmpTool);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Settings.autoRoadForZones = true;
					}
				},
				null
		).saveable = false;

		addStage(
				id + "_1",
				text,
				new Runnable() {
					@Override
					public void run() {
						// The whole rectangle is added with false, and the far corner again on its
						// own. The zone condition set on the mask is what calls runNextStage;
						// update here only keeps the tool selected.
						tutorialBuildMask.addTiles(x, y, w, h, false);
						tutorialBuildMask.addTile(x + w - 1, y + h - 1);
						tutorialBuildMask.setCondition(TutorialBuildMask.getZoneCondition(zoneDraft), runNextStage);

						Settings.autoRoadForZones = false;
						date.setSpeed(2);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.removeButton("cmdCloseTool");
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Tool tool = (Tool) city.getComponent(13);

						if (tool != tmpTool)
							city.applyComponent(tmpTool);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						Settings.autoRoadForZones = true;
						// This is the last zone step, so the default tool comes back.
						city.applyComponent(city.getDefaultTool());
					}
				},
				null
		).saveable = false;
	}

	/**
	 * Two stages: pick a tool whose class is exactly toolType, where a subclass does not match,
	 * then work on the listed tiles until the condition calls runNextStage. places holds x,y
	 * pairs, and the first pair is the focus point.
	 */
	private void addRemoveStage(String id, String text, final List<String> buttonIds, final IntList places,
								final Class<? extends Tool> toolType, final TutorialBuildMask.TileCondition condition) {
		addStage(
			id,
			text,
			new Runnable() {
				@Override
				public void run() {
					focus(places.get(0), places.get(1), 2);

					TutorialButtonFilter filter = new TutorialButtonFilter();
					for (int i = 0; i < buttonIds.size(); i++)
						filter.addButton(buttonIds.get(i));
					gui.setFilter(filter);

					inCaseOfCityInfo();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// Select tool

					tmpTool = (Tool) city.getComponent(13);
					if (tmpTool.getClass().equals(toolType))
						nextStage();
				}
			},
			null,
			null
		);

		addStage(
				id + "_0",
				text,
				new Runnable() {
					@Override
					public void run() {
						// Steps by two over x,y pairs, so places must have an even length.
						for (int i = 0; i < places.size(); i += 2)
							tutorialBuildMask.addTile(places.get(i), places.get(i + 1));

						tutorialBuildMask.setCondition(condition, runNextStage);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.removeButton("cmdCloseTool");
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						if (city.getComponent(13) != tmpTool)
							city.applyComponent(tmpTool);
					}
				},
				new Runnable() {
					@Override
					public void run() {
						city.applyComponent(city.getDefaultTool());
					}
				},
				null
		).saveable = false;
	}


	private void addBuildingStage(String id, String text, final List<String> buttonIds, final IntList places,
								  final BuildingDraft buildingDraft) {
		// A one-element array lets the runnables of both stages share and update the baseline
		// count.
		final int[] buildingCount = new int[1];

		addStage(
			id,
			text,
			new Runnable() {
				@Override
				public void run() {
					// Moves the camera at once with city.focus, not with the gliding focus, to the
					// draft's centre. For example, a draft 3 wide at x 44 centres on x 45.
					city.focus(places.get(0) + buildingDraft.width / 2, places.get(1) + buildingDraft.height / 2, 1);

					TutorialButtonFilter filter = new TutorialButtonFilter();
					for (int i = 0; i < buttonIds.size(); i++)
						filter.addButton(buttonIds.get(i));
					filter.addButton("cmdBuild");
					filter.addButton("selectable:" + buildingDraft.id);
					gui.setFilter(filter);

					inCaseOfCityInfo();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					tmpTool = (Tool) city.getComponent(13);
					// Any BuildingTool passes here; this check does not look at the draft.
					if (tmpTool instanceof BuildingTool)
						nextStage();
				}
			},
			null,
			null
		);

		addStage(
			id + "_0",
			text,
			new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < places.size(); i += 2)
						tutorialBuildMask.addTiles(places.get(i), places.get(i + 1), buildingDraft.width, buildingDraft.height);

					TutorialButtonFilter filter = new TutorialButtonFilter();
					filter.addButton("cmdPrev", false);
					filter.addButton("cmdNext", false);
					filter.addButton("cmdBuildTool", false);
					filter.removeButton("cmdCloseTool");
					gui.setFilter(filter);

					// Counts the buildings of this draft that already exist when the placing step
					// starts, so earlier copies do not count.
					buildingCount[0] = city.getBuildings().getBuildingsOfDraft(buildingDraft).size();

					inCaseOfCityInfo();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// Keep the tool selected

					if (city.getComponent(13) != tmpTool)
						city.applyComponent(tmpTool);

					// Needs one new building per x,y pair; with three pairs, the count must be at
					// least three above the baseline.
					if (city.getBuildings().getBuildingsOfDraft(buildingDraft).size() - buildingCount[0] >= places.size() / 2) {
						city.applyComponent(city.getDefaultTool());
						nextStage();
					}
				}
			},
			new Runnable() {
				@Override
				public void run() {
					city.applyComponent(city.getDefaultTool());
				}
			},
			null
		).saveable = false;
	}


	/**
	 * Adds a tool-selection stage, then two stages per segment. polyline holds x1,y1,x2,y2 groups:
	 * the first point is the tile to click and the second is where the drag must end.
	 */
	private void addLineStage(String id, String text, final List<String> buttonIds,
							  final Class<? extends TwoModesTool> targetToolType, final IntList polyline,
							  final TutorialBuildMask.TileCondition secondCondition) {
		addStage(
			id,
			text,
			new Runnable() {
				@Override
				public void run() {
					TutorialButtonFilter filter = new TutorialButtonFilter();
					for (int i = 0; i < buttonIds.size(); i++)
						filter.addButton(buttonIds.get(i));
					gui.setFilter(filter);

					inCaseOfCityInfo();
				}
			},
			new Runnable() {
				@Override
				public void run() {
					// Select tool
					tmpTool = (Tool) city.getComponent(13);
					// Exact class match, so a subclass of targetToolType does not count.
					if (tmpTool.getClass().equals(targetToolType))
						nextStage();
				}
			},
			null,
			null
		);

		// For every line (4 integers means one line)
		for (int i = 0; i < polyline.size(); i += 4) {
			// A final copy of the offset for the runnables; it also forms stage ids such as
			// id_0_0_ and id_0_1.
			final int index = i;

			// First part
			addStage(
				id + "_" + i + "_0" + "_",
				text,
				new Runnable() {
					@Override
					public void run() {
						tutorialBuildMask.addTile(polyline.get(index), polyline.get(index + 1));

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.removeButton("cmdCloseTool");
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// A different current tool is swapped back for tmpTool. Otherwise the
						// stage waits for the tool's mode to reach 1.
						if (city.getComponent(13) != tmpTool)
							city.applyComponent(tmpTool);
						else {
							TwoModesTool tool = (TwoModesTool) tmpTool;

							if (tool.getMode() == 1) {
								// Wait until the first point is defined
								nextStage();
							}
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						city.applyComponent(city.getDefaultTool());
					}
				},
				null
			).saveable = false;

			// Second part
			addStage(
				id + "_" + i + "_1",
				text,
				new Runnable() {
					@Override
					public void run() {
						// Mask by rectangle
						int x = polyline.get(index);
						int y = polyline.get(index + 1);
						int x2 = polyline.get(index + 2);
						int y2 = polyline.get(index + 3);
						// Bounding box of the segment. (47,20)-(40,20) gives minX 40, width 8 and
						// height 1, and the end tile (40,20) is then added on its own.
						int minX = Math.min(x, x2);
						int minY = Math.min(y, y2);
						int maxX = Math.max(x, x2);
						int maxY = Math.max(y, y2);

						tutorialBuildMask.addTiles(minX, minY, maxX - minX + 1, maxY - minY + 1, false);
						tutorialBuildMask.addTile(x2, y2);
						tutorialBuildMask.setCondition(secondCondition, runNextStage);

						TutorialButtonFilter filter = new TutorialButtonFilter();
						filter.removeButton("cmdCloseTool");
						gui.setFilter(filter);

						inCaseOfCityInfo();
					}
				},
				new Runnable() {
					@Override
					public void run() {
						if (city.getComponent(13) != tmpTool) {
							city.applyComponent(tmpTool);
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						// With 12 ints, index 8 gives 12 >= 12, so the default tool is applied
						// only after the last segment; for earlier segments nothing is done here.
						if (index + 4 >= polyline.size()) {
							// Last line element, clean up
							city.applyComponent(city.getDefaultTool());
						}
					}
				},
				null
			).saveable = false;
		}
	}

	/**
	 * Builds a stage with text and actions only. With no update and no filter callback, it moves
	 * on only through one of its actions.
	 */
	private Stage addStage(final String id, final String text, final List<NotificationAction> actions) {
		return addStage(id, text, null, null, null, actions);
	}

	/**
	 * Copies currentIcon and currentShowMask at call time and appends the stage, so the list order
	 * is the play order.
	 */
	private Stage addStage(final String id, final String text, final Runnable setUp, final Runnable update,
						   final Runnable setDown, final List<NotificationAction> actions) {
		Stage stage = new Stage();
		stage.id = id;
		stage.icon = currentIcon;
		stage.text = text;
		stage.setUp = setUp;
		stage.update = update;
		stage.setDown = setDown;
		stage.actions = actions;
		stage.showMask = currentShowMask;

		stages.add(stage);

		return stage;
	}

	/**
	 * Plain holder for one step. A stage with saveable false never has its id written to the city
	 * info.
	 */
	private class Stage {
		String id;
		int icon;
		String text;
		Runnable setUp;
		Runnable update;
		Runnable setDown;
		List<NotificationAction> actions;
		int showMask;
		boolean saveable = true;

		/**
		 * Reads tutorial.stages.<id>.active from the config, defaulting to true. Any
		 * JSONException, such as a missing tutorial, stages or id object, also counts as active.
		 */
		boolean isActive() {
			try {
				return Resources.CONFIG.getJSONObject("tutorial").getJSONObject("stages").getJSONObject(id).optBoolean("active", true);
			} catch (JSONException e) {
				return true;
			}
		}
	}
}
