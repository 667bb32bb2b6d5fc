/*
 * Runs riots as a growing set of occupied road tiles that spread outward from one starting road.
 * An automatic start needs findReason to pick a residential building of level 1 or below with more
 * than 20 residents whose worst happiness value lies in [0, 0.15); a random road beside it then
 * becomes the first demonstration entry. On each update every entry may occupy a free neighbouring
 * road, entries in riot state may set an adjacent building on fire, and each entry is removed once
 * its own target day arrives. Spreading stops at the global target day, or once the reason
 * building is gone, empty or back to 0.25 happiness. Save and load persist both day markers, the
 * reason and every entry's road, days, spawn count and occupation id.
 */
package info.zenromex.theotown.components.disaster;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.DefaultSoundManager;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.components.management.attribute.ConcreteAttributeContainer;
import info.zenromex.theotown.components.soundsource.TileSoundSource;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.util.PackedInt;

import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RiotDisaster extends Disaster {

	/**
	 * These drafts are laid on road tiles as occupations and also choose which looping sound an
	 * entry plays.
	 */
	public static final AnimationDraft DEMONSTRATION_OCCUPATION = (AnimationDraft) Drafts.ALL.get("$animationprotester00");
	public static final AnimationDraft RIOT_OCCUPATION = (AnimationDraft) Drafts.ALL.get("$animationriot00");
	/**
	 * Starting needs happiness below 0.15, but spreading continues until it reaches 0.25, so a
	 * small recovery does not end the riot.
	 */
	public static final float HAPPINESS_START = 0.15f;
	public static final float HAPPINESS_END = 0.25f;

	/**
	 * Each entry owns the occupation on its road; removeRiot clears it again.
	 */
	private List<Riot> activeRiots = new ArrayList<Riot>();
	/**
	 * Global day after which entries stop spawning; startDay and targetDay together also set when
	 * demonstrations turn into riots.
	 */
	private long targetDay;
	private long startDay;

	private Reason reason;

	/**
	 * Upper bound on the number of entries: a fifth of the reason building's overall habitants
	 * (300 gives 60), or 50 without a reason.
	 */
	private int maxPeople;

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "start day":
				startDay = src.nextInt();
				break;
			case "target day":
				targetDay = src.nextInt();
				break;
			// The reason is stored as x, y and attribute tag; it is kept only if that tile holds a
			// building and the tag resolves.
			case "reason":
				src.beginArray();
				int x = src.nextInt();
				int y = src.nextInt();
				String attribTag = src.nextString();
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				Building building = city.getTile(x, y).building;
				Attribute attribute = AttributeFactory.getAttribute(attribTag);
				if (building != null && attribute != null) {
					reason = new Reason();
					reason.building = building;
					reason.attribute = attribute;
				}
				break;
			case "riots":
				src.beginArray();
				while (src.hasNext()) {
					src.beginArray();
					// Each entry row holds start, target, x, y, spawn count, a discarded int and
					// the occupation id; an entry whose occupation or road cannot be resolved is
					// dropped.
					int startDay = src.nextInt();
					int targetDay = src.nextInt();
					x = src.nextInt();
					y = src.nextInt();
					int spawnCount = src.nextInt();
					src.nextInt();
					AnimationDraft occupation = null;
					// The occupation id is read only when the next token is a string.
					if (src.hasNext() && src.peek() == 6) // Occupation ID as string
						occupation = (AnimationDraft) Drafts.ALL.get(src.nextString());
					while (src.hasNext())
						src.skipValue();
					if (occupation != null) {
						Road road = city.getTile(x, y).getRoad(0);
						if (road != null) {
							Riot riot = new Riot();
							riot.localStartDay = startDay;
							riot.localTargetDay = targetDay;
							riot.road = road;
							riot.spawnCount = spawnCount;
							riot.occupation = occupation;
							activeRiots.add(riot);
							road.setOccupation(occupation);
						}
					}
					src.endArray();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
		// Not stored, so it is recomputed with the same formula issue uses.
		maxPeople = reason != null ? reason.building.getOverallHabitants() / 5 : 50;
	}

	@Override
	public void prepare() {
		super.prepare();
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("start day").value(startDay);
		dest.name("target day").value(targetDay);
		if (reason != null) {
			dest.name("reason").beginArray();
			dest.value(reason.building.getX());
			dest.value(reason.building.getY());
			dest.value(AttributeFactory.getTag(reason.attribute));
			dest.endArray();
		}
		if (!activeRiots.isEmpty()) {
			dest.name("riots");
			dest.beginArray();
			for (int i = 0; i < activeRiots.size(); i++) {
				Riot riot = activeRiots.get(i);
				dest.beginArray();
				dest.value(riot.localStartDay);
				dest.value(riot.localTargetDay);
				dest.value(riot.road.getX());
				dest.value(riot.road.getY());
				dest.value(riot.spawnCount);
				// Written as -1 and discarded again by load.
				dest.value(-1);
				dest.value(riot.occupation.id);
				dest.endArray();
			}
			dest.endArray();
		}
	}

	@Override
	public void update() {
		if (isActive()) {
			updateRiot();
		} else {
			// Clearing the reason once the last entry is gone stops getReason and getLocation from
			// reporting a finished riot.
			reason = null;
		}
	}

	private void updateRiot() {
		long day = date.getAbsoluteDay();

		List<Riot> removeList = new ArrayList<Riot>();

		// Entries added during this loop land beyond size and are first processed on the next
		// update.
		int size = activeRiots.size();
		// After stopRiot turns true, entries no longer spawn but still expire on their own target
		// days.
		boolean stopRiot = day >= targetDay || (reason != null && !isStillReason(reason));
		for (int i = 0; i < size; i++) {
			Riot riot = activeRiots.get(i);
			int delta = (int) (day - riot.localTargetDay);

			if (riot.road.getOccupation() == null) {
				removeList.add(riot);
			} else {
				if (riot.spawnCount > 0 && !stopRiot) {
					if (activeRiots.size() < maxPeople) {
						// Directions are tried in index order and only the first free neighbour
						// gets a new entry; spawnCount drops even when no neighbour qualifies, so
						// a blocked entry uses up its spawns.
						for (int j = 0; j < 4; j++) {
							int dir = Direction.fromIndex(j);
							int x = riot.road.getX() + Direction.differenceX(dir);
							int y = riot.road.getY() + Direction.differenceY(dir);

							if (isCorruptable(x, y)) {
								AnimationDraft occupation = riot.occupation;
								// A demonstration spawns riot entries after half the global span:
								// start 100 and target 160 switch after day 130.
								if (occupation == DEMONSTRATION_OCCUPATION && day - startDay > (targetDay - startDay) / 2)
									occupation = RIOT_OCCUPATION; // DEMONSTRATION -> RIOT
								addRiot(city.getTile(x, y).getRoad(0), occupation);
								break;
							}
						}
						riot.spawnCount--;
					}
				}

				if (riot.occupation == RIOT_OCCUPATION) {
					// Each riot entry has a 1% chance per update to set a neighbouring building on
					// fire.
					if (0.01f >= Resources.RND.nextFloat()) {
						burnNearBuilding(riot);
					}
				}

				if (delta >= 0) {
					removeList.add(riot);
				}
			}
		}

		// Removal is deferred so the list is not changed while it is being walked by index.
		for (int i = 0; i < removeList.size(); i++) {
			removeRiot(removeList.get(i));
		}
	}

	/**
	 * Starts a fire on a random one of the buildings which are located next to the road tile of the Riot.
	 * 
	 * @param riot
	 *            The riot.
	 */
	private void burnNearBuilding(Riot riot) {
		List<Building> nearBuildings = new ArrayList<Building>(4);
		// Offsets for direction values 1, 2, 4, 8 and 16 are checked; an unlocked building
		// qualifies if it is not RCI or its level exceeds the reason building's level (1 without a
		// reason).
		for (int dir = 1; dir <= 16; dir *= 2) {
			int x = riot.road.getX() + Direction.differenceX(dir);
			int y = riot.road.getY() + Direction.differenceY(dir);
			if (city.isValid(x, y)) {
				Building building = city.getTile(x, y).building;
				if (building != null
						&& !building.isLocked()
						&& (building.getLevel() > (this.reason == null ? 1 : this.reason.building.getLevel()) || !building.getBuildingType().isRCI())) {
					nearBuildings.add(building);
				}
			}
		}

		if (!nearBuildings.isEmpty()) {
			Building building = nearBuildings.get(Resources.RND.nextInt(nearBuildings.size()));
			FireDisaster fireDisaster = ((DefaultCatastrophe) city.getComponent(6)).getDisaster(FireDisaster.class);
			fireDisaster.issue(building);
		}
	}

	private boolean isCorruptable(int x, int y) {
		if (city.isValid(x, y)) {
			Road road = city.getTile(x, y).getRoad(0);
			// A tile can take a new entry only if it is on the map, has a road on layer 0 with no
			// occupation, and that road's draft flags share a bit with 0x64.
			return road != null && road.getOccupation() == null && (road.draft.flags & 0x64) != 0;
		} else {
			return false;
		}
	}

	@Override
	public boolean isActive() {
		return !activeRiots.isEmpty();
	}

	@Override
	public boolean issue() {
		// Fails when no building qualifies or when none of the roads around it can be used.
		Reason r = findReason();
		if (r != null) {
			int[] pos = sampleRoadAroundBuilding(r.building);
			if (pos != null) {
				return issue(pos[0], pos[1], DEMONSTRATION_OCCUPATION, r);
			}
		}
		return false;
	}

	/**
	 * Collects every road in the ring just outside the footprint, corners excluded, each with
	 * weight 1, so a 2x2 building offers up to 8 candidates and one is picked uniformly.
	 */
	private int[] sampleRoadAroundBuilding(Building building) {
		ProbabilitySelector<Integer> selector = new ProbabilitySelector<Integer>(Resources.RND);
		int bx = building.getX(), by = building.getY(), bw = building.getWidth(), bh = building.getHeight();
		CityModifier m = new CityModifier(city);

		for (int x = 0; x < bw; x++) {
			if (m.isRoad(bx + x, by - 1))
				selector.insert(PackedInt.pack(bx + x, by - 1), 1);
			if (m.isRoad(bx + x, by + bh))
				selector.insert(PackedInt.pack(bx + x, by + bh), 1);
		}
		for (int y = 0; y < bh; y++) {
			if (m.isRoad(bx - 1, by + y))
				selector.insert(PackedInt.pack(bx - 1, by + y), 1);
			if (m.isRoad(bx + bw, by + y))
				selector.insert(PackedInt.pack(bx + bw, by + y), 1);
		}
		if (selector.hasResult()) {
			int pos = selector.getResult();
			int x = PackedInt.unpackX(pos);
			int y = PackedInt.unpackY(pos);
			return new int[] { x, y };
		} else {
			return null;
		}
	}

	private Reason findReason() {
		DefaultManagement mgm = (DefaultManagement) city.getComponent(3);
		Attribute attribute = mgm.getLowestHappiness();
		if (attribute != null) {
			Building building = mgm.getLowestHappinessBuilding();
			float attributeHappiness = getBuildingHappiness(building, attribute);
			// A negative value means the building has no attribute container, so it cannot be a
			// reason.
			if (attributeHappiness >= 0 && attributeHappiness < HAPPINESS_START && building.getLevel() <= 1) {
				if (building.getZone().base == ZoneManager.RESIDENTIAL0 && building.getCurrentHabitants() > 20) {
					Reason r = new Reason();
					r.attribute = attribute;
					r.building = building;
					return r;
				}
			}
		}
		return null;
	}

	public Reason getReason() {
		if (isActive()) {
			return reason;
		} else {
			return null;
		}
	}

	private boolean isStillReason(Reason r) {
		Building building = city.getTile(r.building.getX(), r.building.getY()).building;
		// The reason lapses if the building's origin tile now holds a different building or the
		// building is empty.
		if (building != r.building || building.isEmpty()) {
			return false;
		} else {
			float happiness = getBuildingHappiness(r.building, r.attribute);
			return happiness >= 0 && happiness < HAPPINESS_END;
		}
	}

	private static float getBuildingHappiness(Building building, Attribute attribute) {
		ConcreteAttributeContainer container = (ConcreteAttributeContainer) building.getAttributeContainer();
		if (container != null) {
			return container.getValues()[attribute.getIndex()];
		} else {
			return -1;
		}
	}

	@Override
	public boolean issue(int x, int y) {
		return issue(x, y, RIOT_OCCUPATION, null);
	}

	public boolean issue(int x, int y, AnimationDraft occupation, Reason reason) {
		if (isCorruptable(x, y)) {
			Tile tile = city.getTile(x, y);
			Road road = tile.getRoad(0);
			// maxPeople is set before the road check, so a failed call can still change it.
			maxPeople = reason != null ? reason.building.getOverallHabitants() / 5 : 50;
			if (road != null && road.getOccupation() == null) {
				long day = date.getAbsoluteDay();
				startDay = day;
				// The whole riot runs 45 to 104 days after it starts.
				targetDay = day + 45 + Resources.RND.nextInt(60);
				addRiot(road, occupation);
				this.reason = reason;
				return true;
			}
		}
		return false;
	}

	private Riot addRiot(Road road, AnimationDraft occupation) {
		long day = date.getAbsoluteDay();
		Riot r = new Riot();
		r.localStartDay = day;
		// Each entry occupies its road for 2 to 4 days and may spawn 1 to 3 neighbours.
		r.localTargetDay = day + 2 + Resources.RND.nextInt(3);
		r.spawnCount = 1 + Resources.RND.nextInt(3);
		r.occupation = occupation;
		r.road = road;
		// The looping sound keeps playing while this stays true; removeRiot clears it.
		r.valid = true;
		road.setOccupation(occupation);

		activeRiots.add(r);
		startSound(r);

		return r;
	}

	private void startSound(final Riot riot) {
		DefaultSoundManager soundManager = (DefaultSoundManager) city.getComponent(15);
		soundManager.playLoop(riot.occupation == DEMONSTRATION_OCCUPATION ? Resources.SOUND_DEMO : Resources.SOUND_RIOT, SoundType.GAME, new TileSoundSource(city, riot.road.getX(), riot.road.getY()) {

			@Override
			protected boolean isValid() {
				return riot.valid;
			}

		});
	}

	private void removeRiot(Riot riot) {
		// The road is released and the entry removed before valid is cleared, which ends its
		// sound.
		riot.road.setOccupation(null);
		activeRiots.remove(riot);
		riot.valid = false;
	}

	@Override
	public synchronized int[] getLocation() {
		if (reason != null) {
			Building building = reason.building;
			// A riot with a reason points at the middle of that building; otherwise it points at
			// the first entry's road.
			return new int[] { building.getX() + building.getWidth() / 2, building.getY() + building.getHeight() / 2 };
		} else if (!activeRiots.isEmpty()) {
			return new int[] { activeRiots.get(0).road.getX(), activeRiots.get(0).road.getY() };
		} else {
			return null;
		}
	}

	public synchronized AnimationDraft getOccupation() {
		if (isActive()) {
			// Only the first entry's occupation is reported, although entries may mix
			// demonstration and riot.
			return activeRiots.get(0).occupation;
		} else {
			return null;
		}
	}

	@Override
	public boolean isAutoEnabled() {
		// Uber cities never get automatic riots; otherwise the "riot" object in the "disasters"
		// config decides per game mode, and any missing key counts as true.
		if (city.isUber())
			return false;
		JSONObject disasterCfg = Resources.getSpecificConfig("disasters");
		JSONObject riotCfg = disasterCfg.optJSONObject("riot");
		if (riotCfg == null)
			riotCfg = new JSONObject();
		if (city.getGameMode() == GameMode.SANDBOX) {
			return riotCfg.optBoolean("sandbox", true);
		} else if (city.getGameMode() == GameMode.FREE) {
			return riotCfg.optBoolean("free", true);
		} else {
			return riotCfg.optBoolean("default", true);
		}
	}

	@Override
	public float getAutoProbability() {
		// A probability of 1 still starts nothing unless issue finds a reason.
		return 1;
	}

	private static final class Riot {

		private long localTargetDay;
		private long localStartDay;

		private int spawnCount;
		private Road road;
		private AnimationDraft occupation;
		private boolean valid;

	}

	/**
	 * Holds the building and attribute that started a riot; getReason returns it only while
	 * entries remain.
	 */
	public static final class Reason {

		private Attribute attribute;
		private Building building;

		/**
		 * @return The attribute of the building whose happiness was below
		 *         {@link RiotDisaster#HAPPINESS_START}.
		 */
		public Attribute getAttribute() {
			return attribute;
		}

		/**
		 * @return The building that was responsible for the riot.
		 * @see #getAttribute()
		 */
		public Building getBuilding() {
			return building;
		}

	}

}
