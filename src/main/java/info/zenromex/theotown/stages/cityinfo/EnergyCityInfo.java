/*
 * Builds the energy tab on ListBasedCityInfo's list from the city's DefaultPower component. It
 * first adds totals for all networks: the network count, available and consumed power with
 * building counts, and a usage percentage whose colour comes from colorForRatioInPercentBad. The
 * available-power row has an eye button that pops the stage and applies the tool resolved for a
 * PowerMarker. When more than one network exists, the same three figures are repeated for each
 * network.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.DefaultPower;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.tools.marker.PowerMarker;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.StaticGetter;

public class EnergyCityInfo extends ListBasedCityInfo
{
	@Override
	public int getIcon()
	{
		return Resources.ICON_ENERGY;
	}

	@Override
	public int getTitleId(City city)
	{
		return 425;
	}

	@Override
	public void build(final City city, Gadget parent, final Stapel2DGameContext context, final GameStack gameStack)
	{
		super.build(city, parent, context, gameStack);
		final DefaultPower power = (DefaultPower) city.getComponent(5);
		
		addCategory(context.translate(1076));
		addItem(String.format(context.translate(434), power.countNetworks()));
		addClickableItem(new StaticGetter<String>(String.format(context.translate(345), power.availablePower(), power.availablePowerBuildings())), null, null, Resources.ICON_EYE, new Runnable()
		{
			@Override
			public void run()
			{
				gameStack.pop();
				city.applyComponent(new ToolResolver(city).resolve(new PowerMarker(city)));
			}
		});
		addItem(String.format(context.translate(1145), power.consumedPower(), power.consumedPowerBuildings()));
		// usageRatio is scaled to a percentage, so a ratio of 0.75 becomes 75 before it is
		// formatted and coloured.
		float ratio = 100 * power.usageRatio();
		addItem(String.format(context.translate(649), ratio), "", colorForRatioInPercentBad(ratio));
		
		// Per-network detail is skipped for a single network, whose figures would only repeat the
		// totals.
		if (power.countNetworks() > 1)
		{
			addCategory(context.translate(1351));
			for (int i = 0; i < power.countNetworks(); i++)
			{
				// A blank row separates each network from the one before it, so none appears
				// before the first.
				if (i > 0)
					addItem("");
				addItem(String.format(context.translate(345), power.availablePower(i), power.availablePowerBuildings(i)));
				addItem(String.format(context.translate(1145), power.consumedPower(i), power.consumedPowerBuildings(i)));
				ratio = 100 * power.usageRatio(i);
				addItem(String.format(context.translate(649), ratio), "", colorForRatioInPercentBad(ratio));
			}
		}
	}
	
	@Override
	public String getTag()
	{
		return "EnergyCityInfo";
	}
	
	@Override
	public String toString()
	{
		return "Energy";
	}
}
