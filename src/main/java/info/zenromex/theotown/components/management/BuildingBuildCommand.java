/*
 * Finds square plots where buildings of this command's zone and level can be built or rebuilt,
 * picks plots that do not overlap along with a draft for each, and queues their construction. run
 * scans the map and grows a square from each usable tile. Each square is rated by the age of the
 * buildings it would replace and by the largest people count, found by bisection, at which
 * happiness stays at least 0.49. Weighted BuildSelection entries go into a probability selector.
 * The selector's results are then walked while pressure is positive, and selectDraft picks a draft
 * for each free plot. The actual building is deferred to Runnables in finalActions, which check
 * buildability again.
 */
package info.zenromex.theotown.components.management;

import info.zenromex.theotown.components.BuildCommandResult;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.decoration.DecorationBuilder;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.HappinessCalculator;
import info.zenromex.theotown.components.management.attribute.HappinessContext;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.BuildingPeopleCounter;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.PackedInt;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.SortedList;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.MinimumSelector;
import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuildingBuildCommand extends BuildCommand
{
	/**
	 * Gathers weighted candidate plots during one run; it is cleared at the end of every run, so
	 * no candidates carry over.
	 */
	private final ProbabilitySelector<BuildSelection> buildSelectionSelector;
	
	/**
	 * Set at the start of run; getMinDaysUntilReplaced measures building age against it, so it
	 * must be set before that method is called.
	 */
	private long absoluteDay;
	/**
	 * Parallel to positions: entry i is the draft planned at packed coordinates positions[i].
	 * selectDraft also reads both lists to count planned copies of a draft.
	 */
	private final List<BuildingDraft> drafts = new ArrayList<BuildingDraft>();
	private final IntList positions = new IntList();
	/**
	 * Distinct old buildings met while growing the current square, so a building covering several
	 * tiles is counted once.
	 */
	private final Set<Building> oldBuildings;
	
	public BuildingBuildCommand(City city, HappinessCalculator happinessCalculator, CityModifier modifier, DecorationBuilder decorationBuilder)
	{
		super(city, happinessCalculator, modifier, decorationBuilder);
		buildSelectionSelector = new ProbabilitySelector<BuildingBuildCommand.BuildSelection>(Resources.RND, 100);
		oldBuildings = new HashSet<Building>();
	}
	
	@Override
	public BuildCommandResult run()
	{
		BuildingPeopleCounter.ConcreteCounter peopleCounter = Drafts.BUILDING_PEOPLE_COUNTER.getCounter(zone, level);
		absoluteDay = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
		oldBuildings.clear();
		
		int tilesCount = 0;
		
		HappinessContext hc = null;
		
		float maxReachedHappiness = 0f;
		Attribute badAttributeOfReachedHappiness = null;
		MinimumSelector<Attribute> ms = new MinimumSelector<Attribute>();
		StopWatch.start("BBC");
		for (int y = 0; y < city.getHeight(); y++)
		{
			// The x step is random from 1 to 5, so each run samples a different subset of tiles in
			// a row.
			for (int x = 0; x < city.getWidth(); x += Resources.RND.nextInt(5) + 1)
			{
				Tile tile = city.getTile(x, y);
				ZoneDraft zone = tile.zone;
				if (zone == null || !peopleCounter.contains(zone))
				{
					// Tiles with no zone or another zone base are jumped over by their
					// maxZoneSize. Tiles of the same base that the counter does not cover only
					// take the random step.
					if(zone==null || zone.base!=this.zone.base)
						x += Math.max(tile.maxZoneSize, 1) - 1;
					continue; // not built here
				}
				tilesCount++;
				int size = 1;
				int maxSize = Math.min(tile.maxZoneSize, peopleCounter.getMaxSize(zone));
				oldBuildings.clear();
				int displacedPeople = 0;
				int localMaxDisplacedPeople = 0;
				// Starts at the lowest value so the first building found sets it. It stays at
				// -Double.MAX_VALUE while the square covers only empty tiles, and any positive
				// value stops the growth.
				double minDaysUntilReplaced = -Double.MAX_VALUE;
				// Each pass grows the square by one tile per side and inspects only the tiles new
				// to it. Tiles of smaller sizes were already checked and their buildings are still
				// in oldBuildings.
				while (size <= maxSize && minDaysUntilReplaced <= 0)
				{
					for (int i = 0; i < size && minDaysUntilReplaced <= 0; ++i)
					{
						for (int j = 0; j < 2 && (j < 1 || i < size - 1) && minDaysUntilReplaced <= 0; ++j)
						{
							// For j = 0 the tile is (i, size-1) on the new bottom row; for j = 1
							// it is (size-1, i) on the new right column, and the shared corner is
							// visited once. For size 3 this gives (0,2), (2,0), (1,2), (2,1),
							// (2,2).
							int ix = i * (1 - j) + (size - 1) * j;
							int iy = i * j + (size - 1) * (1 - j);
							Tile localTile = city.getTile(x + ix, y + iy);
							Building oldBuilding = localTile.building;
							if (oldBuilding != null && oldBuildings.add(oldBuilding))
							{
								minDaysUntilReplaced = Math.max(minDaysUntilReplaced, getMinDaysUntilReplaced(oldBuilding));
								// A waste-full building, or any occupied building that cannot be
								// rebuilt, sets the value to MAX, which blocks this square and
								// every larger one from this tile.
								if (oldBuilding.isFullOfWaste())
									minDaysUntilReplaced = Double.MAX_VALUE;
								else if (!oldBuilding.isEmpty())
								{
									// Only buildings of lower or equal level can be displaced, and
									// only when both their draft and the target zone allow
									// rebuilding. Same-level residents add to displacedPeople;
									// every displaced building can raise localMaxDisplacedPeople.
									if (oldBuilding.getLevel() <= this.level && oldBuilding.getDraft().rebuild && zone.rebuild)
									{
										if (oldBuilding.getLevel() == level)
										{
											displacedPeople += oldBuilding.getCurrentPeople();
											localMaxDisplacedPeople = Math.max(localMaxDisplacedPeople, oldBuilding.getCurrentPeople());
										}
										else
											localMaxDisplacedPeople = Math.max(localMaxDisplacedPeople, oldBuilding.getCurrentPeople());
									}
									else
										minDaysUntilReplaced = Double.MAX_VALUE;
								}
							}
						}
					}
					
					// Larger squares accept younger buildings. Size 1 needs minDaysUntilReplaced ≤
					// -28 and size 8 needs ≤ 0.
					if (size >= tile.minZoneSize && minDaysUntilReplaced + 4 * (8 - size) <= 0)
					{
						// valid zone, try to build
						int minPeople = (localMaxDisplacedPeople + displacedPeople) / size / 2 + 1;
						// The upper bound is the whole pressure plus the displaced residents,
						// since they must be rehoused.
						int maxPeople0 = Math.round((float) Math.floor(pressure)) + displacedPeople;
						hc = happinessCalculator.getHappinessContext(hc, this.zone, this.level, x, y, size, size, 0f);
						int maxPeople = -1;
						// evalF ≤ 0 means the lowest happiness is at least 0.49. If minPeople
						// passes but maxPeople0 fails, the limit is bisected. If both pass,
						// maxPeople0 is used. If minPeople fails, maxPeople stays -1.
						if (evalF(ms, hc, size, minPeople) <= 0 && evalF(ms, hc, size, maxPeople0) > 0)
						{
							// required happiness reached at minPeople but not at maxPeople0, so the limit is inside the range
							int a = minPeople;
							int b = maxPeople0;
							if (evalF(ms, hc, size, a) * evalF(ms, hc, size, b) <= 0)
							{
								// search
								boolean done = false;
								// Bisection keeps a on the passing side and b on the failing side.
								// It ends at the last passing count a, or early at an exact zero.
								// For example, a=6 and b=20 try 13 first.
								while (b - a > 1)
								{
									int mid = (a + b) / 2;
									float eva = evalF(ms, hc, size, mid);
									if (eva < 0)
										a = mid;
									else if (eva > 0)
										b = mid;
									else
									{
										done = true;
										maxPeople = mid;
										break;
									}
								}
								if (!done)
									maxPeople = a;
							}
						}
						else if (evalF(ms, hc, size, minPeople) <= 0)
							maxPeople = maxPeople0;
						int candidateCount = peopleCounter.evaluate(zone, size, minPeople, maxPeople);
						if (candidateCount > 0)
						{
							// ms is cleared once and filled at both maxPeople and minPeople, so
							// virtualHappiness is the lower minimum of the two.
							ms.clear();
							hc.density = (float) maxPeople / (size * size);
							hc.people = maxPeople;
							happinessCalculator.calculateHappiness(hc, ms, true);
							hc.density = (float) minPeople / (size * size);
							hc.people = minPeople;
							happinessCalculator.calculateHappiness(hc, ms, true);
							
							float virtualHappiness = ms.getMinimumValue();
							
							if (virtualHappiness > 0)
							{
								// Older replaced buildings make minDaysUntilReplaced more negative
								// and raise the weight. Happiness 0.6, size 2 and minDays -50 give
								// p = 60.
								float p = virtualHappiness * size * (float) -minDaysUntilReplaced;
								
								BuildSelection selection = new BuildSelection();
								selection.z = zone;
								selection.x = x;
								selection.y = y;
								selection.size = size;
								selection.displacedPeople = displacedPeople;
								selection.minPeople = minPeople;
								selection.maxPeople = maxPeople;
								buildSelectionSelector.insert(selection, p - .1f);
							}
						}
						else
						{
							// No draft fits the range here, so the happiness at minPeople is
							// recorded. The best value reached and its lowest attribute go into
							// the result when nothing is built.
							ms.clear();
							hc.density = (float) minPeople / (size * size);
							hc.people = minPeople;
							happinessCalculator.calculateHappiness(hc, ms, true);
							float myHappiness = ms.getMinimumValue();
							if (myHappiness > maxReachedHappiness && ms.hasResult())
							{
								maxReachedHappiness = myHappiness;
								badAttributeOfReachedHappiness = ms.getMinimum();
							}
							// Happiness of 0.5 or more did not block building, so no attribute is
							// reported. A later tile may set one again.
							if (myHappiness >= .5f)
								badAttributeOfReachedHappiness = null;
						}
					}
					size++;
				}
			}
		}
		
		StopWatch.step("BBC", "Find places");
		
		BuildCommandResult result = null;
		if (buildSelectionSelector.hasResult())
		{
			drafts.clear();
			positions.clear();

			// Selections are taken in selector order until pressure is used up. Each accepted
			// draft lowers pressure.
			for (int i = 0; i < buildSelectionSelector.getResultCount() && pressure > 0; ++i)
			{
				BuildSelection selection = buildSelectionSelector.getResult(i);
				// Check 1 -> other buildings
				int x = selection.x;
				int y = selection.y;
				int size = selection.size;
				
				for (int j = 0; j < drafts.size(); ++j)
				{
					int otherX = PackedInt.unpackX(positions.get(j));
					int otherY = PackedInt.unpackY(positions.get(j));
					int otherSize = drafts.get(j).getSize();
					// Check collision
					if (otherX + otherSize - 1 >= x && x + size - 1 >= otherX && otherY + otherSize - 1 >= y && y + size - 1 >= otherY)
					{
						selection = null;
						break; // occupied
					}
				}
				
				if (selection != null)
				{
					// Build
					BuildingDraft selectedDraft = selectDraft(peopleCounter, selection.z, size, selection.minPeople, selection.maxPeople, x, y);
					
					if (selectedDraft != null)
					{
						drafts.add(selectedDraft);
						positions.add(PackedInt.pack(selection.x, selection.y));
						// Net people added: a draft with 12 habitants and 3 workers that displaces
						// 5 lowers pressure by 10.
						pressure -= selectedDraft.workers + selectedDraft.habitants - selection.displacedPeople;
					}
				}
			}
			if (!drafts.isEmpty())
			{
				BuildSelection selection = buildSelectionSelector.getResult();
				result = new BuildCommandResult(this.zone, this.level, false, pressure, true, tilesCount, ((DefaultDate) city.getComponent(1)).getAbsoluteDay(), selection.x, selection.y, selection.size, selection.displacedPeople, selection.minPeople, selection.maxPeople, false, null);
				for (int i = 0; i < drafts.size(); ++i)
				{
					final BuildingDraft draft = drafts.get(i);
					final int x = PackedInt.unpackX(positions.get(i));
					final int y = PackedInt.unpackY(positions.get(i));
					
					// Building is deferred to finalActions. Each action checks buildability again
					// when it runs, then builds, notifies the decoration builder and adds the
					// draft's people to the grid of component 3.
					finalActions.add(new Runnable()
					{
						@Override
						public void run()
						{
							if (modifier.isBuildable(draft, x, y))
							{
								Building building = modifier.build(draft, x, y, -1);
								decorationBuilder.onBuildBuilding(building);
								((DefaultManagement) city.getComponent(3)).getPeopleInfoGrid().add(x, y, draft.habitants + draft.workers);
							}
						}
					});
				}
			}
		}
		buildSelectionSelector.clear();
		StopWatch.step("BBC", "Select building");
		StopWatch.stop("BBC");
		if(result==null)
			result = new BuildCommandResult(this.zone, this.level, false, pressure, false, tilesCount, ((DefaultDate) city.getComponent(1)).getAbsoluteDay(), 0, 0, 0, 0, 0, 0, !buildSelectionSelector.hasResult(), badAttributeOfReachedHappiness);
		return result;
	}
	
	/**
	 * Returns 0.49 minus the lowest attribute happiness for a people count on a size×size square.
	 * It clears ms and overwrites hc.density and hc.people, so callers set those again before
	 * reusing hc.
	 */
	private float evalF(MinimumSelector ms, HappinessContext hc, int mySize, int people)
	{
		ms.clear();
		hc.density = (float) people / (mySize * mySize);
		hc.people = people;
		happinessCalculator.calculateHappiness(hc, ms, false);
		return 0.49f - ms.getMinimumValue();
	}
	
	/**
	 * Positive values block replacement and values ≤ 0 allow it. Empty buildings and decorations
	 * return -MAX and are always free; buildings under construction, locked or untouchable return
	 * MAX.
	 */
	public double getMinDaysUntilReplaced(Building building)
	{
		if (building.inConstruction() || building.isLocked() || building.isUntouchable())
			return Double.MAX_VALUE;
		else if (building.isEmpty() || building.getBuildingType() == BuildingType.DECORATION)
			return -Double.MAX_VALUE;
		else
		{
			double daysBuilt = building.getDaysBuilt(absoluteDay);
			int buildTime = building.getDraft().buildTime;
			// buildTime 100 gives 45 + 1000·ln 2 ≈ 738, so the building must be about 738 days old
			// to reach 0.
			return 45 + 1000 * Math.log(1f + .01f * buildTime) - daysBuilt;
		}
	}
	
	/**
	 * Weights every draft the counter offers for this zone, size and people range at (x, y), then
	 * draws one at random. Returns null if none gets a weight.
	 */
	private BuildingDraft selectDraft(BuildingPeopleCounter.ConcreteCounter peopleCounter, ZoneDraft zone, int size, int minPeople, int maxPeople, int x, int y)
	{
		ProbabilitySelector<BuildingDraft> draftSelector = new ProbabilitySelector<BuildingDraft>(Resources.RND);
		// The people-info value at (x, y) scaled by the square's area; drafts bigger than this are
		// penalised below.
		float targetPeople = size * size * ((DefaultManagement) city.getComponent(3)).getPeopleInfoGrid().get(x, y); 
		for (BuildingDraft draft : peopleCounter.iterate(zone, size, minPeople, maxPeople))
		{
			float weight = draft.habitants + draft.workers;
			SortedList<Building> buildings = city.getBuildings().getBuildingsOfDraft(draft);
			int buildingCount = buildings.size();
			
			int localCount = 0;
			int lessLocalCount = 0;
			// A 2×2 draft gives localRadius 4 and lessLocalRadius 36.
			int localRadius = draft.width + draft.height;
			int lessLocalRadius = 3 * 3 * localRadius;
			
			// same draft already here -> skip
			for (int iy = 0; iy < draft.height; iy++)
			{
				for (int ix = 0; ix < draft.width; ix++)
				{
					Tile tile = city.getTile(x + ix, y + iy);
					Building building = tile.building;
					if (building != null && building.getDraft() == draft)
						weight = 0;
				}
			}
			// A draft already standing on its own footprint is skipped, so a building is not
			// replaced by the same draft.
			if (weight == 0)
				continue;
			
			if (buildings.size() > 0)
			{
				for (Building building : new SafeListAccessor<Building>(buildings))
				{
					int distance = city.getDistance().get(building, x, y);
					if (distance <= localRadius)
						localCount++;
					else if (distance <= lessLocalRadius)
						lessLocalCount++;
				}
			}
			// planned buildings
			for (int i = 0; i < drafts.size(); ++i)
			{
				if (drafts.get(i) == draft)
				{
					int xy = positions.get(i);
					int px = PackedInt.unpackX(xy);
					int py = PackedInt.unpackY(xy);
					int distance = city.getDistance().get(x, y, px, py);
					if (distance <= localRadius)
						localCount++;
					else if (distance <= lessLocalRadius)
						lessLocalCount++;
				}
			}
			
			// More than 4 copies nearby cut the weight by 200. Otherwise 1 to 3 local copies
			// multiply it by 20, which favours small clusters.
			if (lessLocalCount + localCount > 4)
				weight /= 200;
			else
			{
				if (localCount > 0 && localCount < 4)
					weight *= 20;
			}
			
			// For drafts larger than the target, the weight drops with the excess. The draft is
			// skipped entirely if the next smaller size also has candidates.
			if (targetPeople < (draft.habitants + draft.workers) / draft.level)
			{
				weight = weight / (10000f * (draft.habitants + draft.workers - targetPeople));
				if (size > 1 && peopleCounter.evaluate(zone, size - 1, 0, maxPeople) > 0)
					continue; // A smaller size is enough too
			}
			
			// Drafts common across the city are damped quadratically: 3 existing buildings divide
			// the weight by 10.
			buildingCount = buildingCount * buildingCount;
			weight = weight / (buildingCount + 1);
			
			draftSelector.insert(draft, weight);
		}
		return draftSelector.hasResult() ? draftSelector.getResult() : null;
	}
	
	/**
	 * One candidate plot: its top-left tile, square size, zone and the people range found for it.
	 */
	private class BuildSelection
	{
		ZoneDraft z;
		int x, y;
		int size;
		int displacedPeople;
		int minPeople, maxPeople;
	}
}
