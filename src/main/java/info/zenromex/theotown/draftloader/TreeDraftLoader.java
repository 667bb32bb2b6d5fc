/*
 * Reads a tree draft from JSON and appends it to Drafts.TREES; absent keys take the defaults given
 * here. The influence vector starts from the "$inf.default" draft's vector and the JSON overlays
 * it, and a "spawn" key also decides whether the tree builds automatically.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.InfluenceDraft;
import info.zenromex.theotown.draft.Spawner;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.util.json.JSONException;

public class TreeDraftLoader extends DraftLoader {
	
	private static final Color DEFAULT_COLOR = new Color(0x21, 0x32, 0x14);
	private static final Color DEFAULT_COLOR_WINTER = new Color(0xc1, 0xc8, 0xc3);

	@Override
	public String[] getLoadingTags() {
		return new String[] {"tree"};
	}

	@Override
	public TreeDraft load() throws JSONException {
		TreeDraft draft = new TreeDraft();
		loadDefaults(draft);
		
		draft.frames = loadFrames("frames", draft, draft.frames);
		
		// Requires a draft with id "$inf.default" to be registered before any tree is loaded.
		draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.default")).induceVector;
		draft.influenceInduceVector = loadInfluences(draft.influenceInduceVector);
		
		draft.framesPerTree = src.optInt("frames per tree", 1);
		draft.autoBuild = src.optBoolean("auto build", true);
		
		draft.buildHeight = src.optInt("build height", 2);
		draft.supportsSlope = src.optBoolean("supports slope", draft.supportsSlope);
		draft.mapColor = optColor("map color", DEFAULT_COLOR);
		draft.mapColorWinter = optColor("map color winter", DEFAULT_COLOR_WINTER);
		draft.price = src.optInt("price", 50);
		// Negative prices are clamped for unprivileged drafts, so -20 becomes 0 while a privileged
		// draft keeps -20.
		if (draft.price < 0 && !draft.privileged)
			draft.price = 0;
		
		if (src.has("spawn")) {
			draft.spawn = loadSpawner("spawn", draft.spawn);
			// An explicit "spawn" overrides "auto build": the tree auto-builds only if a spawner
			// was actually loaded.
			draft.autoBuild = draft.spawn != null;
		} else {
			draft.spawn = new Spawner(0.4f, 400, 600);
		}
		
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_tree00");
		
		Drafts.TREES.add(draft);
		
		return draft;
	}

}
