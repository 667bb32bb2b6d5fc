/*
 * Loads helicopter, rocket and airplane drafts and maps the type string to a numeric flying type.
 * It reads frames, animation, prices and flight properties, then registers the draft in
 * Drafts.FLYINGS, and also in Drafts.AIRPLANES for airplanes.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JSONException;

import java.util.List;

public class FlyingObjectDraftLoader extends DraftLoader {
	private static final String TAG_HELICOPTER = "helicopter";
	private static final String TAG_ROCKET = "rocket";
	private static final String TAG_AIRPLANE = "airplane";
	
	@Override
	public String[] getLoadingTags() {
		return new String[] { TAG_HELICOPTER, TAG_ROCKET, TAG_AIRPLANE };
	}

	@Override
	public Draft load() throws JSONException {
		FlyingObjectDraft draft = getDraft(src, FlyingObjectDraft.class);
		loadDefaults(draft);
		List<FlyingObjectDraft> extraTargetList = null;
		// Helicopter becomes 0, rocket 1 and airplane 2; any other type aborts loading.
		switch (src.getString("type")) {
			case TAG_HELICOPTER:
				draft.flyingType = 0;
				break;
			case TAG_ROCKET:
				draft.flyingType = 1;
				break;
			case TAG_AIRPLANE:
				draft.flyingType = 2;
				extraTargetList = Drafts.AIRPLANES;
				// Sets the default for airplanes only; an explicit draw radius read below still
				// overrides it.
				draft.drawRadius = 1;
				break;
			default:
				throw new JSONException("Could not recognize flying object of type " + draft.type);
		}
		draft.frames = loadFrames("frames", draft, draft.frames);
		if (src.has("animation")) draft.animation = loadAnimations("animation");
		draft.price = src.optInt("price");
		draft.diamondPrice = src.optInt("diamond price", draft.diamondPrice);
		if (draft.diamondPrice < 0) throw new IllegalArgumentException("Diamond price may not be negative but was " + draft.diamondPrice);
		draft.drawRadius = src.optInt("draw radius", draft.drawRadius);
		draft.flyHeight = src.optInt("fly height", draft.flyHeight);
		draft.speed = (float)src.optDouble("speed", draft.speed);
		draft.capacity = src.optInt("capacity", draft.capacity);
		// Sets a price floor: capacity 50 gives 50*2000+100000 = 200000. A lower price is raised
		// to this floor, but only when no diamond price is set.
		int proposedPrice = draft.capacity * 2000 + 100000;
		if (draft.price < proposedPrice && draft.diamondPrice == 0) draft.price = proposedPrice;
		final FlyingObjectDraft oldDraft = Drafts.getOld(draft);
		// Removes the previous version from every list this loader adds to before the new draft is
		// added.
		if (oldDraft != null) {
			Drafts.FLYINGS.remove(oldDraft);
			if (extraTargetList != null) extraTargetList.remove(oldDraft);
		}
		if (extraTargetList != null) {
			// An ordinal left at MIN_VALUE becomes the draft's position at the end of the airplane
			// list.
			if (draft.ordinal == Integer.MIN_VALUE) draft.ordinal = extraTargetList.size();
			extraTargetList.add(draft);
		}
		Drafts.FLYINGS.add(draft);
		return draft;
	}
}
