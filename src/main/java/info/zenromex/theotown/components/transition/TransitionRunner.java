/*
 * Evaluates data-driven transitions, each a condition with then-actions and else-actions, against
 * a map rectangle. It queues the branch each transition chooses, then applies the queued actions
 * to one city later. The accept overloads reduce buildings, roads or random tiles to a rectangle
 * and level and hand them to collectTransitions, which calls checkCondition for each transition.
 * run() then replays the queue under a lock on the city through doActions and doAction. Both
 * checkCondition and doAction read numbers through evaluateValue, a left-to-right expression
 * evaluator; parseValue and applyValue send variable reads and writes to global, virtual or
 * per-city stores. The queue lists and the SELECT counters are instance state shared between
 * accept calls and emptied only by run().
 */
package info.zenromex.theotown.components.transition;

import com.badlogic.gdx.utils.IntIntMap;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultInfluence;
import info.zenromex.theotown.components.DefaultPeople;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.components.disaster.NukeDisaster;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.notification.DefaultNotificator;
import info.zenromex.theotown.components.notification.SimpleNotification;
import info.zenromex.theotown.components.notification.condition.TrueCondition;
import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.draft.NotificationDraft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.SoundDraft;
import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draft.TranslationDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.CityController;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.modifier.RoadBuilder;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Pipe;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.map.objects.Wire;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.scripting.MethodCluster;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.GUICache;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One runner is tied to one city. Entries queued by any number of accept calls pile up until run()
 * applies them, so callers accept first and call run() once afterwards.
 */
public class TransitionRunner {

	/**
	 * Captures the text between "${" and the next "}", e.g. "Pop ${res}" yields the group "res";
	 * the captured text may not itself contain "}".
	 */
	private final static Pattern STRING_INTERPOLATION_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

	private final City city;
	/**
	 * Taken from the city's translator; only the translate and language actions use it.
	 */
	private Stapel2DGameContext context;
	/**
	 * Every buildability check and map edit in conditions and actions goes through this modifier,
	 * including its shared road builder.
	 */
	private CityModifier m;
	/**
	 * Component slot 9, read by the res, res0, res1 and res2 expression names.
	 */
	private DefaultPeople people;
	/**
	 * Component slot 3, whose building survey supplies the com and ind expression names.
	 */
	private DefaultManagement management;
	/**
	 * Cleared at the start of each collectTransitions call; it gathers the non-always candidates
	 * of that one call, and at most one of them gets queued.
	 */
	private ProbabilitySelector<Transition> selector = new ProbabilitySelector<Transition>(new Random());
	/**
	 * Queue of transitions to run; entry i pairs with six ints in finalActionArgs starting at 6*i
	 * and with one int in finalActionResults.
	 */
	private List<Transition> finalTransitions = new ArrayList<Transition>();
	/**
	 * Six ints per queued entry in this order: x, y, w, h, level, and the privileged flag as 1 or
	 * 0.
	 */
	private IntList finalActionArgs = new IntList();
	/**
	 * 1 means run the then-actions and 0 means run the else-actions of the matching queued
	 * transition.
	 */
	private IntList finalActionResults = new IntList();
	/**
	 * Built lazily by getVirtualVariables and then reused for the life of this runner.
	 */
	private Map<String, Property<Long>> virtualVariables;
	/**
	 * Copied into each queued entry when it is queued, so changing it later does not affect
	 * entries already queued; expressions inside checkCondition read the current value.
	 */
	private boolean privileged = true;

	/**
	 * Keyed by the hash of a building draft id; counts buildings the SELECT condition has picked,
	 * until run() clears it after a non-empty queue.
	 */
	private IntIntMap selectedAmount = new IntIntMap(); // temporal data for the select condition
	/**
	 * Keyed like selectedAmount; counts buildings of that draft the SELECT condition has looked at
	 * so far, which drives the selection chance.
	 */
	private IntIntMap visitedAmount = new IntIntMap(); // temporal data for the select condition

	/**
	 * Written only by the feedback action, and kept until another feedback action overwrites it.
	 */
	private String lastFeedback;

	public TransitionRunner(City city) {
		this.city = city;

		// The translator is cast directly, so it must be a Stapel2DGameContext or construction
		// throws.
		context = (Stapel2DGameContext) city.getTranslator();
		m = new CityModifier(city);
		// Casts assume these component slots hold these types; a mismatch throws
		// ClassCastException in the constructor.
		people = (DefaultPeople) city.getComponent(9);
		management = (DefaultManagement) city.getComponent(3);
	}

	/**
	 * Affects only entries queued after the call; privilege unlocks final building drafts,
	 * unclamped money, diamonds, website opening, draft altering and setting the estate.
	 */
	public void setPrivileged(boolean privileged) {
		this.privileged = privileged;
	}

	/**
	 * VariableCollector fills the map from the city on first use; later calls return the same map,
	 * so virtual variables are looked up once per runner.
	 */
	private Map<String, Property<Long>> getVirtualVariables() {
		if (virtualVariables == null) {
			Map<String, Property<Long>> variables = new HashMap<String, Property<Long>>();
			new VariableCollector(city, variables).collect();
			virtualVariables = variables;
		}
		return virtualVariables;
	}

	public String getLastFeedback() {
		return lastFeedback;
	}
	

	/**
	 * Picks a uniformly random tile and checks it as a 1x1 area with level -1 and an empty event
	 * name.
	 */
	public boolean acceptRandom(List<Transition> transitions) {
		int x = Resources.RND.nextInt(city.getWidth());
		int y = Resources.RND.nextInt(city.getHeight());

		return accept(transitions, x, y, 1, 1, -1, "");
	}

	/**
	 * Uses the empty event name, so EVENT conditions match only an empty id.
	 */
	public boolean accept(List<Transition> transitions, Building building) {
		return accept(transitions, building, "");
	}

	public boolean accept(List<Transition> transitions, Building building, String event) {
		// The building's origin tile and footprint become the area, always at level 0.
		return accept(transitions, building.getX(), building.getY(), building.getWidth(), building.getHeight(), 0, event);
	}

	public boolean accept(List<Transition> transitions, Road road) {
		// A single road tile checked at the road's own level.
		return accept(transitions, road.x, road.y, 1, 1, road.level, "");
	}

	/**
	 * Returns true only when at least one then-branch was queued; queued else-branches do not
	 * count.
	 */
	public boolean accept(List<Transition> transitions, long x, long y, long w, long h, int level, String event) {
		return collectTransitions(transitions, x, y, w, h, level, event);
	}

	/**
	 * Does nothing when the queue is empty, and in that case the SELECT counters are not cleared
	 * either.
	 */
	public void run() {
		if (!finalTransitions.isEmpty()) {
			synchronized (city) {
				for (int i = 0; i < finalTransitions.size(); i++) {
					Transition transition = finalTransitions.get(i);

					// Each entry owns six consecutive ints, e.g. entry 2 reads args 12 to 17.
					int offset = 6 * i;
					int x = finalActionArgs.get(offset);
					int y = finalActionArgs.get(offset + 1);
					int w = finalActionArgs.get(offset + 2);
					int h = finalActionArgs.get(offset + 3);
					int level = finalActionArgs.get(offset + 4);
					boolean privileged = finalActionArgs.get(offset + 5) > 0;
					boolean result = finalActionResults.get(i) == 1;
					
					// The recheck passes a null event, which an EVENT condition treats as a match;
					// if the fresh outcome differs from the recorded branch, the entry is dropped
					// and neither branch runs.
					if (transition.doubleCheck) {
						boolean state = checkCondition(transition.condition, x, y, w, h, level, null);
						if (state != result) {
							continue; // skip if condition doesn't match
						}
					}
					
					// The return of doActions is ignored here; a failing action stops only the
					// rest of this entry's own list, not later entries.
					List<Transition.Action> actions = result ? transition.actions : transition.elseActions;
					doActions(actions, x, y, w, h, level, privileged);
				}
			}
			// Cleared after the loop because the loop walks the three parallel lists by index.
			finalTransitions.clear();
			finalActionArgs.clear();
			finalActionResults.clear();
			
			// clear temporal data
			selectedAmount.clear();
			visitedAmount.clear();
		}
	}

	/**
	 * Does not clear the queue, so entries from earlier accept calls remain and new ones are
	 * appended.
	 */
	private boolean collectTransitions(List<Transition> transitions, long x, long y, long w, long h, int level, String event) {
		selector.clear();

		int ctr = 0;
		for (int i = 0; i < transitions.size(); i++) {
			Transition transition = transitions.get(i);
			boolean condition = checkCondition(transition.condition, x, y, w, h, level, event);

			// A true condition with no then-actions queues nothing, even when else-actions exist.
			if (condition && !transition.actions.isEmpty()) {
				// Each always-transition rolls on its own: probability 0.3 queues it when
				// nextFloat() is at most 0.3. A failed roll does not send it to the selector.
				if (transition.always && Resources.RND.nextFloat() <= transition.probability) {
					finalTransitions.add(transition);
					finalActionArgs.add((int) x);
					finalActionArgs.add((int) y);
					finalActionArgs.add((int) w);
					finalActionArgs.add((int) h);
					finalActionArgs.add(level);
					finalActionArgs.add(privileged ? 1 : 0);
					finalActionResults.add(1);
					ctr++;
				} else if (!transition.always) {
					// Non-always candidates are only pooled here; which one is taken is decided
					// after the loop.
					selector.insert(transition, transition.probability);
				}
			} else if (!condition && !transition.elseActions.isEmpty()) {
				finalTransitions.add(transition);
				finalActionArgs.add((int) x);
				finalActionArgs.add((int) y);
				finalActionArgs.add((int) w);
				finalActionArgs.add((int) h);
				finalActionArgs.add(level);
				finalActionArgs.add(privileged ? 1 : 0);
				finalActionResults.add(0);
			}
		}

		// The probability sum is the chance that any pooled candidate fires: with 0.2 and 0.3 the
		// sum is 0.5, so one result is queued when nextFloat() is at most 0.5. A sum of 1 or more
		// always fires.
		if (selector.hasResult() && selector.getProbabilitySum() >= Resources.RND.nextFloat()) {
			finalTransitions.add(selector.getResult());
			finalActionArgs.add((int) x);
			finalActionArgs.add((int) y);
			finalActionArgs.add((int) w);
			finalActionArgs.add((int) h);
			finalActionArgs.add(level);
			finalActionArgs.add(privileged ? 1 : 0);
			finalActionResults.add(1);
			ctr++;
		}

		return ctr > 0;
	}

	/**
	 * Stops at the first action that reports false and returns false; an empty list returns true.
	 */
	public boolean doActions(List<Transition.Action> actions, int x, int y, int w, int h, int level, boolean privileged) {
		for (int i = 0; i < actions.size(); i++) {
			if (!doAction(actions.get(i), x, y, w, h, level, privileged)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A non-negative level looks only at that level. A negative level tries level 0, drops it if
	 * its draft id differs, and then falls back to level 1. A null id accepts any road draft.
	 */
	private Road resolveRoad(Tile tile, String id, int level) {
		Road road;

		if (level >= 0) {
			road = tile.getRoad(level);
		} else {
			road = tile.getRoad(0);

			if (road != null && id != null && !road.draft.id.equals(id)) {
				road = null;
			}

			if (road == null) {
				road = tile.getRoad(1);
			}
		}

		// Applies the id filter again, which covers the exact-level path and the level 1 fallback.
		if (road != null && id != null && !road.draft.id.equals(id)) {
			road = null;
		}

		return road;
	}

	/**
	 * A null condition is true. The condition's own offsets, size and level are resolved against
	 * the base values, and nested conditions use those resolved values as their base. Any
	 * exception is logged, the result keeps its value so far, and only then is it inverted.
	 */
	public boolean checkCondition(Transition.Condition condition, long baseX, long baseY, long baseW, long baseH, int baseLevel, String event) {
		if (condition == null) {
			return true;
		}

		boolean result = false;

		try {
			// x and y are offsets from the base; a zero w or h inherits the base size, e.g. w=0 on
			// a 3x2 building keeps 3.
			long x = baseX + condition.x, y = baseY + condition.y, w = condition.w != 0 ? condition.w : baseW, h = condition.h != 0 ? condition.h : baseH;
			long x2 = condition.x2, y2 = condition.y2;
			// Here x2 and y2 are only a direction vector; length is the larger of the two
			// magnitudes plus one, e.g. (3,0) gives four tiles.
			int dir = Direction.fromDifferential((int) x2, (int) y2);
			long length = Math.max(Math.abs(x2), Math.abs(y2)) + 1;
			// Integer.MIN_VALUE marks an unset level, which inherits the base level.
			int lvl = condition.level != Integer.MIN_VALUE ? condition.level : baseLevel;
			// Pairs of (dx,dy) for the eight tiles around a 1x1 area.
			int[] neighborXY = { -1, -1, 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 };
			// For larger areas the ring bordering the w by h rectangle replaces the default: w=2,
			// h=1 scans a 4 by 3 box minus the 2 inner cells, which gives 10 neighbours.
			if (w != 1 || h != 1) {
				IntList neighbors = new IntList();
				for (int _y = -1; _y <= h; _y++) {
					for (int _x = -1; _x <= w; _x++) {
						if (_x < 0 || _y < 0 || _x >= w || _y >= h) {
							neighbors.add(_x);
							neighbors.add(_y);
						}
					}
				}
				neighborXY = neighbors.toArray();
			}
			// Both bounds are shifted by z, so min 1, max 3 and z 2 accept counts from 3 to 5.
			long min = condition.min + condition.z;
			long max = condition.max + condition.z;
			Tile tile = null;

			// tile stays null outside the map, and most tile-based branches below then leave the
			// result false.
			if (city.isValid((int) x, (int) y)) {
				tile = city.getTile((int) x, (int) y);
			}

			int type = condition.type;
			if (type == Transition.CONDITION_BUILDING) {
				if (tile != null) {
					Building b = tile.building;
					// A null id accepts any building, and frame -1 accepts any frame.
					result = b != null && (condition.id == null || b.getDraftId().equals(condition.id)) && (condition.frame == -1 || b.getFrame() == condition.frame);
				}
			} else if (type == Transition.CONDITION_BUILDABLE) {
				// Dispatches on the kind of draft named by id; any other kind, or an unknown id,
				// leaves the result false.
				Draft draft = Drafts.ALL.get(condition.id);
				if (draft instanceof BuildingDraft) {
					BuildingDraft buildingDraft = (BuildingDraft) draft;
					result = m.isBuildable(buildingDraft, (int) x, (int) y);
				} else if (draft instanceof RoadDraft) {
					RoadDraft roadDraft = (RoadDraft) draft;
					RoadBuilder roadBuilder = m.getRoadBuilder();
					roadBuilder.setDraft(roadDraft);
					// Roads are tested as a line from (x,y) to the far corner of the w by h area,
					// through the shared road builder whose draft and line this overwrites.
					roadBuilder.setLine((int)x, (int)y, (int)(x + w - 1), (int)(y + h - 1));
					result = roadBuilder.isBuildable();
				} else if (draft instanceof TreeDraft) {
					TreeDraft treeDraft = (TreeDraft) draft;
					result = m.isBuildable(treeDraft, (int) x, (int) y);
				} else if (draft instanceof ZoneDraft) {
					ZoneDraft zoneDraft = (ZoneDraft) draft;
					result = m.isBuildable(zoneDraft, (int) x, (int) y);
				} else if (draft instanceof GroundDraft) {
					GroundDraft groundDraft = (GroundDraft) draft;
					result = m.isTerrainBuildable(groundDraft.isWater, (int) x, (int) y);
				} else if (draft instanceof UpgradeDraft) {
					UpgradeDraft upgradeDraft = (UpgradeDraft) draft;
					if (tile != null) {
						Building building = tile.building;
						if (building != null) {
							// An upgrade is buildable only with no pending upgrades, when the
							// building's draft lists it, and when it is not already applied.
							result = !building.hasPendingUpgrades() && building.getDraft().upgrades.contains(upgradeDraft) && !building.hasUpgrade(upgradeDraft);
						}
					}
				}
			} else if (type == Transition.CONDITION_BUILDING_NEARBY) {
				// Counts bordering tiles whose building matches; unlike the BUILDING branch, a
				// null id matches nothing here because it is compared with equals.
				int count = 0;
				for (int i = 0; i < neighborXY.length; i += 2) {
					int dx = neighborXY[i];
					int dy = neighborXY[i + 1];
					if (city.isValid((int)(x + dx), (int)(y + dy))) {
						tile = city.getTile((int) (x + dx), (int) (y + dy));
						Building b = tile.building;
						if (b != null && b.getDraftId().equals(condition.id) && (condition.frame == -1 || b.getFrame() == condition.frame)) {
							count++;
						}
					}
				}
				result = count >= condition.min + condition.z && count <= condition.max + condition.z;
			} else if (type == Transition.CONDITION_WIRE) {
				if (tile != null) {
					// Only when lvl is the unset marker are levels 0 to 3 scanned; otherwise just
					// level lvl is checked.
					int minLevel = 0, maxLevel = 4;
					if (lvl > Integer.MIN_VALUE) {
						minLevel = lvl;
						maxLevel = lvl + 1;
					}
					for (int level = minLevel; level < maxLevel && !result; level++) {
						Wire wire = tile.getWire(level);
						result = wire != null && (condition.id == null || wire.getDraft().id.equals(condition.id));
					}
				}
			} else if (type == Transition.CONDITION_ROAD) {
				if (tile != null) {
					// The default scan runs over levels -2 to 16 inclusive. A road's frame is
					// compared after dividing by 16, so frame 35 counts as 2.
					int minLevel = -2, maxLevel = 16;
					if (lvl > Integer.MIN_VALUE) {
						minLevel = maxLevel = lvl;
					}
					for (int level = minLevel; level <= maxLevel && !result; level++) {
						Road road = tile.getRoad(level);
						result |= road != null && (condition.id == null || road.draft.id.equals(condition.id)) && (condition.frame == -1 || road.getFrame()
								/ 16 == condition.frame);
					}
				}
			} else if (type == Transition.CONDITION_ROAD_DECORATION) {
				if (tile != null) {
					int minLevel = -2, maxLevel = 16;
					// Decoration and occupation narrow to one level only for a non-negative lvl,
					// so level -1 from acceptRandom scans every level, unlike the ROAD branch.
					if (lvl >= 0) {
						minLevel = maxLevel = lvl;
					}
					for (int level = minLevel; level <= maxLevel && !result; level++) {
						Road road = tile.getRoad(level);
						if (road != null) {
							RoadDecorationDraft deco = road.getDecoration();
							result |= deco != null && (condition.id == null || deco.id.equals(condition.id))
									&& (condition.frame == -1 || road.getFrame() / 16 == condition.frame);
						}
					}
				}
			} else if (type == Transition.CONDITION_ROAD_OCCUPATION) {
				if (tile != null) {
					int minLevel = -2, maxLevel = 16;
					if (lvl >= 0) {
						minLevel = maxLevel = lvl;
					}
					for (int level = minLevel; level <= maxLevel && !result; level++) {
						Road road = tile.getRoad(level);
						if (road != null) {
							AnimationDraft occupation = road.getOccupation();
							result |= occupation != null && (condition.id == null || occupation.id.equals(condition.id))
									&& (condition.frame == -1 || road.getFrame()
									/ 16 == condition.frame);
						}
					}
				}
			} else if (type == Transition.CONDITION_PIPE) {
				if (tile != null) {
					Pipe pipe = tile.pipe;
					result = pipe != null && (condition.id == null || pipe.getDraft().id.equals(condition.id));
				}
			} else if (type == Transition.CONDITION_TREE) {
				if (tile != null) {
					Tree tree = tile.tree;
					result = tree != null && (condition.id == null || tree.getDraft().id.equals(condition.id));
				}
			} else if (type == Transition.CONDITION_AND) {
				// Short-circuits at the first false inner condition; an empty list gives true.
				result = true;
				for (int i = 0; i < condition.innerConditions.size() && result; i++) {
					result = checkCondition(condition.innerConditions.get(i), x, y, w, h, lvl, event);
				}
			} else if (type == Transition.CONDITION_OR) {
				// Short-circuits at the first true inner condition; an empty list gives false.
				result = false;
				for (int i = 0; i < condition.innerConditions.size() && !result; i++) {
					result = checkCondition(condition.innerConditions.get(i), x, y, w, h, lvl, event);
				}
			} else if (type == Transition.CONDITION_TRUE) {
				result = true;
			} else if (type == Transition.CONDITION_FALSE) {
				result = false;
			} else if (type == Transition.CONDITION_COUNT) {
				int count = 0;
				// Stops once count exceeds max, since further matches cannot make the result true
				// again.
				for (int i = 0; i < condition.innerConditions.size() && count <= max; i++) {
					if (checkCondition(condition.innerConditions.get(i), x, y, w, h, lvl, event)) {
						count++;
					}
				}
				result = count >= min && count <= max;
			} else if (type == Transition.CONDITION_NEARBY) {
				int count = 0;
				// Only the first inner condition is used, tested at each neighbour as a 1x1 area.
				Transition.Condition innerCondition = condition.innerConditions.get(0);
				for (int i = 0; i < neighborXY.length && count <= max; i += 2) {
					int dx = neighborXY[i];
					int dy = neighborXY[i + 1];
					if (checkCondition(innerCondition, x + dx, y + dy, 1, 1, lvl, event)) {
						count++;
					}
				}
				result = count >= min && count <= max;
			} else if (type == Transition.CONDITION_LINE) {
				int count = 0;
				// Stops early when the remaining tiles cannot reach min, or when count already
				// meets min and cannot pass max. With length 5, min 1 and max 5, a match at i=0
				// stops the loop at i=1 with the result true.
				for (int i = 0; i < length && count + length - i >= min && (count < min || count + length - i > max); i++) {
					long myX = x + i * Direction.differenceX(dir);
					long myY = y + i * Direction.differenceY(dir);
					if (checkCondition(condition.innerConditions.get(0), myX, myY, 1, 1, lvl, event)) {
						count++;
					}
				}
				result = count >= min && count <= max;
			} else if (type == Transition.CONDITION_RECT) {
				int count = 0;
				// Visits the w by h area row by row with the same early stop as LINE; with w=3,
				// i=4 is (x+1, y+1).
				length = w * h;
				for (int i = 0; i < length && count + length - i >= min && (count < min || count + length - i > max); i++) {
					long myX = x + i % w;
					long myY = y + i / w;
					if (checkCondition(condition.innerConditions.get(0), myX, myY, 1, 1, lvl, event)) {
						count++;
					}
				}
				result = count >= min && count <= max;

			} else if (type == Transition.CONDITION_FRAME) {
				// A building matches on a frame within [min,max] when frame is -1, or on exactly
				// frame otherwise.
				if (tile != null) {
					Building b = tile.building;
					result = b != null && (condition.id == null || condition.id.equals(b.getDraftId()))
							&& ((b.getFrame() >= min && b.getFrame() <= max && condition.frame == -1) || condition.frame == b.getFrame());

					// With no building, the road found by resolveRoad is tested the same way using
					// its align value.
					if (b == null) {
						Road road = resolveRoad(tile, condition.id, lvl);
						result = road != null && ((road.getAlign() >= min && road.getAlign() <= max && condition.frame == -1) || condition.frame == road.getAlign());
					}
				}
			} else if (type == Transition.CONDITION_PERFORMANCE) {
				if (tile != null) {
					Building b = tile.building;
					if (b != null) {
						// Performance becomes a percentage, e.g. 0.756 rounds to 76. That number
						// is passed as the level argument, so "lvl" inside the code reads it.
						long value = Math.round(b.getPerformance() * 100);

						if (condition.code != null && !condition.code.isEmpty()) {
							value = evaluateValue(condition.code, x, y, w, h, (int) value, privileged);
						}

						result = (condition.id == null || condition.id.equals(b.getDraftId())) && value >= min && value <= max;
					}
				}
			} else if (type == Transition.CONDITION_LAND) {
				result = m.isLand((int) x, (int) y);
			} else if (type == Transition.CONDITION_WATER) {
				result = m.isWater((int) x, (int) y);
			} else if (type == Transition.CONDITION_ROAD_USAGE) {
				// Uses baseLevel rather than the condition's own level. Outside the map, tile is
				// null, the lookup throws, and the catch leaves the result false before inversion.
				Road road = resolveRoad(tile, condition.id, baseLevel);
				if (road != null) {
					// Traffic is scaled to percent, so a traffic amount of 0.4 is tested as 40.
					float usage = 100f * road.trafficAmount;
					result = usage >= min && usage <= max;
				}
			} else if (type == Transition.CONDITION_ZONE) {
				if (tile != null) {
					ZoneDraft zone = tile.zone;
					// A null id accepts any zone; otherwise the zone id must be equal.
					result = (condition.id == null && zone != null) || (zone != null && zone.id.equals(condition.id));
				}
			} else if (type == Transition.CONDITION_BUILDING_COUNT) {
				// An unknown or null id counts every building; an id naming a non-building draft
				// fails the cast and ends up false.
				BuildingDraft buildingDraft = (BuildingDraft) Drafts.ALL.get(condition.id);
				if (buildingDraft != null) {
					int count = city.getBuildings().getBuildingsOfDraft(buildingDraft).size();
					result = count >= min && count <= max;
				} else {
					int count = city.getBuildings().size();
					result = count >= min && count <= max;
				}
			} else if (type == Transition.CONDITION_VALUE) {
				// A non-empty code takes precedence over id as the expression.
				String code = condition.id; 
				if (condition.code != null && !condition.code.isEmpty()) {
					code = condition.code;
				}
				long value = evaluateValue(code, x, y, w, h, baseLevel, privileged);
				result = value >= min && value <= max;
			} else if (type == Transition.CONDITION_BURNING) {
				if (tile != null) {
					Building building = tile.building;
					result = building != null && building.isBurning();
				}
			} else if (type == Transition.CONDITION_UPGRADE) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						if (condition.id != null) {
							UpgradeDraft upgradeDraft = (UpgradeDraft) Drafts.ALL.get(condition.id);
							result = upgradeDraft != null && building.hasUpgrade(upgradeDraft);
						} else {
							result = !building.getUpgrades().isEmpty();
						}
					}
				}
			} else if (type == Transition.CONDITION_DATE) {
				// Day within a cycle of frame days, 360 when frame is negative. When min > max the
				// window wraps: min 350 and max 10 become 350 to 370, so day 5 becomes 365 and
				// matches while day 200 does not.
				DefaultDate date = (DefaultDate) city.getComponent(1);
				long absDay = date.getAbsoluteDay();
				int range = condition.frame >= 0 ? condition.frame : 360;
				absDay %= range;
				if (min > max) {
					max += range;
					if (absDay < min) {
						absDay += range;
					}
				}
				result = absDay >= min && absDay <= max;
			} else if (type == Transition.CONDITION_GROUND) {
				Draft draft = Drafts.ALL.get(condition.id);
				if (draft != null && draft instanceof GroundDraft && tile != null) {
					result = tile.ground.draft.equals(draft);
				}
			} else if (type == Transition.CONDITION_SANDBOX) {
				result = city.getGameMode().hasInfinityMoney();
			} else if (type == Transition.CONDITION_EVENT) {
				// A null event, as in run()'s recheck, matches any id.
				result = event == null || event.equals(condition.id);
			} else if (type == Transition.CONDITION_ROAD_COUNT) {
				RoadDraft roadDraft = (RoadDraft) Drafts.ALL.get(condition.id);
				if (roadDraft != null) {
					int count = city.getRoads().getRoadsOfDraft(roadDraft).size();
					result = count >= min && count <= max;
				} else {
					int count = city.getRoads().size();
					result = count >= min && count <= max;
				}
			} else if (type == Transition.CONDITION_MAP_SIZE) {
				// Only the map's width is compared.
				int size = city.getWidth();
				result = size >= min && size <= max;
			} else if (type == Transition.CONDITION_INFLUENCE) {
				if (condition.id != null) {
					InfluenceType influence = InfluenceType.fromTag(condition.id);
					if (influence != null) {
						// Influence becomes a percentage clamped to 0 to 100.
						float value2 = 100f * ((DefaultInfluence) city.getComponent(2)).getInfluence((int) x, (int) y, influence.ordinal());
						value2 = Math.min(Math.max(value2, 0), 100);
						result = value2 >= min && value2 <= max;
					}
				}
			} else if (type == Transition.CONDITION_RND) {
				// Uniform in [0, frame); frame must be positive, or nextInt throws and the catch
				// leaves the result false.
				int value = Resources.RND.nextInt(condition.frame);
				result = min <= value && value <= max;
			} else if (type == Transition.CONDITION_ABANDONED) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						result = building.isEmpty();
					}
				}
			} else if (type == Transition.CONDITION_RCI) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						result = building.getBuildingType().isRCI();
					}
				}
			} else if (type == Transition.CONDITION_COMPARE) {
				String leftPart = condition.id;
				String rightPart = condition.code;

				long leftValue = evaluateValue(leftPart, x, y, w, h, lvl, privileged);
				long rightValue = evaluateValue(rightPart, x, y, w, h, lvl, privileged);

				// frame indexes Transition.COMPARISON_OPS; an operator none of the branches below
				// matches leaves the result false.
				String cmpOp = Transition.COMPARISON_OPS[condition.frame];

				if (cmpOp == "<=") {
					result = leftValue <= rightValue;
				} else if (cmpOp == ">=") {
					result = leftValue >= rightValue;
				} else if (cmpOp == "<") {
					result = leftValue < rightValue;
				} else if (cmpOp == ">") {
					result = leftValue > rightValue;
				} else if (cmpOp == "=" || cmpOp == "==") {
					result = leftValue == rightValue;
				}

			} else if (type == Transition.CONDITION_VALID) {
				// True only for coordinates inside the map.
				result = tile != null;
			} else if (type == Transition.CONDITION_EDGE) {
				// True on any of the four outermost rows or columns.
				result = x == 0 || y == 0 || x == city.getWidth() - 1 || y == city.getHeight() - 1;
			} else if (type == Transition.CONDITION_SELECT) {
				// random functional chooses n from all valid choices, if
				// n >= the number of valid elements, all elements are accepted.
				if (tile != null) {
					Building building = tile.building;

					if (building != null) {
						BuildingDraft draft2 = building.getDraft();
						// frame -1 means pick one, and 0 or below picks none.
						int n = condition.frame;

						if (n == -1) {
							n = 1;
						}

						if (n > 0) {

							int total = city.getBuildings().getBuildingsOfDraft(draft2).size();
							if (total > 0) { 
								// Counters are per draft, so each building draft gets its own
								// quota within one run.
								int key = draft2.id.hashCode();

								// get the amount of already selected buildings
								int selectedAmount = this.selectedAmount.get(key, 0);
								// get the amount of visited buildings
								int visitedAmount = this.visitedAmount.get(key, 0);

								int remainingSlots = total - visitedAmount;
								int remainingSelectables = n - selectedAmount;

								// select building?
								if (selectedAmount < n && remainingSlots > 0) {
									// The chance grows as slots run out. With total 5 and n 2, the
									// first visit has p = 1/4; after three visits with none
									// picked, 2 slots remain for 2 picks and p = 1.
									float p = 1f / Math.max(remainingSlots
											- remainingSelectables + 1, 1);
									result = Resources.RND.nextFloat() < p;

									if (result) {
										this.selectedAmount.put(key, selectedAmount + 1);
									}
								}

								// Every visit is counted, picked or not, so later calls see fewer
								// remaining slots.
								this.visitedAmount.put(key, visitedAmount + 1);
							}
						}
					}
				}

			} else if (type == Transition.CONDITION_ANIMATION_FRAME) {
				if (tile != null) {
					int time = ((DefaultDate) city.getComponent(1)).getAnimationTime();
					// level selects the animation spot; negative values, including the unset
					// marker, become spot 0.
					int spot = condition.level;
					if (spot < 0) {
						spot = 0;
					}

					Building building = tile.building;

					if (building != null
							&& (condition.id == null || condition.id
									.equals(building.getDraftId()))) {
						int f = building.activeAnimationSpotFrame(time, spot);
						result = (condition.frame == -1 && min <= f && f <= max)
								|| condition.frame == f;
					}
				}
			} else if (type == Transition.CONDITION_ANIMATION_RUNNING) {
				if (tile != null) {
					int time = ((DefaultDate) city.getComponent(1)).getAnimationTime();
					int spot = condition.level;
					if (spot < 0) {
						spot = 0;
					}

					Building building = tile.building;

					if (building != null
							&& (condition.id == null || condition.id
									.equals(building.getDraftId()))) {
						// Running means a frame speed of exactly 1; paused spots have speed 0.
						result = building.getAnimationFrameSpeed(spot) == 1f;
					}
				}
			} else if (type == Transition.CONDITION_CITY_NAME) {
				// The id is interpolated first, then compared exactly with the city name.
				String name = interpolateString(condition.id, x, y, w, h, baseLevel, privileged);
				result = name.equals(city.getName());
			} else if (type == Transition.CONDITION_DISASTER) {
				// With an id, that disaster's own state is tested; without one, the whole
				// component's state is tested.
				DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
				if (catastrophe != null) {
					if (condition.id != null) {
						Disaster disaster = catastrophe.getDisaster(condition.id);
						if (disaster != null) {
							result = disaster.isActive();
						}
					} else {
						result = catastrophe.isActive();
					}
				}
			} else if (type == Transition.CONDITION_BURNABLE) {
				if (tile != null) {
					Building building = tile.building;
					result = building != null && building.getDraft().burnable;
				}
			} else if (type == Transition.CONDITION_DESTROYABLE) {
				if (tile != null) {
					Building building = tile.building;
					result = building != null && building.getDraft().destroyable;
				}
			}
		} catch (Exception e) {
			// The exception is logged and not rethrown, so a broken condition counts as false
			// before inversion.
			TheoTown.analytics.logException("Condition", e);
		}

		// invert flips every outcome, including one left false by an exception.
		return result ^ condition.invert;
	}

	/** Returning false stops execution of further actions. */
	public boolean doAction(Transition.Action action, int baseX, int baseY, int baseW, int baseH, int baseLevel, boolean privileged) {
		// A null action counts as success. Exceptions are logged, the result keeps its value so
		// far, and the final value is inverted and then may be forced true by ignoreSuccess.
		if (action == null) {
			return true;
		}

		boolean result = false;

		try {
			// Unlike conditions, x2 and y2 here become absolute end points offset from (x,y).
			long x = baseX + action.x, y = baseY + action.y, x2 = x + action.x2, y2 = y + action.y2;
			int dir = Direction.fromDifferential((int) action.x2, (int) action.y2);
			// length counts tiles along the raw offset, e.g. (0,-4) gives 5.
			int length = Math.max(Math.abs((int) action.x2), Math.abs((int) action.y2)) + 1;
			// A negative w or h inherits the base size, whereas conditions inherit on 0.
			long w = action.w >= 0 ? action.w : baseW, h = action.h >= 0 ? action.h : baseH;
			int lvl = action.level != Integer.MIN_VALUE ? action.level : baseLevel;
			Tile tile = null;

			if (city.isValid((int) x, (int) y)) {
				tile = city.getTile((int) x, (int) y);
			}

			int type = action.type;
			if (action.type == Transition.ACTION_BUILD) {
				Draft draft = Drafts.ALL.get(action.id);
				if (draft instanceof BuildingDraft) {
					BuildingDraft buildingDraft = (BuildingDraft) draft;
					// Final building drafts need privilege; z == 1 completes construction right
					// after placing the building.
					if (m.isBuildable(buildingDraft, (int) x, (int) y) && (!buildingDraft.isFinal || privileged)) {
						Building b = m.build(buildingDraft, (int) x, (int) y, action.frame);
						if (action.z == 1 && b != null) {
							m.finishBuilding(b);
						}
						result = true;
					}
				} else if (draft instanceof RoadDraft) {
					RoadDraft roadDraft = (RoadDraft) draft;
					RoadBuilder roadBuilder = m.getRoadBuilder();
					
					roadBuilder.setLine((int)x, (int)y, (int)x2, (int)y2);
					// w == 1 switches off the global road auto-join setting for this build only;
					// the old value is restored below.
					boolean prevAutoJoin = Settings.roadAutoJoin;
					if (action.w == 1) { // w for auto-join disabled
						Settings.roadAutoJoin = false;
					}
					
					
					// frame is build overlays
					if (action.frame == 1) {
						// Frame 1 builds from level 0 with inner levels 1 to lvl; other frames
						// build from lvl to lvl + z.
						roadBuilder.setLevels(0);
						for (int i = 1; i <= lvl; i++) {
							roadBuilder.setInnerLevels(i, i);
						}
					} else {
						roadBuilder.setRelativeLevelStartTarget(lvl, (int)(lvl + action.z), false);
					}
					
					roadBuilder.setDraft(roadDraft);
					
					if (roadBuilder.isBuildable()) {
						roadBuilder.build();
						result = true;
					}
					
					Settings.roadAutoJoin = prevAutoJoin;
				} else if (draft instanceof WireDraft) {
					WireDraft wireDraft = (WireDraft) draft;
					if (m.isBuildable(wireDraft, (int) x, (int) y, (int) x2, (int) y2)) {
						m.build(wireDraft, (int) x, (int) y, (int) x2, (int) y2);
						result = true;
					}
				} else if (draft instanceof PipeDraft) {
					PipeDraft pipeDraft = (PipeDraft) draft;
					if (m.isBuildable(pipeDraft, (int) x, (int) y, (int) x2, (int) y2)) {
						m.build(pipeDraft, (int) x, (int) y, (int) x2, (int) y2);
						result = true;
					}
				} else if (draft instanceof TreeDraft) {
					TreeDraft treeDraft = (TreeDraft) draft;
					if (m.isBuildable(treeDraft, (int) x, (int) y)) {
						m.build(treeDraft, (int) x, (int) y);
						result = true;
					}
				} else if (draft instanceof ZoneDraft) {
					ZoneDraft zoneDraft = (ZoneDraft) draft;
					if (m.isBuildable(zoneDraft, (int) x, (int) y)) {
						result = m.markZone(zoneDraft, (int) x, (int) y);
					}
				} else if (draft instanceof GroundDraft) {
					if (tile != null) {
						GroundDraft groundDraft = (GroundDraft) draft;
						// Terrain is converted first when possible; the ground draft is applied
						// only when the tile's water state then matches the draft, with a random
						// frame of the draft.
						if (m.isTerrainBuildable(groundDraft.isWater, (int) x, (int) y)) {
							m.buildTerrain(groundDraft.isWater, (int) x, (int) y);
						}
						if (tile.ground.isWater() == groundDraft.isWater) {
							tile.ground.setDraft(groundDraft);
							tile.ground.setFrame(Resources.RND.nextInt(groundDraft.frames.length));
							result = true;
						}
					}
				} else if (draft instanceof UpgradeDraft) {
					UpgradeDraft upgradeDraft = (UpgradeDraft) draft;
					if (tile != null) {
						Building building = tile.building;
						if (building != null && !building.hasPendingUpgrades() && building.getDraft().upgrades.contains(upgradeDraft)
								&& !building.hasUpgrade(upgradeDraft)) {
							// The upgrade is recorded with the current absolute day. This branch
							// and the road decoration branch leave result false, so without
							// ignoreSuccess the rest of the action list stops.
							building.appendUpgrade(upgradeDraft, ((DefaultDate) city.getComponent(1)).getAbsoluteDay());
						}
					}
				} else if (draft instanceof RoadDecorationDraft) {
					RoadDecorationDraft roadDecoration = (RoadDecorationDraft) draft;
					if (tile != null) {
						Road road = tile.getRoad(lvl);
						if (road != null) {
							road.setDecoration(roadDecoration);
						}
					}
				}
			} else if (type == Transition.ACTION_REMOVE) {
				if (tile != null) {
					Building building = tile.building;
					// Any tile without a building is cleared, but a building is removed only when
					// its draft allows removal here.
					if (building == null || building.getDraft().destroyableByFun) {
						m.remove((int) x, (int) y);
						result = true;
					}
				}
			} else if (type == Transition.ACTION_REMOVE_PIPE) {
				if (tile != null) {
					Pipe pipe = tile.pipe;
					if (pipe != null && (action.id == null || action.id.equals(pipe.getDraft().id))) {
						m.remove(pipe, pipe.getX(), pipe.getY());
						result = true;
					}
				}
			} else if (type == Transition.ACTION_REMOVE_ROAD_DECORATION) {
				if (tile != null) {
					int minLevel = -2, maxLevel = 16;

					if (lvl > Integer.MIN_VALUE) {
						minLevel = maxLevel = lvl;
					}

					// Stops at the first level where a decoration was removed; the occupation
					// branch below works the same way.
					for (int level = minLevel; level <= maxLevel && !result; level++) {
						Road road = tile.getRoad(level);
						if (road != null) {
							RoadDecorationDraft deco = road.getDecoration();
							if (deco != null) {
								road.setDecoration(null);
								result = true;
							}
						}
					}
				}
			} else if (type == Transition.ACTION_REMOVE_ROAD_OCCUPATION) {
				if (tile != null) {
					int minLevel = -2, maxLevel = 16;

					if (lvl > Integer.MIN_VALUE) {
						minLevel = maxLevel = lvl;
					}

					for (int level = minLevel; level <= maxLevel && !result; level++) {
						Road road = tile.getRoad(level);
						if (road != null) {
							AnimationDraft occupation = road.getOccupation();
							if (occupation != null) {
								road.setOccupation(null);
								result = true;
							}
						}
					}
				}
			} else if (type == Transition.ACTION_FRAME) {
				
				if (tile != null) {
					
					Building b = tile.building;
					if (b != null && (action.id == null || action.id.equals(b.getDraftId()))) {
						int frame = action.frame;
						// A negative frame picks a random frame of the building's draft, and a
						// non-empty code overrides both.
						if (frame < 0) {
							frame = Resources.RND.nextInt(b.getDraft().frames.length);
						}
						
						if (action.code != null && !action.code.isEmpty()) {
							frame = (int) evaluateValue(action.code, x, y, w, h, baseLevel, privileged);
						}
						b.setFrame(frame);
						result = true;
					}

					// Roads are aligned to the raw action frame even when a building was handled,
					// but only the building sets the result.
					Road road = resolveRoad(tile, action.id, lvl);
						
					if (road != null) {
						road.alignTo(action.frame);
					}
				}
			} else if (type == Transition.ACTION_PERFORMANCE) {
				if (tile != null) {
					Building b = tile.building;
					if (b != null) {
						// The code gives a percentage, so "75" sets performance 0.75.
						m.setBuildingPerformance(b, evaluateValue(action.code, x, y, w, h, baseLevel, privileged) / 100f);
						result = true;
					}
				}
			} else if (type == Transition.ACTION_BURN) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						FireDisaster fire = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
						fire.issue(building);
						result = true;
					}
				}
			} else if (type == Transition.ACTION_EXTINGUISH) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						FireDisaster fire = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
						fire.removeFire(building);
						result = true;
					}
				}
			} else if (type == Transition.ACTION_NOTIFY) {
				if (action.id != null) {
					final NotificationDraft nDraft = (NotificationDraft) Drafts.ALL.get(action.id);
					if (nDraft != null) {
						DraftLocalizer l = new DraftLocalizer(city);
						// The variable named after the notification draft id holds -1 while
						// unanswered; the OK and cancel buttons set it to 1 and 0.
						city.getTransitionVars().put(nDraft.id, -1l);
						SimpleNotification notification = new SimpleNotification(city) {

							@Override
							public List<NotificationAction> getActions() {
								List<NotificationAction> actions = super.getActions();
								
								// Question notifications get two buttons, each inserted at index
								// 0, so OK ends up first and cancel second.
								if (nDraft.question) {								
									actions.add(0, new NotificationAction(Resources.ICON_CANCEL, new Runnable() {

										@Override
										public void run() {
											TransitionRunner.this.applyValue(nDraft.id, 0l);
											close();
											if (nDraft.cancelFun != null) {
												// Follow-up transitions run at once in a new runner
												// with the same privilege and resolved area, so they
												// do not touch this runner's queue.
												TransitionRunner runner = new TransitionRunner(city);
												runner.setPrivileged(privileged);
												runner.accept(nDraft.cancelFun, x, y, w, h, lvl, "");
												runner.run();
											}
										}
									}));
									
									actions.add(0, new NotificationAction(Resources.ICON_OK, new Runnable() {

										@Override
										public void run() {
											TransitionRunner.this.applyValue(nDraft.id, 1l);
											close();
											if (nDraft.okFun != null) {
												TransitionRunner runner = new TransitionRunner(city);
												runner.setPrivileged(privileged);
												runner.accept(nDraft.okFun, x, y, w, h, lvl, "");
												runner.run();
											}
										}
									}));
								}
								
								return actions;
							}
						};
						
						// The id is derived from the draft id, so one notification draft always
						// yields the same notification id.
						notification.setId("$notify_notificationdraft_" + nDraft.id);
						notification.setIcon(nDraft.frames[0]);
						notification.setText(interpolateString(l.getText(nDraft), x, y, w, h, lvl, privileged));
						notification.setTitle(interpolateString(l.getTitle(nDraft), x, y, w, h, lvl, privileged));
						notification.setImportant(nDraft.important);
						// Questions can never be closed directly; the buttons are their only way
						// out.
						notification.setCloseable(nDraft.closeable && !nDraft.question);
						
						// Closing a closeable notification runs the cancel transitions, just like
						// the cancel button.
						if (notification.isCloseable() && nDraft.cancelFun != null) {
							notification.setOnClose(new Runnable() {
							
								@Override
								public void run() {
									TransitionRunner runner = new TransitionRunner(city);
									runner.setPrivileged(privileged);
									runner.accept(nDraft.cancelFun, x, y, w, h, lvl, "");
									runner.run();	
								}
							});
						}
						
						notification.setCondition(new TrueCondition(city));
						notification.setImmersive(nDraft.immersive);
						notification.setShowOnlyOnce(nDraft.showOnce);

						// z == 1 attaches a map location: the building on the tile if present,
						// else the tile coordinates.
						if (action.z == 1 && tile != null) {
							final Building building = tile.building;
							if (building != null) {
								notification.setLocationBuildingProvider(new Getter<Building>() {
									@Override
									public Building get() {
										return building;
									}

								});
							} else {
								final long x0 = x;
								final long y0 = y;
								notification.setLocationProvider(new Getter<float[]>() {

									@Override
									public float[] get() {
										return new float[] { x0, y0 };
									}
								});
							}
						}
						
						DefaultNotificator notificator = (DefaultNotificator) city.getComponent(4);
						notificator.showNotification(notification);
						result = true;
					}
				}
			} else if (type == Transition.ACTION_PLAY) {
				// Sound drafts give their own sound and volume; any other draft plays its click
				// sound at full volume. An unknown id throws and the action fails.
				Draft draft = Drafts.ALL.get(action.id);
				int soundId;
				float volume = 1f;
				if (draft instanceof SoundDraft) {
					SoundDraft soundDraft = (SoundDraft) draft;
					soundId = soundDraft.sound;
					volume *= soundDraft.volume;
				} else {
					soundId = draft.soundClick;
				}
				
				final float finalVolume = volume;
				DefaultSoundManager sm = (DefaultSoundManager) city.getComponent(15);
				// The start rate is fixed at 1, and the volume is the source's volume times the
				// draft volume.
				sm.playOnce(soundId, SoundType.GAME, new TileSoundSource(city, (int)x, (int)y, (int)w, (int)h) {
					@Override
					protected float getStartRate() {
						return 1f;
					}
					
					@Override
					public float getVolume() {
						return super.getVolume() * finalVolume; 
					}
				});
				result = true;
			} else if (type == Transition.ACTION_DISASTER) {
				if (action.id != null) {
					DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
					if (catastrophe != null) {
						Disaster disaster = catastrophe.getDisaster(action.id);
						// nuke has additional parameters
						if (disaster instanceof NukeDisaster) {
							NukeDisaster nukeDisaster = (NukeDisaster) disaster;
							// A positive y2 is the nuke radius and x2 == 1 makes it radioactive;
							// frame -1 aims at (x,y), any other frame at a random tile.
							if (action.y2 > 0) {
								boolean radioactive = action.x2 == 1;
								int radius = (int)action.y2;
								if (action.frame == -1) {
									result = nukeDisaster.issue((int)x, (int)y, radioactive, radius);
								} else {
									result = nukeDisaster.issue(Resources.RND.nextInt(city.getWidth()), Resources.RND.nextInt(city.getHeight()), radioactive, radius);
								}
							} else if (action.frame == -1) {
								result = nukeDisaster.issue((int)x, (int)y);	
							} else {
								result = nukeDisaster.issue();
							}
							
						} else if (disaster != null) {					
							// frame -1 aims the disaster at (x,y); any other frame lets the
							// disaster choose where.
							if (action.frame == -1) {
								result = disaster.issue((int)x, (int)y);
							} else {
								result = disaster.issue();
							}
						}
					}
				}
			} else if (type == Transition.ACTION_TOAST) {
				TheoTown.runtimeFeatures.showToast(interpolateString(action.id, x, y, w, h, lvl, privileged));
				result = true;
			} else if (type == Transition.ACTION_FIREWORK) {
				DefaultWeather weather = (DefaultWeather) city.getComponent(12);
				// The emit result is overwritten just below, so this action always reports
				// success.
				result = weather.getFirework().emit(
						(AnimationDraft) Drafts.ALL.get(action.id), 
						(int)x, (int)y, (int)action.z);
				result = true;
			} else if (type == Transition.ACTION_MONEY) {
				// Money actions do nothing in infinite-money mode and report false there.
				if (!city.getGameMode().hasInfinityMoney()) {
					DefaultBudget budget = (DefaultBudget) city.getComponent(0);
	
					long amount = action.x;
					// Without privilege the amount is clamped to [-100000, 1], e.g. 5000 becomes 1
					// and -200000 becomes -100000.
					if (!privileged) {
						amount = Math.min(Math.max(amount, -100000), 1);
					}
	
					if (amount > 0) {
						budget.earn(amount);
						// z == 0 shows the earned amount in the success overlay; spending never
						// does.
						if (action.z == 0) {
							SuccessOverlay.getInstance().addEvent(1, amount);
						}
					} else if (amount < 0) {
						budget.spend(-amount);
					}
	
					// With privilege, a non-zero y sets the estate to y: estate 300 and y 1000
					// earn 700.
					if (privileged && action.y != 0) {
						budget.earn( -budget.getEstate() + action.y);
					}
	
					result = true;
				}
			} else if (type == Transition.ACTION_STAGE) {
				long amount = action.x;
				// Diamonds move only within ±1000, with privilege, and only when TheoTown.PREMIUM
				// is false; y == 0 is passed as the second earn flag.
				if (amount <= 1000 && amount >= -1000 && privileged && !TheoTown.PREMIUM) {
					if (amount > 0) {
						GameHandler.getInstance().earnDiamonds((int) amount, action.y == 0);
					} else if (amount < 0) {
						GameHandler.getInstance().spendDiamonds((int) -amount);
					}
	
					result = true;
				}
			} else if (type == Transition.ACTION_SET) {
				if (action.id != null && !action.id.isEmpty()) {
					// The stored value is x plus the evaluated code, so x 5 and code "money" store
					// the estate plus 5.
					long value = action.x;
					if (action.code != null && !action.code.isEmpty()) {
						value += evaluateValue(action.code, x, y, w, h, baseLevel, privileged);
					}
					applyValue(action.id, value);
					result = true;
				}
			} else if (type == Transition.ACTION_ACHIEVEMENT) {
				if (action.id != null && !action.id.isEmpty()) {
					// A positive z passes true as the unlock flag, anything else passes false.
					int n = (int) action.z;

					if (n > 0) {
						TheoTown.gamesService.unlockAchievement(action.id, true); 
					} else {
						TheoTown.gamesService.unlockAchievement(action.id, false);
					}

					result = true;
				}
			} else if (type == Transition.ACTION_OVERLAY) {
				DefaultWeather weather = (DefaultWeather) city.getComponent(12);
				weather.setOverlay(action.id);
				result = true;
			} else if (type == Transition.ACTION_LINE) {
				result = true;
				
				// The single inner action runs on every tile of the line, even after a failure;
				// the result is true only if all succeed. Inner actions get the base size and
				// level, not this action's.
				for (int i = 0; i < length; i++) {
					int myX = (int) (x + i * Direction.differenceX(dir));
					int myY = (int) (y + i * Direction.differenceY(dir));
					result &= doAction(action.innerActions.get(0), myX, myY, baseW, baseH, baseLevel, privileged);
				}
			} else if (type == Transition.ACTION_RECT) {
				result = true;
				
				// Covers the w by h area row by row, e.g. w=2, i=3 is (x+1, y+1), with the same
				// all-must-succeed result.
				length = (int) (w * h);
				for (int i = 0; i < length; i++) {
					int myX = (int) (x + i % w);
					int myY = (int) (y + i / w);
					result &= doAction(action.innerActions.get(0), myX, myY, baseW, baseH, baseLevel, privileged);
				}
			} else if (type == Transition.ACTION_RND) {
				result = true;
				// Stores a value in [0, frame) under the variable named by id.
				applyValue(action.id, Resources.RND.nextInt(action.frame));
			} else if (type == Transition.ACTION_TRANSLATE) {
				TranslationDraft translation = (TranslationDraft) Drafts.ALL.get(action.id);
				
				if (translation != null && context != null) {
					// The patch is added globally and the current language is then reapplied with
					// all effective patches.
					Resources.addRuntimeLocalizationPatch(translation.translation);
					context.getTranslationManager().setLanguage(Settings.locale, Resources.getEffectiveLocalizationPatches());
					result = true;
				}
			} else if (type == Transition.ACTION_WEBSITE) {
				String url = action.id;

				// Needs privilege and a non-empty address; the address is interpolated before it
				// is opened.
				if (privileged && url != null && !url.isEmpty()) {
					result = true;

					OSUtil.openUrl(interpolateString(url, x, y, w, h, lvl, privileged));
				}

			} else if (type == Transition.ACTION_ABANDON) {
				if (tile != null) {
					Building building = tile.building;
					if (building != null) {
						// frame -1 empties the building and other frames refill it; the result
						// reports emptiness, so refilling reports false.
						building.setEmpty(action.frame == -1);
						result = building.isEmpty();
					}
				}
			} else if (type == Transition.ACTION_LANGUAGE) {
				String id = action.id;
				// The literal text "null" selects a null locale, which is also stored in Settings.
				if (id.equals("null")) {
					id = null;
				}
				Locale locale = id != null ? new Locale(id) : null;
				context.getTranslationManager().setLanguage(locale, Resources.getEffectiveLocalizationPatches());
				Settings.locale = locale;
				result = true;
			} else if (type == Transition.ACTION_LOAD_CITY) {
				String path = action.id;
				CityController controller = city.getController();
				if (controller != null) {
					// A non-zero x and a y of 0 become the two flags passed to the controller;
					// without a controller the action fails.
					controller.loadFromExternal(path, action.x != 0, action.y == 0, null);
					result = true;
				}
			} else if (type == Transition.ACTION_ANIMATION_RESUME) {
				if (tile != null) {
					int time = ((DefaultDate) city.getComponent(1)).getAnimationTime();
					int spot = action.level;
					if (spot < 0) {
						spot = 0;
					}

					Building building = tile.building;

					if (building != null
							&& (action.id == null || action.id
									.equals(building.getDraftId()))) {
						// Resume sets the spot's frame speed to 1, pause below sets it to 0; a
						// non-negative frame also sets the frame offset at the current animation
						// time.
						building.setAnimationFrameSpeed(spot, 1f, time);
						if (action.frame >= 0) {
							building.setAnimationFrameOffset(spot, action.frame,
									time);
						}
						result = true;
					}
				}
			} else if (type == Transition.ACTION_ANIMATION_PAUSE) {
				if (tile != null) {
					int time = ((DefaultDate) city.getComponent(1)).getAnimationTime();
					int spot = action.level;
					if (spot < 0) {
						spot = 0;
					}

					Building building = tile.building;

					if (building != null
							&& (action.id == null || action.id
									.equals(building.getDraftId()))) {
						building.setAnimationFrameSpeed(spot, 0f, time);
						if (action.frame >= 0) {
							building.setAnimationFrameOffset(spot, action.frame,
									time);
						}
						result = true;
					}
				}
			} else if (type == Transition.ACTION_ANALYTICS_EVENT) {
				// Both the event name and the value are interpolated before logging.
				TheoTown.analytics.logEvent("Transition Runner",
						interpolateString(action.id, x, y, w, h, baseLevel, privileged),
						interpolateString(action.code, x, y, w, h, baseLevel, privileged));
				result = true;
			} else if (type == Transition.ACTION_FEEDBACK) {
				// Read back by callers through getLastFeedback().
				lastFeedback = interpolateString(action.id, x, y, w, h, baseLevel, privileged);
				result = true;
			} else if (type == Transition.ACTION_ALTER_DRAFT) {
				if (privileged) {
					// The dotted path is grown one segment at a time until a prefix names a draft.
					// In "a.b.c.width", if "a.b" is a draft, public field c is read and then its
					// width is set.
					String[] path2 = action.id.split("[.]");
					String draftId = "";
					for (int i = 0; i < path2.length; i++) {
						if (i > 0) {
							draftId += ".";
						}
						draftId += path2[i];
						Draft draft = Drafts.ALL.get(draftId);
						if (draft != null) {
							Object target = draft;

							for (int j = i + 1; j < path2.length; j++) {
								String objName = path2[j];
								// getField finds public fields only; a missing field throws, and
								// the action fails.
								Field field = target.getClass().getField(objName);
								if (j == path2.length - 1) {
									String data = interpolateString(action.code, x, y, w, h, baseLevel, privileged);
									// The interpolated code is parsed by the field's type; fields
									// of any other type are set to null.
									if (field.getType().equals(String.class)) {
										field.set(target, data);
									} else if (field.getType().equals(int.class)) {
										field.set(target, Integer.parseInt(data));
									} else if (field.getType().equals(short.class)) {
										field.set(target, Short.parseShort(data));
									} else if (field.getType().equals(long.class)) {
										field.set(target, Long.parseLong(data));
									} else if (field.getType().equals(float.class)) {
										field.set(target, Float.parseFloat(data));
									} else if (field.getType().equals(double.class)) {
										field.set(target, Double.parseDouble(data));
									} else if (field.getType().equals(byte.class)) {
										field.set(target, Byte.parseByte(data));
									} else if (field.getType().equals(boolean.class)) {
										field.set(target, Boolean.parseBoolean(data));
									} else {
										field.set(target, null);
									}
								} else {
									target = field.get(target);
								}
							}
							// Only the first prefix that names a draft is used, and GUI caches are
							// rebuilt so the change shows.
							result = true;
							GUICache.invalidateAllCaches();
							break;
						}
					}
					
				}
			} else if (type == Transition.ACTION_CALL) {
				// The method cluster is looked up by the code name, scoped to the draft when id
				// names one.
				Draft draft = null;
				if (action.id != null) {
					draft = Drafts.get(action.id, Draft.class);
				}
				MethodCluster cluster;
				if (draft != null) {
					cluster = ScriptingEnvironment.getInstance().getMethodCluster(action.code, draft);
				} else {
					cluster = ScriptingEnvironment.getInstance().getMethodCluster(action.code);
				}
				
				// An empty cluster fails the action; otherwise it gets x, y, level and frame.
				if (!cluster.isEmpty()) {
					cluster.invoke((int) x, (int) y, lvl, action.frame);
					result = true;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			TheoTown.analytics.logException("Action", e);
		}

		// Parsed as (result ^ invert) || ignoreSuccess, so ignoreSuccess forces success even over
		// invert.
		return result ^ action.invert || action.ignoreSuccess;
	}

	/**
	 * Checks only that both "${" and "}" occur somewhere, not their order.
	 */
	public static boolean isInterpolatedString(String text) {
		return text != null && !text.isEmpty() && text.contains("${") && text.contains("}");
	}

	/**
	 * Evaluates as a 1x1 area at the map origin with level 0.
	 */
	public String interpolateString(String text, boolean privileged) {
		return interpolateString(text, 0, 0, 1, 1, 0, privileged);
	}

	/**
	 * Each ${expr} is replaced by its evaluated number, so "Pop ${res}" with 1200 residents
	 * becomes "Pop 1200". Text without both markers is returned unchanged, null included.
	 */
	public String interpolateString(String text, long x, long y, long w, long h, int level, boolean privileged) {
		if (isInterpolatedString(text)) {
			Matcher m = STRING_INTERPOLATION_PATTERN.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				m.appendReplacement(sb, "" + evaluateValue(m.group(1), x, y, w, h, level, privileged));
			}
			m.appendTail(sb);
			return sb.toString();
		}
		return text;
	}

	/**
	 * Applies operators strictly left to right with no precedence, so "2+3*4" gives (2+3)*4 = 20.
	 * '^' is bitwise XOR, so "2^3" gives 1, and division or modulo by zero throws
	 * ArithmeticException to the caller.
	 */
	private long evaluateValue(String code, long x, long y, long w, long h, int level, boolean privileged) {
		if (code == null || code.isEmpty()) {
			return 0;
		}

		long value = 0;
		char c;
		char lastOp = '+';

		StringBuilder b = new StringBuilder();
		// One extra step with a '+' sentinel flushes the last token.
		for (int i = 0; i < code.length() + 1; i++) {
			c = i < code.length() ? code.charAt(i) : '+';

			// Spaces are dropped entirely, so "1 0" reads as 10.
			if (Character.isSpaceChar(c)) {
				continue;
			}

			// Letters, digits and _ $ ! . build a token; any other character ends it and becomes
			// the operator for the next token, and characters not handled below make that next
			// token's value be ignored.
			if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '!' || c == '.') {
				b.append(c);
			} else {
				long newValue = 0;

				String cmd = b.toString();
				// Fixed names read map and city state; anything else, including numbers and
				// variables, goes to parseValue.
				switch (cmd) {
				case "x":
					newValue = x;
					break;
				case "y":
					newValue = y;
					break;
				case "res":
					newValue = people.getPeople();
					break;
				case "res0":
					newValue = people.getPeople(0);
					break;
				case "res1":
					newValue = people.getPeople(1);
					break;
				case "res2":
					newValue = people.getPeople(2);
					break;
				case "com":
					newValue = management.getBuildingSurvey().getShoppingPlaces(0, 0) + management.getBuildingSurvey().getShoppingPlaces(1, 0)
							+ management.getBuildingSurvey().getShoppingPlaces(2, 0);
					break;
				case "com0":
					newValue = management.getBuildingSurvey().getShoppingPlaces(0, 0);
					break;
				case "com1":
					newValue = management.getBuildingSurvey().getShoppingPlaces(1, 0);
					break;
				case "com2":
					newValue = management.getBuildingSurvey().getShoppingPlaces(2, 0);
					break;
				case "ind":
					newValue = management.getBuildingSurvey().getProducers(0, 0) + management.getBuildingSurvey().getProducers(1, 0)
							+ management.getBuildingSurvey().getProducers(2, 0);
					break;
				case "ind0":
					newValue = management.getBuildingSurvey().getProducers(0, 0);
					break;
				case "ind1":
					newValue = management.getBuildingSurvey().getProducers(1, 0);
					break;
				case "ind2":
					newValue = management.getBuildingSurvey().getProducers(2, 0);
					break;
				case "w":
					newValue = w;
					break;
				case "h":
					newValue = h;
					break;
				case "lvl":
					newValue = level;
					break;
				case "money":
					newValue = ((DefaultBudget) city.getComponent(0)).getEstate();
					break;
				case "income":
					newValue = ((DefaultBudget) city.getComponent(0)).getMonthlyIncome();
					break;
				case "true":
					newValue = 1;
					break;
				case "false":
					newValue = 0;
					break;
				default:
					newValue = parseValue(cmd, 0);
					break;
				}

				// The pending operator combines the running value with the token just read; the
				// first token is added to 0.
				switch (lastOp) {
				case '+':
					value += newValue;
					break;
				case '-':
					value -= newValue;
					break;
				case '*':
					value *= newValue;
					break;
				case '/':
					value /= newValue;
					break;
				case '^':
					value ^= newValue;
					break;
				case '%':
					value %= newValue;
					break;
				}

				// Remembered until the next token is complete, which is why operators apply to the
				// token after them.
				lastOp = c;
				b.setLength(0);
			}
		}

		return value;
	}

	/**
	 * Numbers are parsed first, then names starting with '!' are read globally, then virtual
	 * variables, then the city's transition variables. defValue is used only for global variables;
	 * any other unknown name gives 0.
	 */
	public long parseValue(String cmd, long defValue) {
		long value = 0;
		
		try {
			value = Long.parseLong(cmd);
		} catch (NumberFormatException e) {
			if (isGlobalVar(cmd)) {
				value = GlobalTransitionVariables.getInstance().get(cmd, defValue);
			} else {
				Property<Long> virtualVar = getVirtualVariables().get(cmd);
				if (virtualVar != null) {
					value = virtualVar.get();
				} else {
					// A name missing from the city's variables leaves the value at 0.
					Long fetchedValue = city.getTransitionVars().get(cmd);
					if (fetchedValue != null) {
						value = fetchedValue;
					}
				}
			}
		}

		return value;
	}
	
	/**
	 * Writes follow the same routing as parseValue; a name that is neither global nor virtual is
	 * stored, or created, in the city's transition variables.
	 */
	public void applyValue(String name, long value) {
		if (isGlobalVar(name)) {
			GlobalTransitionVariables.getInstance().set(name, value);
		} else {
			Property<Long> virtualVar = getVirtualVariables().get(name);
			if (virtualVar != null) {
				virtualVar.set(value);
			} else {
				city.getTransitionVars().put(name, value);
			}
		}
	}
	
	/**
	 * A leading '!' marks a global variable, e.g. "!score".
	 */
	public static boolean isGlobalVar(String name) {
		return name != null && !name.isEmpty() && name.charAt(0) == '!';
	}
}
