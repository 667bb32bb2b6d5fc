/*
 * Drives airport airplanes through a landing and take-off cycle. update spawns at most one
 * airplane per active lane at the map edge, once enough days have passed since that airplane last
 * left the city. onTarget then advances each airplane through a state machine: approach, landing,
 * rollout, two turning steps, lifting and departure, calling a taxi at the turn. The lane id,
 * airplane id and state are packed into the flying object's data field. prepare must run before
 * the other methods, because it fetches the airport and date components they use.
 */
package info.zenromex.theotown.components.traffic.flyingobjectcontroller;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.airport.Lane;
import info.zenromex.theotown.components.traffic.CarTrafficHandler;
import info.zenromex.theotown.components.traffic.carcontroller.AirportTaxiCarController;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.List;

public class AirplaneController extends FlyingObjectController {

	public static final int STATE_INVALID = 0;
	public static final int STATE_FLYING_BEFORE_LANDING = 1;
	public static final int STATE_LANDING = 2;
	public static final int STATE_LANDED = 3;
	public static final int STATE_ROTATING0 = 4;
	public static final int STATE_ROTATING1 = 5;
	public static final int STATE_LIFTING = 6;
	public static final int STATE_FLYING_AFTER_LANDING = 7;
	
	DefaultAirport airport;
	DefaultDate date;
	
	public AirplaneController(City city, FlyingObjectSpawner spawner) {
		super(city, spawner);
	}
	
	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		
	}

	@Override
	public void prepare() {
		super.prepare();
		
		airport = (DefaultAirport) city.getComponent(19);
		date = (DefaultDate) city.getComponent(1);
	}
	
	@Override
	public void unregister(FlyingObject flyingObject) {
		Airplane airplane = getAirplaneAirplane(flyingObject);
		if (airplane != null) {
			airplane.setLastDayInCity(date.getAbsoluteDay());
		}
		super.unregister(flyingObject);
	}

	@Override
	public void onTarget(FlyingObject flyingObject) {
		FlyingObjectDraft draft = flyingObject.getDraft();
		int dir = flyingObject.getDir();
		int visDir = flyingObject.getVisibleDir();
		int x = flyingObject.getX();
		int y = flyingObject.getY();
		float speed = flyingObject.getSpeed();
		int state = getAirplaneState(flyingObject);
		Lane lane = getAirplaneLane(flyingObject);
		Airplane airplane = getAirplaneAirplane(flyingObject);
		
		// A state of 0 is what unset data reads as, and a lane or airplane id the airport no
		// longer knows gives null, so the object is removed instead of being steered.
		if (!city.isValid(x, y) || state == STATE_INVALID || lane == null || airplane == null) {
			spawner.remove(flyingObject);
			return;
		}
		
		city.getTile(x, y);
		float tileHeight = city.getTileHeight(x, y);
		int distanceToLane = lane.getDistance(x, y);
		float lastHeight = flyingObject.getActualHeight();
		// This gap between actual and target height is added back in the blends below, so each
		// step eases 10% toward the new height.
		float dHeight = lastHeight - flyingObject.getHeight();
		int targetFlyHeight = draft.flyHeight;
		
		// Transitions are decided first and the new state's steering is applied in the same call,
		// so a change takes effect immediately.
		int newState = state;
		switch (state) {
		case STATE_FLYING_BEFORE_LANDING:
			if (distanceToLane < 30) {
				newState = STATE_LANDING;
			}
			break;
		case STATE_LANDING:
			if (distanceToLane <= 0) {
				newState = STATE_LANDED;
			}
			break;
		case STATE_LANDED:
			// The lane distance is probed four tiles ahead along dir; once it turns positive, the
			// plane stops rolling and starts turning.
			int distance = lane.getDistance(x + Direction.differenceX(dir) * 4, y + Direction.differenceY(dir) * 4);
			if (distance > 0) {
				newState = STATE_ROTATING0;
			}
			break;
		case STATE_ROTATING0:
			// ROTATING0 always advances to ROTATING1, so one landing requests exactly one taxi.
			triggerTaxi(flyingObject);
			newState = STATE_ROTATING1;
			break;
		case STATE_ROTATING1:
			newState = STATE_LIFTING;
			break;
		case STATE_LIFTING:
			if (distanceToLane > 30) {
				newState = STATE_FLYING_AFTER_LANDING;
			}
			break;
		}
		
		setAirplaneState(flyingObject, newState);
		switch (newState) {
		case STATE_FLYING_BEFORE_LANDING:
			tileHeight = getFutureTileHeight(x, y, visDir);
			flyingObject.flyTo(dir, dir, Math.max(targetFlyHeight, tileHeight));
			flyingObject.setSpeed(draft.speed * 2);
			break;
		case STATE_LANDING:
			tileHeight = getFutureTileHeight(x, y, visDir) - 1;
			// Example: distanceToLane 10, flyHeight 100, lastHeight 40, dHeight 2 gives 0.1*50 +
			// 0.9*42 = 42.8, then floored at the terrain ahead minus one.
			flyingObject.flyTo(dir, dir, Math.max(0.1f * Math.min(distanceToLane * 5, targetFlyHeight) +
					0.9f * (lastHeight + dHeight), tileHeight));
			// Speed falls 5% per call but never below 1.8 times the draft speed.
			flyingObject.setSpeed(Math.max(1.8f * draft.speed, 0.95f * speed));
			break;
		case STATE_LANDED:
			flyingObject.flyTo(dir, dir, 0);
			// Rollout sheds 15% per call with a floor of 0.25, so the plane keeps creeping until
			// the lane check four tiles ahead fires.
			flyingObject.setSpeed(Math.max(0.25f, 0.85f * speed));
			break;
		case STATE_ROTATING0:
			// Each turning state turns the visible direction one step counterclockwise, two steps
			// in all; LIFTING then travels along that visible direction.
			flyingObject.flyTo(0, Direction.turnCCW(visDir), 0);
			flyingObject.setSpeed(0.3f);
			break;
		case STATE_ROTATING1:
			flyingObject.flyTo(0, Direction.turnCCW(visDir), 0);
			flyingObject.setSpeed(0.005f);
			break;
		case STATE_LIFTING:
			tileHeight = getFutureTileHeight(x, y, visDir);
			// The lane is probed eight tiles ahead along the new heading; while that point is
			// still on the lane, the target height is forced to 0 so the plane stays on the
			// ground.
			distanceToLane = lane.getDistance(x + Direction.differenceX(visDir) * 8, y + Direction.differenceY(visDir) * 8);
			float height = Math.max(tileHeight, Math.min(5 * distanceToLane, targetFlyHeight));
			if (distanceToLane <= 0) {
				height = 0;
			}
			flyingObject.flyTo(visDir, visDir, 0.1f * height + 0.9f * (lastHeight + dHeight));
			// Speed grows 40% per call from at least 0.1, capped at twice the draft speed; from
			// 0.005 the next value is 1.4 * 0.1 = 0.14.
			flyingObject.setSpeed(Math.min(2f * draft.speed, 1.4f * Math.max(speed, 0.1f)));
			break;
		case STATE_FLYING_AFTER_LANDING:
			tileHeight = getFutureTileHeight(x, y, visDir);
			float tHeight = Math.max(0.1f * targetFlyHeight + 0.9f * (lastHeight + dHeight), tileHeight);
			flyingObject.flyTo(dir, dir, tHeight);
			flyingObject.setSpeed(2f * draft.speed);
			break;
		}
	}
	
	// Highest terrain ahead in the given direction, weighted less the farther away it is
	private float getFutureTileHeight(int x, int y, int dir) {
		float height = 0;
		// Scanning stops at the map border. Example: a tile of height 10 three steps ahead (i = 2)
		// counts as 8.
		for (int i = 0; i < 10; i++) {
			int ix = x + (i + 1) * Direction.differenceX(dir);
			int iy = y + (i + 1) * Direction.differenceY(dir);
			if (!city.isValid(ix, iy)) {
				break;
			}
			height = Math.max(height, city.getTileHeight(ix, iy) * (1f - 0.1f * i));
		}
		
		return height;
	}
	
	private void triggerTaxi(FlyingObject flyingObject) {
		// Only buildings of the three gate drafts are pooled, with nearer ones favoured; if none
		// exist, no taxi is spawned.
		BuildingSampler sampler = new BuildingSampler(city, 32, flyingObject.getX(), flyingObject.getY());
		sampler.clearBuildings();
		sampler.addBuildings(city.getBuildings().getBuildingsOfDraft((BuildingDraft) Drafts.ALL.get("$ap_gate00")));
		sampler.addBuildings(city.getBuildings().getBuildingsOfDraft((BuildingDraft) Drafts.ALL.get("$ap_gate01")));
		sampler.addBuildings(city.getBuildings().getBuildingsOfDraft((BuildingDraft) Drafts.ALL.get("$ap_gate02")));
		sampler.setFavorNear(true);
		Building gate = sampler.sample();
		if (gate != null) {
			((DefaultTraffic) city.getComponent(7)).
				getTrafficHandler(CarTrafficHandler.class).
				getCarController(AirportTaxiCarController.class).
				spawn(flyingObject, gate);
		}
	}
	
	@Override
	public String getTag() {
		return "airport";
	}

	@Override
	public void onSpawned(FlyingObject flyingObject) {
		
	}

	@Override
	public void update() {
		List<Lane> lanes = airport.getLanes();
		long day = date.getAbsoluteDay();
		// A spawn is possible once more than 30 days have passed (interval - random 0..89 > 30)
		// and certain from 120 days. A lane already carrying an airplane is skipped, so each lane
		// has at most one airplane in the air.
		for (int i = 0; i < lanes.size(); i++) {
			Lane lane = lanes.get(i);
			if (lane.isActive()) {
				Airplane airplane = lane.getAirplane();
				long interval = day - airplane.getLastDayInCity();
				if (interval - Resources.RND.nextInt(90) > 30) {
					boolean inUse = false;
					for (int j = 0; j < flyingObjects.size() && !inUse; j++) {
						inUse = getAirplaneLane(flyingObjects.get(j)) == lane;
					}
					if (!inUse) {
						spawnAirplane(airplane, lane);
					}
				}
			}
		}
	}
	
	private FlyingObject spawnAirplane(Airplane airplane, Lane lane) {
		int sx = lane.getSx();
		int sy = lane.getSy();
		int tx = lane.getTx();
		int ty = lane.getTy();
		// Either end of the lane may be the approach side, chosen at random.
		if (Resources.RND.nextBoolean()) {
			int t = sx; sx = tx; tx = t;
			t = sy; sy = ty; ty = t;
		}
		int dir = Direction.fromDifferential(tx - sx, ty - sy);
		// The start is pushed back to the map border on the side opposite the flight direction,
		// keeping the other coordinate, so the plane enters from the edge in line with the lane.
		int startX = collideWithEdgeX(sx, sy, Direction.opposite(dir));
		int startY = collideWithEdgeY(sx, sy, Direction.opposite(dir));
		FlyingObject obj = spawner.spawn(airplane.getDraft(), startX, startY, dir, airplane.getDraft().flyHeight);
		obj.setFrame(airplane.getFrame());
		setAirplaneLane(obj, lane);
		setAirplaneAirplane(obj, airplane);
		setAirplaneState(obj, STATE_FLYING_BEFORE_LANDING);
		obj.setSpeed(1f);
		
		return obj;
	}

	/**
	 * Directions not matched by a case fall through to 0.
	 */
	private int collideWithEdgeX(int x, int y, int dir) {
		switch (dir) {
		case 1:
			return city.getWidth() - 1;
		case 2:
		case 8:
			return x;
		case 4:
			return 0;
		}
		return 0;
	}
	
	private int collideWithEdgeY(int x, int y, int dir) {
		switch (dir) {
		case 1:
		case 4:
			return y;
		case 2:
			return city.getHeight() - 1;
		case 8:
			return 0;
		}
		return 0;
	}
	
	// Data layout: bits 0-9 lane id, bits 10-19 airplane id, bits 20-23 state
	protected final void setAirplaneLane(FlyingObject flyingObject, Lane lane) {
		// The lane id must fit in 10 bits (0 to 1023), or it is stored truncated; the 4-bit state
		// field holds all eight states.
		flyingObject.data = DataAccessor.write(flyingObject.data, 10, 0, lane.getId());
	}
	
	public final Lane getAirplaneLane(FlyingObject flyingObject) {
		int id = (int) DataAccessor.read(flyingObject.data, 10, 0);
		return airport.getLaneOfId(id);
	}
	
	protected final void setAirplaneAirplane(FlyingObject flyingObject, Airplane airplane) {
		flyingObject.data = DataAccessor.write(flyingObject.data, 10, 10, airplane.getId());
	}
	
	public final Airplane getAirplaneAirplane(FlyingObject flyingObject) {
		int id = (int) DataAccessor.read(flyingObject.data, 10, 10);
		return airport.getAirplaneOfId(id);
	}
	
	protected final void setAirplaneState(FlyingObject flyingObject, int state) {
		flyingObject.data = DataAccessor.write(flyingObject.data, 4, 20, state);
	}
	
	public final int getAirplaneState(FlyingObject flyingObject) {
		return (int) DataAccessor.read(flyingObject.data, 4, 20);
	}
}
