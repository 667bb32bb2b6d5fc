package info.zenromex.theotown.draftloader;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.InfluenceDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Pathfinding;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Loads "road" drafts from JSON, derives per-quadrant exit directions and level ranges, and
 * registers the result in Drafts.ROADS, replacing an older draft with the same identity.
 */
public class RoadDraftLoader extends DraftLoader {
	
	@Override
	public String[] getLoadingTags() {
		return new String[]{"road"};
	}

	@Override
	public RoadDraft load() throws JSONException {
		RoadDraft draft = getDraft(src, RoadDraft.class);
		loadDefaults(draft);

		draft.frames = loadFrames("frames", draft, draft.frames);
		if (draft.frames == null)
			throw new IllegalArgumentException("Got no frames");
		// Twelve frames per bridge is the minimum; sixteen or more unlocks higher bridge levels
		// below.
		draft.framesPerBridge = src.optInt("frames per bridge", 12);
		if (draft.framesPerBridge < 12)
			throw new IllegalArgumentException("frames per bridge must be >= 12 but was " + draft.framesPerBridge);
		draft.bridgeFrames = loadFrames("bridge frames", draft, draft.bridgeFrames);
		draft.oneWayFrames = loadFrames("one way frames", draft, draft.oneWayFrames);
		draft.tunnelFrames = loadFrames("tunnel frames", draft, draft.tunnelFrames);
		draft.slopeFrames = loadFrames("slope frames", draft, draft.slopeFrames);
		draft.supportsSlope = src.optBoolean("supports slope", draft.supportsSlope);
		// Tunnel sets with fewer than 12 frames get frames 4 to 11 copied from "$road01", so that
		// draft must already be loaded with at least 12 tunnel frames.
		if (draft.tunnelFrames != null && draft.tunnelFrames.length < 12) { // upgrade old tunnel
			draft.tunnelFrames = Arrays.copyOf(draft.tunnelFrames, 12);
			RoadDraft referenceDraft = Drafts.get("$road01", RoadDraft.class);
			for (int i = 4; i < 12; i++) {
				draft.tunnelFrames[i] = referenceDraft.tunnelFrames[i];
			}
		}
		// Runs after the tunnel upgrade but checks bridges only; with 16 frames per bridge, 14
		// bridge frames fail here.
		if (draft.bridgeFrames != null && draft.bridgeFrames.length < draft.framesPerBridge)
			throw new IllegalArgumentException("frames per bridge has been set to "+draft.framesPerBridge+", but only "+draft.bridgeFrames.length+" bridge frames were provided");
		// Fewer than 4 tunnel frames means no tunnel, which also sets the minimum levels below to
		// 0.
		if (draft.tunnelFrames != null && draft.tunnelFrames.length < 4) // no tunnel
			draft.tunnelFrames = null;
		draft.level = src.optInt("level", draft.level);
		draft.trafficLights = loadFrames("traffic lights", draft, draft.trafficLights);
		draft.greenPhase = src.optInt("green phase", draft.greenPhase);
		draft.yellowPhase = src.optInt("yellow phase", draft.yellowPhase);
		draft.speed = (float)src.optDouble("speed", draft.speed);
		// Winter speed falls back to the speed just read, not to an earlier winter value.
		draft.speedWinter = (float)src.optDouble("speed winter", draft.speed);
		draft.enterSpeed = (float)src.optDouble("enter speed", draft.enterSpeed);
		draft.bridgeHeight = src.optInt("bridge height", draft.bridgeHeight);
		draft.pileDistant = src.optInt("pile distant", draft.pileDistant);
		// Supported range widens to include a configured level, while the level itself is clamped
		// to it; "min level" -5 gives both -5, and with no tunnel the default is 0.
		draft.minSupportedLevel = draft.tunnelFrames != null ? -2 : 0;
		draft.minLevel = src.optInt("min level", draft.tunnelFrames != null ? -1 : 0);
		draft.minSupportedLevel = Math.min(draft.minLevel, draft.minSupportedLevel);
		draft.minLevel = Math.max(draft.minLevel, draft.minSupportedLevel);
		// No bridge gives 0; fewer than 16 frames per bridge gives 1; otherwise 16. The default
		// max level is 0, 1 or 3 respectively.
		draft.maxSupportedLevel = draft.bridgeFrames != null ? draft.framesPerBridge >= 16 ? 16 : 1 : 0;
		draft.maxLevel = src.optInt("max level", draft.bridgeFrames != null ? draft.framesPerBridge >= 16 ? 3 : 1 : 0);
		draft.maxSupportedLevel = Math.max(draft.maxLevel, draft.maxSupportedLevel);
		draft.maxLevel = Math.min(draft.maxLevel, draft.maxSupportedLevel);
		draft.influenceInduceVector = ((InfluenceDraft) Drafts.ALL.get("$inf.default")).induceVector;
		draft.influenceInduceVector = loadInfluences(draft.influenceInduceVector);
		draft.price = src.optInt("price", draft.price);
		draft.bridgePrice = src.optInt("bridge price", draft.bridgePrice);
		// Bridges cost at least double the road price; price 10 with bridge price 15 becomes 20.
		if (draft.bridgePrice < 2 * draft.price)
			draft.bridgePrice = 2 * draft.price;
		draft.monthlyPrice = src.optInt("monthly price", draft.monthlyPrice);
		draft.tunnelDiamondPrice = src.optInt("tunnel diamond price", draft.tunnelDiamondPrice);
		// Premium overrides everything to 0; otherwise unprivileged drafts always pay 2 whatever
		// the JSON says.
		if (!draft.privileged)
			draft.tunnelDiamondPrice = 2;
		if (TheoTown.PREMIUM)
			draft.tunnelDiamondPrice = 0;
		draft.tunnelPrice = src.optInt("tunnel price", draft.tunnelPrice);
		draft.autoJoin = src.optBoolean("auto join", draft.autoJoin);
		draft.allowBusStop = src.optBoolean("allow bus stop", draft.allowBusStop);
		draft.allowTransfer = src.optBoolean("allow transfer", draft.allowTransfer);
		draft.allowCrossing = src.optBoolean("allow crossing", draft.allowCrossing);
		draft.oneWay = src.optBoolean("one way", draft.oneWay);
		// Overrunnable defaults to the one-way value, so one-way roads are overrunnable unless
		// stated.
		draft.overrunnable = src.optBoolean("overrunnable", draft.oneWay);
		draft.width = src.optInt("width", draft.width);

		draft.decorationBuildingIds = new ArrayList<String>(0);
		if (src.has("decoration buildings")) {
			JSONArray buildingIds = src.getJSONArray("decoration buildings");
			for (int i = 0; i < buildingIds.length(); i++)
				draft.decorationBuildingIds.add(buildingIds.getString(i));
		}

		draft.flags = loadRoadFlags("flag");
		if (src.has("x flags")) {
			JSONObject obj = src.getJSONObject("x flags");
			// Without "x flags", xFlags shares the same object as flags.
			draft.xFlags = loadRoadFlags("flag", obj);
		} else {
			draft.xFlags = draft.flags;
		}
		draft.connectable = src.optBoolean("connectable", draft.connectable);
		draft.devoted = src.optBoolean("devoted", draft.devoted);

		if (src.has("zone")) {
			draft.zone = (ZoneDraft)Drafts.ALL.get(src.getString("zone"));
			// "zone" must name a ZoneDraft already loaded, or reading placeable throws.
			draft.buildZone = src.optBoolean("build zone", draft.zone.placeable);
		}

		draft.priceFactor = (float)src.optDouble("price factor", draft.priceFactor);

		if (src.has("animation")) {
			draft.animationSpots = loadAnimations("animation");
			// Animation indices are sized by the frame count, so frames must be loaded first.
			draft.animationSpotIndices = loadFrameAnimationIndices("frame animation indices", draft.frames.length, src);
		}
		if (src.has("animation fg")) {
			draft.animationFGSpots = loadAnimations("animation fg");
			draft.animationFGSpotIndices = loadFrameAnimationIndices("frame animation fg indices", draft.frames.length, src);
		}
		
		draft.drawGround = src.optBoolean("draw ground", draft.drawGround);


		// Index 0 and 1 hold exit directions for the two traffic sides; each array stores 4
		// quadrant entries per road frame.
		draft.dirsRightLeftSide = new int[2][];
		JSONArray arrDirs = src.optJSONArray("dirs");
		if (arrDirs != null) {
			int[] dirs;

			if (draft.oneWay) {

				// no you can't have it different for left side traffic

				// We have 4 way frames and for each way frame there are 16 road frames
				// To directionize all road frames of a way frame, we use the 4 exit
				// directions of each road frame and rotate them

				if (arrDirs.length() != 64)
					throw new IllegalArgumentException("Dirs length must be 64 but got "+arrDirs.length());
				dirs = new int[16*4*4]; // 4 exit directions for 16 frames and 4 way frames
				for (int i = 0; i < arrDirs.length(); i++)
					dirs[i] = arrDirs.optInt(i); // imports first way frame
				for (int a = 1; a < 4; a++) { // for each way frame
					for (int r = 0; r < 16; r++) { // for each frame
						// Way frame a, frame r is derived from way frame a-1 at the frame rotated
						// clockwise, with quadrants permuted and each direction turned back
						// counter-clockwise.
						int offs = 16*4*a+4*r;
						int r2 = Direction.rotateCW(r, 1);
						int offs2 = 16*4*(a-1)+4*r2;
						dirs[offs+2] = Direction.rotateCCW(dirs[offs2+3], 1);
						dirs[offs+3] = Direction.rotateCCW(dirs[offs2+1], 1);
						dirs[offs+1] = Direction.rotateCCW(dirs[offs2], 1);
						dirs[offs] = Direction.rotateCCW(dirs[offs2+2], 1);
					}
				}

			} else {

				// here there is just one way frame and we need to find the exit combinations
				// dirs in the json are stored like:
				// straight up, straight right, right up, right down, top down intersection,
				// left down right intersection (same as top down intersection but rotated by 90 deg)
				// all 4 exit combinations of straight up,
				// all 4 exit combinations of straight right,
				// all 4 exit combinations of right up,
				// all 4 exit combinations of right down,
				// 4 of top down intersection that are not all 4 combined,
				// 4 of left down right intersection that are not all 4 combined,
				dirs = new int[64]; // all frames' exit combinations
				if (arrDirs.length() != 24)
					throw new IllegalArgumentException("Dirs length must be 24 but got "+arrDirs.length());
				// JSON groups of 4 go to frames 0, 1, 3, 5, 7 and 15; group i lands at offset
				// 4*inputMapping[i/4].
				int[] inputMapping = {0, 1, 3, 5, 7, 15};
				for (int i = 0; i < arrDirs.length(); i++) {
					int dir = arrDirs.optInt(i);
					int r = inputMapping[i/4];
					int offs2 = 4*r+i%4;
					dirs[offs2] = dir;
				}

				// Now lets fill frames 2 4 6 8 9 10 11 12 13 14
				int[] missingFrames = {2, 4, 6, 8, 9, 10, 11, 12, 13, 14};
				// Each missing frame copies a source frame and rotates it the given number of
				// quarter turns; frame 2 is frame 1 rotated once.
				int[] sourceFrames = {1, 1, 3, 1, 3, 5, 7, 3, 7, 7};
				int[] sourceRotations = {1, 2, 1, 3, 3, 1, 3, 2, 2, 1};
				for (int i = 0; i < missingFrames.length; i++) {
					int targetFrame = missingFrames[i];
					int srcFrame = sourceFrames[i];
					int sourceRotation = sourceRotations[i];
					int offsTarget = targetFrame*4;
					int offsSrc = srcFrame*4;
					for (int k = 0; k < 4; k++) // copy
						dirs[offsTarget+k] = dirs[offsSrc+k];
					for (int k = 0; k < sourceRotation; k++) { // rotate
						int temp = dirs[offsTarget+2];
						dirs[offsTarget+2] = Direction.rotateCCW(dirs[offsTarget+3], 1);
						dirs[offsTarget+3] = Direction.rotateCCW(dirs[offsTarget+1], 1);
						dirs[offsTarget+1] = Direction.rotateCCW(dirs[offsTarget], 1);
						dirs[offsTarget] = Direction.rotateCCW(temp, 1);
					}
				}

			}

			// Both sides share one array, so changing one side changes the other.
			int[][] dirsRightLeftSide = draft.dirsRightLeftSide;
			draft.dirsRightLeftSide[1] = dirs;
			dirsRightLeftSide[0] = dirs; // no you can't have it different

		} else {

		if (!draft.oneWay) {

			for (int side = 0; side < 2; side++) {

				// Fill the exit combinations that were not defined in the draft
				// With dirs I mean exit directions

				IntList dirs = new IntList(16*4);

				// Without "dirs", exits are generated for each of the 16 frames and each cell of
				// the 2x2 quadrant grid.
				for (int r = 0; r < 16; r++) {
					for (int y = 0; y < 2; y++) {
						for (int x = 0; x < 2; x++) {
							int localDirs = 0x00;
							for (int dir = 1; dir <= 8; dir *= 2) { // all directions

								// Side 0 turns counter-clockwise and side 1 clockwise; a direction
								// is only allowed if the turned move stays inside the 2x2 grid.
								int turned = side == 0 ? Direction.turnCCW(dir) : Direction.turnCW(dir);
								if (!stillWithinRoad(x, y, turned))
									continue; // keep within rect as we turn

								if (Direction.isIn(dir, r)) // direction is ok
									localDirs |= dir;
								else if (Direction.isIn(Direction.opposite(dir), r)
										&& stillWithinRoad(x, y, dir)) // way back is ok
									localDirs |= dir;
								else if (turned == r // turn left to reach the direction that is mirrored on the line
										&& stillWithinRoad(x, y, dir))
									localDirs |= dir;
							}
							// Entries are added in order r, y, x, giving index 4*r + 2*y + x.
							dirs.add(localDirs);
						}
					}
				}

				draft.dirsRightLeftSide[side] = dirs.toArray();
			}

		} else {

			// Index is rot*64 + r*4 + quadrant, matching the loaded 64-entry layout per way frame.
			IntList dirs = new IntList(16*4*4); // 4 way frames, 16 frames, 4 quadrants
			for (int rot = 0; rot < 4; rot++) {
				int rotDir = Direction.fromIndex(rot);
				for (int r = 0; r < 16; r++) {
					for (int y = 0; y < 2; y++) {
						for (int x = 0; x < 2; x++) {
							int localDirs = 0x00;
							for (int dir = 1; dir <= 8; dir *= 2) { // all directions
								boolean exit = Direction.isIn(rotDir, r);
								boolean enter = Direction.isIn(Direction.opposite(rotDir), r);
								// Moving with the way frame is allowed inside the tile or when the
								// frame has an exit that way; moving against it never is.
								if (dir == rotDir) { // direction of the way frame
									if (stillWithinRoad(x, y, dir) // way forward is ok
											|| exit) // exit is possible
										localDirs |= dir;
								} else if (dir == Direction.opposite(rotDir)) { // reverse direction of the way frame
									// never allowed
								} else { // sideways directions
									if (Direction.isIn(dir, r) // direction is ok
											&& (enter // enter is possible
											|| !exit)) // exit is not possible, can only take from entering dir
										localDirs |= dir;
									else if (Direction.isIn(Direction.opposite(dir), r) // way back is ok
											&& exit // exit is possible
											&& (stillWithinRoad(x, y, dir) || Direction.isIn(dir, r))) // there must be a way forward
										localDirs |= dir;
								}
							}
							dirs.add(localDirs);
						}
					}
				}
			}
			// Builds a readable dump of the generated directions; it is not used after this.
			String debug = "Dirs for "+draft.id+"\n";
			for (int rot = 0; rot < 4; rot++) {
				debug += "[\n";
				for (int r = 0; r < 16; r++) {
					debug += "  "+readableDir(r)+": ";
					for (int i = 0; i < 4; i++)
						debug += readableDir(dirs.get(rot*64+r*4+i))+", ";
					debug += "\n";
				}
				debug += "],\n";
			}
			debug += "\n\n";
			draft.dirsRightLeftSide[0] = draft.dirsRightLeftSide[1] = dirs.toArray();
		}

		}

		// Must run after dirsRightLeftSide is filled.
		draft.setLeftSideTraffic(Settings.leftSideTraffic);

		// Markers are computed from the final directions, so this must follow setLeftSideTraffic.
		draft.pathfindingMarkers = Pathfinding.calculateMarkers(draft);

		loadFun(draft);
		draft.mapColor = loadColor("map color");
		draft.pickable = src.optBoolean("pickable", draft.pickable);
		draft.drawInFront = src.optBoolean("draw in front", draft.drawInFront);

		if (draft.frames == null)
			throw new IllegalStateException("Road " + draft.id + " must have frames");

		// Roads without a category fall into "$cat_road00".
		if (draft.category == null)
			draft.category = (CategoryDraft) Drafts.ALL.get("$cat_road00");

		RoadDraft oldDraft = Drafts.getOld(draft);
		if (oldDraft != null)
			Drafts.ROADS.remove(oldDraft);

		Drafts.ROADS.add(draft);
		return draft;
	}

	/**
	 * Renders a 4-bit direction mask with bits 0 to 3 as right, up, left, down; unset bits show as
	 * a dot.
	 */
	private static final String readableDir(int dir) {
		String cdirs = "\u2192\u2191\u2190\u2193";
		StringBuilder b = new StringBuilder(4);
		for (int i = 0; i < 4; i++) {
			if ((1<<i&dir) != 0)
				b.append(cdirs.charAt(i));
			else
				b.append('\u2219');
		}
		return b.toString();
	}

	/**
	 * True if moving one step from cell (x, y) stays within the 2x2 quadrant grid.
	 */
	private boolean stillWithinRoad(int x, int y, int dir) {
		int testX = x + Direction.differenceX(dir);
		int testY = y + Direction.differenceY(dir);
		return testX >= 0 && testY >= 0 && testX <= 1 && testY <= 1;
	}
	
	private void loadFun(RoadDraft draft) throws JSONException {
		draft.transitions = loadTransitions(src, "fun", draft.transitions);
		draft.onClickTransitions = loadTransitions(src, "on click fun", draft.onClickTransitions);
		draft.randomTransitions = loadTransitions(src, "random fun", draft.randomTransitions);
		draft.onEventTransitions = loadTransitions(src, "on event fun", draft.onEventTransitions);
		draft.onBuiltTransitions = loadTransitions(src, "on built fun", draft.onBuiltTransitions);
		// Defaults to false rather than to the value already on the draft.
		draft.hiddenOnClick = src.optBoolean("hidden on click", false);
	}

}
