/*
 * Builds a ground tile draft from the JSON source. It requires frames and edge frames, and land
 * grounds also need border and edge border frames. The draft is then filed in the water or land
 * list and in GROUNDS, replacing any earlier draft that Drafts.getOld returns. Optional flags,
 * colors, texture and category are filled in last.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.util.json.JSONException;

public class GroundDraftLoader extends DraftLoader
{

	@Override
	public String[] getLoadingTags()
	{
		return new String[] { "ground" };
	}

	@Override
	public GroundDraft load() throws JSONException
	{
		GroundDraft draft = getDraft(src, GroundDraft.class);
		// Edge images are anchored at x 0, y 9 whatever their width and height; this handler
		// serves both edge frames and edge border frames.
		DraftLoader.ImageHandler edgeHandler = new ImageHandler()
		{
			@Override
			public int getHandleX(int width, int height)
			{
				return 0;
			}

			@Override
			public int getHandleY(int width, int height)
			{
				return 9;
			}
		};
		loadDefaults(draft);
		draft.frames = loadFrames("frames", draft, draft.frames);
		if (draft.frames == null || draft.frames.length == 0)
			throw new JSONException("Ground " + draft.id + " has to provide frames");
		draft.edgeFrames = loadFrames("edge frames", edgeHandler, draft, draft.edgeFrames);
		if (draft.edgeFrames == null || draft.edgeFrames.length == 0)
			throw new JSONException("Ground " + draft.id + " has to provide edge frames");

		// A single edge frame is duplicated so that two entries always exist; e.g. [7] becomes [7,
		// 7].
		if (draft.edgeFrames.length == 1)
			draft.edgeFrames = new int[] { draft.edgeFrames[0], draft.edgeFrames[0] };

		draft.isWater = src.optBoolean("water");
		if (!draft.isWater)
		{
			draft.borderFrames = loadFrames("border frames", draft, draft.borderFrames);
			draft.edgeBorderFrames = loadFrames("edge border frames", edgeHandler, draft,
					draft.edgeBorderFrames);
			if (draft.borderFrames == null || draft.borderFrames.length == 0)
				throw new JSONException("Ground " + draft.id + " has to provide 16 border frames");
			if (draft.edgeBorderFrames == null || draft.edgeBorderFrames.length == 0)
				throw new JSONException("Ground " + draft.id + " has to provide 32 edge border frames");

			// extendArray is given the lengths 16 and 32 that the error messages ask for.
			draft.borderFrames = extendArray(draft.borderFrames, 16);
			draft.edgeBorderFrames = extendArray(draft.edgeBorderFrames, 32);
		}

		// The earlier draft is removed from the list matching its own isWater flag, because the
		// new draft may have switched between water and land.
		GroundDraft oldDraft = Drafts.getOld(draft);
		if (oldDraft != null)
		{
			if (oldDraft.isWater)
				Drafts.WATER_TILES.remove(oldDraft);
			else
				Drafts.LAND_TILES.remove(oldDraft);
			Drafts.GROUNDS.remove(oldDraft);
		}

		if (draft.isWater)
			Drafts.WATER_TILES.add(draft);
		else
			Drafts.LAND_TILES.add(draft);

		Drafts.GROUNDS.add(draft);

		draft.autoBuild = src.optBoolean("auto build", draft.autoBuild);
		// A spawn entry forces autoBuild on, even over an explicit auto build false.
		if (src.has("spawn"))
		{
			draft.spawn = loadSpawner("spawn", draft.spawn);
			draft.autoBuild = true;
		}
		// Defaults are set before optColor so that omitted keys keep them; water uses one blue for
		// all three colors, and land gets green on the map and white in winter.
		draft.color = new Color(39, 68, 93);
		draft.mapColor = draft.isWater ? new Color(39, 68, 93) : new Color(68, 96, 48);
		draft.mapColorWinter = draft.isWater ? new Color(39, 68, 93) : new Color(239, 239, 239);
		draft.color = optColor("color", draft.color);
		draft.mapColor = optColor("map color", draft.mapColor);
		draft.mapColorWinter = optColor("map color winter", draft.mapColorWinter);
		draft.dry = src.optBoolean("dry", draft.dry);
		draft.shading = src.optBoolean("shading", draft.shading);
		draft.shadingFactor = src.optInt("shading factor", draft.shadingFactor);
		draft.texture = loadFrames("texture", TOPLEFT_HANDLER, draft, draft.texture);
		draft.winter = src.optBoolean("winter", draft.winter);
		if (draft.category == null)
			draft.category = Drafts.get("$cat_terrain00", CategoryDraft.class);
		return draft;
	}

}
