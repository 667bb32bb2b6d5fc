/*
 * Wraps a CityInfo as a notification action, taking its icon, title and "cmd"-prefixed tag from
 * it; the no-op runnable set in the constructor is replaced later through setAction.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.NotificationAction;

public class CityInfoAction extends NotificationAction
{
	private CityInfo type;
	
	public CityInfoAction(CityInfo type, City city)
	{
		super(type.getIcon(), type.getTitleId(city), new Runnable()
		{
			@Override
			public void run()
			{
				// Will be set later
			}
		}, "cmd" + type.getTag());
		
		this.type = type;
	}
	
	@Override
	public void setAction(Runnable action)
	{
		this.action = action;
	}
	
	public CityInfo getType()
	{
		return type;
	}
}
