/*
 * Loads filter drafts and registers them in Drafts.FILTERS. Each draft is backed by a Lua getValue
 * function from its scripts, by a built-in Java filter looked up by its id, or by both. The
 * built-in filters sit in a static map that every constructor call refills. Several of them fetch
 * other filter drafts through Drafts.get on their first evaluation and cache the result, so those
 * drafts must be registered before any filter is evaluated. load exposes the draft to Lua by
 * putting a getValue function on its Lua representation, and it replaces oldDraft in the registry.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.draft.FilterDraft.Filter;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.OpenSimplexNoise;
import io.fenvatix.stapel2d.util.json.JSONException;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

public class FilterDraftLoader extends DraftLoader {
	/**
	 * Keyed by draft id and shared by all loader instances, so constructing another loader
	 * overwrites the same keys with fresh filter objects whose cached draft references start out
	 * null.
	 */
	private static final Map<String, Filter> FILTERS = new HashMap<>();
	
	public FilterDraftLoader() {
		FILTERS.put("$biome_coast00", new Filter() {
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				// Noise at scale 0.02 is mapped from n to n*0.5+0.5 and multiplied by a height
				// falloff that is zero for |h| >= 200. The product is raised to the 4th power and
				// scaled by 5. Example: n = 0 and h = 100 give (0.5*0.5)^4*5 = 0.0195.
				return 5f * (float)Math.pow((noise.eval(x * 0.02f, y * 0.02f) * 0.5 + 0.5) * Math.max(1 - Math.abs(h / 200f), 0), 4);
			}
		});
		FILTERS.put("$biome_desert00", new Filter() {
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				// Same shape as the coast filter, but with a coarser noise scale of 0.004 and an x
				// offset of 427, which samples another region of the same noise. Its falloff only
				// reaches zero at |h| = 5000.
				return 5f * (float)Math.pow((noise.eval(x * 0.004f + 427, y * 0.004f) * 0.5 + 0.5) * Math.max(1 - Math.abs(h / 5000f), 0), 4);
			}
		});
		FILTERS.put("$biome_jungle00", new Filter() {
			FilterDraft desertBiome;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				// Looked up on the first call and cached in this filter object, so the desert
				// draft must already be registered by then.
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				// Jungle is the desert value multiplied by a second noise term without the factor
				// 5, so it is zero wherever the desert value is zero.
				return desertBiome.getValue(noise, x, y, h) * (float)Math.pow((noise.eval(x * 0.008f + 47, y * 0.008f + 9) * 0.5 + 0.5) * Math.max(1 - Math.abs(h / 10000f), 0), 4);
			}
		});
		FILTERS.put("$biome_snow00", new Filter() {
			FilterDraft desertBiome;

			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				// The height term grows as h approaches 3000: at h = 1500 it is 0 and at h = 3000
				// it is 1. The desert value is subtracted from it, and max clamps negative results
				// to 0 before squaring.
				return 5f * (float)Math.pow((noise.eval(x * 0.016f + 241, y * 0.016f + 93) * 0.5 + 1) * Math.max(1 - (3000 - h) / 1500f - desertBiome.getValue(noise, x, y, h), 0), 2);
			}
		});
		FILTERS.put("$beach_gnd00_filter00", new Filter() {
			FilterDraft coastBiome;
			FilterDraft desertBiome;
			FilterDraft jungleBiome;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (coastBiome == null) coastBiome = Drafts.get("$biome_coast00", FilterDraft.class);
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				if (jungleBiome == null) jungleBiome = Drafts.get("$biome_jungle00", FilterDraft.class);
				// Yields a flat 10000 where jungle is at most 0.5 and coast or desert exceeds 0.5,
				// otherwise 0. The flora filters below test this value against 1 to leave these
				// tiles out.
				return jungleBiome.getValue(noise, x, y, h) < 0.5 && (coastBiome.getValue(noise, x, y, h) > 0.5 || desertBiome.getValue(noise, x, y, h) > 0.5) ? 10000f : 0f;
			}
		});
		FILTERS.put("$permanent_snow00_filter00", new Filter() {
			FilterDraft snowBiome;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (snowBiome == null) snowBiome = Drafts.get("$biome_snow00", FilterDraft.class);
				// Binary result: 5000 where the snow value exceeds 0.5, otherwise 0.
				return snowBiome.getValue(noise, x, y, h) > 0.5 ? 5000f : 0f;
			}
		});
		FILTERS.put("$jungletree00_filter00", new Filter() {
			FilterDraft desertBiome;
			FilterDraft jungleBiome;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				if (jungleBiome == null) jungleBiome = Drafts.get("$biome_jungle00", FilterDraft.class);
				// Both values must exceed 0.5, and since jungle already contains the desert
				// factor, both conditions hold together.
				return desertBiome.getValue(noise, x, y, h) > 0.5 && jungleBiome.getValue(noise, x, y, h) > 0.5 ? 0.5f : 0f;
			}
		});
		FILTERS.put("$flowers00_filter00", new Filter() {
			FilterDraft sandFilter;

			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (sandFilter == null) sandFilter = Drafts.get("$beach_gnd00_filter00", FilterDraft.class);
				// Zero on tiles where the beach filter fires. Elsewhere the noise term uses a
				// falloff centred at h = 200 that reaches zero 2000 away, raised to the 6th power.
				return sandFilter.getValue(noise, x, y, h) > 1f ? 0f : (float)Math.pow((noise.eval(x * 0.05f + 42, y * 0.05f + 27) * 0.5 + 0.5) * Math.max(1 - Math.abs((h - 200) / 2000f), 0), 6);
			}
		});
		FILTERS.put("$redwood_tree00_filter00", new Filter() {
			FilterDraft sandFilter;

			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (sandFilter == null) sandFilter = Drafts.get("$beach_gnd00_filter00", FilterDraft.class);
				// Falloff centred at h = 1600 with half-width 1000, then squared and doubled. For
				// example, a mapped noise of 1 at h = 1600 gives 1^2*2 = 2.
				return sandFilter.getValue(noise, x, y, h) > 1f ? 0f : 2f * (float)Math.pow((noise.eval(x * 0.05f + 94, y * 0.05f + 29) * 0.5 + 0.5) * Math.max(1 - Math.abs((h - 1600) / 1000f), 0), 2);
			}
		});
		FILTERS.put("$palmtree00_filter00", new Filter() {
			FilterDraft desertBiome;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				// Nonzero only where desert reaches 0.6. The falloff is centred at h = 0 and
				// reaches zero at |h| = 100.
				return desertBiome.getValue(noise, x, y, h) < 0.6 ? 0f : (float)Math.pow((noise.eval(x * 0.05f + 47, y * 0.05f + 31) * 0.5 + 0.5) * Math.max(1 - Math.abs((h - 0) / 100f), 0), 2);
			}
		});
		FILTERS.put("$cactus00_filter00", new Filter() {
			FilterDraft desertBiome;

			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (desertBiome == null) desertBiome = Drafts.get("$biome_desert00", FilterDraft.class);
				// Uses the same 0.6 desert threshold as the palm filter, but with a finer noise of
				// 0.08. The falloff is centred at h = 400 with half-width 2000, then raised to the
				// 4th power and halved.
				return desertBiome.getValue(noise, x, y, h) < 0.6 ? 0f : 0.5f * (float)Math.pow((noise.eval(x * 0.08f + 11, y * 0.08f + 73) * 0.5 + 0.5) * Math.max(1 - Math.abs((h - 400) / 2000f), 0), 4);
			}
		});
		FILTERS.put("$tree_sakura00_filter00", new Filter() {
			FilterDraft sandFilter;
			
			@Override
			public float getValue(OpenSimplexNoise noise, int x, int y, int h) {
				if (sandFilter == null) sandFilter = Drafts.get("$beach_gnd00_filter00", FilterDraft.class);
				// Exponent 10 pushes every base value well below 1 toward zero. The falloff is
				// centred at h = 200 with half-width 600.
				return sandFilter.getValue(noise, x, y, h) > 1f ? 0f : (float)Math.pow((noise.eval(x * 0.02f + 4, y * 0.02f + 7) * 0.5 + 0.5) * Math.max(1 - Math.abs((h - 200) / 600f), 0), 10);
			}
		});
	}
	
	@Override
	public String[] getLoadingTags() {
		return new String[] { "filter" };
	}

	@Override
	public Draft load() throws JSONException {
		FilterDraft draft = getDraft(src, FilterDraft.class);
		loadDefaults(draft);
		// Scans every attached script. If several define getValue, the last match wins because
		// each match overwrites the earlier one.
		for (int i = 0; i < draft.luaScripts.size(); i++) {
			final LuaValue script = draft.luaScripts.get(i).getScript();
			final LuaValue getValueFunction = script.get("getValue");
			if (getValueFunction.isfunction()) {
				draft.luaGetValue = getValueFunction.checkfunction();
				draft.luaScript = script;
			}
		}
		// The built-in filter is looked up independently of the Lua function, so a draft can end
		// up with both.
		draft.filter = FILTERS.get(draft.id);
		// A draft with neither source is rejected.
		if (draft.luaGetValue == null && draft.filter == null) throw new IllegalStateException("No script:getValue function could be found!");
		draft.luaRepr.set("getValue", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				// Reads x, y and h from arguments 2 to 4, skipping the first, and calls the
				// draft's getValue with null noise.
				return LuaValue.valueOf(draft.getValue(null, args.arg(2).checkint(), args.arg(3).checkint(), args.arg(4).checkint()));
			}
		});
		// Removes the earlier filter draft before adding this one, so reloading leaves no
		// duplicate in the list.
		if (oldDraft instanceof FilterDraft) Drafts.FILTERS.remove(oldDraft);
		Drafts.FILTERS.add(draft);
		return draft;
	}
}
