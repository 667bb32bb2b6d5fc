/*
 * Turns a city and an exchangeable coloring strategy into one packed minimap pixel per tile, using
 * the city's current rotation.
 */
package info.zenromex.theotown.map.miniatureview;

import info.zenromex.theotown.map.City;

public class MiniatureView {

	protected City city;
	protected MiniatureViewColoring coloring;

	/* Working variables */
	private int[] colors;
	
	public MiniatureView(City city, MiniatureViewColoring coloring) {
		this.city = city;
		this.coloring = coloring;
		
		// One scratch array is reused for every getColor call, so each call overwrites the
		// previous components.
		this.colors = new int[3];
	}
	
	public void setColoring(MiniatureViewColoring coloring) {
		this.coloring = coloring;
	}

	public int getWidth() {
		return city.getWidth();
	}

	public int getHeight() {
		return city.getHeight();
	}

	public City getCity() {
		return city;
	}

	public int getColor(int x, int y) {
		coloring.getMiniatureColor(colors, city.getTile(x, y), x, y, city.getRotation());
		// Packs alpha 0xff, blue into bits 16–23, green 8–15 and red 0–7; components must lie
		// within 0–255 or they spill into neighboring bytes.
		return 0xff000000 | (colors[MiniatureViewColoring.COMPONENT_BLUE] << 16) | (colors[MiniatureViewColoring.COMPONENT_GREEN] << 8) | colors[MiniatureViewColoring.COMPONENT_RED];
	}
	
}
