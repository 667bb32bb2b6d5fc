/*
 * Turns a transition condition loaded from JSON into a requirement. A TransitionRunner bound to
 * the city evaluates the condition at the position of the building or road set as context. The
 * shown text switches between a normal and a fulfilled variant, each given either as literal text
 * or as a key. The runner is created on the first check and rebuilt whenever a different City is
 * passed, so localize calls isFulfilled first to make sure a runner exists before interpolating.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draftloader.TransitionLoader;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class ConditionRequirement extends SingleRequirement {
	Transition.Condition condition;
	TransitionRunner transitionRunner;
	
	String text, textId;
	String fulfilledText, fulfilledTextId;
	
	/**
	 * The city the cached runner was made for, compared by reference.
	 */
	private City lastCity;
	private boolean privileged;
	
	public ConditionRequirement(JSONObject src, boolean privileged) throws JSONException {
		TransitionLoader transitionLoader = new TransitionLoader();
		condition = transitionLoader.loadCondition(src.getJSONObject("condition"));
		
		text = src.optString("text", null);
		textId = src.optString("text id", null);
		
		// The fulfilled variants fall back to the plain text and key, so JSON with only "text"
		// shows the same wording in both states.
		fulfilledText = src.optString("text fulfilled", text);
		fulfilledTextId = src.optString("text id fulfilled", textId);
		
		this.privileged = privileged;
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		if (transitionRunner == null || lastCity != city) {
			transitionRunner = new TransitionRunner(city);
			lastCity = city;
		}
		
		// These defaults describe a single tile at 0,0 with no level; they are used when the
		// context is neither a building nor a road, for example null.
		int x = 0, y = 0, w = 1, h = 1, level = -1;
		if (context instanceof Building) {
			Building building = (Building) context;
			x = building.getX();
			y = building.getY();
			w = building.getWidth();
			h = building.getHeight();
		} else if (context instanceof Road) {
			// Roads carry no size here, so w and h stay 1 and only the level is taken.
			Road road = (Road) context;
			x = road.x;
			y = road.y;
			level = road.level;
		}
		
		return transitionRunner.checkCondition(condition, x, y, w, h, level, "");
	}

	@Override
	public String localize(Translator translator, City city) {
		if (isFulfilled(city)) {
			// A key takes priority over literal text, and either result is then run through
			// interpolation.
			return fulfilledTextId != null ? interpolateString(new DraftLocalizer(city).localizeKey(fulfilledTextId, "No fulfilled translation for " + textId + " could be found!")) : interpolateString(fulfilledText);
		} else {
			return textId != null ? interpolateString(new DraftLocalizer(city).localizeKey(textId, "No translation for " + textId + " could be found!")) : interpolateString(text);
		}
	}
	
	/**
	 * Without a runner the text is returned unchanged; the privileged flag from construction is
	 * passed on to interpolation.
	 */
	private String interpolateString(String text) {
		return transitionRunner != null ? transitionRunner.interpolateString(text, 0, 0, 0, 0, 0, privileged) : text;
	}

	@Override
	public boolean autoFulfilledInSandboxMode() {
		return false;
	}
}
