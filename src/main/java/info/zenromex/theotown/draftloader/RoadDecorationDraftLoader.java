/*
 * Loads drafts tagged "road decoration". It reads the price, optional background and foreground
 * animations with their indices, transitions, speeds, road flags, direction limits, a level range
 * and an optional preview road. A decoration whose id is already in Drafts.ALL first removes the
 * older draft from the road decoration list, so loading the same id again replaces it rather than
 * duplicating it.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class RoadDecorationDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] { "road decoration" };
	}

	@Override
	public Draft load() throws JSONException {
		RoadDecorationDraft draft = new RoadDecorationDraft();
		loadDefaults(draft);

		// Negative prices are raised to 0.
		draft.price = Math.max(src.optInt("price", 0), 0);
		if (src.has("animation")) {
			draft.animationSpots = loadAnimations("animation");
			draft.animationSpotIndices = loadFrameAnimationIndices("frame animation indices", 16, src);
		}
		if (src.has("animation fg")) {
			draft.animationFGSpots = loadAnimations("animation fg");
			draft.animationFGSpotIndices = loadFrameAnimationIndices("frame animation fg indices", 16, src);
		}
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_roaddeco00");
		loadFun(draft);
		draft.speed = (float) src.optDouble("speed", 1);
		draft.enterSpeed = (float) src.optDouble("enter speed", 1);

		// Load flags
		draft.flags = loadRoadFlags("flag", src, 0);
		// "x flags" is a nested object read with the same "flag" key; without it, xFlags shares
		// the flags value.
		if (src.has("x flags")) {
			JSONObject obj = src.getJSONObject("x flags");
			draft.xFlags = loadRoadFlags("flag", obj, 0);
		} else
			draft.xFlags = draft.flags;
		draft.requiredFlags = loadRoadFlags("required flag");

		// Dirs
		draft.minDirs = src.optInt("min dirs", draft.minDirs);
		draft.maxDirs = src.optInt("max dirs", draft.maxDirs);
		draft.symmetricDirs = src.optBoolean("symmetric dirs", draft.symmetricDirs);

		// Levels
		draft.minLevel = src.optInt("min level", -2);
		draft.maxLevel = src.optInt("max level", 16);
		if (src.has("preview road"))
			draft.previewRoad = Drafts.<RoadDraft> get(src.optString("preview road"), RoadDraft.class);
		draft.lineTool = src.optBoolean("line tool", draft.lineTool);
		if (draft.maxLevel < draft.minLevel)
			throw new IllegalArgumentException("Max level may not be smaller than min level");

		RoadDecorationDraft oldDraft = (RoadDecorationDraft) Drafts.ALL.get(draft.id);
		if (oldDraft != null) {
			Drafts.ROAD_DECORATIONS.remove(oldDraft);
		}
		// Add draft
		Drafts.ROAD_DECORATIONS.add(draft);

		return draft;
	}

	/**
	 * Reads the four transition lists, passing the draft's current list for each key.
	 */
	private void loadFun(RoadDecorationDraft draft) throws JSONException {
		draft.transitions = loadTransitions(src, "fun", draft.transitions);
		draft.onClickTransitions = loadTransitions(src, "on click fun", draft.onClickTransitions);
		draft.randomTransitions = loadTransitions(src, "random fun", draft.randomTransitions);
		draft.onEventTransitions = loadTransitions(src, "on event fun", draft.onEventTransitions);
	}
}
