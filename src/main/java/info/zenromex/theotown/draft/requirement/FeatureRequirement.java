/*
 * Passes when a named feature draft is unlocked. The draft is looked up by id on first use and
 * cached, and this requirement reports itself as important.
 */
package info.zenromex.theotown.draft.requirement;

import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class FeatureRequirement extends SingleRequirement {
	private String featureId;

	private FeatureDraft feature;
	
	public FeatureRequirement(JSONObject src) throws JSONException {
		featureId = src.getString("id");
	}
	
	/**
	 * A missing id yields null and is looked up again on the next call.
	 */
	public FeatureDraft getFeature() {
		if (feature == null)
			feature = (FeatureDraft) Drafts.ALL.get(featureId);
		
		return feature;
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		if (feature == null)
			feature = (FeatureDraft) Drafts.ALL.get(featureId);
		
		// An unknown id counts as unfulfilled instead of throwing.
		return feature != null && feature.isUnlocked();
	}

	@Override
	public String localize(Translator translator, City city) {
		if (feature == null)
			feature = (FeatureDraft) Drafts.ALL.get(featureId);
		return String.format(translator.translate(985), new DraftLocalizer(city).getTitle(feature));
	}
	
	/**
	 * Among the requirement types here, only this one overrides the default of false.
	 */
	@Override
	public boolean isImportant() {
		return true;
	}

	@Override
	public boolean autoFulfilledInSandboxMode() {
		return false;
	}

}
