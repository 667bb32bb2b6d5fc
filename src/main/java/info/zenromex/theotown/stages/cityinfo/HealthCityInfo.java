/*
 * Shows health coverage figures from the management's CoverageCalculator, all queried with the
 * same index 2: the number of providing buildings, then the needed, reached and provided amounts.
 * The building count row is clickable: it pops the top stage and applies the tool that
 * ToolResolver returns for InfluenceType.HEALTH.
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

public class HealthCityInfo extends ListBasedCityInfo {

	@Override
	public int getIcon() {
		return Resources.ICON_MEDIC;
	}

	@Override
	public int getTitleId(City city) {
		return 1556;
	}

	@Override
	public void build(final City city, final Gadget parent, final Stapel2DGameContext context, final GameStack gameStack) {
		// Creates the list box that the rows below are added to.
		super.build(city, parent, context, gameStack);

		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		
		CoverageCalculator coverageCalculator = management.getCoverageCalculator();
		
		// The count is formatted once at build time, so this row's text stays fixed until the page
		// is built again.
		addClickableItem(new StaticGetter<String>(String.format(context.translate(1656), coverageCalculator.countProvidingBuildings(2))), null, null, 
				Resources.ICON_EYE, new Runnable() {
			
			@Override
			public void run() {
				gameStack.pop();
				// Show effectively all health providing buildings
				city.applyComponent(new ToolResolver(city).resolve(InfluenceType.HEALTH));
			}
		});
		addItem(String.format(context.translate(513), coverageCalculator.getNeededAmount(2)));
		addItem(String.format(context.translate(651), coverageCalculator.getReachedAmount(2)));
		addItem(String.format(context.translate(1297), coverageCalculator.getProvidedAmount(2)));
	}

	@Override
	public String getTag() {
		return "HealthCityInfo";
	}

	@Override
	public String toString() {
		return "Health";
	}

}
