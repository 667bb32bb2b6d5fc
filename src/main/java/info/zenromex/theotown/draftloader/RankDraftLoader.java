/*
 * Loads drafts tagged "rank". Each rank's ordinal is the number of ranks loaded before it, and its
 * XP threshold and money award follow from that ordinal.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class RankDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "rank" };
	}

	@Override
	public Draft load() throws JSONException {
		RankDraft draft = new RankDraft();
		loadDefaults(draft);

		// Load properties
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.ordinal = Drafts.RANKS.size();
		// Example: for ordinal 3, 3*3*5 = 45, then 45*70 + 350 = 3500 XP, and the award is 3000.
		draft.xp = (draft.ordinal * draft.ordinal * (draft.ordinal + 2)) * 70 + 350;
		draft.award = 1000 * draft.ordinal;
		// Only privileged ranks may override the computed XP and get diamonds, 2 by default.
		if (draft.privileged) {
			draft.awardDiamonds = src.optInt("award diamonds", 2);
			draft.xp = src.optInt("xp", draft.xp);
		}
		draft.achievementId = src.optString("achievement", null);

		// Add draft
		Drafts.RANKS.add(draft);

		return draft;
	}

}
