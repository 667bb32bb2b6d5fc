/*
 * Tracks an airport's lanes and airplanes and keeps the lanes in step with the lane roads on the
 * map. A cyclic worker repeatedly scans lane-tagged roads into straight virtual lanes, then checks
 * each real lane against them, moving it onto an overlapping virtual lane or disabling it. Virtual
 * lanes are double-buffered: index 1 is rebuilt and then swapped to index 0, which all readers
 * use. Lanes and airplanes get ids from counters, and saved assignments link them by those ids.
 */
package info.zenromex.theotown.components.airport;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultAirport extends CityComponent implements Saveable {
	
	/**
	 * Shortest accepted lane in tiles, used both for scanned virtual lanes and for the overlap
	 * needed to move a real lane.
	 */
	public static final int MINIMUM_LANE_LENGTH = 12;
	public static final List<RoadDraft> LANE_ROADS = Drafts.getDraftsWithTag("airport lane", RoadDraft.class);
	
	private final List<Lane> lanes = new ArrayList<Lane>();
	private final List<Airplane> airplanes = new ArrayList<Airplane>();
	
	/**
	 * Each list stores lanes as four ints sx, sy, tx, ty with sx <= tx and sy <= ty, so lane k
	 * starts at index 4k.
	 */
	private final IntList[] virtualLanes = {new IntList(), new IntList()};
	
	/**
	 * Next ids to hand out; saved so that ids stay unique after load.
	 */
	private int laneCounter, airplaneCounter;
	
	public DefaultAirport(City city) {
		this.city = city;
		
		addWorker(new CyclicWorker(new Runnable() {
			@Override
			public void run() {
				updateAirport();
			}
			
		}, true));
	}
	
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
				case "lanes":
					src.beginArray();
					while (src.hasNext()) {
						src.beginObject();
						Lane lane = new Lane(src, city);
						lanes.add(lane);
						src.endObject();
					}
					src.endArray();
					break;
				case "airplanes":
					src.beginArray();
					while (src.hasNext()) {
						src.beginObject();
						try {
							Airplane airplane = new Airplane(src, city);
							airplanes.add(airplane);
						} catch (IllegalArgumentException e) {
							// An airplane with an unknown draft is dropped by skipping its
							// remaining fields.
							while (src.hasNext())
								src.skipValue();
						}
						src.endObject();
					}
					src.endArray();
					break;
				// Assignments resolve lane and airplane ids against the lists already read, so
				// they must follow "lanes" and "airplanes", which is the order save writes.
				case "assignments":
					src.beginArray();
					while (src.hasNext()) {
						src.beginObject();
						int laneId = -1;
						int airplaneId = -1;
						while (src.hasNext()) {
							switch (src.nextName()) {
								case "lane id":
									laneId = src.nextInt();
									break;
								case "airplane id":
									airplaneId = src.nextInt();
									break;
								default:
									src.skipValue();
									break;
							}
						}
						Lane lane = getLaneOfId(laneId);
						lane.airplane = getAirplaneOfId(airplaneId);
						src.endObject();
					}
					src.endArray();
					break;
				case "lane ctr":
					laneCounter = src.nextInt();
					break;
				case "airplane ctr":
					airplaneCounter = src.nextInt();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("lanes").beginArray();
		for (int i = 0; i < lanes.size(); i++) {
			dest.beginObject();
			lanes.get(i).save(dest);
			dest.endObject();
		}
		dest.endArray();
		dest.name("airplanes").beginArray();
		for (int i = 0; i < airplanes.size(); i++) {
			dest.beginObject();
			airplanes.get(i).save(dest);
			dest.endObject();
		}
		dest.endArray();
		dest.name("assignments").beginArray();
		for (int i = 0; i < lanes.size(); i++) {
			Lane lane = lanes.get(i);
			// Only lanes holding an airplane produce an assignment entry.
			if (lane.airplane != null) {
				dest.beginObject();
				dest.name("lane id").value(lane.id);
				dest.name("airplane id").value(lane.airplane.id);
				dest.endObject();
			}
		}
		dest.endArray();
		dest.name("lane ctr").value(laneCounter);
		dest.name("airplane ctr").value(airplaneCounter);
	}
	
	@Override
	public int getType() {
		return 19;
	}
	
	private void updateAirport() {
		collectVirtualLanes();
		
		mergeLanes();
	}

	/**
	 * Each real lane is kept if a virtual lane has exactly its coordinates; otherwise it takes the
	 * unused virtual lane with the largest overlap on the same row or column, if that overlap is
	 * at least MINIMUM_LANE_LENGTH, and is disabled if none qualifies.
	 */
	private void mergeLanes() {
		IntList vLanes = virtualLanes[0];
		
		IntList usedLanes = new IntList();
		
		// Locked because addLane and removeLane change the list from outside the worker.
		synchronized (lanes) {
			// Disable all real lanes which do not match a virtual lane
			for (int i = 0; i < lanes.size(); i++) {
				Lane lane = lanes.get(i);
				if (!lane.realLane)
					continue;
				
				boolean foundLane = false;
				for (int j = 0; j < vLanes.size(); j += 4) {
					int sx = vLanes.get(j);
					int sy = vLanes.get(j + 1);
					int tx = vLanes.get(j + 2);
					int ty = vLanes.get(j + 3);
					
					if (lane.sx == sx && lane.sy == sy && lane.tx == tx && lane.ty == ty) {
						foundLane = true;
						// Stores the base index of the matched virtual lane so the fallback search
						// below does not hand it to another lane.
						usedLanes.add(j);
						break;
					}
				}
				
				if (!foundLane) {
					Gdx.app.debug("Airport", "Could not match lane");
					// Try to find a nearby virtual lane which can replace the original
					int bestMatchLength = 0;
					int bestMatchBase = 0;
					
					for (int j = 0; j < vLanes.size(); j += 4) {
						if (usedLanes.contains(j))
							continue;
						
						int sx = vLanes.get(j);
						int sy = vLanes.get(j + 1);
						int tx = vLanes.get(j + 2);
						int ty = vLanes.get(j + 3);
						
						int matchLength = 0;
						
						// Overlap of two collinear ranges: lane x=3, y 0..15 against virtual x=3,
						// y 4..20 gives min(15,20) - max(0,4) + 1 = 12. Disjoint ranges give zero
						// or less and never beat the starting best of 0.
						if (sx == tx && lane.sx == lane.tx && sx == lane.sx) {
							matchLength = Math.min(ty, lane.ty) - Math.max(sy, lane.sy) + 1;
						} else if (sy == ty && lane.sy == lane.ty && sy == lane.sy) {
							matchLength = Math.min(tx, lane.tx) - Math.max(sx, lane.sx) + 1;
						}
						
						if (matchLength > bestMatchLength) {
							bestMatchLength = matchLength;
							bestMatchBase = j;
						}
					}
					
					if (bestMatchLength >= MINIMUM_LANE_LENGTH) {
						Gdx.app.debug("Airport", "But found alternative lane");
						
						int sx = vLanes.get(bestMatchBase);
						int sy = vLanes.get(bestMatchBase + 1);
						int tx = vLanes.get(bestMatchBase + 2);
						int ty = vLanes.get(bestMatchBase + 3);
						
						lane.sx = sx;
						lane.sy = sy;
						lane.tx = tx;
						lane.ty = ty;
						
						foundLane = true;
						usedLanes.add(bestMatchBase);
					}
				}
				
				if (!foundLane) {
					Gdx.app.debug("Airport", "Found no alternative lane, so will disable it");
					lane.realLane = false;
				}
			}
		}
	}

	/**
	 * For each lane road not yet covered, walks forward and backward along its one-way direction
	 * while the tile's first road is a lane road, steps back to the last lane tile, and records
	 * the span if it is long enough. The result is built in index 1 and then swapped into index 0.
	 */
	private void collectVirtualLanes() {
		virtualLanes[1].clear();
		
		for (int i = 0; i < LANE_ROADS.size(); i++) {
			List<Road> roads = city.getRoads().getRoadsOfDraft(LANE_ROADS.get(i));
			for (Road road : new SafeListAccessor<Road>(roads)) {
				// Checking the list under construction keeps each straight lane from being
				// recorded once per tile.
				if (isTileInVirtualLanes(road.x, road.y, virtualLanes[1]) == -1) {
					// Crawl through the road system until we reach a non-lane road
					int x = road.x;
					int y = road.y;
					int dir = road.getOnewayDir();
					int dx = Direction.differenceX(dir);
					int dy = Direction.differenceY(dir);
					
					int sx = x;
					int sy = y;
					int tx = x;
					int ty = y;
					for (int f = -1; f <= 1; f += 2) {
						int px = x + f * dx;
						int py = y + f * dy;
						while (city.isValid(px, py)) {
							Tile tile = city.getTile(px, py);
							Road road1 = tile.getRoad(0);
							if (road1 != null && LANE_ROADS.contains(road1.draft)) {
								px += f * dx;
								py += f * dy;
							} else {
								break;
							}
						}
						// The loop stops one tile past the lane, or off the map, so this steps
						// back to the last lane tile.
						px -= f * dx;
						py -= f * dy;
						sx = Math.min(sx, px);
						sy = Math.min(sy, py);
						tx = Math.max(tx, px);
						ty = Math.max(ty, py);
					}
					
					// One of the two spans is zero for a straight lane; x 0..11 on one row gives
					// 11 + 0 + 1 = 12 tiles.
					int length = tx - sx + ty - sy + 1;
					
					if (length >= MINIMUM_LANE_LENGTH) {
						virtualLanes[1].add(sx);
						virtualLanes[1].add(sy);
						virtualLanes[1].add(tx);
						virtualLanes[1].add(ty);
					}
				}
			}
		}
		
		// Swapping instead of clearing index 0 keeps the list that readers see complete during a
		// rebuild.
		IntList temp = virtualLanes[0];
		virtualLanes[0] = virtualLanes[1];
		virtualLanes[1] = temp;
	}
	
	public boolean isTileInLanes(int x, int y) {
		for (int i = 0; i < lanes.size(); i++) {
			Lane lane = lanes.get(i);
			if (lane.hasRealLane()) {
				int sx = lane.sx;
				int sy = lane.sy;
				int tx = lane.tx;
				int ty = lane.ty;
				if (isInLine(x, y, sx, sy, tx, ty))
					return true;
			}
		}
		return false;
	}
	
	public boolean isTileInVirtualLanes(int x, int y) {
		return isTileInVirtualLanes(x, y, virtualLanes[0]) >= 0;
	}
	
	/**
	 * Returns the base index of the first virtual lane containing the tile, or -1.
	 */
	private int isTileInVirtualLanes(int x, int y, IntList vLanes) {
		for (int i = 0; i < vLanes.size(); i += 4) {
			int sx = vLanes.get(i);
			int sy = vLanes.get(i + 1);
			int tx = vLanes.get(i + 2);
			int ty = vLanes.get(i + 3);
			if (isInLine(x, y, sx, sy, tx, ty))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * A lane with sx == tx is treated as vertical; any other lane is treated as horizontal,
	 * matching y against sy.
	 */
	private static boolean isInLine(int x, int y, int sx, int sy, int tx, int ty) {
		if (sx == tx) {
			if (sx == x)
				return y >= sy && y <= ty;
			return false;
		}
		if (sy == y)
			return x >= sx && x <= tx;
		return false;
	}
	
	/**
	 * Assign a lane to a virtual lane
	 * @return true if success
	 */
	public boolean assignLane(Lane lane, int x, int y) {
		// Copies the coordinates of the virtual lane under the tile into the lane and marks it
		// real; fails when the tile lies in no virtual lane.
		IntList vLanes = virtualLanes[0];
		int laneIdx = isTileInVirtualLanes(x, y, vLanes);
		
		if (laneIdx >= 0) {
			lane.sx = vLanes.get(laneIdx);
			lane.sy = vLanes.get(laneIdx + 1);
			lane.tx = vLanes.get(laneIdx + 2);
			lane.ty = vLanes.get(laneIdx + 3);
			lane.realLane = true;
			return true;
		} else
			return false;
	}
	
	public void unassignLane(Lane lane) {
		lane.realLane = false;
	}
	
	public void assignAirplaneToLane(Lane lane, Airplane airplane) {
		lane.airplane = airplane;
	}
	
	public void unassignAirplaneToLane(Airplane airplane) {
		Lane lane = getLaneOfAirplane(airplane);
		if (lane != null)
			lane.airplane = null;
	}
	
	/**
	 * Compares by reference and returns the first lane holding this airplane.
	 */
	public Lane getLaneOfAirplane(Airplane airplane) {
		for (Lane lane : lanes) {
			if (lane.airplane == airplane) {
				return lane;
			}
		}
		return null;
	}
	
	public boolean isAirplaneAssigned(Airplane airplane) {
		return getLaneOfAirplane(airplane) != null;
	}
	
	/**
	 * A new lane stays unreal until assignLane places it on a virtual lane.
	 */
	public Lane addLane() {
		Lane lane = new Lane(laneCounter++, city);
		lane.realLane = false;
		
		synchronized (lanes) {
			lanes.add(lane);
		}
		
		return lane;
	}
	
	public Airplane addAirplane(FlyingObjectDraft draft, int frame) {
		Airplane airplane = new Airplane(airplaneCounter++, draft, frame, city);
		airplanes.add(airplane);
		return airplane;
	}
	
	public void removeLane(Lane lane) {
		synchronized (lanes) {
			lanes.remove(lane);
		}
	}
	
	/**
	 * Sums draft capacity over the airplanes on active lanes.
	 */
	public int countActivePassengerTransport() {
		int count = 0;
		synchronized (lanes) {
			for (int i = 0; i < lanes.size(); i++) {
				Lane lane = lanes.get(i);
				if (lane.isActive()) {
					Airplane airplane = lane.getAirplane();
					if (airplane != null) {
						count += airplane.airplaneDraft.capacity;
					}
				}
			}
		}
		return count;
	}
	
	public List<Lane> getLanes() {
		return lanes;
	}
	
	public Lane getLaneOfId(int id) {
		for (int i = 0; i < lanes.size(); i++) {
			if (lanes.get(i).id == id)
				return lanes.get(i);
		}
		return null;
	}
	
	public Airplane getAirplaneOfId(int id) {
		for (int i = 0; i < airplanes.size(); i++) {
			if (airplanes.get(i).id == id)
				return airplanes.get(i);
		}
		return null;
	}

	public List<Airplane> getAirplanes() {
		return airplanes;
	}
}
