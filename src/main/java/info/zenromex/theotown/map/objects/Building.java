/*
 * Represents one placed building on the city map. It keeps per-instance state (position, frame,
 * construction and supply flags, upgrades, aspect amounts, performance, Lua storage) on top of a
 * shared BuildingDraft. The JSON constructor and save() use the same keys, and both store
 * fractional values as scaled integers. Derived amounts such as power, water, aspects, price and
 * influence add the finalized upgrades to the draft and most are scaled by performance. Upgrades
 * are queued by appendUpgrade and moved into the finalized list by finalizeUpgrade. Drawing runs
 * from draw into drawFinished or drawInConstruction, which call the site, crane, smoke, fire and
 * icon helpers.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.components.coverage.CoverageAspect;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CraneDraft;
import info.zenromex.theotown.draft.SiteDraft;
import info.zenromex.theotown.draft.SmokeDraft;
import info.zenromex.theotown.draft.SmokeSpot;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public final class Building implements Renameable {

	/**
	 * Indexes into the aspects array. ASPECT_COUNT is that array's length and the number of values
	 * save writes under "aspcs".
	 */
	public static final int ASPECT_WASTE = 0;
	public static final int ASPECT_CORPSE = 1;
	public static final int ASPECT_COUNT = 2;
	
	/**
	 * Shared by all buildings and loaded lazily the first time drawBurning runs.
	 */
	private static AnimationDraft fire;
	private static SmokeDraft smoke;
	
	private BuildingDraft draft;
	private int x;
	private int y;
	/**
	 * Cached in both public constructors from x and y and returned by hashCode.
	 */
	private int hashcode;
	private int frame;
	private int decoFrame;
	private long buildDay;
	private boolean built;
	private boolean isEmpty;
	private boolean hasRoad;
	private boolean hasPower;
	private boolean hasWater;
	private float waterWaste;
	private boolean burning;
	private boolean overloaded;
	/**
	 * Per-building offset added to the drawer's time so buildings do not animate in lockstep; it
	 * also picks the site and crane look. The JSON constructor does not read it, so loaded
	 * buildings start at 0 unless setAnimationTimeShift is called.
	 */
	private int ownTimeShift;
	/**
	 * Finalized upgrades, which finalizeUpgrade keeps in the order of draft.upgrades.
	 */
	private List<UpgradeDraft> upgrades = new ArrayList<>();
	/**
	 * Queue of (upgrade, start day) pairs. Only entry 0 is drawn and examined by the
	 * getPendingUpgrade family.
	 */
	private List<Tuple<UpgradeDraft, Long>> pendingUpgrades = new ArrayList<>();
	private boolean untouchable = false;
	/**
	 * Indexed by coverage aspect ordinal and sized to CoverageAspect.values.length.
	 */
	private int[] usedAspectAmount;
	/**
	 * Kept within 0..1 by addReachability and saved as a whole percent.
	 */
	private float reachability;
	public int lastDrawn;
	private float usage;

	private int waiting;
	private boolean ill;
	private AttributeContainer attributeContainer;
	private String name;
	private CrimeType crime;
	
	private int[] aspects = new int[ASPECT_COUNT];
	public int[] _BUILDING_CONTROLLERS;
	public int _IDLE_ID;
	/**
	 * Multiplier applied to power, water, aspect amounts, influence and upkeep. save omits it
	 * while it equals 1.
	 */
	private float performance = 1;

	private boolean spentDiamondsOn;
	private long lastIllness;

	private int minTerrainLevel;
	private int maxTerrainLevel;
	/**
	 * Per-spot speed factor and frame offset, parallel to draft.animationSpots; both stay null
	 * when the draft has no animation spots.
	 */
	public float[] animationSpotsSpeed;
	public int[] animationSpotsOffset;
	
	private LuaTable luaStorage = LuaValue.tableOf();
	
	/**
	 * Recreates an empty table when the field is null, so callers always receive a table.
	 */
	public LuaTable getLuaStorage() {
		if (luaStorage == null) {
			luaStorage = LuaValue.tableOf();
		}
		
		return luaStorage;
	}
	
	/**
	 * Defaults shared by both public constructors; reachability starts at one half.
	 */
	private Building() {
		hasPower = true;
		hasWater = true;
		untouchable = false;
		usedAspectAmount = new int[CoverageAspect.values.length];
		reachability = 1 / 2f;
	}

	/**
	 * Keys may come in any order and unknown keys are skipped. "id" must come before "frame",
	 * "upgrades" and "pending upgrades", because those cases dereference draft. "animation spots"
	 * fills the arrays only when "id" has already been read; otherwise its values are skipped.
	 */
	public Building(JsonReader src, City city) throws IOException {
		this();

		hasRoad = true;
		frame = 0;
		// -1 means no deco frame, and save writes the key only for values of 0 or more.
		decoFrame = -1;
		isEmpty = false;
		built = true;
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "id":
				String id = src.nextString();
				draft = Drafts.get(id, BuildingDraft.class);
				// An unknown draft id aborts loading of the whole building.
				if (draft == null) {
					throw new IllegalArgumentException("BuildingDraft with id " + id + " could not be found");
				}
				initAnimationSpots();
				break;
			case "animation spots":
				src.beginArray();
				// Copies speed/offset pairs up to the current spot count, then skips any leftover
				// values so endArray finds the closing bracket.
				if (animationSpotsSpeed != null) {
					for (int i = 0; src.hasNext() && i < animationSpotsSpeed.length; i++) {
						animationSpotsSpeed[i] = src.nextFloat();
						animationSpotsOffset[i] = src.nextInt();
					}
				}
				while (src.hasNext()) {
					src.skipValue();
				}
				src.endArray();
				break;
			case "x":
				x = src.nextInt();
				break;
			case "y":
				y = src.nextInt();
				break;
			case "frame":
				// A token of kind 6 is skipped and frame stays 0. Other values are clamped to the
				// last frame index, so a saved 7 with 4 frames becomes 3.
				if (src.peek() == 6) {
					src.skipValue();
				} else {
					frame = Math.min(src.nextInt(), draft.frames.length - 1);
				}
				break;
			case "deco frame":
				decoFrame = src.nextInt();
				break;
			case "build day":
				buildDay = src.nextLong();
				break;
			case "is working":
				built = src.nextBoolean();
				break;
			case "empty":
				isEmpty = src.nextBoolean();
				break;
			case "has road":
				hasRoad = src.nextBoolean();
				break;
			case "untouchable":
				untouchable = src.nextBoolean();
				break;
			case "rbt":
				// Scaled integers: "rbt" is a percent, "u" and "w" are per mille, and
				// "performance" is per ten thousand. For example "rbt":45 gives 0.45.
				reachability  = src.nextInt() / 100f;
				break;
			case "u":
				usage = src.nextInt() / 1000f;
				break;
			case "waiting":
				waiting = src.nextInt();
				break;
			case "w":
				waterWaste = src.nextInt() / 1000f;
				break;
			case "name":
				name = src.nextString();
				break;
			case "upgrades":
				// Upgrade ids that are not in the draft are silently dropped; when the draft has
				// no upgrades the whole array is skipped.
				if (draft.hasUpgrades()) {
					src.beginArray();
					while (src.hasNext()) {
						String upgradeId = src.nextString();
						UpgradeDraft selectedUpgradeDraft = null;
						for (UpgradeDraft upgradeDraft : draft.upgrades) {
							if (upgradeDraft.id.equals(upgradeId)) {
								selectedUpgradeDraft = upgradeDraft;
								break;
							}
						}
						if (selectedUpgradeDraft != null) {
							upgrades.add(selectedUpgradeDraft);
						}
					}
					src.endArray();
				} else {
					src.skipValue();
				}
				break;
			case "pending upgrades":
				src.beginArray();
				while (src.hasNext()) {
					src.beginObject();
					String upgradeId = null;
					// -1 marks a missing day. Entries that lack an id or a day, or that name an
					// unknown upgrade, are dropped.
					long day = -1;
					while (src.hasNext()) {
						switch (src.nextName()) {
						case "id":
							upgradeId = src.nextString();
							break;
						case "day":
							day = src.nextLong();
							break;
						default:
							src.skipValue();
						}
					}
					src.endObject();

					if (upgradeId != null && day >= 0) {
						UpgradeDraft selectedUpgradeDraft = null;
						for (UpgradeDraft upgradeDraft : draft.upgrades) {
							if (upgradeDraft.id.equals(upgradeId)) {
								selectedUpgradeDraft = upgradeDraft;
								break;
							}
						}
						if (selectedUpgradeDraft != null) {
							pendingUpgrades.add(new Tuple<>(selectedUpgradeDraft, day));
						}
					}
				}
				src.endArray();
				break;
			case "aspcs":
				src.beginArray();
				// Reads at most ASPECT_COUNT values and skips any extras.
				for (int i = 0; i < ASPECT_COUNT && src.hasNext(); i++) {
					aspects[i] = src.nextInt();
				}
				while (src.hasNext()) {
					src.skipValue();
				}
				src.endArray();
				break;
			case "performance":
				performance = src.nextInt() / 10000f;
				break;
			case "spent diamonds":
				spentDiamondsOn = src.nextBoolean();
				break;
			case "lua":
				luaStorage = LuaTableSerializer.deserialize(src);
				break;
			case "lill":
				lastIllness = src.nextLong();
				break;
			default:
				src.skipValue();
			}
		}
		// Only RCI buildings may stay empty, which matches the guard in setEmpty.
		if (!draft.buildingType.isRCI()) {
			isEmpty = false;
		}
		// x fills the low 16 bits and y is shifted above it; x=3, y=5 gives 3 + 5*65536 = 327683.
		hashcode = x + (y << 16);
	}
	
	public Building(BuildingDraft draft, int x, int y, int frame, int decoFrame, long buildDay, boolean built) {
		this();
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.decoFrame = decoFrame;
		this.buildDay = buildDay;
		this.built = built;
		hasRoad = true;
		// Random shift in 0..199 so neighbouring new buildings animate out of phase.
		ownTimeShift = Resources.RND.nextInt(200);
		hashcode = x + (y << 16);
		initAnimationSpots();
	}

	/**
	 * Speed 1 and offset 0 reproduce the draft's own spot timing; see activeAnimationSpotFrame.
	 */
	private void initAnimationSpots() {
		if (draft.animationSpots != null) {
			animationSpotsSpeed = new float[draft.animationSpots.size()];
			animationSpotsOffset = new int[draft.animationSpots.size()];
			for (int i = 0; i < draft.animationSpots.size(); i++) {
				animationSpotsSpeed[i] = 1;
				animationSpotsOffset[i] = 0;
			}
		}
	}
	
	public boolean isSpentDiamondsOn() {
		return spentDiamondsOn;
	}
	
	public void setSpentDiamondsOn(boolean spentDiamondsOn) {
		this.spentDiamondsOn = spentDiamondsOn;
	}
	
	public float getReachability() {
		return reachability;
	}
	
	public void addReachability(float v) {
		// Clamped to 0..1; 0.9 plus 0.3 gives 1.
		reachability = Math.min(Math.max(reachability + v, 0), 1);
	}
	
	public int getFrame() {
		return frame;
	}
	
	public void setFrame(int frame) {
		this.frame = frame;
	}

	/**
	 * Completing construction also resets all three supply flags to true.
	 */
	public void setBuilt() {
		built = true;
		hasWater = true;
		hasPower = true;
		hasRoad = true;
	}

	public CrimeType getCrime() {
		return crime;
	}
	
	public void setCrime(CrimeType crime) {
		this.crime = crime;
	}
	
	public boolean isLocked() {
		// Also locked when the draft itself is not removable.
		return isLockedAndNotRemoveable() || !draft.removable;
	}
	
	/**
	 * Locked while burning, while ill, or while waste exceeds a tenth of the capacity for aspect 3
	 * and the building provides aspect 3. With capacity 50 the threshold is 5 (integer division),
	 * so 6 waste locks the building.
	 */
	public boolean isLockedAndNotRemoveable() {
		int wasteAspect = aspects[ASPECT_WASTE];
		return isBurning()
				||
				isIll()
				||
				(
						wasteAspect > 0
						&&
						getProvidedAmount(3) > 0
						&&
						wasteAspect > getAspectCapacity(3) / 10
				);
	}
	
	public boolean isIll() {
		return ill;
	}
	
	public void setIll(boolean ill) {
		this.ill = ill;
	}
	
	public boolean isOverloaded() {
		return overloaded;
	}

	public void setOverloaded(boolean overloaded) {
		this.overloaded = overloaded;
	}

	/**
	 * Writes only values that differ from what the JSON constructor assumes when a key is missing,
	 * such as frame 0, deco frame -1, working, has road and performance 1.
	 */
	public void save(JsonWriter dest) throws IOException {
		dest.name("id").value(draft.id);
		dest.name("x").value(x);
		dest.name("y").value(y);
		if (frame > 0) {
			dest.name("frame").value(frame);
		}
		if (decoFrame >= 0) {
			dest.name("deco frame").value(decoFrame);
		}
		dest.name("build day").value(buildDay);
		if (!built) {
			dest.name("is working").value(built);
		}
		if (isEmpty) {
			dest.name("empty").value(isEmpty);
		}
		if (!hasRoad) {
			dest.name("has road").value(hasRoad);
		}
		if (reachability > 0) {
			// Truncates rather than rounds: 0.456 is saved as 45 and reloads as 0.45.
			dest.name("rbt").value((int)(100 * reachability));
		}
		if (usage > 0) {
			dest.name("u").value((int) (1000 * usage));
		}
		if (waiting > 0) {
			dest.name("waiting").value(waiting);
		}
		if (waterWaste > 0) {
			dest.name("w").value((int) (1000 * waterWaste));
		}
		if (name != null) {
			dest.name("name").value(name);
		}
		if (!upgrades.isEmpty()) {
			dest.name("upgrades").beginArray();
			for (UpgradeDraft upgradeDraft : upgrades) {
				dest.value(upgradeDraft.id);
			}
			dest.endArray();
		}
		if (!pendingUpgrades.isEmpty()) {
			dest.name("pending upgrades").beginArray();
			for (Tuple<UpgradeDraft, Long> p : pendingUpgrades) {
				dest.beginObject();
				dest.name("id").value(p.getFirst().id);
				dest.name("day").value(p.getSecond().longValue());
				dest.endObject();
			}
			dest.endArray();
		}
		if (untouchable) {
			dest.name("untouchable").value(true);
		}
		boolean needAspects = false;
		for (int i = 0; i < ASPECT_COUNT && !needAspects; i++) {
			// Stops scanning at the first non-zero aspect; the array is written only then.
			needAspects = aspects[i] != 0;
		}
		if (needAspects) {
			dest.name("aspcs");
			dest.beginArray();
			for (int i = 0; i < ASPECT_COUNT; i++) {
				dest.value(aspects[i]);
			}
			dest.endArray();
		}
		if (performance != 1) {
			// Rounded to ten-thousandths to match the divisor used when loading.
			dest.name("performance").value(Math.round(10000 * performance));
		}
		if (spentDiamondsOn) {
			dest.name("spent diamonds").value(spentDiamondsOn);
		}
		if (animationSpotsSpeed != null) {
			dest.name("animation spots").beginArray();
			for (int i = 0; i < animationSpotsSpeed.length; i++) {
				dest.value(animationSpotsSpeed[i]);
				dest.value(animationSpotsOffset[i]);
			}
			dest.endArray();
		}
		// Written whenever the table exists, even when it is empty.
		if (luaStorage != null) {
			dest.name("lua");
			LuaTableSerializer.serialize(luaStorage, dest);
		}
		if (lastIllness > 0) {
			dest.name("lill").value(lastIllness);
		}
	}

	public long getLastIllness() {
		return lastIllness;
	}
	
	public void setLastIllness(long lastIllness) {
		this.lastIllness = lastIllness;
	}
	
	/**
	 * Waiting count over capacity, which can exceed 1: 15 waiting with capacity 10 gives 1.5. With
	 * capacity 0 the float division yields infinity, or NaN when nobody waits.
	 */
	public float getUsage() {
		return waiting / (float) draft.capacity;
	}
	
	public float getOverallUsage() {
		return usage;
	}
	
	public float getPerformance() {
		return performance;
	}
	
	public void setPerformance(float performance) {
		// Clamped into the draft's performanceMin..performanceMax range.
		this.performance = Math.min(Math.max(performance, draft.performanceMin), draft.performanceMax);
	}
	
	public boolean addWaiter() {
		// Always counts the waiter; the result only reports whether capacity still holds it.
		waiting++;
		return waiting <= draft.capacity;
	}
	
	public void removeWaiters(int n) {
		// Blends the old value and the current load half and half before the waiters leave. Old
		// usage 0.4 and current load 0.8 give 0.6.
		usage = 0.5f * usage + 0.5f * getUsage();
		waiting = Math.max(waiting - n, 0);
	}
	
	public int getWaiting() {
		return waiting;
	}
	
	public boolean isUntouchable() {
		return untouchable;
	}
	
	public void setUntouchable(boolean untouchable) {
		this.untouchable = untouchable;
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return draft.width;
	}

	public int getHeight() {
		return draft.height;
	}

	public BuildingDraft getDraft() {
		return draft;
	}
	
	public int[] getAspects() {
		return aspects;
	}
	
	/**
	 * Sums the draft price and the finalized upgrades; pending upgrades are not included.
	 */
	public long getPrice() {
		long price = draft.price;
		for (int i = 0; i < upgrades.size(); i++) {
			price += upgrades.get(i).price;
		}
		return price;
	}

	public long getMonthlyPrice() {
		long monthlyPrice = draft.monthlyPrice;
		for (int i = 0; i < upgrades.size(); i++) {
			monthlyPrice += upgrades.get(i).monthlyPrice;
		}
		// The factor runs from 0.2 at performance 0 to 1 at performance 1. At performance 0.5 it
		// is 0.2 + 0.8*0.125 = 0.3, so an upkeep of 100 becomes 30.
		float alpha = 0.2f + 0.8f * performance * performance * performance;
		return Math.round(monthlyPrice * alpha);
	}

	public ZoneDraft getZone() {
		return draft.zone;
	}

	public BuildingType getBuildingType() {
		return draft.buildingType;
	}

	public String getDraftId() {
		return draft.id;
	}
	
	public String getUnifiedDraftId() {
		return draft.getUnifiedId();
	}
	
	/**
	 * Returns the draft's own array when there are no upgrades and performance is 1, so callers
	 * must not write into it; otherwise it returns a copy.
	 */
	public int[] getInfluenceInduceVector() {
		int[] vector = null;
		boolean copy = false;
		if (upgrades.isEmpty()) {
			vector = draft.influenceInduceVector;
		} else {
			vector = (int[]) draft.influenceInduceVector.clone();
			copy = true;
			for (UpgradeDraft upgradeDraft : upgrades) {
				for (int i = 0; i < vector.length; i++) {
					vector[i] += upgradeDraft.influenceInduceVector[i];
				}
			}
		}
		if (performance != 1) {
			if (!copy) {
				vector = (int[]) vector.clone();
			}
			// Rounds away from zero: with performance 0.5, 3 becomes ceil(1.5)=2 and -3 becomes
			// floor(-1.5)=-2.
			for (int i = 0; i < vector.length; i++) {
				int v = vector[i];
				if (v > 0) {
					v = (int) Math.ceil(v * performance);
				} else {
					v = (int) Math.floor(v * performance);
				}
				vector[i] = v;
			}
		}
		return vector;
	}

	public boolean needsRoad() {
		return draft.needsRoad;
	}

	/**
	 * Returns the live list, but finalizeUpgrade replaces the list, so a reference held across
	 * that call goes stale.
	 */
	public List<UpgradeDraft> getUpgrades() {
		return upgrades;
	}

	public void draw(Drawer d) {
		// Raises the sprite 12 pixels per terrain level and removes the shift afterwards.
		// Slope-supporting drafts use the drawer's terrain height instead of the stored maximum
		// level.
		float level = maxTerrainLevel;
		if (draft.supportsSlope) {
			level = d.terrainHeight;
		}
		d.addShift(0, -level * 12);
		if (built) {
			drawFinished(d);
		} else {
			drawInConstruction(d);
		}
		d.addShift(0, level * 12);
	}

	public void setAnimationTimeShift(int animationTime, int timeShift) {
		// Stored so that getAnimationTimeShift(animationTime) returns timeShift for the same
		// animationTime.
		ownTimeShift = timeShift - animationTime;
	}
	
	public int getAnimationTimeShift(int animationTime) {
		return animationTime + ownTimeShift;
	}
	
	private void drawFinished(Drawer d) {
		// Maps a negative time to a non-negative one by adding 2^31 in two steps: -5 becomes
		// 2147483643.
		int time = d.time + ownTimeShift;
		if (time < 0) {
			time += Integer.MAX_VALUE;
			time++;
		}
		// 200 time units per animation frame.
		final float animationFrame = time / 200f;
		int animationSpotFlags = d.animationSpotFlags;
		if (isBurning()) {
			// Bit 4 is added to the animation spot flags while the building burns.
			animationSpotFlags |= 4;
		}
		if (draft.animation) {
			// Animated drafts overwrite the stored frame, and that value is also what save writes.
			frame = Math.round(animationFrame) % draft.frames.length;
		}
		
		if (hasPendingUpgrades() && hasPendingUpgrades()) {
			final UpgradeDraft upgrade = pendingUpgrades.get(0).getFirst();
			// The upgrade completes buildTime days after its start. With start 100, buildTime 10
			// and day 104, daysLeft is 6, alpha is 0.4 and the site value is 1-|1.2-1| = 0.8, so
			// the site is tallest halfway through.
			final long absBuildDay = pendingUpgrades.get(0).getSecond() + upgrade.buildTime;
			final double daysLeft = absBuildDay - d.day;
			float alpha = Math.min(Math.max((float) (1.0 - daysLeft / upgrade.buildTime), 0), 1);
			drawSiteBackground(d, alpha, 1 - Math.abs(2 * (1 - alpha) - 1), absBuildDay);
		}
		
		if (isEmpty()) {
			// Empty buildings are tinted gray until the colour is reset to white further down.
			d.engine.setColor(Colors.GRAY);
		}
		int currentFrame = frame;
		if (frame >= 0) {
			if (draft.rotationAware) {
				if (draft.frameAlignment || draft.frameAlignmentArea) {
					// Frame-aligned drafts keep a direction in the low 4 bits, which is rotated by
					// the view rotation while the upper bits are kept.
					currentFrame = (currentFrame & ~0xf) + Direction.rotateCW(currentFrame & 0xf, d.rotation);
				} else {
					// Other drafts use groups of four frames, one per rotation. Frame 5 at
					// rotation 1 gives (5+3)%4 + 4 = 4.
					currentFrame = (frame + 4 - d.rotation) % 4 + 4 * (frame / 4);
				}
			}
			currentFrame = Math.min(currentFrame, draft.frames.length - 1);
			d.draw(Resources.IMAGE_WORLD, 0, 0, draft.frames[currentFrame]);
		}
		if (decoFrame >= 0) {
			// Clamps the stored deco frame to the available deco frames before drawing.
			decoFrame = Math.min(decoFrame, draft.decoFrames.length - 1);
			d.draw(Resources.IMAGE_WORLD, 0, 0, draft.decoFrames[decoFrame]);
		}
		// Runs on a 60-day cycle, shifted per building by its position and draft id. For a
		// non-negative phase k the value is |1-k/30|, so lights are on while k lies strictly
		// between 18 and 42.
		final float daytime = Math.abs(1
				- (float) ((d.day + 45 - 5 + (23 * x + 3591 * y + draft.id.hashCode()) % 10) % 60) / 30);
		final boolean lightsOn = daytime < 0.4f && hasPower() && !inConstruction() && !isEmpty();
		if (draft.animationSpots != null)
			Drawing.drawAnimations(d, draft.animationSpots, draft.animationSpotIndices, frame, currentFrame,
					animationFrame, animationSpotFlags, animationSpotsSpeed, animationSpotsOffset, lightsOn);
		if (draft.hasUpgrades()) {
			// Layer 0 of every upgrade is drawn before any layer 1, so second frames always sit in
			// front; animation spots are drawn only with layer 1.
			for (int layer = 0; layer < 2; layer++) {
				for (int i = 0; i < upgrades.size(); i++) {
					UpgradeDraft upgrade = upgrades.get(i);
					if (upgrade.frames.length > layer) {
						d.draw(Resources.IMAGE_WORLD, 0, 0, upgrade.frames[layer]);
					}
					if (upgrade.animationSpots != null && layer == 1) {
						Drawing.drawAnimations(d, upgrade.animationSpots, upgrade.animationSpotIndices, frame,
								currentFrame, animationFrame, animationSpotFlags, null, null, lightsOn);
					}
				}
				if (hasPendingUpgrades()) {
					Engine engine = d.engine;
					int t = engine.getTransparency();
					final UpgradeDraft upgrade = pendingUpgrades.get(0).getFirst();
					final long absBuildDay = pendingUpgrades.get(0).getSecond() + upgrade.buildTime;
					final double daysLeft = absBuildDay - d.day;
					float alpha = Math.min(Math.max((float) (1.0 - daysLeft / upgrade.buildTime), 0), 1);
					// Pulses the pending upgrade: the sine over half a period goes 0 to 1 to 0, so
					// the opacity factor swings between alpha and 1 and settles at 1 as the
					// upgrade completes.
					engine.setTransparency((int) (t *
							(
									alpha + (1 - alpha) * (0.5 + 0.5 * Math.sin(Math.PI * (time % 1000) / 1000))
							)));
					if (upgrade.frames.length > layer) {
						d.draw(Resources.IMAGE_WORLD, 0, 0, upgrade.frames[layer]);
					}
					if (upgrade.animationSpots != null && layer == 1) {
						Drawing.drawAnimations(d, upgrade.animationSpots, upgrade.animationSpotIndices, frame,
								currentFrame, animationFrame, animationSpotFlags, null, null, false);
					}
					// Restores the caller's transparency before the next layer.
					engine.setTransparency(t);
					if (layer == 1) {
						drawSiteForeground(d, alpha, 1 - Math.abs(2 * (1 - alpha) - 1), absBuildDay);
					}
				}
			}
		}
		// Smoke appears only while the building is working and not empty, and only when the level
		// of detail allows it.
		if (isWorking() && draft.smokeSpots != null && !isEmpty && d.lod.drawSmoke()) {
			for (int i = 0; i < draft.smokeSpots.size(); i++) {
				drawSmoke(d, draft.smokeSpots.get(i), time);
			}
		}
		// Ends the gray tint for empty buildings before fire and icons are drawn.
		d.engine.setColor(Colors.WHITE);
		if (burning) {
			drawBurning(d, time, animationFrame);
		}
		
		// Status icons are hidden while an upgrade is pending.
		if (!hasPendingUpgrades()) {
			drawIcon(d);
		}
	}

	/**
	 * The first failing check picks the icon. A crime icon replaces any other choice and is shown
	 * even for empty buildings.
	 */
	private void drawIcon(Drawer d) {
		// draw overlays for building (garbage, death, etc.)
		int icon = -1;
		if (!isEmpty) {
			if (ill) {
				icon = Resources.FRAME_ZONE_ILLNESS;
			} else if (!hasNeededRoad()) {
				icon = Resources.FRAME_ZONE_NO_ROAD;
			} else if (!hasPower) {
				icon = Resources.FRAME_ZONE_NO_ENERGY;
			} else if (!hasWater) {
				icon = Resources.FRAME_ZONE_NO_WATER;
			} else if (overloaded) {
				icon = Resources.FRAME_ZONE_OVERLOADED;
			} else if (attributeContainer != null && attributeContainer.isUnhappy()) {
				icon = Resources.FRAME_ZONE_UNHAPPY;
			} else if (isFullOfWaste()) {
				// A building that itself provides aspect 3 shows the overloaded icon instead of
				// the garbage icon when full.
				if (getProvidedAmount(3) > 0) {
					icon = Resources.FRAME_ZONE_OVERLOADED;
				} else {
					icon = Resources.FRAME_ZONE_GARBAGE;
				}
			} else if (isFullOfDeadPeople()) {
				if (getProvidedAmount(4) > 0) {
					icon = Resources.FRAME_ZONE_OVERLOADED;
				} else {
					icon = Resources.FRAME_ZONE_DEATH;
				}
			}
		}
		if (crime != null) {
			icon = crime.getIcon();
		}
		
		if (icon >= 0) {
			drawIcon(d, icon);
		}
	}

	/**
	 * Needs both a positive amount and a positive capacity, so a capacity of 0 never counts as
	 * full.
	 */
	public boolean isFullOfWaste() {
		int waste = aspects[ASPECT_WASTE];
		int capacity;
		return waste > 0 && (capacity = getAspectCapacity(3)) > 0 && waste >= capacity;
	}

	public boolean isFullOfDeadPeople() {
		int db = aspects[ASPECT_CORPSE];
		int capacity;
		return db > 0 && (capacity = getAspectCapacity(4)) > 0 && db >= capacity;
	}
	
	private void drawIcon(Drawer d, int frame) {
		// Centred horizontally on the footprint and raised by half the build height, with a
		// minimum of 1. A 2x2 draft with build height 3 draws at (32, -24).
		d.draw(Resources.IMAGE_WORLD, (draft.width + draft.height) * 32 / 4,
				-16 * Math.max(draft.buildHeight, 1) / 2, frame);
	}

	/**
	 * The construction tile is offset by the zone base's oldId: +1 for 1, +2 for 2, +3 for
	 * anything else or when there is no zone.
	 */
	private void drawInConstruction(Drawer d) {
		int frame = Resources.FRAME_CONSTRUCTION_TILE;
		Engine engine = d.engine;
		if (draft.zone != null) {
			if (draft.zone.base.oldId == 1) {
				frame++;
			} else if (draft.zone.base.oldId == 2) {
				frame += 2;
			} else {
				frame += 3;
			}
		} else {
			frame += 3;
		}
		for (int iy = draft.height - 1; iy >= 0; iy--) {
			for (int ix = 0; ix < draft.width; ix++) {
				// Isometric tile position: 16 pixels right per step of ix+iy and 8 pixels down per
				// step of ix-iy.
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2;
				d.draw(Resources.IMAGE_WORLD, x, y, frame);
			}
		}
		// The divisor works out to buildTime minus the shortened days. buildTime 30 and factor 3
		// give 20 short days and a divisor of 10, so 5 days in gives a process of 0.5; the max
		// keeps the divisor at least 1.
		final int shortBuildTimeDays = draft.buildTime - draft.buildTime / d.shortBuildTimeFactor;
		long absBuildDay = Math.abs(buildDay);
		float process = (float) (d.day - buildDay) / Math.max(draft.buildTime - shortBuildTimeDays, 1);
		// The site value rises from 0 to 1 over the first 75% and falls back to 0 by 100%; a
		// process of 0.9 gives 1 - 0.15/0.25 = 0.4.
		float siteProcess = process < 0.75f ? process / 0.75f : 1 - (process - 0.75f) / 0.25f;
		drawSiteBackground(d, process, siteProcess, absBuildDay);
		int currentFrame = this.frame;
		if (draft.rotationAware) {
			currentFrame = (currentFrame + 4 - d.rotation) % 4 + 4 * (currentFrame / 4);
		}
		currentFrame = Math.min(currentFrame, draft.frames.length - 1);
		int t = engine.getTransparency();
		// The building fades in with construction progress, capped at fully opaque.
		engine.setTransparency((int) (t * Math.min(process, 1)));
		d.draw(Resources.IMAGE_WORLD, 0, 0, draft.frames[currentFrame]);
		if (draft.animationSpots != null)
			Drawing.drawAnimations(d, draft.animationSpots, draft.animationSpotIndices, this.frame, currentFrame, 0, 0, null,
					null, false);
		engine.setTransparency(t);
		drawSiteForeground(d, process, siteProcess, absBuildDay);
	}

	/**
	 * Site and crane drafts are picked from ownTimeShift and the build day, so a building keeps
	 * the same look from frame to frame. Site frames come in groups of six and crane frames in
	 * groups of four.
	 */
	private void drawSiteBackground(Drawer d, float process, float siteProcess, long absBuildDay) {
		SiteDraft site = Drafts.SITES.get(ownTimeShift % Drafts.SITES.size());
		int siteBaseFrame = 6 * (int) ((ownTimeShift + Math.abs(absBuildDay)) % (site.frames.length / 6));
		CraneDraft crane = Drafts.CRANES.get((int) ((3 * ownTimeShift + absBuildDay) % Drafts.CRANES.size()));
		int craneBaseFrame = 4 * (int) (((ownTimeShift + absBuildDay * 3) % crane.frames.length) / 4);
		float craneHeight = draft.buildHeight * siteProcess + 3;
		// Alternates between 0 and 1 to pick one of two crane orientations.
		int craneAlignFrameShift = (int) (((long) d.day * 37L + ownTimeShift) / 5 % 2);
		// draw side two foundation and then the crane
		if (draft.width > 1) {
			if (process < 0.75f) {
				// Stacks one crane segment per 8 pixels on tile (0,1) up to the crane height, only
				// before 75% progress.
				for (int height = 0; height < craneHeight; height++) {
					int ix = 0;
					int iy = 1;
					int x = (32 * (ix + iy)) / 2;
					int y = (16 * (ix - iy)) / 2 - 8 * height;
					d.draw(Resources.IMAGE_WORLD, x, y, crane.frames[craneBaseFrame + craneAlignFrameShift]);
				}
			}
		}
		// The background covers the left column and the back row; the front edges are drawn in
		// drawSiteForeground after the building, so the building appears between the two.
		for (int height = 0; height < draft.buildHeight * siteProcess; height++) {
			for (int iy = draft.height - 1; iy >= 1; iy--) {
				int ix = 0;
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2 - 8 * height;
				int shift = (int) ((ix * ownTimeShift + iy * absBuildDay + 3) / 2 % 4);
				// Capped at 1, so the piece index runs from siteBaseFrame to siteBaseFrame+4; the
				// shift staggers the heights of neighbouring pieces.
				float p = Math.min(draft.buildHeight * siteProcess - height + 0.1f * shift, 1);
				d.draw(Resources.IMAGE_WORLD, x, y, site.frames[siteBaseFrame + (int) (4 * p)]);
			}
			for (int ix = 1; ix < draft.width - 1; ix++) {
				int iy = draft.height - 1;
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2 - 8 * height;
				int shift = (int) ((ix * ownTimeShift + iy * absBuildDay + 3) / 2 % 4);
				float p = Math.min(draft.buildHeight * siteProcess - height + 0.1f * shift, 1);
				d.draw(Resources.IMAGE_WORLD, x, y, site.frames[siteBaseFrame + (int) (4 * p)]);
			}
		}
	}

	private void drawSiteForeground(Drawer d, float process, float siteProcess, long absBuildDay) {
		SiteDraft site = Drafts.SITES.get(ownTimeShift % Drafts.SITES.size());
		int siteBaseFrame = 6 * (int) ((ownTimeShift + Math.abs(absBuildDay)) % (site.frames.length / 6));
		CraneDraft crane = Drafts.CRANES.get((int) ((3 * ownTimeShift + absBuildDay) % Drafts.CRANES.size()));
		int craneBaseFrame = 4 * (int) (((ownTimeShift + absBuildDay * 3) % crane.frames.length) / 4);
		float craneHeight = draft.buildHeight * siteProcess + 3;
		int craneAlignFrameShift = (int) (((long) d.day * 37L + ownTimeShift) / 5 % 2);
		// Draws the right column and the front row, which are the edges in front of the building
		// sprite.
		for (int height = 0; height < draft.buildHeight * siteProcess; height++) {
			for (int iy = draft.height - 1; iy >= 0; iy--) {
				int ix = draft.width - 1;
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2 - 8 * height;
				int shift = (int) ((ix * ownTimeShift + iy * absBuildDay + 3) / 2 % 4);
				float p = Math.min(draft.buildHeight * siteProcess - height + 0.1f * shift, 1);
				d.draw(Resources.IMAGE_WORLD, x, y, site.frames[siteBaseFrame + (int) (4 * p)]);
			}
			// draw remaining two site parts
			for (int ix = 0; ix < draft.width; ix++) {
				int iy = 0;
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2 - 8 * height;
				int shift = (int) ((ix * ownTimeShift + iy * absBuildDay + 3) / 2 % 4);
				float p = Math.min(draft.buildHeight * siteProcess - height + 0.1f * shift, 1);
				d.draw(Resources.IMAGE_WORLD, x, y, site.frames[siteBaseFrame + (int) (4 * p)]);
			}
		}

		// The crane top uses frame offset +2 in the crane's group and sits at the full crane
		// height.
		if (draft.width > 1) {
			// draw side one crane top
			if (process < 0.75f) {
				int ix = 0;
				int iy = 1;
				int x = (32 * (ix + iy)) / 2;
				int y = (16 * (ix - iy)) / 2 - (int) (8 * craneHeight);
				d.draw(Resources.IMAGE_WORLD, x, y, crane.frames[craneBaseFrame + craneAlignFrameShift + 2]);
			}
		}
	}

	/**
	 * Puts smoke and fire on each front-edge tile: width+height-1 tiles along row iy=0 and then
	 * column ix=width-1. A 3x2 building uses (0,0), (1,0), (2,0) and (2,1).
	 */
	private void drawBurning(Drawer d, int time, float animationFrame) {
		if (fire == null) {
			fire = (AnimationDraft) Drafts.ALL.get("$animationfire04");
			smoke = (SmokeDraft) Drafts.ALL.get("$qualm01");
		}
		Engine engine = d.engine;
		final SmokeSpot smokeSpot = new SmokeSpot(smoke, 0, 0);
		final AnimationSpot animationSpot = new AnimationSpot(fire, 0, 0, 0, 0, null);
		for (int i = 0; i < draft.width + draft.height - 1; i++) {
			final int ix;
			final int iy;
			if (i < draft.width) {
				ix = i;
				iy = 0;
			} else {
				ix = draft.width - 1;
				iy = i - draft.width + 1;
			}
			final int x = (32 * (ix + iy)) / 2 + 16;
			final int y = (16 * (ix - iy)) / 2 + 4;
			smokeSpot.x = x;
			smokeSpot.y = y - 16;
			drawSmoke(d, smokeSpot, time / 2, 4);
			animationSpot.x = x;
			animationSpot.y = y - 10;
			// Fire is drawn additively without shading, and both settings are restored for each
			// tile.
			engine.setAdditive(255);
			d.setUseShading(false);
			// The 5x+97y term puts each tile's flames at a different phase.
			Drawing.drawAnimation(d, animationSpot, frame, animationFrame + 5 * x + 97 * y, 0, 1, 0);
			d.setUseShading(true);
			engine.setAdditive(0);
		}
	}
	
	private void drawSmoke(Drawer d, SmokeSpot spot, int time) {
		drawSmoke(d, spot, time, spot.draft.scale);
	}
	
	private void drawSmoke(Drawer d, SmokeSpot spot, int time, float size) {
		// Spreads round(size)+1 puffs evenly over the frames; size 4 with 9 frames gives shifts 0,
		// 1.6, 3.2, 4.8 and 6.4.
		final int parts = Math.round(size) + 1;
		final int framesSize = spot.draft.frames.length;
		for (int i = 0; i < parts; i++) {
			drawSmoke(d, spot, time, i * (framesSize - 1f) / parts, size);
		}
	}
	
	private void drawSmoke(Drawer d, SmokeSpot spot, int time, float frameShift, float size) {
		int px = spot.x;
		int py = spot.y;
		final SmokeDraft smokeDraft = spot.draft;
		final int c = smokeDraft.frames.length;
		final int t = d.engine.getTransparency();
		// 300 time units per smoke frame, with the time scaled by the draft speed. The per-spot
		// term derived from the spot's position desynchronizes spots, and the result is later
		// wrapped into c-1 frames.
		final float f = (smokeDraft.speed * time % (c * 300) + Math.abs(spot.x + spot.y * 5637) % (c * 300)) / 300f;
		final float f0 = (f + frameShift) % (c - 1);
		// Stays just below the last index so that ceil never reaches past the frame array.
		final float f1 = Math.min(f0, c - 1.001f);
		// blend between the two neighbouring frames
		final int f1f = smokeDraft.frames[(int) Math.floor(f1)];
		final int f1c = smokeDraft.frames[(int) Math.ceil(f1)];
		final float frac = f1 - (float) Math.floor(f1);
		final float fade = 1 - f1 / (c - 1);
		// Puffs drift right along a quadratic curve and rise linearly; at the last frame they are
		// 6*size and 9*size pixels away.
		px += Math.round(size * 6 * f1 * f1 / (c - 1) / (c - 1));
		py -= Math.round(size * 9 * f1 / (c - 1));
		// Cross-fades between the floor and ceiling frames in proportion to the fractional part.
		d.engine.setTransparency(Math.round(t * trans(fade * (1 - frac))));
		d.draw(Resources.IMAGE_WORLD, px, py, f1f);
		d.engine.setTransparency(Math.round(t * trans(fade * frac)));
		d.draw(Resources.IMAGE_WORLD, px, py, f1c);
		d.engine.setTransparency(t);
	}

	/**
	 * Maps fade to opacity. Below 0.8 it rises as 1-(1-t/0.8)^4 and above 0.8 it falls as
	 * ((1-t)/0.2)^2 to 0 at t=1. For example 0.4 gives 0.9375 and 0.9 gives 0.25.
	 */
	private float trans(float t) {
		float thres = 0.2f;
		if (t > 1 - thres) {
			t -= 1 - thres;
			t /= thres;
			float m = (1 - t);
			return m * m;
		} else {
			t /= 1 - thres;
			float m = (1 - t);
			return 1 - m * m * m * m;
		}
	}

	public boolean isPivot(int x, int y, int rotation) {
		return isPivot(x, y, rotation, draft, 0, this.x, this.y, 0, 0);
	}
	
	/**
	 * Tests whether (x,y) is the pivot tile for a view rotation, with (ox,oy) as an offset inside
	 * the footprint; an odd draftRotation swaps width and height. A 3x2 draft at bx=10 with no
	 * offset has its rotation-1 pivot at x=12, y=by.
	 */
	public static boolean isPivot(int x, int y, int rotation, BuildingDraft draft, int draftRotation, int bx, int by, int ox, int oy) {
		int width = draft.width;
		int height = draft.height;
		if (draftRotation % 2 == 1) {
			width = height;
			height = draft.width;
		}
		switch (rotation) {
		case 0:
			return x == bx + ox && y == by + oy;
		case 1:
			return x == bx + width - 1 - oy && y == by + ox;
		case 2:
			return x == bx + width - 1 - ox && y == by + height - 1 - oy;
		case 3:
			return x == bx + oy && y == by + height - 1 - ox;
		}
		return false;
	}
	
	/**
	 * Footprint corner used as the pivot for each view rotation; any other rotation returns 0.
	 */
	public int getPivotX(int rotation) {
		switch (rotation) {
		case 0:
			return x;
		case 1:
			return x + draft.width - 1;
		case 2:
			return x + draft.width - 1;
		case 3:
			return x;
		}
		return 0;
	}

	public int getPivotY(int rotation) {
		switch (rotation) {
		case 0:
			return y;
		case 1:
			return y;
		case 2:
			return y + draft.height - 1;
		case 3:
			return y + draft.height - 1;
		}
		return 0;
	}

	public int countCurrentHabitants() {
		return built ? draft.habitants : 0;
	}

	public long getBuildDay() {
		return buildDay;
	}

	public void setBuildDay(long day) {
		buildDay = day;
	}

	public void applyDayTimeShift(long shift) {
		buildDay += shift;
	}

	public double getDaysBuilt(double absoluteDay) {
		// Negative while the building is still within its build time.
		return absoluteDay - buildDay - draft.buildTime;
	}

	public boolean isWorking() {
		return built && !hasPendingUpgrades() && hasNeededRoad() && hasPower() && hasWater() && !isBurning() && !isEmpty();
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public boolean isDestroyed() {
		return draft.buildingType == BuildingType.DESTROYED;
	}

	public void setEmpty(boolean empty) {
		if (draft.buildingType.isRCI()) {
			this.isEmpty = empty;
		}
	}

	public boolean hasPower() {
		return hasPower;
	}

	public boolean inConstruction() {
		return !built;
	}

	public void setHasRoad(boolean hasRoad) {
		this.hasRoad = hasRoad;
	}

	public boolean hasNeededRoad() {
		// True whenever the draft needs no road.
		return !draft.needsRoad | hasRoad;
	}

	public boolean hasRoad() {
		return hasRoad;
	}

	public boolean hasUpgrade(UpgradeDraft upgradeDraft) {
		return upgrades.contains(upgradeDraft);
	}

	public boolean hasPendingUpgrade(UpgradeDraft upgradeDraft) {
		for (int i = 0; i < pendingUpgrades.size(); i++) {
			if (pendingUpgrades.get(i).getFirst() == upgradeDraft) {
				return true;
			}
		}
		return false;
	}

	public int getOverallHabitants() {
		return isEmpty ? 0 : draft.habitants;
	}

	public int getOverallCommercialJobs() {
		return (draft.zone.base == ZoneManager.COMMERCIAL0 && !isEmpty) ? draft.workers : 0;
	}

	/**
	 * Every building whose zone base is not the commercial one counts its workers as industrial
	 * jobs.
	 */
	public int getOverallIndustrialJobs() {
		return (draft.zone.base != ZoneManager.COMMERCIAL0 && !isEmpty) ? draft.workers : 0;
	}

	public int getCurrentJobs() {
		return getCurrentCommercialJobs() + getCurrentIndustrialJobs();
	}

	public int getOverallJobs() {
		return getOverallCommercialJobs() + getOverallIndustrialJobs();
	}

	public int getOverallPeople() {
		return getOverallHabitants() + getOverallCommercialJobs() + getOverallIndustrialJobs();
	}

	public int getCurrentPeople() {
		return built ? getOverallPeople() : 0;
	}

	public int getCurrentHabitants() {
		return built ? getOverallHabitants() : 0;
	}

	public int getCurrentCommercialJobs() {
		return built ? getOverallCommercialJobs() : 0;
	}

	public int getCurrentIndustrialJobs() {
		return built ? getOverallIndustrialJobs() : 0;
	}

	public int getLevel() {
		return draft.level - 1;
	}

	public int getPower() {
		// Uses -1 as a placeholder while a building with a power value cannot run. Once running,
		// draft power -5 plus an upgrade's +2 at performance 0.5 gives Math.round(-1.5) = -1.
		int result = draft.power != 0 ? -1 : 0;
		if (!inConstruction() && !isEmpty() && hasNeededRoad()) {
			result = draft.power;
			for (int i = 0; i < upgrades.size(); i++) {
				result += upgrades.get(i).power;
			}
		}
		return Math.round(result * performance);
	}

	public void setHasPower(boolean hasPower) {
		// A building whose power is 0 or more always counts as powered, whatever is passed in.
		this.hasPower = hasPower || getPower() >= 0;
	}

	public int getWater() {
		int result = draft.water != 0 ? -1 : 0;
		if (!inConstruction() && !isEmpty() && hasNeededRoad()) {
			result = draft.water;
			for (int i = 0; i < upgrades.size(); i++) {
				result += upgrades.get(i).water;
			}
		}
		// Water output also needs power: a non-negative result becomes -1 without it.
		if (result >= 0 && !hasPower()) {
			result = -1;
		}
		return Math.round(result * performance);
	}

	public boolean hasWater() {
		return hasWater;
	}

	public float getWaterWaste() {
		return waterWaste;
	}
	
	public void setHasWater(boolean hasWater, float waste) {
		// getWater reads hasPower, so setHasPower must run first for this call to see the new
		// power state.
		this.hasWater = hasWater || getWater() >= 0;
		this.waterWaste = waste;
	}

	public boolean isBurning() {
		return burning;
	}

	public void setBurning(boolean state) {
		burning = state;
	}

	public void appendUpgrade(UpgradeDraft upgradeDraft, long day) {
		// Later entries wait; only entry 0 is drawn and reported.
		pendingUpgrades.add(new Tuple<>(upgradeDraft, day));
	}

	public boolean hasPendingUpgrades() {
		return !pendingUpgrades.isEmpty();
	}

	public UpgradeDraft getPendingUpgrade() {
		// Throws IndexOutOfBoundsException when nothing is pending.
		return pendingUpgrades.get(0).getFirst();
	}

	public double getPendingUpgradeDaysLeft(double day) {
		return pendingUpgrades.get(0).getSecond() + pendingUpgrades.get(0).getFirst().buildTime - day;
	}

	public void skipPendingUpgradeDays(long skip) {
		Tuple<UpgradeDraft, Long> p = pendingUpgrades.get(0);
		// Moves the start day earlier, so the upgrade finishes skip days sooner.
		pendingUpgrades.set(0, new Tuple<>(p.getFirst(), p.getSecond() - skip));
	}
	
	public void removeUpgrade(UpgradeDraft upgradeDraft) {
		if (hasUpgrade(upgradeDraft)) {
			upgrades.remove(upgradeDraft);
		}
	}

	/**
	 * Removes the first matching pending entry, then rebuilds the list in draft order with the new
	 * upgrade included. An onlyOne upgrade clears the others first. If the draft has no upgrades,
	 * nothing is added.
	 */
	public void finalizeUpgrade(UpgradeDraft upgradeDraft) {
		Iterator<Tuple<UpgradeDraft, Long>> it = pendingUpgrades.iterator();
		while (it.hasNext()) {
			if (it.next().getFirst() == upgradeDraft) {
				it.remove();
				break;
			}
		}
		if (draft.hasUpgrades()) {
			if (upgradeDraft.onlyOne) {
				upgrades.clear();
			}
			
			// Sort upgrades
			List<UpgradeDraft> newUpgrades = new ArrayList<>(upgrades.size() + 1);
			// Walking draft.upgrades collapses duplicates and drops ids that are not in the draft.
			for (UpgradeDraft u : draft.upgrades) {
				if (!hasUpgrade(u)
				&&
				u != upgradeDraft) {
					continue;
				}
				newUpgrades.add(u);
			}
			
			upgrades = newUpgrades;
		}
	}

	public int getUsedAspectAmount(int coverageAspect) {
		return usedAspectAmount[coverageAspect];
	}
	
	public void setUsedAspectAmount(int coverageAspect, int amount) {
		usedAspectAmount[coverageAspect] = amount;
	}
	
	public AttributeContainer getAttributeContainer() {
		return attributeContainer;
	}
	
	public void setAttributeContainer(AttributeContainer attributeContainer) {
		this.attributeContainer = attributeContainer;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		// Blank names clear the field, so save omits the key; a null argument throws
		// NullPointerException at trim.
		if (name.trim().isEmpty()) {
			this.name = null;
		} else {
			this.name = name;
		}
	}
	
	@Override
	public int hashCode() {
		// Depends only on position; equals is not overridden, so equality stays identity.
		return hashcode;
	}
	
	@Override
	public String toString() {
		return "Building (" + x + "|" + y + ") of type " + draft.buildingType.name() + " from draft " + draft.id;
	}

	/**
	 * A positive net entry means the building needs that aspect and a negative one means it
	 * provides it. Draft -10 and an upgrade -5 give 15*performance provided and 0 needed.
	 */
	public int getNeededAmount(int aspect) {
		int result = draft.neededAspectAmount[aspect];
		for (int i = 0; i < upgrades.size(); i++) {
			result += upgrades.get(i).neededAspectAmount[aspect];
		}
		return Math.round(Math.max(result, 0) * performance);
	}

	public int getProvidedAmount(int aspect) {
		int result = -draft.neededAspectAmount[aspect];
		for (int i = 0; i < upgrades.size(); i++) {
			result -= upgrades.get(i).neededAspectAmount[aspect];
		}
		return Math.round(Math.max(result, 0) * performance);
	}

	/**
	 * Unlike needed and provided amounts, capacity is not scaled by performance.
	 */
	public int getAspectCapacity(int aspect) {
		int result = draft.aspectCapacity[aspect];
		for (int i = 0; i < upgrades.size(); i++) {
			result += upgrades.get(i).aspectCapacity[aspect];
		}
		return result;
	}

	public int activeAnimationSpotFrame(int time, int spot) {
		// Uses the same time wrap and the same 200 units per frame as drawFinished. Rotation-aware
		// animations wrap over a quarter of their frames.
		time += ownTimeShift;
		if (time < 0) {
			time += Integer.MAX_VALUE;
			time++;
		}
		final float animationFrame = time / 200f;
		AnimationSpot s = draft.animationSpots.get(spot);
		AnimationDraft anim = s.draft;
		int frame = Math.round((animationFrame * anim.speed + s.shift) * animationSpotsSpeed[spot]) + animationSpotsOffset[spot];
		if (anim.rotationAware) {
			frame = frame % (anim.frames.length / 4);
		} else {
			frame = frame % anim.frames.length;
		}
		return frame;
	}
	
	public void setAnimationFrameSpeed(int spot, float speed, int time) {
		// Recomputes the offset so the visible frame does not jump when the speed changes.
		int oldFrame = activeAnimationSpotFrame(time, spot);
		animationSpotsSpeed[spot] = speed;
		setAnimationFrameOffset(spot, oldFrame, time);
	}
	
	public void setAnimationFrameOffset(int spot, int offset, int time) {
		// Clears the offset, measures the frame that would show, and stores the difference,
		// wrapped by the frame count. A current frame of 5, a wanted frame of 2 and 8 frames give
		// an offset of 5.
		animationSpotsOffset[spot] = 0;
		int currentFrame = activeAnimationSpotFrame(time, spot);
		int d = offset - currentFrame;
		if (d < 0) {
			d += draft.animationSpots.get(spot).draft.frames.length;
		}
		animationSpotsOffset[spot] = d;
	}
	
	public float getAnimationFrameSpeed(int spot) {
		return animationSpotsSpeed[spot];
	}

	public int getMinTerrainLevel() {
		return minTerrainLevel;
	}

	public int getMaxTerrainLevel() {
		return maxTerrainLevel;
	}

	/**
	 * drawFinished and drawInConstruction use the maximum level to lift drafts that do not support
	 * slopes.
	 */
	public void setTerrainLevels(int minTerrainLevel, int maxTerrainLevel) {
		this.minTerrainLevel = minTerrainLevel;
		this.maxTerrainLevel = maxTerrainLevel;
	}
}
