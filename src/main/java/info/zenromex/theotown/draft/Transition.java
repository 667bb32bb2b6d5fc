/*
 * Stores one rule as data: a Condition, two action lists (actions and elseActions), a probability
 * and two flags. Condition and action kinds are int codes that class initialization obtains by
 * registering tag strings with two separate TaggedIntEnum registries. Condition and Action nest
 * through innerConditions, innerActions and Action.condition, so both form trees. Nothing in this
 * class evaluates a rule.
 */
package info.zenromex.theotown.draft;

import info.zenromex.theotown.components.transition.TaggedIntEnum;

import java.util.ArrayList;
import java.util.List;

public class Transition {
	
	// Creates a transition which checks a condition and performs actions if the condition is true
	// Actions can be executed probabilistically
	
	public static final String CMP_LEQ = "<=";
	public static final String CMP_GEQ = ">=";
	public static final String CMP_DEQ = "==";
	public static final String CMP_LE  = "<";
	public static final String CMP_GE  = ">";
	public static final String CMP_EQ  = "=";
	
	/**
	 * Each two-character operator precedes its one-character prefix (<= before <, >= before >, ==
	 * before =), so a scan of this array in order meets the longer match first.
	 */
	public static final String[] COMPARISON_OPS = new String[] { CMP_LEQ, CMP_GEQ, CMP_DEQ, CMP_LE, CMP_GE, CMP_EQ };
	
	/**
	 * Must stay declared above the CONDITION_ constants: static fields initialize top to bottom,
	 * and allocCondition would otherwise find this null and the class would fail to initialize.
	 */
	public static final TaggedIntEnum conditionEnum = new TaggedIntEnum();
	
	/**
	 * Returns whatever conditionEnum.allocate gives for tag; only the CONDITION_ initializers
	 * below call it.
	 */
	private static int allocCondition(String tag) {
		return conditionEnum.allocate(tag);
	}
	
	/**
	 * Same ordering rule as conditionEnum: it has to be initialized before the first ACTION_
	 * constant calls allocAction.
	 */
	public static final TaggedIntEnum actionEnum = new TaggedIntEnum();
	
	/**
	 * Returns whatever actionEnum.allocate gives for tag.
	 */
	private static int allocAction(String tag) {
		return actionEnum.allocate(tag);
	}
	
	/**
	 * Tags are registered in declaration order during class initialization; several tags (frame,
	 * line, rect, rnd, performance, disaster) also appear among the actions, which is allowed
	 * because each registry is separate.
	 */
	public static final int CONDITION_BUILDING          = allocCondition("building");
	public static final int CONDITION_BUILDABLE         = allocCondition("buildable");
	public static final int CONDITION_BUILDING_NEARBY   = allocCondition("building nearby");
	public static final int CONDITION_WIRE              = allocCondition("wire");
	public static final int CONDITION_ROAD              = allocCondition("road");
	public static final int CONDITION_ROAD_DECORATION   = allocCondition("road decoration");
	public static final int CONDITION_ROAD_OCCUPATION   = allocCondition("road occupation");
	public static final int CONDITION_PIPE              = allocCondition("pipe");
	public static final int CONDITION_TREE              = allocCondition("tree");
	public static final int CONDITION_AND               = allocCondition("and");
	public static final int CONDITION_OR                = allocCondition("or");
	public static final int CONDITION_TRUE              = allocCondition("true");
	public static final int CONDITION_FALSE             = allocCondition("false");
	public static final int CONDITION_COUNT             = allocCondition("count");
	public static final int CONDITION_NEARBY            = allocCondition("nearby");
	public static final int CONDITION_LINE              = allocCondition("line");
	public static final int CONDITION_RECT              = allocCondition("rect");
	public static final int CONDITION_FRAME             = allocCondition("frame");
	public static final int CONDITION_LAND              = allocCondition("land");
	public static final int CONDITION_WATER             = allocCondition("water");
	public static final int CONDITION_ROAD_USAGE        = allocCondition("road usage");
	public static final int CONDITION_ZONE              = allocCondition("zone");
	public static final int CONDITION_BUILDING_COUNT    = allocCondition("building count");
	public static final int CONDITION_VALUE             = allocCondition("value");
	public static final int CONDITION_BURNING           = allocCondition("burning");
	public static final int CONDITION_UPGRADE           = allocCondition("upgrade");
	public static final int CONDITION_DATE              = allocCondition("date");
	public static final int CONDITION_GROUND            = allocCondition("ground");
	public static final int CONDITION_SANDBOX           = allocCondition("sandbox");
	public static final int CONDITION_EVENT             = allocCondition("event");
	public static final int CONDITION_ROAD_COUNT        = allocCondition("road count");
	public static final int CONDITION_MAP_SIZE          = allocCondition("map size");
	public static final int CONDITION_PERFORMANCE       = allocCondition("performance");
	public static final int CONDITION_INFLUENCE         = allocCondition("influence");
	public static final int CONDITION_RND               = allocCondition("rnd");
	public static final int CONDITION_ABANDONED         = allocCondition("abandoned");
	public static final int CONDITION_RCI               = allocCondition("rci");
	public static final int CONDITION_COMPARE           = allocCondition("compare");
	public static final int CONDITION_VALID             = allocCondition("valid");
	public static final int CONDITION_EDGE              = allocCondition("edge");
	public static final int CONDITION_SELECT            = allocCondition("select");
	public static final int CONDITION_ANIMATION_FRAME   = allocCondition("animation frame");
	public static final int CONDITION_ANIMATION_RUNNING = allocCondition("animation running");
	public static final int CONDITION_CITY_NAME         = allocCondition("city name");
	public static final int CONDITION_DISASTER          = allocCondition("disaster");
	public static final int CONDITION_BURNABLE          = allocCondition("burnable");
	public static final int CONDITION_DESTROYABLE       = allocCondition("destroyable");
	
	/**
	 * Codes from actionEnum, not conditionEnum, so an action and a condition sharing a tag are
	 * distinct entries.
	 */
	public static final int ACTION_BUILD                   = allocAction("build");
	public static final int ACTION_REMOVE                  = allocAction("remove");
	public static final int ACTION_REMOVE_PIPE             = allocAction("remove pipe");
	public static final int ACTION_REMOVE_ROAD_DECORATION  = allocAction("remove road decoration");
	public static final int ACTION_REMOVE_ROAD_OCCUPATION  = allocAction("remove road occupation");
	public static final int ACTION_FRAME                   = allocAction("frame");
	public static final int ACTION_BURN                    = allocAction("burn");
	public static final int ACTION_EXTINGUISH              = allocAction("extinguish");
	public static final int ACTION_NOTIFY                  = allocAction("notify");
	public static final int ACTION_PLAY                    = allocAction("play");
	public static final int ACTION_DISASTER                = allocAction("disaster");
	public static final int ACTION_TOAST                   = allocAction("toast");
	public static final int ACTION_FIREWORK                = allocAction("firework");
	public static final int ACTION_MONEY                   = allocAction("money");
	public static final int ACTION_STAGE                   = allocAction("stage");
	public static final int ACTION_SET                     = allocAction("set"); // Set variable
	public static final int ACTION_PERFORMANCE             = allocAction("performance"); // Increase/Decrease city performance
	public static final int ACTION_ACHIEVEMENT             = allocAction("achievement"); // Unlock achievement
	public static final int ACTION_OVERLAY                 = allocAction("overlay");
	public static final int ACTION_LINE                    = allocAction("line"); // Draw line
	public static final int ACTION_RECT                    = allocAction("rect"); // Draw rect
	public static final int ACTION_RND                     = allocAction("rnd"); // Go to random action
	public static final int ACTION_TRANSLATE               = allocAction("translate");
	public static final int ACTION_WEBSITE                 = allocAction("website"); // Open some website in the browser
	public static final int ACTION_ABANDON                 = allocAction("abandon");
	public static final int ACTION_LANGUAGE                = allocAction("language");
	public static final int ACTION_LOAD_CITY               = allocAction("load city");
	public static final int ACTION_ANIMATION_RESUME        = allocAction("animation resume");
	public static final int ACTION_ANIMATION_PAUSE         = allocAction("animation pause");
	public static final int ACTION_ANALYTICS_EVENT         = allocAction("analytics event");
	public static final int ACTION_FEEDBACK                = allocAction("feedback");
	public static final int ACTION_ALTER_DRAFT             = allocAction("alter draft");
	public static final int ACTION_CALL                    = allocAction("call");
	
	/**
	 * Plain data holder with public fields at Java defaults (0, false, null) until filled in;
	 * coordinate and bound fields are long, while type, frame and level are int.
	 */
	public static class Condition {
		public int type;
		public String id;
		public String code;
		public long x, y, w, h;
		public long z, x2, y2;
		public long min, max;
		public int frame, level;
		public boolean invert;
		/**
		 * Nested conditions that make a Condition a tree node; null, not empty, by default.
		 */
		public List<Condition> innerConditions;
	}
	
	/**
	 * Shares Condition's defaults; it can hold a single Condition and nested innerActions, both
	 * null until set.
	 */
	public static class Action {
		public int type;
		public String id;
		public String code;
		public long x, y, z;
		public long x2, y2;
		public long w, h;
		public int frame;
		public int level;
		public boolean invert;
		public boolean ignoreSuccess;
		public Condition condition;
		public List<Action> innerActions;
	}
	
	/**
	 * Defaults to 0f; nothing in this class sets it.
	 */
	public float probability;
	public Condition condition;
	/**
	 * Both lists start as empty ArrayLists, so they can be added to or iterated without a null
	 * check, unlike condition, which stays null until assigned.
	 */
	public List<Action> actions = new ArrayList<Transition.Action>();
	public List<Action> elseActions = new ArrayList<Transition.Action>();
	public boolean doubleCheck;
	public boolean always;
	
}
