package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draft.Transition.Action;
import info.zenromex.theotown.draft.Transition.Condition;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds transitions, conditions and actions from JSON; fields left out of the source get the
 * defaults chosen here rather than those of the draft classes.
 */
public class TransitionLoader {

	/**
	 * Returns null when the tag is absent so callers can tell "no transitions" apart from an empty
	 * list; a single object is treated as a one-element list.
	 */
	public List<Transition> loadTransitions(JSONObject src, String tag) throws JSONException {
		if (!src.has(tag))
			return null;
		
		List<Transition> transitions = new ArrayList<Transition>();
		
		TransitionLoader loader = new TransitionLoader();
		
		Object obj = src.get(tag);
		if (obj instanceof JSONArray) {
			JSONArray arr = (JSONArray) obj;
			for (int i = 0; i < arr.length(); i++)
				transitions.add(loader.loadTransition(arr.getJSONObject(i)));
		} else if (obj instanceof JSONObject) {
			transitions.add(loader.loadTransition((JSONObject) obj));
		} else {
			throw new JSONException("No transition array or object could be found");
		}
		
		// Load-city ids are made relative to the plugin path, e.g. id "town.city" under path "p"
		// becomes "p/town.city"; with an empty path ids stay untouched.
		if (!PluginHelper.PATH.isEmpty()) {
			for (int i = 0; i < transitions.size(); i++) {
				Transition transition = transitions.get(i);
				
				prefixLoadCityIds(transition.actions);
				prefixLoadCityIds(transition.elseActions);
			}
		}
		
		return transitions;
	}
	
	private void prefixLoadCityIds(List<Action> actions) {
		if (actions == null)
			return;
		for (int j = 0; j < actions.size(); j++) {
			Action action = actions.get(j);
			if (action.type == Transition.ACTION_LOAD_CITY)
				action.id = PluginHelper.PATH + "/" + action.id;
			prefixLoadCityIds(action.innerActions);
		}
	}
	
	/**
	 * Loads the given JSON object as Transition.
	 * @param src the JSON object
	 * @return the corresponding transition
	 * @throws JSONException if the object does not represent a valid transition
	 */
	public Transition loadTransition(JSONObject src) throws JSONException {
		if (src == null)
			return null;
		
		Transition transition = new Transition();
		
		transition.probability = (float) src.optDouble("p", 1);
		transition.doubleCheck = src.optBoolean("double check", false);
		transition.always = src.optBoolean("always", false);
		
		// "conditions" is an OR of ANDs: each inner array is one conjunction. One group with one
		// entry collapses to that bare condition, so [["a>1"]] yields a single compare condition.
		if (src.has("conditions")) {
			JSONArray condArr = src.getJSONArray("conditions");
			
			Condition disCondition = new Condition();
			disCondition.type = Transition.CONDITION_OR;
			disCondition.innerConditions = new ArrayList<Condition>();
			
			for (int i = 0; i < condArr.length(); i++) {
				JSONArray conjCondArr = condArr.getJSONArray(i);
				
				Condition conCondition = new Condition();
				conCondition.type = Transition.CONDITION_AND;
				conCondition.innerConditions = new ArrayList<Condition>();
				
				for (int j = 0; j < conjCondArr.length(); j++)
					conCondition.innerConditions.add(loadCondition(conjCondArr.get(j)));
				
				disCondition.innerConditions.add(conCondition);
			}
			
			// The collapse is only done from the outside in; an OR with several groups keeps every
			// group, even a one-entry one, as an AND node.
			if (disCondition.innerConditions.size() == 1) {
				disCondition = disCondition.innerConditions.get(0);
				if (disCondition.innerConditions.size() == 1)
					disCondition = disCondition.innerConditions.get(0);
			}
			
			transition.condition = disCondition;
		}
		
		// A "condition" key is read after "conditions" and replaces it when both are present.
		if (src.has("condition"))
			transition.condition = loadCondition(src.get("condition"));
		
		
		// Without an "actions" array the "action" key is required, and get throws when it is
		// missing, so every transition has at least one action source.
		JSONArray actionArr = src.optJSONArray("actions");
		
		if (actionArr != null) {
			for (int i = 0; i < actionArr.length(); i++)
				transition.actions.add(loadAction(actionArr.get(i)));
		} else
			transition.actions.add(loadAction(src.get("action")));
		
		JSONArray elseActionArr = src.optJSONArray("else actions");
		if (elseActionArr != null) {
			for (int i = 0; i < elseActionArr.length(); i++)
				transition.elseActions.add(loadAction(elseActionArr.get(i)));
		} else if (src.has("else action"))
			transition.elseActions.add(loadAction(src.get("else action")));
		
		return transition;
	}
	
	/**
	 * Loads the given object as condition. May be JSONObject or String.
	 * @param src the source object
	 * @return the corresponding condition
	 * @throws JSONException if the JSONObject does not represent a condition, exception may not be thrown if the source object is not a JSONObject
	 */
	public Condition loadCondition(Object src) throws JSONException {
		if (src instanceof JSONObject)
			return loadCondition((JSONObject) src);
		else if (src instanceof String)
			return loadCondition((String) src);
		else
			throw new IllegalArgumentException("May not load condition from " + src);
	}
	
	/**
	 * Loads the given String as condition.
	 * @param src the source string
	 * @return the corresponding condition
	 * @throws IllegalArgumentException if the given string does not represent a valid condition
	 */
	private Condition loadCondition(String src) {
		// Operators are tried in array order and the first one found anywhere in the string wins,
		// so longer operators must come before their prefixes (e.g. "<=" before "<"); the match
		// index is stored in frame.
		for (int i = 0; i < Transition.COMPARISON_OPS.length; i++) {
			String cmp = Transition.COMPARISON_OPS[i];
			int pos = src.indexOf(cmp);
			if (pos >= 0) {
				String leftPart = src.substring(0, pos);
				String rightPart = src.substring(pos + cmp.length());
				if (leftPart.isEmpty())
					throw new IllegalArgumentException("Left part may not be empty in " + src);
				if (rightPart.isEmpty())
					throw new IllegalArgumentException("Right part may not be empty in " + src);
				
				Condition condition = new Condition();
				condition.type = Transition.CONDITION_COMPARE;
				condition.id = leftPart;
				condition.code = rightPart;
				condition.frame = i;
				
				return condition;
			}
		}
		
		throw new IllegalArgumentException("No comparison operator in " + src);
	}

	/**
	 * Loads the given JSONObject as condition.
	 * @param src the JSON object
	 * @return the corresponding condition
	 * @throws JSONException if the JSON object does not represent a valid condition
	 */
	private Condition loadCondition(JSONObject src) throws JSONException {
		Condition condition = new Condition();
		condition.id = src.optString("id", null);
		condition.code = src.optString("code", null);
		// Missing numeric fields become 0 here, while actions default w and h to -1; level uses
		// Integer.MIN_VALUE to mark "not set".
		condition.x = optLong(src, "x");
		condition.y = optLong(src, "y");
		condition.w = optLong(src, "w");
		condition.h = optLong(src, "h");
		condition.z = optLong(src, "z");
		condition.x2 = optLong(src, "x2");
		condition.y2 = optLong(src, "y2");
		condition.min = optLong(src, "min");
		condition.max = optLong(src, "max");
		condition.frame = src.optInt("frame", -1);
		condition.level = src.optInt("level", Integer.MIN_VALUE);
		condition.invert = src.optBoolean("invert", false);
		
		// A missing or unknown type fails the whole load rather than yielding a condition with a
		// default type.
		String type = src.getString("type");
		if (Transition.conditionEnum.canResolve(type)) {
			condition.type = Transition.conditionEnum.resolve(type);
			
			JSONArray condArr = src.optJSONArray("inner");
			if (condArr != null) {
				condition.innerConditions = new ArrayList<Condition>();
				for (int i = 0; i < condArr.length(); i++)
					condition.innerConditions.add(loadCondition(condArr.get(i)));
			}
			
		} else {
			throw new IllegalArgumentException("May not find condition type " + type);
		}
		
		return condition;
	}

	
	/**
	 * Loads the given object as action. May be JSONObject or String.
	 * @param src the source object
	 * @return the corresponding action
	 * @throws JSONException if the source object cannot be loaded
	 */
	public Action loadAction(Object src) throws JSONException {
		if (src instanceof JSONObject)
			return loadAction((JSONObject) src);
		else if (src instanceof String)
			return loadAction((String) src);
		else
			throw new IllegalArgumentException("May not load action from " + src);
	}

	/**
	 * Loads the given String as action.
	 * @param src the source string
	 * @return the corresponding action
	 * @throws IllegalArgumentException if the given string does not represent a valid action
	 */
	private Action loadAction(String src) {
		// The split is at the first '=', so "a = b == c" assigns "b == c" to "a"; both sides are
		// trimmed and must not be empty.
		int equalPos = src.indexOf('=');
		if (equalPos >= 0) {
			String var = src.substring(0, equalPos).trim();
			String val = src.substring(equalPos + 1).trim();
			
			if (var.isEmpty())
				throw new IllegalArgumentException("May not assign to empty variable in " + src);
			
			if (val.isEmpty())
				throw new IllegalArgumentException("May not evaluate empty in " + src);
			
			Action action = new Action();
			action.type = Transition.ACTION_SET;
			action.id = var;
			action.code = val;
			
			return action;
		} else {
			throw new IllegalArgumentException("May not load action from " + src);
		}
	}

	/**
	 * Loads the given JSONObject as action.
	 * @param src the JSON object
	 * @return the corresponding action
	 * @throws JSONException if the JSON object does not represent a valid action
	 */
	private Action loadAction(JSONObject src) throws JSONException {
		Action action = new Action();
		action.id = src.optString("id", null);
		action.code = src.optString("code", null);
		action.x = optLong(src, "x");
		action.y = optLong(src, "y");
		action.z = optLong(src, "z");
		action.x2 = optLong(src, "x2");
		action.y2 = optLong(src, "y2");
		action.w = optLong(src, "w", -1);
		action.h = optLong(src, "h", -1);
		action.frame = src.optInt("frame", -1);
		action.level = src.optInt("level", Integer.MIN_VALUE);
		action.invert = src.optBoolean("invert", false);
		action.ignoreSuccess = src.optBoolean("ignore", false);
		
		String type = src.getString("type");
		if (Transition.actionEnum.canResolve(type)) {
			action.type = Transition.actionEnum.resolve(type);
			
			// An action may carry its own condition and nested inner actions, loaded recursively
			// with the same rules.
			if (src.has("condition"))
				action.condition = loadCondition(src.get("condition"));
			JSONArray arr = src.optJSONArray("inner");
			if (arr != null) {
				action.innerActions = new ArrayList<Action>();
				for (int i = 0; i < arr.length(); i++)
					action.innerActions.add(loadAction(arr.get(i)));
			}
			
		} else {
			throw new IllegalArgumentException("May not find action type " + type);
		}
		
		return action;
	}

	private long optLong(JSONObject src, String name) {
		return optLong(src, name, 0);
	}

	/**
	 * Accepts numbers, the words "max" and "min" for the long extremes, or a numeric string;
	 * decimals are truncated by longValue. A malformed numeric string throws
	 * NumberFormatException, which is not caught.
	 */
	private long optLong(JSONObject src, String name, long fallback) {
		if (src.has(name)) {
			try {
				Object v = src.get(name);
				if (v instanceof Number)
					return ((Number) v).longValue();
				
				if ("max".equals(v))
					return Long.MAX_VALUE;

				if ("min".equals(v))
					return Long.MIN_VALUE;
				
				if (!(v instanceof String))
					return fallback;
				
				return Long.parseLong((String) v);
			} catch (JSONException e) {
				e.printStackTrace();
				return fallback;
			}
		} else {
			return fallback;
		}
	}

}
