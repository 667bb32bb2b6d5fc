/*
 * Builds JSON draft definitions in code for families of similar buildings. These are farms with a
 * randomly placed house, harbor piers with houses or cranes, and stacked buildings made from a
 * base, repeated middle components and a top. Each public generate method returns JSON text. The
 * JSONObject-based ones print the stack trace and return null on a JSONException. Stacked
 * buildings all go through generateCompBuildings, which also sets the frame height and the
 * vertical offsets of the layers.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Generator {
	/**
	 * Builds the JSON by string concatenation. Three sizes (4 to 6) times 8 tile sets times 4
	 * houses give 96 farm drafts. House placement and tile variants are drawn from Resources.RND.
	 */
	public static String generateFarmContent() {
		String src = "";
		src += "[";
		for (int dim = 4; dim <= 6; dim++) {
			for (int tile = 0; tile < 8; tile++) {
				final String baseId = "$animationfarmtile0" + tile;
				for (int house = 0; house < 4; house++) {
					src += "{";
					src += "\"id\":\"farm_" + dim + "_" + tile + "_" + house + "\",";
					src += "\"type\":\"farm\",";
					src += "\"width\":" + dim + ",";
					src += "\"height\":" + dim + ",";
					src += "\"frames\":[],";
					src += "\"animation\":[";
					final String houseId = "$animationfarmhouse0" + house;
					int houseSize = 3;
					// Keeps the 3x3 house inside the grid; for dim 4 its corner can be 0 or 1 on
					// each axis.
					int houseX = Resources.RND.nextInt(dim - houseSize + 1);
					int houseY = Resources.RND.nextInt(dim - houseSize + 1);
					for (int x = 0; x < dim; x++) {
						for (int y = dim - 1; y >= 0; y--) {
							// Tiles covered by the house get no ground layer.
							if (x >= houseX && y >= houseY && x < houseX + houseSize && y < houseY + houseSize) continue;
							// Isometric offset: x = 1, y = 2 lands at (48, -8).
							int px = 16 * (x + y);
							int py = 8 * (x - y);
							String id = baseId + "_0" + Resources.RND.nextInt(4);
							src += "{\"id\":\"" + id + "\",\"x\":" + px + ",\"y\":" + py + "},";
						}
					}
					int px = 16 * (houseX + houseY);
					int py = 8 * (houseX - houseY);
					// The house entry comes last and has no trailing comma, which closes the
					// comma-separated tile entries.
					src += "{\"id\":\"" + houseId + "\",\"x\":" + px + ",\"y\":" + py + "}";
					src += "],";
					src += "\"level\":1,";
					src += "\"water\":0,";
					src += "\"power\":-3,";
					// Workers equal the tile count, so 16, 25 or 36.
					src += "\"workers\":" + (dim * dim);
					src += "},";
				}
			}
		}
		src = src.substring(0, src.length() - 1); // Remove last comma
		src += "]";
		return src;
	}

	/**
	 * Produces 11 drafts, $harborpiergeneric0 to 10. The first 2 are plain piers, one with a
	 * house. The other 9 are extended: feature 0 is bare, 1 has a house, 2 a house extension, 3 a
	 * small crane, and 4 to 8 a big crane with each of the five tops.
	 */
	public static String generatePierContent() {
		try {
			JSONArray src = new JSONArray();

			String baseId = "$animationharborpierbase00";
			String baseExtId = "$animationharborpierbaseext00";
			String houseId = "$animationharborpierhouse00";
			String houseExtId = "$animationharborpierhouseext00";
			String smallCraneBaseId = "$animationharborpiersmallcranebase00";
			String smallCraneTopId = "$animationharborpiersmallcranetop00";
			List<String> bigCraneTopIds = new ArrayList<>();
			for (int i = 0; i < 5; i++) {
				bigCraneTopIds.add("$animationharborpierbigcranetop0" + i);
			}
			String bigCraneBaseId = "$animationharborpierbigcranebase00";

			int index = 0;
			for (int big = 0; big < 2; big++) {
				// Extended piers get 4 features plus one per big crane top, so the default case
				// can index bigCraneTopIds with feature - 4.
				for (int feature = 0; feature < (big == 0 ? 2 : 4 + bigCraneTopIds.size()); feature++) {
					JSONObject draftObj = new JSONObject();
					draftObj.put("id", "$harborpiergeneric" + index);
					draftObj.put("type", "harbor pier");
					draftObj.put("width", 3);
					draftObj.put("height", 3);
					draftObj.put("rotation aware", true);
					{
						JSONArray framesObj = new JSONArray();
						{
							JSONObject frameObj = new JSONObject();
							frameObj.put("x", 0);
							frameObj.put("y", 0);
							frameObj.put("w", 0);
							frameObj.put("h", 60);
							frameObj.put("count", 4);

							framesObj.put(frameObj);
						}
						draftObj.put("frames", framesObj);
					}
					{
						JSONArray animationsObj = new JSONArray();

						addAnimationToDraft(animationsObj, baseId, 0, 0);
						if (big > 0) {
							addAnimationToDraft(animationsObj, baseExtId, 0, 0);

							switch (feature) {
							default:
								addAnimationToDraft(animationsObj, bigCraneBaseId, 0, 0);
								addAnimationToDraft(animationsObj, bigCraneTopIds.get(feature - 4), 0, 0);
								break;

							case 3:
								addAnimationToDraft(animationsObj, smallCraneBaseId, 0, 0);
								addAnimationToDraft(animationsObj, smallCraneTopId, 0, 0);
								break;

							case 2:
								addAnimationToDraft(animationsObj, houseExtId, 0, 0);
								break;

							case 1:
								addAnimationToDraft(animationsObj, houseId, 0, 0);
								break;

							case 0:
								// Nothing to do
								break;
							}
						} else {
							if (feature == 1) {
								addAnimationToDraft(animationsObj, houseId, 0, 0);
							}
						}

						draftObj.put("animation", animationsObj);
					}

					src.put(draftObj);
					index++;
				}
			}

			return src.toString(2);
		} catch (JSONException e) {
			e.printStackTrace();

			return null;
		}
	}

	public static String generateResidentialContent() {
		try {
			JSONArray dest = new JSONArray();
			// Each family yields compIt * perColor drafts: 13, 4*2 = 8 and 4, which makes 25
			// residential drafts.
			List<JSONObject> list = generateCompBuildings("$genres00", 3, 3, "residential", 2, 22, 6, 0, 13, 3, true, 6, 1, 0);
			list.addAll(generateCompBuildings("$genres01", 2, 2, "residential", 1, 6, 18, 1, 4, 1, false, 4, 2, 0));
			list.addAll(generateCompBuildings("$genres02", 2, 2, "residential", 2, 8, 12, 0, 4, 1, true, 0, 1, 16));

			for (int i = 0; i < list.size(); i++) {
				dest.put(list.get(i));
			}

			return dest.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();

			return null;
		}
	}

	public static String generateCommercialContent() {
		try {
			JSONArray dest = new JSONArray();
			// 13 + 4 = 17 commercial drafts.
			List<JSONObject> list = generateCompBuildings("$gencom00", 4, 4, "commercial", 3, 52, 5, 0, 13, 3, true, 0, 1, 0);
			list.addAll(generateCompBuildings("$gencom01", 2, 2, "commercial", 1, 11, 9, 0, 4, 2, false, 2, 1, 16));

			for (int i = 0; i < list.size(); i++) {
				dest.put(list.get(i));
			}

			return dest.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();

			return null;
		}
	}

	public static String generateBuildingContent() {
		try {
			JSONArray dest = new JSONArray();
			// compIt 1 gives a single draft with 4 components and frame height 4*9+5*16+38 = 154.
			// It is generated with the id $police02variant4 and renamed to $police02 below.
			List<JSONObject> list = generateCompBuildings("$police02", 5, 5, "swat", 0, 38, 9, 4, 1, 0, true, 0, 1, 0);
			list.get(0).put("id", "$police02");
			list.get(0).put("influence police", 80);
			list.get(0).put("price", 80000);
			list.get(0).put("monthly price", 800);
			list.get(0).put("build height", 12);
			{
				JSONObject reqObj = new JSONObject();
				{
					JSONArray reqArr = new JSONArray();
					{
						JSONObject rankReqObj = new JSONObject();
						rankReqObj.put("type", "RANK");
						JSONObject rankReqDataObj = new JSONObject();
						rankReqDataObj.put("id", "$rnk_city_medium");
						rankReqObj.put("data", rankReqDataObj);
						reqArr.put(rankReqObj);
					}
					reqObj.put("requirements", reqArr);
				}
				list.get(0).put("requirement", reqObj);
			}
			dest.put(list.get(0));

			return dest.toString(4);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Iteration i stacks compStart + compStep*i components, with perColor drafts per height. The
	 * id suffix is compCount*perColor + colorVar, so numbers are skipped when compStep > 1. For
	 * example, $genres00 yields variant0, variant3, variant6 and so on.
	 */
	public static List<JSONObject> generateCompBuildings(String name, int width, int height, String type, int level, int baseHeight, int compHeight, int compStart, int compIt, int compStep, boolean hasPlain, int colorCount, int perColor, int heightOffset) throws JSONException {
		String plainBase = name + "baseplain00";
		String colorBase = name + "basecolor0";
		String plainComp = name + "compplain00";
		String colorComp = name + "compcolor0";
		String plainTop = name + "topplain00";
		String colorTop = name + "topcolor0";

		// Advances once per generated draft across all heights and wraps at colorCount, so colours
		// cycle instead of restarting for each height.
		int color = 0;
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < compIt; i++) {
			for (int colorVar = 0; colorVar < perColor; colorVar++) {
				int compCount = compStart + compStep * i;

				JSONObject obj = new JSONObject();
				{
					int cx = 0;
					int cy = 0;

					obj.put("id", name + "variant" + (compCount * perColor + colorVar));
					obj.put("type", type);
					obj.put("width", width);
					obj.put("height", height);
					obj.put("level", level);
					{
						JSONArray framesObj = new JSONArray();
						{
							JSONObject frameObj = new JSONObject();
							frameObj.put("x", 0);
							frameObj.put("y", 0);
							frameObj.put("w", 0);
							// The frame height spans the whole stack: $genres00 with 3 components
							// gives 3*6 + 3*16 + 22 + 0 = 88.
							frameObj.put("h", compCount * compHeight + width * 16 + baseHeight + heightOffset);
							framesObj.put(frameObj);
						}
						obj.put("frames", framesObj);
					}
					{
						JSONArray animationsObj = new JSONArray();
						if (hasPlain) {
							addAnimationToDraft(animationsObj, plainBase, cx, cy);
						}
						if (colorCount > 0) {
							addAnimationToDraft(animationsObj, colorBase + color, cx, cy);
						}
						// Layers move upward as y decreases. With base 22 and component 6, three
						// components sit at -22, -28 and -34, and the top sits at -40.
						cy -= baseHeight;
						for (int j = 1; j <= compCount; j++) {
							if (hasPlain) {
								addAnimationToDraft(animationsObj, plainComp, cx, cy);
							}
							if (colorCount > 0) {
								addAnimationToDraft(animationsObj, colorComp + color, cx, cy);
							}
							cy -= compHeight;
						}
						if (hasPlain) {
							addAnimationToDraft(animationsObj, plainTop, cx, cy);
						}
						if (colorCount > 0) {
							addAnimationToDraft(animationsObj, colorTop + color, cx, cy);
						}
						obj.put("animation", animationsObj);
					}
				}

				// Skipped when colorCount is 0, which avoids a modulo by zero.
				if (colorCount > 0) color = (color + 1) % colorCount;

				list.add(obj);
			}
		}

		return list;
	}

	private static void addAnimationToDraft(JSONArray dst, String id, int x, int y) throws JSONException {
		JSONObject animObj = new JSONObject();
		animObj.put("id", id);
		animObj.put("x", x);
		animObj.put("y", y);
		dst.put(animObj);
	}
}
