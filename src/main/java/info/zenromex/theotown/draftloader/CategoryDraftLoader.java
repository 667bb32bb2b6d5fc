package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

public class CategoryDraftLoader extends DraftLoader {

	@Override
	public String[] getLoadingTags() {
		return new String[]{"category"};
	}

	@Override
	public CategoryDraft load() throws JSONException {
		CategoryDraft draft = getDraft(src, CategoryDraft.class);

		//allow root categories by default
		if(!src.has("category") && !src.has("category from"))
			src.put("category", "$cat_root00");

		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);

		// handle categories, found by id, already existing
		CategoryDraft oldDraft = Drafts.get(draft.id, CategoryDraft.class);
		if(oldDraft != null) {
			// Merges an existing category with this id: inherits its frames if none are given and
			// takes over its children.
			if(oldDraft != null && oldDraft.category != null){
				if (draft.frames == null) draft.frames = oldDraft.frames;

				// Old children are added before re-parenting, so both this draft's own and the
				// inherited children get reassigned here.
				draft.children.addAll(oldDraft.children);
				for(Draft d : draft.children)
					d.category = draft;
				oldDraft.children.remove(oldDraft);
			}
		}
		// Categories must end up with at least one frame, inherited or their own.
		if (draft.frames == null || draft.frames.length == 0) {
			throw new IllegalArgumentException("Category needs some frames!");
		}
		return draft;
	}

}
