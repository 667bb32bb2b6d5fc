/*
 * Compares the city's rank ordinal with a target rank draft, identified either by a draft id or by
 * a level index into the rank list. The rank is resolved lazily and cached. An id that does not
 * name a RankDraft falls back to the level, which is 0 when only an id was given.
 */
package info.zenromex.theotown.draft.requirement;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class RankRequirement extends SingleRequirement {
	String rankId;
	/**
	 * Index into Drafts.RANKS; it stays 0 when the JSON uses "id".
	 */
	int rankLvl;
	
	RankDraft rank;
	
	public RankRequirement(JSONObject src) throws JSONException {
		if (src.has("id")) {
			rankId = src.getString("id");
			// Logs an error each time such a requirement is built, but loading continues.
			Gdx.app.error("RankRequirement", "Usage of id is deprecated!");
		} else {
			rankLvl = src.getInt("lvl");
		}
	}
	
	public RankDraft getRank() {
		resolveDraft();
		return rank;
	}

	@Override
	public boolean isFulfilled(City city) {
		if (Constants.NO_REQUIREMENTS) return true;
		
		resolveDraft();
		if (rank == null)
			throw new IllegalStateException("Rank " + rankId + " could not be resolved");

		// A higher or equal ordinal passes, so a city already at the target rank qualifies.
		return city.getRank().ordinal >= rank.ordinal;
	}

	@Override
	public String localize(Translator translator, City city) {
		resolveDraft();
		return String.format(translator.translate(2065), new DraftLocalizer(city).getTitle(rank), rank.ordinal);
	}

	@Override
	public boolean autoFulfilledInSandboxMode() {
		return true;
	}

	private void resolveDraft() {
		if (rank == null) {
			if (rankId != null) {
				Draft draft = Drafts.ALL.get(rankId);
				if (draft != null && draft instanceof RankDraft)
					rank = (RankDraft) draft;
			}
			
			if (rank == null) {
				// The level is clamped into the list: with five ranks, lvl 7 picks index 4 and lvl
				// -2 picks index 0.
				rank = Drafts.RANKS.get(Math.min(Math.max(rankLvl, 0), Drafts.RANKS.size()-1));
			}
		}
	}

}
