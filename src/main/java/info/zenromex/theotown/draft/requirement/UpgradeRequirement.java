/*
 * Passes when the building set as context has an upgrade with the configured id or, when invert is
 * set, when it has none.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class UpgradeRequirement extends SingleRequirement {
	String id;
	boolean invert;
	
	public UpgradeRequirement(JSONObject src) throws JSONException {
		this.id = src.getString("id");
		this.invert = src.optBoolean("invert", false);
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		// Any context that is not a building, including null, fails regardless of invert.
		if (context instanceof Building) {
			Building building = (Building) context;
			
			for (int i = 0; i < building.getUpgrades().size(); i++) {
				UpgradeDraft upgrade = building.getUpgrades().get(i);
				if (upgrade.id.equals(id)) {
					// The first upgrade whose id matches decides the result; for example, if id
					// "x" is present and invert is true, the check returns false.
					return !invert;
				}
			}
			
			return invert;
		}
		
		return false;
	}

	@Override
	public boolean autoFulfilledInSandboxMode() {
		return false;
	}

	@Override
	public String localize(Translator translator, City city) {
		// The title is looked up from the id, and invert only chooses which translated template
		// wraps it.
		String name = new DraftLocalizer(city).getTitle(id);
		
		if (invert)
			return String.format(translator.translate(280), name);
		else
			return String.format(translator.translate(484), name);
	}
}
