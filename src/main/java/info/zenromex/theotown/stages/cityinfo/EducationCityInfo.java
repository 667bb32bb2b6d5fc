/*
 * Builds the education tab on top of ListBasedCityInfo's list. For low and high education it adds
 * a heading, then a row counting the providing buildings. That row's eye button pops the current
 * stage and switches the city to the tool resolved for the matching influence type. Rows for the
 * needed, reached and provided amounts follow. All figures are read once while building, so the
 * tab shows a snapshot.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.coverage.CoverageCalculator;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.StaticGetter;
import io.fenvatix.stapel2d.util.Tuple;

import java.util.ArrayList;
import java.util.List;

public class EducationCityInfo extends ListBasedCityInfo
{
	@Override
	public int getIcon()
	{
		return Resources.ICON_EDUCATION;
	}

	@Override
	public int getTitleId(City city)
	{
		return 818;
	}

	@Override
	public void build(final City city, Gadget parent, final Stapel2DGameContext context, final GameStack gameStack)
	{
		super.build(city, parent, context, gameStack);
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		final CoverageCalculator coverageCalculator = management.getCoverageCalculator();
		
		List<Tuple<Integer, String>> types = new ArrayList<Tuple<Integer, String>>();
		types.add(new Tuple<Integer, String>(0, context.translate(995)));
		types.add(new Tuple<Integer, String>(1, context.translate(1374)));
		
		// aspects, aspectTitles and influenceTypes are parallel arrays: aspect 0 pairs with
		// EDUCATION_LOW and aspect 1 with EDUCATION_HIGH.
		final int[] aspects = { 0, 1 };
		String[] aspectTitles = { context.translate(995), context.translate(1374) };
		final InfluenceType[] influenceTypes = { InfluenceType.EDUCATION_LOW, InfluenceType.EDUCATION_HIGH };
		for (int i = 0; i < aspects.length; i++)
		{
			// Final copies let the click Runnable capture this iteration's influence type.
			final int coverageAspect = aspects[i];
			String title = aspectTitles[i];
			final InfluenceType influenceType = influenceTypes[i];
			
			addCategory(title);
			// The building count is formatted once into a StaticGetter, so the label does not
			// update while the tab stays open.
			addClickableItem(new StaticGetter<String>(String.format(context.translate(1404), coverageCalculator.countProvidingBuildings(coverageAspect))), null, null, Resources.ICON_EYE, new Runnable()
			{
				@Override
				public void run()
				{
					// The current stage is popped off the game stack before the resolved tool is
					// applied to the city.
					gameStack.pop();
					city.applyComponent(new ToolResolver(city).resolve(influenceType));
				}
			});
			addItem(String.format(context.translate(596), coverageCalculator.getNeededAmount(coverageAspect)));
			addItem(String.format(context.translate(381), coverageCalculator.getReachedAmount(coverageAspect)));
			addItem(String.format(context.translate(1362), coverageCalculator.getProvidedAmount(coverageAspect)));
		}
	}

	@Override
	public String getTag()
	{
		return "EducationCityInfo";
	}
	
	@Override
	public String toString()
	{
		return "Education";
	}
}
