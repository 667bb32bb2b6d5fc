/*
 * Generates the city's traffic on each call to updateCars. It samples working buildings weighted
 * by their car counts and keeps a smoothed population estimate, which sets how many trips to
 * create. Each trip either replays a way recorded through addFoundWay from the foundWays queue, or
 * picks a new target building or neighbor-city road. For a building-to-building trip it tries
 * walking, then train, then bus, and spawns a car through the given spawner only if these fail.
 * Walks, transit trips and found car ways raise both buildings' reachability, while foundNoCarWay
 * lowers it. bind must run first, because it fetches the influence component and the car draft
 * lists that updateCars and the station searches use.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.components.traffic.carcontroller.BuildingCarSpawner;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.RoadList;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Way;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.ListSampler;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.MinimumSelector;
import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Implementation of Transportation that is used in TheoTown.
 */
public final class DefaultTransportation extends CityComponent {

	/**
	 * Initial capacity of foundWays and the scale of the reuse test in updateCars: with 256 or
	 * fewer queued ways a new tour is almost always made, at 384 about half the time, and at 512
	 * or more a stored way is always replayed.
	 */
	private static final int WAY_BUFFER_SIZE = 512;
	/**
	 * Negative means no measurement yet, which makes the first updateCars sample 100 buildings
	 * instead of 10.
	 */
	private float peopleEstimator = -1;
	private DefaultInfluence influence;
	/**
	 * Nine lists indexed as type*3+level: 0-2 residential, 3-5 commercial, 6-8 industrial, for
	 * levels 0 to 2.
	 */
	private List<List<CarDraft>> carDrafts;
	/**
	 * FIFO queue of recorded ways that updateCars replays from the front and re-appends at the
	 * back.
	 */
	private Deque<FoundWay> foundWays = new ArrayDeque<FoundWay>(WAY_BUFFER_SIZE);

	public DefaultTransportation() {
		
	}
	
	/**
	 * Every value in the component's JSON object is skipped, so no state is restored from a save.
	 */
	public DefaultTransportation(JsonReader src, City city) throws IOException {
		while (src.hasNext()) {
			String s = src.nextName();
			switch (s) {

			default:
				src.skipValue();
				break;
			}
		}
	}
	
	@Override
	public void bind(City city) {
		super.bind(city);
		// Component 2 is cast to DefaultInfluence; the train and bus station searches read
		// passenger influence from it.
		influence = (DefaultInfluence) city.getComponent(2);
		// The list is filled with nulls first so that set() below has valid indices.
		carDrafts = new ArrayList<List<CarDraft>>(9);
		for (int i = 0; i < 9; i++) {
			carDrafts.add(null);
		}
		// For example, level 1 commercial cars go to index 4, taken from drafts tagged "carcom1".
		for (int i = 0; i < 3; i++) {
			carDrafts.set(0 + i, Drafts.getDraftsWithTag("carres" + i, CarDraft.class));
			carDrafts.set(3 + i, Drafts.getDraftsWithTag("carcom" + i, CarDraft.class));
			carDrafts.set(6 + i, Drafts.getDraftsWithTag("carind" + i, CarDraft.class));
		}
	}
	
	public void save(JsonWriter dst) {
		
	}

	@Override
	public void prepare() {
		super.prepare();
		
	}
	
	/**
	 * Snapshot of a way; the building references and tile coordinates let isWayValid check that it
	 * still fits the map before a replay.
	 */
	private static class FoundWay {
		CarDraft carDraft;
		int frame;
		Building start;
		Building target;
		int startX;
		int startY;
		int targetX;
		int targetY;
		Way way;
	}
	
	public void addFoundWay(CarDraft carDraft, int frame, 
			Building start, Building target,
			int startX, int startY, int targetX, int targetY, Way way) {
		FoundWay fw = new FoundWay();
		fw.carDraft = carDraft;
		fw.frame = frame;
		fw.start = start;
		fw.target = target;
		fw.startX = startX;
		fw.startY = startY;
		fw.targetX = targetX;
		fw.targetY = targetY;
		fw.way = way;
		foundWays.addLast(fw);
	}
	
	/**
	 * Counts as a successful car trip, raising both buildings' reachability by 0.1 through
	 * connect.
	 */
	public void foundCarWay(Building start, Building target, int length) {
		takeCar(start, target, length);
	}
	
	/**
	 * Exact opposite of connect's bonus, but without its null checks, so both buildings must be
	 * non-null.
	 */
	public void foundNoCarWay(
			Building start, Building target) {
		start.addReachability(-0.1f);
		target.addReachability(-0.1f);
	}
	
	public void updateCars(int carCount, BuildingCarSpawner spawner) {
		List<Building> buildingList = city.getBuildings().getRciCarBuildings();
		ProbabilitySelector<Building> sourceSelector = new ProbabilitySelector<Building>(Resources.RND);
		ListSampler<Building> buildingSampler = new ListSampler<Building>(buildingList);
		Building buildingA, buildingB;
		int peopleCounter = 0;
		
		// Estimate the hypothetical car probability distribution
		int testSize = peopleEstimator < 0 ? 100 : 10;
		for (int i = 0 ; i < testSize; i++) {
			Building b = buildingSampler.sample(Resources.RND);
			// Skipped samples still count toward testSize, so non-working buildings lower the
			// extrapolated people count.
			if (b == null || !b.isWorking())
				continue;
			int cars = b.getDraft().rciCars;
			peopleCounter += cars;
			// Weighting by rciCars makes buildingA's chance proportional to its car count.
			sourceSelector.insert(b, cars);
		}
		
		// May be null, for example when no sampled building was working; then no traffic is
		// created in this call.
		buildingA = sourceSelector.getResult();
		
		int neighborCityPeopleEstimator = 0; // sum of inhabitants of all neighbor cities
		
		// Sum up the inhabitants of the neighbor cities
		for (int i = 0; i < city.getNeighbors().size(); i++) {
			NeighborCity neighborCity = city.getNeighbors().get(i);
			neighborCityPeopleEstimator += neighborCity.getInhabitants();
		}
		
		// Calculate car count
		if (buildingA != null) {
			
			// Extrapolation from the sample: 10 samples totaling 40 cars in a list of 500
			// buildings give 40*500/10 = 2000.
			float people = ((float) peopleCounter) * buildingList.size() / testSize;
			// Exponential moving average with weight 0.1 for the new measurement, after the first
			// measurement is taken directly.
			if (peopleEstimator < 0)
				peopleEstimator = people;
			else
				peopleEstimator = 0.9f * peopleEstimator + 0.1f * people;
			
			// Population cap of one car per ten people: an estimate of 2000 allows 200 cars, and
			// beyond that no trips are made.
			int maxCarCount = Math.round(peopleEstimator / 10);
			if (carCount > maxCarCount)
				return;
			
			// Grows logarithmically: an estimate of 2000 gives 10*ln(3), about 10.99 trips.
			float expectationCount = 10f * (float)Math.log(peopleEstimator / 1000.0 + 1.0);
			
			// Create traffic
			ProbabilitySelector<Building> targetSelector = new ProbabilitySelector<Building>(Resources.RND);
			// Damping by current traffic: target 549.3 and carCount 200 scale 10.99 by 1 -
			// 200/550.3, giving about 6.99, which is then scaled by the carRatio percentage.
			float targetCount = 50f * expectationCount;
			expectationCount *= 1f - carCount / (targetCount + 1f);
			expectationCount = expectationCount * Settings.carRatio / 100f;

			// The budget drops by one per iteration, so 6.99 runs seven times; an invalid replayed
			// way skips the decrement through continue.
			while (expectationCount > 0) {

				// Either create a new tour or reuse a found way
				if (2f * foundWays.size() / WAY_BUFFER_SIZE - 1f < Resources.RND.nextFloat()) {
					buildingB = null;
					Road roadB = null;

					// Search target building
					if (neighborCityPeopleEstimator != 0 && !Resources.RND.nextBoolean() && Resources.RND.nextInt(Math.round(peopleEstimator) + neighborCityPeopleEstimator / 10) >= peopleEstimator) {
						// consider the other cities
						NeighborCity neighborCity = sampleNeighborCity();
						
						if (neighborCity != null) {
							// City to city transportation
							Road road = sampleNeighborConnectionRoad(neighborCity);
							
							if (road != null) {
								roadB = road;
							}
						}
						
					} else {
						targetSelector.clear();
						// Up to 25 samples weighted by cars/(1+|distance-9|), favoring distance 9:
						// 6 cars at distance 12 weigh 1.5. buildingA itself is excluded.
						for (int i = 0; i < 25; i++) {
							Building b = buildingSampler.sample(Resources.RND);
							if (b == null || !b.isWorking() || b == buildingA)
								continue;
							int distance2 = city.getDistance().get(buildingA, b);
							int cars = b.getDraft().rciCars;
							targetSelector.insert(b, (float)cars / (1 + Math.abs(distance2 - 9)));
						}
						buildingB = targetSelector.getResult();
					}
	
					// Create car
					if (buildingB != null || roadB != null) {
						List<CarDraft> drafts;
						boolean isPkw;
						
						// A residential end selects residential cars of that building's level and
						// allows transit; otherwise industrial cars of the source's level are
						// used, and isPkw stays false so no transit is tried.
						if (buildingA.getBuildingType() == BuildingType.RESIDENTIAL) {
							drafts = carDrafts.get(buildingA.getLevel());
							isPkw = true;
						} else if (buildingB != null && buildingB.getBuildingType() == BuildingType.RESIDENTIAL) {
							drafts = carDrafts.get(buildingB.getLevel());
							isPkw = true;
						} else {
							drafts = carDrafts.get(6 + buildingA.getLevel());
							isPkw = false;
						}
						
						// The chosen list must be non-empty, or nextInt throws.
						CarDraft draft = drafts.get(Resources.RND.nextInt(drafts.size()));
						boolean reverseTour = Resources.RND.nextBoolean();
						
						if (buildingB != null) {
							if (reverseTour) {
								Building tempBuilding = buildingA;
								buildingA = buildingB;
								buildingB = tempBuilding;
							}
							
							// Transit is attempted only for passenger trips, train first; a bus is
							// tried only if the train fails, and a car spawns only if both fail.
							if (!tryToWalk(buildingA, buildingB)) {
								if (!isPkw || (!tryToTakeTrain(buildingA, buildingB)
										&& !tryToTakeBus(buildingA, buildingB)))
									spawner.spawn(draft, -1,
											buildingA, buildingB,
											buildingA.getX(), buildingA.getY(), 0,
											buildingB.getX(), buildingB.getY(), 0);
							}
						} else {
							// Handle city to city transportation
							
							if (reverseTour) {
								// The null building marks the off-map end; the road end passes the
								// road's level, while building ends pass 0.
								spawner.spawn(draft, -1,
										null, buildingA,
										roadB.getX(), roadB.getY(), roadB.level,
										buildingA.getX(), buildingA.getY(), 0);
							} else {
								spawner.spawn(draft, -1,
										buildingA, null,
										buildingA.getX(), buildingA.getY(), 0, 
										roadB.getX(), roadB.getY(), roadB.level);
							}
						}
						
					}
					
				} else {

					// Invalid ways are dropped for good; each such step shrinks the queue, so the
					// loop still terminates.
					FoundWay fw = foundWays.removeFirst();
					if (!isWayValid(fw))
						continue;
					spawner.spawn(fw.carDraft, -1, 
							fw.startX, fw.startY, fw.targetX, fw.targetY, fw.way);
					// Re-queued with 90% chance, so a way is replayed about ten times on average.
					if (Resources.RND.nextFloat() < 0.9f)
						foundWays.addLast(fw);
				}
				
				expectationCount --;
			}
		}
	}
	
	/**
	 * Chooses a neighbor city weighted by inhabitants; updateCars handles a null result.
	 */
	private NeighborCity sampleNeighborCity() {
		ProbabilitySelector<NeighborCity> selector = new ProbabilitySelector<NeighborCity>(Resources.RND);
		List<NeighborCity> neighborCities = city.getNeighbors();
		
		for (int i = 0; i < neighborCities.size(); i++) {
			NeighborCity neighborCity = neighborCities.get(i);
			selector.insert(neighborCity, neighborCity.getInhabitants());
		}
		
		return selector.getResult();
	}
	
	/**
	 * Candidates are connection roads whose next tile in the connection direction lies inside the
	 * neighbor city, weighted by road speed. A road that throws ArrayIndexOutOfBoundsException is
	 * logged and skipped.
	 */
	private Road sampleNeighborConnectionRoad(NeighborCity neighborCity) {
		ProbabilitySelector<Road> selector = new ProbabilitySelector<Road>(Resources.RND);
		RoadList roadList = city.getRoads();
		
		for (int i = 0; i < roadList.getConnectionSize(); i++) {
			try {
				Road road = roadList.getConnection(i);
				if (road != null) {
					int x = road.getX() + Direction.differenceX(road.getConnectionDir());
					int y = road.getY() + Direction.differenceY(road.getConnectionDir());
					
					if (neighborCity.contains(x, y)) {
						selector.insert(road, road.draft.speed);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
		return selector.getResult();
	}
	
	/**
	 * Valid only while both tiles still hold the recorded buildings and both still have a road.
	 */
	private boolean isWayValid(FoundWay fw) {
		Tile startTile = city.getTile(fw.startX, fw.startY);
		Tile targetTile = city.getTile(fw.targetX, fw.targetY);
		return startTile.building == fw.start && targetTile.building == fw.target
				&& startTile.hasRoad() && targetTile.hasRoad();
	}

	private void walk(Building source, Building target) {
		connect(source, target, -1);
	}
	
	private void takeCar(Building start, Building target, int length) {
		connect(start, target, length);
	}
	
	private boolean takeBus(BusStop sourceStop, BusStop targetStop, Building start, Building target) {
		connect(start, target, -1);
		sourceStop.addWaiter();
		targetStop.addWaiter();
		return true;
	}
	
	private boolean takeTrain(Building sourceStation, Building targetStation, Building start, Building target) {
		connect(start, target, -1);
		sourceStation.addWaiter();
		targetStation.addWaiter();
		return true;
	}
	
	/**
	 * Null ends are skipped; each non-null building gains 0.1 reachability.
	 */
	private void connect(Building start, Building target, int distance) {
		if (start != null)
			start.addReachability(0.1f);
		if (target != null)
			target.addReachability(0.1f);
	}

	@Override
	public int getType() {
		// Type id under which this component is registered.
		return 16;
	}
	
	/**
	 * Tries to take a bus between the two buildings.
	 * 
	 * @return true, if successful
	 */
	protected boolean tryToTakeBus(Building source, Building target) {
		// Bus usage has a probabilty of 80%.
		if (Resources.RND.nextFloat() < 0.8f) {
			// Besides the 80% roll, getNextBusStop makes a separate influence roll for each end;
			// the same stop at both ends means no bus trip.
			BusStop sourceBusStop = getNextBusStop(source);
			if (sourceBusStop != null) {
				BusStop targetBusStop = getNextBusStop(target);
				if (targetBusStop != null) {
					if (sourceBusStop != targetBusStop) {
						// Uses a bus
						return takeBus(sourceBusStop, targetBusStop, source, target);
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Tries to make a train tour between the two buildings.
	 * 
	 * @return true, if successful
	 */
	protected boolean tryToTakeTrain(Building source, Building target) {
		// Levels are tried in order, each with its own 80% roll; the first level with two distinct
		// stations is used.
		final int[] levels = new int[] {-1, 0, 1};
		
		for (int i = 0; i < levels.length; i++) {
			
			final int level = levels[i];
			
			// Train usage has a probabilty of 80%.
			if (Resources.RND.nextFloat() < 0.8f) {
				Building sourceStation = getNextTrainStation(source, level);
				if (sourceStation != null) {
					Building targetStation = getNextTrainStation(target, level);
					if (targetStation != null) {
						if (sourceStation != targetStation) {
							// Uses a train
							return takeTrain(sourceStation, targetStation, source, target);
						}
					}
				}
			}
		}
		
		
		return false;
	}
	
	/**
	 * Tries to make a walk between the two buildings.
	 * 
	 * @return true, if successful
	 */
	protected boolean tryToWalk(Building source, Building target) {
		// A trip is walked when distance <= 9*rnd, a chance of 1 - d/9: distance 3 walks two
		// thirds of the time, and distance 9 or more practically never.
		int distance = city.getDistance().get(source, target);
		if (distance <= 9f * Resources.RND.nextFloat()) {
			walk(source, target);
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the next train station for the given building and level.
	 * 
	 * @return the next train station or null, if no station found
	 */
	protected Building getNextTrainStation(Building building, int level) {
		// Train influence
		float inf = influence.getInfluence(building, InfluenceType.PASSENGER_TRAIN.ordinal());
		// Influence acts as a probability: 0.3 gives a 30% chance of searching for a station at
		// all.
		if (Resources.RND.nextFloat() > inf)
			return null;
		
		// Find nearest station
		MinimumSelector<Building> minimumSelector = new MinimumSelector<Building>();
		final SortedList<Building> stations = city.getBuildings().getBuildingsOfType(BuildingType.RAILWAY_STATION);
		
		// Stations are sorted by x; the scan starts 16 tiles left of the building and stops once a
		// station is more than 16 tiles past its right edge.
		for (int i = stations.getIndexOfValue(building.getX() - 16); i < stations.size(); i++) {
			Building station = stations.get(i);
			
			// Check station type
			JSONObject trainTag = station.getDraft().getMetaTag("railway");
			if (station != null && trainTag != null && JSONUtil.contains(trainTag.optJSONArray("levels"), level)) {
				
				// Does this station provide vehicles
				if (station.getInfluenceInduceVector()[InfluenceType.PASSENGER_TRAIN.ordinal()] > 0) {
					
					// Distance filtering
					int distance = city.getDistance().get(building, station);
					// Accepts stations within distance 16 whose waiting count does not exceed
					// capacity; the nearest one wins.
					if (distance <= 16 && station.getWaiting() <= station.getDraft().capacity)
						minimumSelector.assume(station, distance);
				}
				
				// Pre-stop criteria
				if (station.getX() - building.getX() - building.getWidth() > 16)
					break;
			}
		}
		
		if (minimumSelector.hasResult()) {
			return minimumSelector.getMinimum();
		}
		
		return null;
	}

	/**
	 * Finds the next bus stop starting at a building.
	 * 
	 * @return the next bus stop or null, if no bus stop is near
	 */
	protected BusStop getNextBusStop(Building building) {
		// Bus influence
		float inf = influence.getInfluence(building, InfluenceType.PASSENGER_BUS.ordinal());
		// Same influence roll as for trains, using bus influence.
		if (Resources.RND.nextFloat() > inf)
			return null;
		
		// Find nearest bus stop
		MinimumSelector<BusStop> minimumSelector = new MinimumSelector<BusStop>();
		SortedList<BusStop> busStops = (SortedList<BusStop>)city.getBusStops();
		// Same sorted-scan window as for trains, with radius 10.
		for (int i = busStops.getIndexOfValue(building.getX() - 10); i < busStops.size(); i++) {
			BusStop busStop = busStops.get(i);
			
			if (busStop != null) {
				// Distance filtering
				int distance = city.getDistance().get(building, busStop.getX(), busStop.getY());
				if (distance <= 10 && busStop.getWaiting() <= busStop.getDraft().capacity)
					minimumSelector.assume(busStop, distance);
				
				// Pre-stop criteria
				if (busStop.getX() - building.getX() - building.getWidth() > 10)
					break; // Sorted array => abort
			}
		}
		
		if (minimumSelector.hasResult()) {
			return minimumSelector.getMinimum();
		}
		
		return null;
	}
}
