/*
 * Operates metro trains for railway stations whose "railway" meta tag lists -1 as its first level.
 * getStations builds, once, a combined list over those stations. configureSampler limits the
 * sampler to the same buildings. On spawn, and on arrival next to a station, up to 50 waiters are
 * removed before the rest is left to OperationCarController.
 */
package info.zenromex.theotown.components.traffic.carcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.CarDraft;
import info.zenromex.theotown.map.BuildingSampler;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class MetroController extends OperationCarController
{
	private List<BuildingDraft> drafts;
	private List<Building> stations;
	private CarDraft car;

	public MetroController(CarSpawner spawner)
	{
		super(spawner, -1);
		drafts = new ArrayList<BuildingDraft>();
		// Every train uses the first car draft.
		car = Drafts.CARS.get(0);
		canSampleRoad = false;
		
		for (int i = 0; i < Drafts.RAILWAY_STATION.size(); i++)
		{
			BuildingDraft draft = Drafts.RAILWAY_STATION.get(i);
			JSONObject jo = draft.getMetaTag("railway");
			if (jo != null)
			{
				if (JSONUtil.optArray(jo, "levels").optInt(0) == -1)
					drafts.add(draft);
			}
		}
	}
	
	@Override
	protected int getSoundID(Car car)
	{
		return 0;
	}
	
	@Override
	public boolean onWorkDone(Car car, int bx, int by)
	{
		return false;
	}
	
	@Override
	public boolean onTarget(Car car, int bx, int by)
	{
		// A shift count of -1 is masked to 31, giving Integer.MIN_VALUE, so Math.max turns it into
		// 0. Direction 0 is therefore tried first, then 1, 2, 4 and 8.
		for (int i = -1; i < 4; i++)
		{
			final int dir = Math.max(1 << i, 0);
			final int x = bx / 2 + Direction.differenceX(dir);
			final int y = by / 2 + Direction.differenceY(dir);
			if (x >= 0 && y >= 0 && x < city.getWidth() && y < city.getHeight())
			{
				final Tile t = city.getTile(x, y);
				final Building building = t.building;
				if (building != null && building.getWaiting() > 0)
				{
					building.removeWaiters(50);
					// Only the first building found with waiters is served.
					break;
				}
			}
		}
		
		return super.onTarget(car, bx, by);
	}
	
	@Override
	public boolean onSpawn(Car car)
	{
		Building building = getBuildingData(car);
		if (building != null && building.getWaiting() > 0)
			building.removeWaiters(50);
		
		return super.onSpawn(car);
	}

	@Override
	protected List<Building> getStations()
	{
		// The list is cached after the first call, and the per-draft lists are fetched only at
		// that time.
		if (stations == null)
		{
			final List<SortedList<Building>> singleBuildingsList = new ArrayList<SortedList<Building>>();
			for (int i = 0; i < drafts.size(); i++)
			{
				BuildingDraft draft = drafts.get(i);
				SortedList<Building> list = city.getBuildings().getBuildingsOfDraft(draft);
				
				singleBuildingsList.add(list);
			}
			stations = new AbstractList<Building>()
			{

				@Override
				public Building get(int index)
				{
					// get walks the lists in order, subtracting the sizes of earlier ones. For
					// example, with sizes 3 and 2, index 4 skips the first list (n=3) and returns
					// element 1 of the second. An index past the end returns null.
					int n = 0;
					for (int i = 0; i < singleBuildingsList.size(); i++)
					{
						final SortedList<Building> list = singleBuildingsList.get(i);
						if (index - n < list.size())
							return list.get(index - n);
						else
							n += list.size();
					}
					return null;
				}

				@Override
				public int size()
				{
					// The size is summed again on every call.
					int n = 0;
					for (int i = 0; i < singleBuildingsList.size(); i++)
					{
						final SortedList<Building> list = singleBuildingsList.get(i);
						n += list.size();
					}
					return n;
				}

			};
		}
		
		return stations;
	}

	@Override
	protected int getStationRadius(Building building)
	{
		return 64;
	}

	@Override
	protected int getRoadLevel()
	{
		return -2;
	}

	@Override
	protected CarDraft getCarDraft(Building building)
	{
		return car;
	}

	@Override
	protected int getMaxCarCountOf(Building s)
	{
		// Width minus two, never negative; a width of 5 allows 3 cars.
		return Math.max(s.getWidth() - 2, 0);
	}

	@Override
	protected void configureSampler(BuildingSampler sampler)
	{
		// Clearing first keeps buildings from an earlier configuration out of the sampler.
		sampler.clearBuildings();
		for (int i = 0; i < drafts.size(); i++)
		{
			BuildingDraft draft = drafts.get(i);
			sampler.addBuildings(city.getBuildings().getBuildingsOfDraft(draft));
		}
	}
	
	@Override
	public String getName()
	{
		return "MetroCarController";
	}
	
}
