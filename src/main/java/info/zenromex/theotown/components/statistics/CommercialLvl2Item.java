/*
 * Reports level-two shopping places through getShoppingPlaces(1, 0), the middle of three
 * commercial items that differ only in the first argument, 0, 1 or 2.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.stages.cityinfo.RCICityInfo;

import io.fenvatix.stapel2d.drawing.Color;

public class CommercialLvl2Item extends AbstractPopulationItem {

	@Override
	public String getTag() {
		return "com2";
	}

	@Override
	public int evaluate() {
		return management.getBuildingSurvey().getShoppingPlaces(1, 0);
	}

	@Override
	public int getNameId() {
		return 754;
	}

	@Override
	public Color getColor() {
		return RCICityInfo.COLOR_COM2;
	}
	
}
