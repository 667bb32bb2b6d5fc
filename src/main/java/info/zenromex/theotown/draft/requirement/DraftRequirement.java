/*
 * Holds the single requirements of a draft and checks them all against a city. They are built from
 * JSON entries whose "type" names a RequirementFactory constant. isFulfilled sets the shared
 * context on each requirement before checking it and stops at the first failure, so later
 * requirements are not evaluated.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Constants;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DraftRequirement {
	private List<SingleRequirement> singleRequirements;
	
	public DraftRequirement(JSONObject src, boolean privileged) throws JSONException {
		singleRequirements = new ArrayList<>();
		
		JSONArray array = src.getJSONArray("requirements");
		for (int i = 0; i < array.length(); i++) {
			JSONObject reqSrc = array.getJSONObject(i);
			
			// valueOf throws IllegalArgumentException for a type that is not an exact constant
			// name, for example "building" instead of "BUILDING".
			RequirementFactory factory = RequirementFactory.valueOf(reqSrc.getString("type"));
			singleRequirements.add(factory.getRequirement(reqSrc.getJSONObject("data"), privileged));
		}
	}

	public DraftRequirement(JSONArray src, boolean privileged) throws JSONException {
		singleRequirements = new ArrayList<>();
		
		for (int i = 0; i < src.length(); i++) {
			JSONObject reqSrc = src.getJSONObject(i);
			
			RequirementFactory factory = RequirementFactory.valueOf(reqSrc.getString("type"));
			// In an array, an entry may nest its parameters under "data" or carry them inline next
			// to "type". The object constructor accepts only "data".
			if (reqSrc.has("data"))
				singleRequirements.add(factory.getRequirement(reqSrc.getJSONObject("data"), privileged));
			else
				singleRequirements.add(factory.getRequirement(reqSrc, privileged));
		}
	}
	
	public boolean isFulfilled(City city, Object context) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		for (SingleRequirement singleRequirement : singleRequirements) {
			// The context stays stored on the requirement after this call, until the next
			// setContext replaces it.
			singleRequirement.setContext(context);
			
			boolean fulfilled = singleRequirement.isFulfilled(city);
			// When the game mode has no requirements, only requirements that opt in through
			// autoFulfilledInSandboxMode pass anyway. For example, a habitant count passes there
			// but a building count does not.
			if (!fulfilled && !city.getGameMode().hasRequirements() && singleRequirement.autoFulfilledInSandboxMode())
				fulfilled = true;
			
			if (!fulfilled)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Returns true as soon as one requirement is unmet, without setting context or consulting the
	 * sandbox flag. It returns false when all requirements pass or the list is empty.
	 */
	public boolean isFulfilledBecauseOfSandMode(City city) {
		for (SingleRequirement singleRequirement : singleRequirements) {
			boolean fulfilledInSanboxMode = singleRequirement.isFulfilled(city);
			
			if (!fulfilledInSanboxMode)
				return true;
		}
		
		return false;
	}

	/**
	 * Returns the internal list itself, so any change the caller makes affects later checks.
	 */
	public List<SingleRequirement> getSingleRequirements() {
		return singleRequirements;
	}
}
