/*
 * Reads a zone draft from JSON, including four frame sets, its base zone, superiority flags,
 * pricing, map colour and road needs. It then appends the draft to Drafts.ZONES, numbering it by
 * load order. A zone may refer to a base zone that must already be registered in Drafts.ALL.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class ZoneDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[] {"zone"};
	}

	@Override
	public ZoneDraft load() throws JSONException {
		ZoneDraft draft = new ZoneDraft();
		loadDefaults(draft);
		
		draft.frames = loadFrames("frames", draft, draft.frames);
		
		draft.previewFrames = loadFrames("preview frames", draft, draft.previewFrames);
		draft.borderFrames = loadFrames("border frames", draft, draft.borderFrames);
		draft.roadBorderFrames = loadFrames("road border frames", draft, draft.roadBorderFrames);
		
		draft.persistent = src.optBoolean("persistent", false);
		
		String baseId = src.optString("base", null);
		// The base id must name a ZoneDraft that is already registered, or the cast fails; with no
		// "base" key the zone is its own base.
		if (baseId != null) 
			draft.base = (ZoneDraft) Drafts.ALL.get(baseId);
		else
			draft.base = draft;
		
		draft.superiorToBase = src.optBoolean("superior to base", false);
		draft.superiorToAll = src.optBoolean("superior to all", false);
		
		draft.rci = src.optBoolean("rci", false);
		
		draft.oldId = src.optInt("old id", -1);
		draft.price = src.optInt("price", 0);
		draft.placeable = src.optBoolean("placeable", false);
		draft.radius = src.optInt("radius", 0);
		// An absent price factor is stored as -1.
		draft.priceFactor = (float) src.optDouble("price factor", -1);
		draft.mapColor = loadColor("map color");
		draft.rebuild = src.optBoolean("rebuild", true);
		
		// Both road flags keep the values the draft already holds when their keys are absent.
		draft.needsRoad = src.optBoolean("needs road", draft.needsRoad);
		draft.autoRoad = src.optBoolean("auto road", draft.autoRoad);
		
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_zone00");
		
		// The temporary id is taken before the add, so it equals the draft's index in ZONES: the
		// first zone gets 0, the second 1.
		draft.tempId = Drafts.ZONES.size();
		Drafts.ZONES.add(draft);
		
		return draft;
	}

}
