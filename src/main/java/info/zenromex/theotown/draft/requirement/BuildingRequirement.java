/*
 * Counts the working buildings of one building draft in a city and passes once that count reaches
 * a configured minimum. The draft is looked up by id lazily, because it may not be registered yet
 * when the requirement is built.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class BuildingRequirement extends SingleRequirement {
	private String draftId;
	
	private BuildingDraft draft;
	/**
	 * Minimum number of working buildings; it defaults to 1 when the JSON has no "count".
	 */
	private int count;
	
	public BuildingRequirement(JSONObject src) throws JSONException {
		draftId = src.getString("id");
		count = src.optInt("count", 1);
		
		resolveDraft();
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		// Retried on every check, so a draft registered after construction is still picked up.
		resolveDraft();
		
		if (draft == null)
			return false;
		
		int counter = 0;
		// Only working buildings are counted: with count 2 and three placed buildings of which one
		// is not working, counter ends at 2 and the check passes.
		for (Building building : new SafeListAccessor<>(city.getBuildings().getBuildingsOfDraft(draft))) {
			if (building.isWorking())
				counter++;
		}
		return counter >= count;
	}
	@Override
	public String localize(Translator translator, City city) {
		resolveDraft();
		
		if (draft == null)
			return "" + draftId + " could not be found!";
		
		return String.format(translator.translate(99), new DraftLocalizer(city).getTitle(draft));
	}

	/**
	 * Looks the id up only while draft is still null, and caches the result once found. An unknown
	 * id leaves draft null, which both callers treat as not found.
	 */
	private void resolveDraft() {
		if (draft == null && Drafts.ALL.containsKey(draftId)) {
			draft = (BuildingDraft) Drafts.ALL.get(draftId);
		}
	}
	
	@Override
	public boolean autoFulfilledInSandboxMode() {
		return false;
	}
}
