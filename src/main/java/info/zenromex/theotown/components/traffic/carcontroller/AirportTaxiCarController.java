/*
 * Drives taxis from an airport gate building out to an airplane and back again. spawn packs the
 * gate position, a pending flag and the plane position into the car's 64-bit data word. On the
 * first arrival, onTarget clears the flag, releases the plane through the flying traffic handler
 * and re-routes the car to the gate. Any later arrival returns true. Car drafts tagged "airport
 * taxi" are loaded once, in the constructor.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.components.DefaultTraffic;
import info.zenromex.theotown.components.traffic.FlyingTrafficHandler;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.FlyingObject;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DataAccessor;

import java.util.List;

public class AirportTaxiCarController extends CarController
{
	private List<CarDraft> carDrafts;

	public AirportTaxiCarController(CarSpawner spawner)
	{
		super(spawner);
		carDrafts = Drafts.getDraftsWithTag("airport taxi", CarDraft.class);
	}
	
	@Override
	public boolean onTarget(Car car, int bx, int by)
	{
		// Data layout: bits 0-9 gate x, 10-19 gate y, bit 20 pending flag, 32-41 plane x, 42-51
		// plane y. Each 10-bit field holds 0 to 1023.
		long data = car.data;
		int gx = (int) DataAccessor.read(data, 10, 0);
		int gy = (int) DataAccessor.read(data, 10, 10);
		int hasTarget = (int) DataAccessor.read(data, 1, 20);
		int px = (int) DataAccessor.read(data, 10, 32);
		int py = (int) DataAccessor.read(data, 10, 42);
		
		// Car reached the airplane: release the airplane and drive back to the gate building
		if (hasTarget == 1)
		{
			// The flag is cleared before the lookups, so the next arrival returns true even if the
			// plane or gate lookups below fail.
			car.data = DataAccessor.write(car.data, 1, 20, 0);
			if (city.isValid(px, py))
			{
				FlyingObject plane = ((DefaultTraffic) city.getComponent(7)).getTrafficHandler(FlyingTrafficHandler.class).getObjectAt(px, py);
				if (plane != null)
					plane.setP(1.0f);
			}
			if (city.isValid(gx, gy))
			{
				Building airport = city.getTile(gx, gy).building;
				// Only a building whose origin is the stored gate tile counts; otherwise the
				// method falls through to return true.
				if (airport != null && airport.getX() == gx && airport.getY() == gy)
				{
					MapArea target = new MapArea();
					target.add(airport, city.getTile(airport.getX(), airport.getY()).ground.getBaseTerrainHeight(), false);
					spawner.driveTo(car, target);
					// This is the only path that returns false, and it is taken only after the car
					// has been given a new target.
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public void update()
	{
		
	}
	
	public void spawn(FlyingObject airplane, Building gate)
	{
		MapArea start = new MapArea();
		start.add(gate, city.getTile(gate.getX(), gate.getY()).ground.getBaseTerrainHeight(), false);
		MapArea target = new MapArea();
		target.add(airplane.getX(), airplane.getY(), city.getTile(airplane.getX(), airplane.getY()).ground.getBaseTerrainHeight());
		
		// At least one tagged draft is required, because Random.nextInt(0) throws.
		CarDraft carDraft = carDrafts.get(Resources.RND.nextInt(carDrafts.size()));
		
		long data = 0;
		data = DataAccessor.write(data, 10, 0, gate.getX());
		data = DataAccessor.write(data, 10, 10, gate.getY());
		data = DataAccessor.write(data, 1, 20, 1);
		// The plane's actual position is stored because onTarget looks the plane up with
		// getObjectAt. The route target above uses getX and getY instead.
		data = DataAccessor.write(data, 10, 32, airplane.getActualX());
		data = DataAccessor.write(data, 10, 42, airplane.getActualY());
		
		spawner.spawn(start, target, this, carDraft, data);
	}
	
	@Override
	public String getName()
	{
		return "Airport Texi Controller";
	}

}
