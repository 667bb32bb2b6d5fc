/*
 * Precomputes how many people auto-built buildings of each width hold, for each base zone and
 * level, so callers can count buildings in a people range without rescanning every draft. The
 * constructor runs build once; buildForZone fills and prunes one map per base zone and level.
 * getCounter returns a ConcreteCounter bound to one base zone and level, whose evaluate reads
 * those counters while iterate rescans Drafts.BUILDINGS lazily.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.utils.IntMap;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.util.LEQCounter;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.util.IntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BuildingPeopleCounter {
	
	/**
	 * Nested as base zone tempId, then level index, then relevant zone tempId, then building width
	 * minus one, ending in a counter of people values.
	 */
	private IntMap<List<IntMap<List<LEQCounter>>>> peopleStatPerBasePerLevel;
	private List<ZoneDraft> relevantZones;
	
	public BuildingPeopleCounter() {
		build();
	}
	
	private void build() {
		StopWatch.start("PeopleCounter");
		peopleStatPerBasePerLevel = new IntMap<>();
		Collection<ZoneDraft> zones = new ArrayList<ZoneDraft>();
		zones.add(ZoneManager.RESIDENTIAL0);
		zones.add(ZoneManager.COMMERCIAL0);
		zones.add(ZoneManager.INDUSTRIAL0);
		relevantZones = new ArrayList<ZoneDraft>();
		for(ZoneDraft zone : Drafts.ZONES)
			if(zone.rci)
				relevantZones.add(zone);
		for(ZoneDraft zone : zones) {
			List<IntMap<List<LEQCounter>>> arr = new ArrayList<IntMap<List<LEQCounter>>>(Constants.LEVEL_COUNT);
			// The three null placeholders let buildForZone call set(level) for levels 0 to 2; set
			// throws on a missing index, so their count must match LEVEL_COUNT.
			arr.add(null);
			arr.add(null);
			arr.add(null);
			peopleStatPerBasePerLevel.put(zone.tempId, arr);
			for(int i = 0; i < Constants.LEVEL_COUNT; i++)
				buildForZone(zone, i);
		}
		StopWatch.stop("PeopleCounter");
	}
	
	private void buildForZone(ZoneDraft zone, int level) {
		IntMap<List<LEQCounter>> leqHabitantsPerZone = new IntMap<List<LEQCounter>>();
		peopleStatPerBasePerLevel.get(zone.tempId).set(level, leqHabitantsPerZone);
		for(ZoneDraft z : relevantZones) {
			if(zone.isBaseOf(z)) {
				List<LEQCounter> leqCounters = new ArrayList<>(Constants.MAX_BUILDING_SIZE);
				for(int i = 0; i < Constants.MAX_BUILDING_SIZE; i++)
					leqCounters.add(new LEQCounter());
				leqHabitantsPerZone.put(z.tempId, leqCounters);
			}
		}
		for(BuildingDraft draft : Drafts.BUILDINGS) {
			// Level indexes start at 0 while draft levels start at 1. Example: an unlocked width-2
			// level-2 draft with 10 habitants and 5 workers inserts 15 into slot 1 of each
			// superior zone's list under level index 1.
			if(draft.autoBuild && zone.isBaseOf(draft.zone) && draft.level == level + 1 && draft.isUnlocked())
				for(ZoneDraft z : relevantZones) {
					if(z.isSuperiorTo(draft.zone)) {
						int people = draft.habitants + draft.workers;
						List<LEQCounter> leq = leqHabitantsPerZone.get(z.tempId);
						leq.get(draft.width - 1).insert(people);
					}
				}
		}
		// Drop zones without any buildings and trim trailing empty sizes
		IntList removableZones = new IntList();
		for(IntMap.Entry<List<LEQCounter>> entry : leqHabitantsPerZone.entries()) {
			List<LEQCounter> leqCounters = entry.value;
			int total = 0;
			for(int i = 0; i < leqCounters.size(); i++)
				total += leqCounters.get(i).getTotal();
			if(total == 0)
				removableZones.add(entry.key);
			else {
				// If only widths 1 and 3 have buildings, the list keeps 3 slots, which getMaxSize
				// then reports.
				while(leqCounters.size() > 0 && leqCounters.get(leqCounters.size() - 1).getTotal() == 0)
					leqCounters.remove(leqCounters.size() - 1);
			}
		}
		for(int i = 0; i < removableZones.size(); i++)
			leqHabitantsPerZone.remove(removableZones.get(i));
	}
	
	public ConcreteCounter getCounter(ZoneDraft baseZone, int level) {
		// Only the three base zones set up in build have entries; any other zone gets null from
		// IntMap.get, and the chained get throws NullPointerException.
		return new ConcreteCounter(peopleStatPerBasePerLevel.get(baseZone.tempId).get(level), level);
	}

	public class ConcreteCounter {
		
		private IntMap<List<LEQCounter>> peoplePerSizePerZone;
		private int level;
		
		private ConcreteCounter(IntMap<List<LEQCounter>> peoplePerSizePerZone, int level) {
			this.peoplePerSizePerZone = peoplePerSizePerZone;
			this.level = level;
		}
		
		public boolean contains(ZoneDraft zone) {
			return peoplePerSizePerZone.containsKey(zone.tempId);
		}
		
		public int evaluate(ZoneDraft zone, int size, int minValue, int maxValue) {
			// size is the 1-based width; the zone must pass contains and size must not exceed
			// getMaxSize, because empty zones and trailing sizes were removed.
			if(maxValue >= minValue)
				return peoplePerSizePerZone.get(zone.tempId).get(size - 1).countInRange(minValue, maxValue);
			else
				return 0;
		}
		
		public Iterable<BuildingDraft> iterate(final ZoneDraft zone, final int size, final int minValue, final int maxValue) {
			return new Iterable<BuildingDraft>() {
				
				@Override
				public Iterator<BuildingDraft> iterator() {
					return new Iterator<BuildingDraft>() {
						
						BuildingDraft nextDraft;
						Iterator<BuildingDraft> it = Drafts.BUILDINGS.iterator();
						
						{
							// Prefetches the first match so hasNext only has to check for a
							// pending draft.
							consume();
						}
						
						private void consume() {
							nextDraft = null;
							while(it.hasNext()) {
								BuildingDraft draft = it.next();
								if(draft.autoBuild && draft.isUnlocked() 
										&& (zone.isSuperiorTo(draft.zone) || zone == draft.zone)
										&& level + 1 == draft.level && size == draft.getSize()) {
									int people = draft.habitants + draft.workers;
									// Both bounds are inclusive, and each new iterator scans the
									// whole building list again.
									if(minValue <= people && people <= maxValue) {
										nextDraft = draft;
										break;
									}
								}
							}
						}
						
						@Override
						public boolean hasNext() {
							return nextDraft != null;
						}

						@Override
						public BuildingDraft next() {
							BuildingDraft result = nextDraft;
							consume();
							return result;
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException("No removal supported!");
						}
					};
				}
			};
		}
		
		public int getMinSize(ZoneDraft zone) {
			return 0;
		}
		
		public int getMaxSize(ZoneDraft zone) {
			// A zone that contains rejects throws here, because its entry was dropped.
			return peoplePerSizePerZone.get(zone.tempId).size();
		}
		
	}

}
