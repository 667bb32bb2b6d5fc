/*
 * Loads "feature" drafts from their JSON fields and registers them in Drafts.FEATURES and by SKU.
 * After all drafts are loaded, the "unlocks" ids are resolved to feature drafts and the reverse
 * "unlocked by" links are built.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class FeatureDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "feature" };
	}

	@Override
	public Draft load() throws JSONException {
		FeatureDraft draft = getDraft(src, FeatureDraft.class);
		// isFinal is already true while loadDefaults runs; it is then reset from "final", which
		// also defaults to true.
		draft.isFinal = true;
		loadDefaults(draft);

		draft.sku = src.optString("sku", null);
		draft.event = src.optString("event", null);
		draft.buyable = src.optBoolean("buyable", false);
		draft.cityBound = src.optBoolean("city bound", false);
		draft.consumable = src.optBoolean("consumable", false);
		
		// Only the ids are kept at this point, because the features they name may not be loaded
		// yet.
		if (src.has("unlocks")) {
			JSONArray arr = src.getJSONArray("unlocks");
			draft.unlocksIds = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				draft.unlocksIds[i] = arr.getString(i);
			}
		}
		
		draft.ingameMoney = src.optInt("money");
		draft.isFinal = src.optBoolean("final", true);
		draft.diamonds = src.optInt("diamonds", 0);
		draft.priceDiamonds = src.optInt("price diamonds", 0);
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.time = src.optInt("time", 0);
		draft.shortBuildTimeMin = src.optInt("short build time", 0);
		draft.doubledIncomeTimeMin = src.optInt("doubled income time", 0);
		draft.minUnixTime = src.optLong("min unix time", 0);
		draft.maxUnixTime = src.optLong("max unix time", 0);
		draft.lockDelayMinutes = src.optLong("lock delay minutes", 0);
		draft.freeTunnels = src.optInt("free tunnels", 0);
		
		Drafts.FEATURES.add(draft);
		Drafts.SKU_TO_FEATURE.put(draft.sku, draft);

		return draft;
	}
	
	@Override
	public void afterLoading() {
		super.afterLoading();
		
		for (FeatureDraft featureDraft : Drafts.FEATURES) {
			if (featureDraft.unlocksIds != null) {
				List<FeatureDraft> list = new ArrayList<FeatureDraft>(featureDraft.unlocksIds.length);
				for (String id : featureDraft.unlocksIds) {
					// Ids with no loaded draft are dropped. An id naming a draft of another kind
					// fails the cast.
					FeatureDraft other = (FeatureDraft) Drafts.ALL.get(id);
					if (other != null) {
						list.add(other);
					}
				}
				
				// unlocks stays null when no id resolves, so later code must handle null rather
				// than an empty array.
				if (!list.isEmpty()) {
					featureDraft.unlocks = list.toArray(new FeatureDraft[list.size()]);
				}
			}
		}
		
		// This builds the reverse relation by checking every pair of features. If A unlocks B,
		// B.unlockedBy becomes [A]. A feature that lists itself is ignored.
		for (FeatureDraft featureDraft : Drafts.FEATURES) {
			List<FeatureDraft> unlockedBy = new ArrayList<FeatureDraft>();
			
			for (FeatureDraft other : Drafts.FEATURES) {
				if (featureDraft.equals(other)) {
					continue;
				}
				
				if (other.unlocks != null) {
					for (int i = 0; i < other.unlocks.length; i++) {
						if (other.unlocks[i].equals(featureDraft)) {
							unlockedBy.add(other);
							// One match is enough to record the other feature, so a repeated entry
							// in its unlocks adds it only once.
							break;
						}
					}
				}
			}
			
			if (!unlockedBy.isEmpty()) {
				featureDraft.unlockedBy = unlockedBy.toArray(new FeatureDraft[unlockedBy.size()]);
			}
		}
	}
}
