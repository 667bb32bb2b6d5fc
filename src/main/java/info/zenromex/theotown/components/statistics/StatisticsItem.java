/*
 * Contract for one tracked city figure: bind it to a city, then call evaluate; the tag, name id
 * and color describe the figure.
 */
package info.zenromex.theotown.components.statistics;

import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.drawing.Color;

public interface StatisticsItem {
	public String getTag();
	public void bind(City city);
	public int evaluate();
	public int getNameId();
	public Color getColor();
}
