/*
 * Base class for the tabs of the city information screen. A subclass supplies a title id, a tag
 * and a build method that fills the given gadget, while the icon, the Icon widget that fills its
 * parent, and availability have defaults.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;

public abstract class CityInfo
{
	public int getIcon()
	{
		return Resources.ICON_CANCEL;
	}
	
	public Icon createIcon(City city, Gadget parent, boolean isActive)
	{
		Icon icon = new Icon(getIcon(), 0, 0, 0, 0, parent);
		icon.fillParent();
		return icon;
	}
	
	public abstract int getTitleId(City city);
	
	public abstract void build(City city, Gadget gadget, Stapel2DGameContext context, GameStack gameStack);
	
	public boolean isAvailable(City city)
	{
		return true;
	}
	
	public abstract String getTag();
	
	@Override
	public boolean equals(Object o)
	{
		// Equality depends only on the concrete class, so any two instances of the same subclass
		// are equal.
		return getClass().equals(o.getClass());
	}
}
