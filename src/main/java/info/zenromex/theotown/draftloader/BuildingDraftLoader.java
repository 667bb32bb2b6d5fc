/*
 * Turns one building's JSON definition (held in src) into a BuildingDraft and registers it. load()
 * reads the size and an optional composition first. It then runs the private loaders in a fixed
 * order: frames, basics, fun transitions, smoke, animations, type defaults, influences, upgrades
 * and aspects. Later steps rely on fields set by earlier ones, such as frames, buildHeight, level,
 * habitants and workers. Most keys are read with optX calls whose fallback is the draft's current
 * value, so a value is kept unless the JSON names it. The draft's privileged flag relaxes limits
 * on prices, power radius, final drafts and privileged aspects.
 */
package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.components.coverage.CoverageAspect;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Composition;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.InfluenceDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.draft.SmokeSpot;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class BuildingDraftLoader extends DraftLoader
{

	/**
	 * Builds one tag per BuildingType, in enum order, so every building type's name tag is routed
	 * to this loader.
	 */
	@Override
	public String[] getLoadingTags()
	{
		String[] tags = new String[BuildingType.cachedValues().length];
		for (int i = 0; i < BuildingType.cachedValues().length; i++)
			tags[i] = BuildingType.cachedValues()[i].getNameTag();
		return tags;
	}

	/**
	 * Any exception thrown here aborts the draft before it is added to Drafts.BUILDINGS or its
	 * type list, because registration happens only at the very end.
	 */
	@Override
	public BuildingDraft load() throws JSONException
	{
		BuildingDraft draft = getDraft(src, BuildingDraft.class);
		loadDefaults(draft);

		// Sizes
		draft.width = src.optInt("width", draft.width);
		// Footprint is read over the draft's existing width and height; these must be settled
		// before the composition grid and the size-based defaults later on.
		draft.height = src.optInt("height", draft.height);
		// Rejects a width of zero or less or a negative height; a footprint that is not square is
		// accepted only when a composition is given.
		if (draft.width <= 0 || draft.height < 0 || (draft.width != draft.height && !src.has("composition")))
			throw new JSONException("Please specify width and height attributes. They have to be equal and >=1");

		// Composition
		JSONArray compArr = src.optJSONArray("composition");
		// A composition places existing drafts on a grid of the building's size; its price and
		// monthly price become this draft's defaults, and loadBasics can still override them with
		// "price" and "monthly price".
		if (compArr != null)
		{
			draft.composition = new Composition(draft.width, draft.height);
			for (int i = 0; i < compArr.length(); i++)
			{
				JSONObject comp = compArr.getJSONObject(i);
				// Entries are dispatched on the runtime type of the looked-up draft; a draft that
				// is none of the four handled kinds is silently skipped.
				Draft d = Drafts.get(comp.getString("id"), Draft.class);

				if (d instanceof BuildingDraft)
				{
					// A final building draft, such as one whose type is MILITARY or AIRPORT in
					// loadType, may only be nested by a privileged draft.
					if (d.isFinal && !draft.privileged)
						throw new IllegalArgumentException("Cannot use " + d.id + " in a composition");
					draft.composition.addBuilding((BuildingDraft) d, comp.getInt("x"), comp.getInt("y"), comp.optInt("frame", 0));
				}
				else if (d instanceof RoadDraft)
				{
					int level0 = comp.optInt("l0", 0);
					// "l1" defaults to "l0", so a road without levels runs at level 0 from end to
					// end, and one with only "l0": 2 stays at level 2 along its whole length.
					int level1 = comp.optInt("l1", level0);
					draft.composition.addRoad((RoadDraft) d, comp.getInt("x0"), comp.getInt("y0"), comp.getInt("x1"), comp.getInt("y1"), comp.optBoolean("join", true), level0,
							level1);
				}
				else if (d instanceof RoadDecorationDraft)
				{
					draft.composition.addRoadDecoration((RoadDecorationDraft) d, comp.getInt("x"), comp.getInt("y"), comp.optInt("level", 0));
				}
				else if (d instanceof TreeDraft)
				{
					draft.composition.addTree((TreeDraft) d, comp.getInt("x"), comp.getInt("y"), comp.optInt("frame", 0));
				}
			}
			// finish() is called after all parts are added and before the price is read, so the
			// price reflects every entry.
			draft.composition.finish(!draft.premium);

			draft.price = draft.composition.getPrice();
			draft.monthlyPrice = draft.composition.getMonthlyPrice();
		}

		// Order matters: loadBasics reads frames[0] and frames.length, loadAnimations sizes its
		// indices from frames.length after loadBasics may have expanded it, and loadType needs
		// buildHeight and level from loadBasics.
		loadFrames(draft);
		loadBasics(draft);
		loadFun(draft);
		loadSmoke(draft);
		loadAnimations(draft);
		loadType(draft);
		loadInfluences(draft);
		loadUpgrades(draft);
		loadAspects(draft);

		// Checked after every loader has run, so an explicit "build height" above 128 and a
		// derived default above 128 are both rejected.
		if (draft.buildHeight > 128)
			throw new JSONException("Max build height is 128 but got " + draft.buildHeight + " for building draft " + draft.id);

		// Reloading an id first removes the previous draft from its type list and from
		// Drafts.BUILDINGS, so the same id is never listed twice.
		BuildingDraft oldDraft = (BuildingDraft) Drafts.ALL.get(draft.id);
		if (oldDraft != null)
		{
			if(oldDraft.buildingType.getList() != null)
				oldDraft.buildingType.getList().remove(oldDraft);
			Drafts.BUILDINGS.remove(oldDraft);

		}

		// Some building types have no list, so the draft is added only to Drafts.BUILDINGS in that
		// case.
		if(draft.buildingType.getList() != null)
			draft.buildingType.getList().add(draft);
		Drafts.BUILDINGS.add(draft);
		return draft;
	}

	private void loadFrames(BuildingDraft draft) throws JSONException
	{
		// Both frame sets fall back to what the draft already holds when the JSON lacks the key.
		draft.frames = loadFrames("frames", draft, draft.frames);
		draft.decoFrames = loadFrames("deco", draft, draft.decoFrames);
		draft.randomFrame = src.optBoolean("random frame", true);

		// A plain building must supply frames, while a composition building with none gets the
		// single frame 0, so frames[0] is always readable in loadBasics.
		if (draft.composition == null && (draft.frames == null || draft.frames.length == 0))
			throw new IllegalStateException("No frames have been provided");
		if (draft.composition != null && (draft.frames == null || draft.frames.length == 0))
			draft.frames = new int[] { 0 };
	}

	private void loadBasics(BuildingDraft draft) throws JSONException
	{
		// Basics
		draft.needsRoad = src.optBoolean("needs road", draft.needsRoad);
		draft.needsLand = src.optBoolean("needs land", draft.needsLand);
		draft.needsWater = src.optBoolean("needs water", draft.needsWater);
		draft.minWaterTiles = src.optInt("min water tiles", draft.minWaterTiles);
		draft.level = src.optInt("level", draft.level);
		draft.density = (float) src.optDouble("density", draft.density);
		// The default build height comes from the first frame's image height: height/8 - 2*width,
		// but never below width+1. For example, an image 64 pixels high with width 1 gives max(8 -
		// 2, 2) = 6.
		draft.buildHeight = src.optInt("build height", (int) Math.max(Resources.IMAGE_WORLD.getHeight(draft.frames[0]) / 8f - 2 * draft.width, draft.width + 1));

		// Others
		draft.animation = src.optBoolean("animated", draft.animation);
		// Here the composition price, if any, is the fallback. Negative prices are allowed only
		// for privileged drafts.
		draft.price = src.optLong("price", draft.price);
		if (draft.price < 0 && !draft.privileged)
			throw new JSONException("Negative price is not allowed");
		draft.monthlyPrice = src.optInt("monthly price", (int) draft.monthlyPrice);
		if (draft.monthlyPrice < 0 && !draft.privileged)
			throw new JSONException("Negative monthly price is not allowed");
		draft.diamondPrice = src.optInt("diamond price", draft.diamondPrice);
		if (draft.diamondPrice < 0 && !draft.privileged)
			throw new JSONException("Negative diamond price is not allowed");
		// In the premium build every diamond price is zeroed, after the sign check.
		if (TheoTown.PREMIUM)
			draft.diamondPrice = 0;
		draft.bulldozePrice = src.optInt("bulldoze price", (int) draft.bulldozePrice);
		// Integer.MIN_VALUE is let through the sign check, so that one value stays available even
		// for drafts that are not privileged.
		if (draft.bulldozePrice < 0 && draft.bulldozePrice != Integer.MIN_VALUE && !draft.privileged)
			throw new JSONException("bulldoze price may not be negative");
		// Power and water default to a negative amount that grows with footprint and the log of
		// build height. For 2x2 with buildHeight 6: round(4 * ln 7) = round(7.78) = 8, so the
		// default is -8. This relies on buildHeight being set just above.
		draft.power = src.optInt("power", -Math.round(draft.height * draft.width * (float) Math.log(draft.buildHeight + 1)));
		draft.water = src.optInt("water", -Math.round(draft.height * draft.width * (float) Math.log(draft.buildHeight + 1)));
		draft.capacity = src.optInt("capacity", draft.capacity);
		draft.destroyable = src.optBoolean("destroyable", draft.destroyable);
		draft.destroyableByFun = src.optBoolean("destroyable by fun", draft.destroyableByFun);
		// Burnable falls back to destroyable, not to the draft's own burnable value.
		draft.burnable = src.optBoolean("burnable", draft.destroyable);
		draft.maxCount = src.optInt("max count", draft.maxCount);
		draft.priceFactor = (float) src.optDouble("price factor", draft.priceFactor);
		// The default influence vector is copied on the next line so the per-type edits in
		// loadType (PARK, SPORT) change only this draft and not the shared "$inf.default" array.
		draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.default")).induceVector;
		draft.influenceInduceVector = Arrays.copyOf(draft.influenceInduceVector, draft.influenceInduceVector.length);
		draft.waterWaste = (float) src.optDouble("water waste", draft.waterWaste);
		draft.drawGround = src.optBoolean("draw ground", draft.drawGround);
		draft.frameAlignmentArea = src.optBoolean("frame alignment area", draft.frameAlignmentArea);
		// Defaults chain: "frame alignment" falls back to "frame alignment area", "alignable" to
		// frame alignment, and "selectable frames" to the opposite of frame alignment.
		draft.frameAlignment = src.optBoolean("frame alignment", draft.frameAlignmentArea);
		draft.alignable = src.optBoolean("alignable", draft.frameAlignment);
		// Rotation awareness defaults to true for an alignable draft with at least four frames or
		// for any composition.
		draft.rotationAware = src.optBoolean("rotation aware", draft.alignable && draft.frames.length >= 4 || draft.composition != null);
		draft.selectableFrames = src.optBoolean("selectable frames", !draft.frameAlignment);
		// A rotation-aware draft needs four frames, so the array is doubled with its own contents
		// until it has at least four: [a] becomes [a,a,a,a], and [a,b,c] becomes [a,b,c,a,b,c].
		if (draft.rotationAware && draft.frames.length < 4 && draft.frames.length > 0)
		{
			while (draft.frames.length < 4)
			{
				draft.frames = Arrays.copyOf(draft.frames, 2 * draft.frames.length);
				for (int i = draft.frames.length / 2; i < draft.frames.length; i++)
					draft.frames[i] = draft.frames[i - draft.frames.length / 2];
			}
		}
		// Because a composition already defaults to rotation aware, this fires only when "rotation
		// aware" is explicitly false.
		if(draft.composition != null && !draft.rotationAware)
			throw new IllegalArgumentException("Composition buildings have to be rotation aware!");

		// Ships
		if (src.has("ships"))
		{
			// Each entry is a ship draft id that must resolve, or loading fails. Ship count
			// defaults to the width and the radius to 128.
			JSONArray arrShips = src.getJSONArray("ships");
			List<ShipDraft> shipDraftList = new ArrayList<>();
			for (int i = 0; i < arrShips.length(); i++)
			{
				String shipId = arrShips.getString(i);
				ShipDraft shipDraft = (ShipDraft) Drafts.ALL.get(shipId);
				if (shipDraft == null)
					throw new JSONException("Ship id " + shipId + " could not be found!");
				shipDraftList.add(shipDraft);
			}

			draft.ships = shipDraftList.toArray(new ShipDraft[0]);
			draft.shipCount = src.optInt("ship count", draft.width);
			draft.shipRadius = src.optInt("ship radius", 128);
		}

		// Helicopters
		JSONObject objHeliSpawner = src.optJSONObject("helicopter spawner");
		if (objHeliSpawner != null)
		{
			BuildingDraft.HelicopterSpawnerDraft spawner = new BuildingDraft.HelicopterSpawnerDraft();

			spawner.id = objHeliSpawner.optString("id");
			// Defaults place the helicopter spawner at the integer centre of the footprint, e.g.
			// (1, 1) for a 3x3 building, with radius 16.
			spawner.radius = objHeliSpawner.optInt("radius", 16);
			spawner.x = objHeliSpawner.optInt("x", draft.width / 2);
			spawner.y = objHeliSpawner.optInt("y", draft.height / 2);

			draft.helicopterSpawner = spawner;
		}

		// Car spawner
		JSONArray arrCarSpawner = src.optJSONArray("car spawner");
		// "car spawner" may be a single object instead of an array; it is wrapped in a one-element
		// array so the loop below handles both forms.
		if (arrCarSpawner == null && src.has("car spawner"))
		{
			arrCarSpawner = new JSONArray();
			arrCarSpawner.put(src.optJSONObject("car spawner"));
		}
		if (arrCarSpawner != null)
		{
			List<BuildingDraft.CarSpawnerDraft> spawners = new ArrayList<>(arrCarSpawner.length());
			for (int i = 0; i < arrCarSpawner.length(); i++)
			{

				JSONObject objCarSpawner = arrCarSpawner.getJSONObject(i);
				BuildingDraft.CarSpawnerDraft spawner = new BuildingDraft.CarSpawnerDraft();

				List<CarDraft> cars = new ArrayList<>();
				List<String> tags = new ArrayList<>();
				JSONArray arrCar = objCarSpawner.optJSONArray("cars");
				if (arrCar != null)
					for (int j = 0; j < arrCar.length(); j++)
					{
						// Every car id must resolve to a draft, or the whole building fails to
						// load.
						String carId = arrCar.getString(j);
						CarDraft car = (CarDraft) Drafts.ALL.get(carId);
						if (car == null)
							throw new JSONException("Car id " + carId + " could not be found!");
						cars.add(car);
					}

				JSONArray arrTags = objCarSpawner.optJSONArray("tags");
				if (arrTags != null)
					for (int j = 0; j < arrTags.length(); j++)
					{
						String tag = arrTags.getString(j);
						tags.add(tag);
					}

				JSONArray arrTarget = objCarSpawner.optJSONArray("targets");
				// targets stays null when absent, so targetIds keeps the draft's value. JSON nulls
				// are kept as null entries so positions in the list are preserved.
				List<String> targets = null;
				if (arrTarget != null)
				{
					targets = new ArrayList<>(arrTarget.length());
					for (int j = 0; j < arrTarget.length(); j++)
						if (arrTarget.isNull(j))
							targets.add(null);
						else
							targets.add(arrTarget.getString(j));
				}

				// Spawner ids come from the position in the array, e.g. "spawner0" and "spawner1".
				spawner.id = "spawner" + i;
				spawner.cars = cars.toArray(new CarDraft[0]);
				spawner.tags = tags.toArray(new String[0]);
				spawner.radius = objCarSpawner.optInt("radius", 16);
				spawner.count = objCarSpawner.optInt("count", draft.width);
				if (targets != null)
					spawner.targetIds = targets.toArray(new String[0]);

				JSONArray carFlagsArr = objCarSpawner.optJSONArray("flags");

				// Flag names are ORed into a bit mask; unknown names are ignored. For example,
				// ["police", "garbage"] gives 1 | 8 = 9. Without "flags" the spawner keeps its
				// existing carFlags.
				if (carFlagsArr != null)
				{
					int carFlags = 0;

					for (int j = 0; j < carFlagsArr.length(); j++)
					{
						String flagString = carFlagsArr.getString(j);
						switch (flagString)
						{
							case "police":
								carFlags |= 1;
								break;
							case "military":
								carFlags |= 4;
								break;
							case "swat":
								carFlags |= 2;
								break;
							case "garbage":
								carFlags |= 8;
								break;
							case "tractor":
								carFlags |= 0x10;
								break;
						}
					}

					spawner.carFlags = carFlags;
				}

				spawner.level = objCarSpawner.optInt("level", 0);

				spawners.add(spawner);
			}

			draft.carSpawners = spawners.toArray(new BuildingDraft.CarSpawnerDraft[0]);
		}

		// Spawn
		if (src.has("spawn"))
			draft.spawn = loadSpawner("spawn", draft.spawn);

		// Explodes
		draft.explodes = src.optBoolean("explodes", draft.explodes);
		draft.explosionRadius = src.optInt("explosion radius", draft.explosionRadius);
		draft.nuclear = src.optBoolean("nuclear", draft.nuclear);
		draft.disaster = src.optBoolean("disaster", draft.disaster);

		// "removable" wins over the "removeable" spelling, which is read only as the fallback.
		draft.removable = src.optBoolean("removable", src.optBoolean("removeable", draft.removable));

		// Map color
		draft.mapColor = loadColor("map color");

		draft.pickable = src.optBoolean("pickable", draft.pickable);
		draft.performance = src.optBoolean("performance", draft.performance);
		draft.drawWaterBorders = src.optBoolean("draw water borders", draft.drawWaterBorders);
		draft.powerRadius = src.optInt("power radius", draft.powerRadius);
		// Only privileged drafts may exceed a power radius of 10; others are silently capped
		// rather than rejected.
		if (draft.powerRadius > 10 && !draft.privileged)
			draft.powerRadius = 10;
		draft.idleBuildTime = src.optBoolean("idle build time", draft.idleBuildTime);
	}

	private void loadFun(BuildingDraft draft) throws JSONException
	{
		// Each of the six transition sets falls back to the draft's current transitions.
		// hiddenOnClick does not use a fallback and resets to false when its key is absent.
		draft.transitions = loadTransitions(src, "fun", draft.transitions);
		draft.onClickTransitions = loadTransitions(src, "on click fun", draft.onClickTransitions);
		draft.randomTransitions = loadTransitions(src, "random fun", draft.randomTransitions);
		draft.onEventTransitions = loadTransitions(src, "on event fun", draft.onEventTransitions);
		draft.onBuiltTransitions = loadTransitions(src, "on built fun", draft.onBuiltTransitions);
		draft.onDestroyTransitions = loadTransitions(src, "on destroy fun", draft.onDestroyTransitions);
		draft.hiddenOnClick = src.optBoolean("hidden on click", false);
	}

	private void loadSmoke(BuildingDraft draft) throws JSONException
	{
		// A "smoke" key replaces any earlier smoke spot list. Each entry needs an id and x and y,
		// and the id must name a SmokeDraft, or loading fails.
		if (src.has("smoke"))
		{
			draft.smokeSpots = new ArrayList<>();
			JSONArray arr = src.getJSONArray("smoke");
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject sm = arr.getJSONObject(i);
				String id = sm.getString("id");
				int x = sm.getInt("x");
				int y = sm.getInt("y");
				Draft smokeDraft = Drafts.ALL.get(id);
				if (smokeDraft == null || !(smokeDraft instanceof SmokeDraft))
				{
					throw new JSONException("May not find smoke of id " + id);
				}
				else
				{
					draft.smokeSpots.add(new SmokeSpot((SmokeDraft) smokeDraft, x, y));
				}
			}
		}
	}

	private void loadAnimations(BuildingDraft draft) throws JSONException
	{
		// Animation spots
		if (src.has("animation"))
		{
			draft.animationSpots = loadAnimations("animation");
			// Frame animation indices are sized by frames.length, which by now includes any
			// expansion made for rotation awareness.
			draft.animationSpotIndices = loadFrameAnimationIndices("frame animation indices", draft.frames.length, src);
		}
		if (src.has("animation fg"))
		{
			draft.animationFGSpots = loadAnimations("animation fg");
			draft.animationFGSpotIndices = loadFrameAnimationIndices("frame animation fg indices", draft.frames.length, src);
		}
	}

	private void loadType(BuildingDraft draft) throws JSONException
	{
		// Basics
		draft.buildingType = BuildingType.fromTag(draft.type);
		draft.autoBuild = false;
		draft.zone = ZoneManager.OTHER;
		draft.drawZone = true;
		// Base build time is 9 * buildHeight - 1 plus id.hashCode() % 3, which lies in -2..2. For
		// buildHeight 4 that is 35 plus up to ±2, and the result is then scaled by "build time
		// factor".
		draft.buildTime = 3 * draft.buildHeight * 3 - 1 + (draft.id.hashCode() % 3);
		draft.buildTime = Math.round(draft.buildTime * (float) src.optDouble("build time factor", 1));
		draft.freeBuildTimeSkip = src.optBoolean("free build time skip", false);
		draft.conductive = true;
		// Only buildings outside the RCI types default to moveable.
		draft.moveable = !draft.buildingType.isRCI();

		// Scale for RCI population: level 1 gives 1.0, level 2 gives 0.75 and level 3 about 0.667,
		// so higher levels get fewer people per unit of height.
		float rcid = 0.5f / draft.level + 0.5f;
		switch (draft.buildingType)
		{
			case RESIDENTIAL:
				draft.autoBuild = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				// Build heights above 4 pick the second zone of a type.
				draft.zone = draft.buildHeight > 4 ? ZoneManager.RESIDENTIAL1 : ZoneManager.RESIDENTIAL0;
				draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.res.lvl" + draft.level)).induceVector;
				// Habitants are buildHeight * w * h * 3 * scale plus an id-based offset below
				// w*h*3. With buildHeight 6, a 1x1 footprint and level 1, that is 18 plus 0 to 2.
				draft.habitants = (int) (draft.buildHeight * draft.width * draft.height * 3 * rcid);
				draft.habitants += Math.abs(draft.id.hashCode()) % (draft.width * draft.height * 3);
				draft.easyRemove = true;
				break;
			case COMMERCIAL:
				draft.autoBuild = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				draft.zone = draft.buildHeight > 4 ? ZoneManager.COMMERCIAL1 : ZoneManager.COMMERCIAL0;
				draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.com.lvl" + draft.level)).induceVector;
				draft.workers = (int) (draft.buildHeight * draft.width * draft.height * 3 * rcid);
				draft.workers += Math.abs(draft.id.hashCode()) % (draft.width * draft.height * 3);
				draft.easyRemove = true;
				break;
			case INDUSTRIAL:
				draft.autoBuild = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				draft.zone = draft.buildHeight > 4 ? ZoneManager.INDUSTRIAL1 : ZoneManager.INDUSTRIAL0;
				draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.ind.lvl" + draft.level)).induceVector;
				// This vector is copied before the pollution entry is scaled, so the shared level
				// draft is not changed; pollution grows with buildHeight / 2, e.g. 4 at height 6
				// becomes 12.
				draft.influenceInduceVector = Arrays.copyOf(draft.influenceInduceVector, draft.influenceInduceVector.length);
				draft.workers = (int) (3 * draft.buildHeight * draft.width * draft.height * 3 * rcid);
				draft.workers += Math.abs(draft.id.hashCode()) % (3 * draft.width * draft.height * 3);
				draft.influenceInduceVector[InfluenceType.POLLUTION.ordinal()] = draft.influenceInduceVector[InfluenceType.POLLUTION.ordinal()] * draft.buildHeight / 2;
				draft.easyRemove = true;
				break;
			case FARM:
				draft.autoBuild = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				draft.zone = ZoneManager.FARM;
				draft.workers = draft.buildHeight * draft.width * draft.height / draft.level;
				draft.workers += Math.abs(draft.id.hashCode()) % (draft.width * draft.height);
				draft.easyRemove = true;
				break;
			case HARBOR_IND:
				draft.autoBuild = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				draft.zone = ZoneManager.HARBOR;
				draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.ind.lvl" + draft.level)).induceVector;
				draft.workers = draft.buildHeight * draft.width * draft.height * 3 / draft.level;
				draft.workers += Math.abs(draft.id.hashCode()) % (draft.width * draft.height * 3);
				draft.easyRemove = true;
				break;
			case HARBOR_PIER:
				draft.drawGround = true;
				draft.buildTime = 2 * draft.buildTime / 3;
				draft.rotationAware = true;
				draft.zone = ZoneManager.HARBOR;
				draft.needsRoad = false;
				draft.needsLand = false;
				draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.ind.lvl" + draft.level)).induceVector;
				draft.workers = draft.buildHeight * draft.width * draft.height * 3 / draft.level;
				draft.workers += Math.abs(draft.id.hashCode()) % (draft.width * draft.height * 3);
				draft.easyRemove = true;
				break;
			case PARK:
				// These writes hit the private copy made in loadBasics.
				draft.influenceInduceVector[InfluenceType.POLLUTION.ordinal()] = -2;
				draft.influenceInduceVector[InfluenceType.NOISE.ordinal()] = -2;
				draft.influenceInduceVector[InfluenceType.PARK.ordinal()] = 20;
				break;
			case SPORT:
				draft.influenceInduceVector[InfluenceType.SPORT.ordinal()] = 20;
				break;
			case TERRAIN:
				// TERRAIN has no break and falls through, so it also receives all DECORATION
				// settings.
				draft.drawZone = false;
				draft.supportsTerrain = false;
			case DECORATION:
				draft.autoBuild = false;
				draft.needsRoad = false;
				draft.water = 0;
				draft.power = 0;
				draft.zone = ZoneManager.DECORATION;
				draft.buildTime = 0;
				draft.conductive = false;
				draft.easyRemove = true;
				draft.moveable = false;
				draft.supportsTerrain = false;
				break;
			case BUOY:
				draft.water = 0;
				draft.power = 0;
				draft.needsRoad = false;
				draft.drawGround = true;
				draft.needsLand = false;
				draft.needsWater = true;
				draft.buildTime = 0;
				draft.conductive = false;
				draft.supportsTerrain = false;
				break;
			case MILITARY:
				// isFinal marks the draft so that a composition that is not privileged cannot
				// include it.
				draft.isFinal = true;
				draft.zone = ZoneManager.MILITARY;
				break;
			case AIRPORT:
				draft.isFinal = true;
				draft.zone = ZoneManager.AIRPORT;
				break;
			case WASTE_DISPOSAL:
				draft.isFinal = true;
				// Non-privileged drafts of the two disposal types are rejected, with the type's
				// tag as the message.
				if (!draft.privileged)
					throw new IllegalArgumentException(draft.buildingType.getNameTag());
				break;
			case BODY_DISPOSAL:
				draft.isFinal = true;
				if (!draft.privileged)
					throw new IllegalArgumentException(draft.buildingType.getNameTag());
				break;
			case DESTROYED:
				draft.zone = ZoneManager.DESTROYED;
				draft.needsRoad = false;
				draft.burnable = false;
				draft.water = 0;
				draft.power = 0;
				draft.conductive = false;
				draft.easyRemove = true;
				draft.moveable = false;
				draft.buildTime = 0;
				draft.supportsTerrain = false;
				break;
			case RAILWAY_STATION:
				draft.supportsTerrain = false;
				break;
		}

		// RCI buildings default their car count to their combined habitants and workers; "rci
		// cars" can override it.
		if (draft.buildingType.isRCI())
			draft.rciCars = draft.habitants + draft.workers;

		draft.rciCars = src.optInt("rci cars", draft.rciCars);

		// Easy removal defaults to the type's choice only while the building is also removable.
		draft.easyRemove = src.optBoolean("easy remove", draft.easyRemove && draft.removable);
		draft.supportsSlope = src.optBoolean("supports slope", draft.supportsSlope);
		draft.supportsTerrain = src.optBoolean("supports terrain", draft.supportsTerrain);
		draft.moveable = src.optBoolean("moveable", src.optBoolean("movable", draft.moveable));
		// An explicit "zone" id replaces the type's zone and is looked up among all drafts.
		if (src.has("zone"))
			draft.zone = (ZoneDraft) Drafts.ALL.get(src.getString("zone"));
		// A zone is built only if it is placeable, the type is not DECORATION, and the building is
		// either auto-built or outside the RCI types.
		draft.buildZone = draft.zone.placeable && draft.buildingType != BuildingType.DECORATION && (draft.autoBuild || !draft.buildingType.isRCI());
		draft.buildZone = src.optBoolean("build zone", draft.buildZone);

		// Category comes from the building type only when the draft has none; a missing category
		// draft is an error.
		if (draft.category == null && draft.buildingType != null && draft.buildingType.getCategoryId() != null)
		{
			String categoryId = draft.buildingType.getCategoryId();
			draft.category = (CategoryDraft) Drafts.ALL.get(categoryId);

			if (draft.category == null)
				throw new IllegalArgumentException("No category " + categoryId + " could be found");

		}

		if (draft.price == 0 && draft.buildingType.isRCI())
			draft.price = draft.buildHeight * draft.width * draft.height * (2 << draft.level);
		draft.conductive = src.optBoolean("conductive", draft.conductive);
		draft.superConductive = src.optBoolean("super conductive", draft.superConductive);
		draft.liquid = src.optBoolean("liquid", false);
		draft.drawZone = src.optBoolean("draw zone", draft.drawZone);
		draft.habitants = src.optInt("habitants", draft.habitants);
		draft.workers = src.optInt("workers", draft.workers);
		// "people" is applied after "habitants" and "workers", so it wins: it sets habitants for
		// RESIDENTIAL and workers for every other type.
		if (src.has("people"))
			if (draft.buildingType == BuildingType.RESIDENTIAL)
				draft.habitants = src.getInt("people");
			else
				draft.workers = src.getInt("people");
		draft.autoBuild = src.optBoolean("auto build", draft.autoBuild);
		draft.rebuild = src.optBoolean("rebuild", true);

		// Water waste
		if (draft.buildingType.isRCI())
			switch (draft.buildingType)
			{
				case RESIDENTIAL:
				case COMMERCIAL:
					draft.waterWaste = Math.abs(-draft.water) / 10f;
					break;
				case INDUSTRIAL:
				case HARBOR_IND:
					draft.waterWaste = Math.abs(-draft.water);
					break;
				default:
					break;
			}

		// Density
		if (draft.density < 0)
			draft.density = (draft.habitants + draft.workers) / (float) (draft.width * draft.height);
		// densityLevel is round(density / 4) clamped to 0..1: density 1 gives 0, while 2 (0.5
		// rounds up) and anything larger give 1.
		draft.densityLevel = Math.min(Math.max(Math.round(draft.density / 4f), 0), 1);

		// Build time is halved in RCI zones and dropped to zero outside them in the premium build,
		// before "build time" gets the final say.
		if (draft.zone.rci)
			draft.buildTime /= 2;
		if (!draft.zone.rci && TheoTown.PREMIUM)
			draft.buildTime = 0;
		draft.buildTime = src.optInt("build time", draft.buildTime);
		draft.influencePreview = src.optBoolean("influence preview", true);
	}

	private void loadInfluences(BuildingDraft draft)
	{
		// A plain building loads JSON influences on top of its type vector and then has its
		// DENSITY entry cleared. A composition instead takes the vector its parts add up to.
		if (draft.composition == null)
		{
			draft.influenceInduceVector = loadInfluences(draft.influenceInduceVector);
			draft.influenceInduceVector[InfluenceType.DENSITY.ordinal()] = 0;
		}
		else
		{
			draft.influenceInduceVector = draft.composition.getInfluenceInduceVector();
		}
	}

	private void loadUpgrades(BuildingDraft draft) throws JSONException
	{
		// Upgrades
		if (src.has("upgrades"))
		{
			JSONArray upgrades = src.getJSONArray("upgrades");
			// "upgrades" replaces any earlier upgrade list; an entry with "active": false is
			// skipped entirely.
			draft.upgrades = new ArrayList<>(upgrades.length());
			for (int i = 0; i < upgrades.length(); i++)
			{
				JSONObject upgradeSrc = upgrades.getJSONObject(i);

				if (!upgradeSrc.optBoolean("active", true))
					continue;

				UpgradeDraft upgrade = new UpgradeDraft();
				loadDefaults(upgrade, upgradeSrc);
				upgrade.frames = loadFrames("frames", upgradeSrc, draft, null);
				upgrade.monthlyPrice = upgradeSrc.optLong("monthly price", 0);
				// Negative upgrade prices from drafts that are not privileged are clamped to -1
				// rather than rejected.
				if (!draft.privileged && upgrade.monthlyPrice < 0)
					upgrade.monthlyPrice = -1;
				upgrade.price = upgradeSrc.optLong("price", 0);
				if (!draft.privileged && upgrade.price < 0)
					upgrade.price = -1;
				// The diamond price is never negative and is zero in the premium build.
				upgrade.diamondPrice = Math.max(0, upgradeSrc.optInt("diamond price"));
				if (TheoTown.PREMIUM)
					upgrade.diamondPrice = 0;
				upgrade.influenceInduceVector = loadInfluences(upgradeSrc);
				upgrade.water = upgradeSrc.optInt("water");
				upgrade.power = upgradeSrc.optInt("power");
				upgrade.onlyOne = upgradeSrc.optBoolean("only one", false);
				upgrade.buildTime = upgradeSrc.optLong("build time", 0);

				// Animation spots
				if (upgradeSrc.has("animation"))
				{
					upgrade.animationSpots = loadAnimations("animation", upgradeSrc);
					upgrade.animationSpotIndices = loadFrameAnimationIndices("frame animation indices", upgrade.animationSpots.size(), src);
				}

				// Aspect
				upgrade.neededAspectAmount = new int[CoverageAspect.values.length];
				upgrade.aspectCapacity = new int[CoverageAspect.values.length];
				// Upgrade aspects start at zero for both amount and capacity, unlike the building
				// itself, whose capacities start at -1.
				loadAspectRaw(upgradeSrc, upgrade.neededAspectAmount, upgrade.aspectCapacity, draft.privileged);

				// Finish
				upgrade.parent = draft;
				draft.upgrades.add(upgrade);

				// Each upgrade is also registered globally under its own id, with its parent set
				// to this building.
				Drafts.ALL.put(upgrade.id, upgrade);
			}
		}
	}

	private void loadAspects(BuildingDraft draft) throws JSONException
	{
		// Aspect
		draft.neededAspectAmount = new int[CoverageAspect.values.length];
		draft.aspectCapacity = new int[CoverageAspect.values.length];
		// -1 marks every aspect capacity as unset until a type rule or a JSON key gives one.
		Arrays.fill(draft.aspectCapacity, -1);
		if (draft.buildingType == BuildingType.RESIDENTIAL)
		{
			// Residential needs scale with habitants: 70 habitants need 10 of aspect 0, 10 of
			// aspect 1 (from level 2 on) and 70 of aspect 2.
			draft.neededAspectAmount[0] = draft.habitants / 7;
			if (draft.level >= 2)
				draft.neededAspectAmount[1] = draft.habitants / 7;
			draft.neededAspectAmount[2] = draft.habitants;
		}
		if (draft.buildingType.isRCI())
		{
			// Aspect 3: waste, configured by the "waste" config
			JSONObject wasteConfig = Resources.getSpecificConfig("waste");
			int habitantFactor = wasteConfig.optInt("habitant factor", 1);
			int workerFactor = wasteConfig.optInt("worker factor", 1);
			int divFactor = wasteConfig.optInt("div factor", 2);
			int amountOffset = wasteConfig.optInt("amount offset", 0);
			int maxAmount = wasteConfig.optInt("max amount", 1000);
			int capacityFactor = wasteConfig.optInt("capacity factor", 10);
			int minCapacity = wasteConfig.optInt("min capacity", 100);
			// With the default factors, the amount is (habitants + workers) / 2 clamped to
			// 0..1000, and capacity is ten times that but at least 100. For example, 30 habitants
			// need 15 with capacity 150.
			draft.neededAspectAmount[3] = Math.max(Math.min(maxAmount, (habitantFactor * draft.habitants + workerFactor * draft.workers) / divFactor + amountOffset), 0);
			draft.aspectCapacity[3] = Math.max(capacityFactor * draft.neededAspectAmount[3], minCapacity);

			// Aspect 4: body disposal, configured by the "body disposal" config
			JSONObject bodyConfig = Resources.getSpecificConfig("body disposal");
			habitantFactor = bodyConfig.optInt("habitant factor", 1);
			workerFactor = bodyConfig.optInt("worker factor", 1);
			divFactor = bodyConfig.optInt("div factor", 2);
			amountOffset = bodyConfig.optInt("amount offset", 0);
			maxAmount = bodyConfig.optInt("max amount", 1000);
			capacityFactor = bodyConfig.optInt("capacity factor", 10);
			minCapacity = bodyConfig.optInt("min capacity", 100);
			draft.neededAspectAmount[4] = Math.max(Math.min(maxAmount, (habitantFactor * draft.habitants + workerFactor * draft.workers) / divFactor + amountOffset), 0);
			draft.aspectCapacity[4] = Math.max(capacityFactor * draft.neededAspectAmount[4], minCapacity);
			// Unlike waste, a body disposal need of zero also gives zero capacity, instead of the
			// 100 minimum.
			if (draft.neededAspectAmount[4] == 0)
				draft.aspectCapacity[4] = 0;
		}
		// Raw keys are applied last, so JSON aspect values override the computed needs and
		// capacities.
		loadAspectRaw(src, draft.neededAspectAmount, draft.aspectCapacity, draft.privileged);
	}

	private void loadAspectRaw(JSONObject src, int[] amount, int[] capacity, boolean privileged) throws JSONException
	{
		// Keys are made from each aspect name in lower case with underscores as spaces, e.g.
		// "provide aspect x y" and "aspect x y capacity" for a name X_Y.
		for (int i : CoverageAspect.values)
		{
			String key = "provide aspect " + CoverageAspect.names[i].toLowerCase(Locale.ENGLISH).replace('_', ' ');
			boolean needsPriv = CoverageAspect.privileged[i];
			if (src.has(key))
			{
				// Aspects flagged as privileged may only be set by privileged drafts; any other
				// draft naming one aborts loading.
				if (needsPriv && !privileged)
					throw new NotPrivilegedException(key);
				// A provided amount is stored negated, so "provide aspect ..." of 5 becomes a need
				// of -5 and marks the building as a supplier.
				amount[i] = -src.getInt(key);
			}
			key = "aspect " + CoverageAspect.names[i].toLowerCase(Locale.ENGLISH).replace('_', ' ') + " capacity";
			if (src.has(key))
			{
				if (needsPriv && !privileged)
					throw new NotPrivilegedException(key);
				capacity[i] = src.getInt(key);
			}
		}
	}
}
