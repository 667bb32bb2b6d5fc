/*
 * Smooths a traffic estimate for every road each time run executes and remembers the road with the
 * highest smoothed value. The constructor makes the instance the task of its CyclicWorker base.
 * getBadRoad returns the result of the latest completed pass, or null if that pass saw no roads.
 */
package info.zenromex.theotown.components.traffic;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Car;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.util.SafeListAccessor;

import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.MinimumSelector;

public class TrafficAmountWorker extends CyclicWorker implements Runnable
{
	private City city;
	private Road badRoad;
	
	public TrafficAmountWorker(City city)
	{
		super();
		this.city = city;
		setTask(this);
	}

	@Override
	public void run()
	{
		MinimumSelector<Road> badRoad = new MinimumSelector<Road>();
		
		for (Road r : new SafeListAccessor<Road>(city.getRoads()))
		{
			int traffic = 0;
			Car[] cars = r.CarArray;
			// Only the first four car slots are checked, and the loop stops at the first active
			// car, so traffic is always 0 or 1.
			for (int i = 0; i < 4 && traffic == 0; i++)
			{
				if (cars != null)
				{
					Car car = cars[i];
					if (car != null && !car.paused && !car.invalid)
						traffic++;
				}
			}
			float oldAmount = r.trafficAmount;
			// The value rises slowly and falls faster: with old 0.5 and traffic 1 it becomes
			// 0.975*0.5+0.025 = 0.5125; with traffic 0 it becomes 0.9*0.5 = 0.45.
			float t = (traffic > oldAmount ? 0.025f : 0.1f);
			r.trafficAmount = Math.min(((1.0f - t) * oldAmount + t * traffic), 1.0f);
			
			// The selector keeps the minimum of 1 - amount, which is the road with the largest
			// amount.
			badRoad.assume(r, 1 - r.trafficAmount);
		}
		
		if (badRoad.hasResult())
			this.badRoad = badRoad.getMinimum();
		else
			this.badRoad = null;
	}
	
	public Road getBadRoad()
	{
		return badRoad;
	}

}
