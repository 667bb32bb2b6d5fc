/*
 * Subclasses define a metric on offsets through get(dx, dy), and the overloads derive from it
 * distances between points, rectangles, buildings and map areas. On each axis the gap is the
 * difference to the nearest covered cell, clamped to zero inside.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.map.MapArea;
import info.zenromex.theotown.map.objects.Building;

public abstract class Distance {
	
	public abstract int get(int dx, int dy);
	
	public int get(int x0, int y0, int x1, int y1) {
		return get(x1 - x0, y1 - y0);
	}
	
	public int get(Building building, int x, int y) {
		return get(
				positive(Math.max(building.getX() - x, x - building.getX() - building.getWidth() + 1)),
				positive(Math.max(building.getY() - y, y - building.getY() - building.getHeight() + 1)));
	}
	
	/**
	 * Buildings that are adjacent on an axis give a gap of 1, and overlapping ones give 0.
	 */
	public int get(Building buildingA, Building buildingB) {
		return get(
				positive(Math.max(-buildingB.getX() - buildingB.getWidth() + 1 + buildingA.getX(), -buildingA.getX() - buildingA.getWidth() + 1 + buildingB.getX())),
				positive(Math.max(-buildingB.getY() - buildingB.getHeight() + 1 + buildingA.getY(), -buildingA.getY() - buildingA.getHeight() + 1 + buildingB.getY())));
	}
	
	/**
	 * On x with x0 5 and w0 3, covering cells 5 to 7: x 2 gives 3, x 8 gives 1, and x 6 gives 0.
	 */
	public int get(int x, int y, int x0, int y0, int w0, int h0) {
		return get(
				positive(Math.max(x0 - x, x - x0 - w0 + 1)),
				positive(Math.max(y0 - y, y - y0 - h0 + 1)));
	}
	
	public int get(int x, int y, MapArea area) {
		int[] bb = area.getParcelBoundingBox();
		// Parcel box corners and inclusive spans are halved before being measured against x and y.
		return get(x, y, bb[0]/2, bb[1]/2, (bb[2] - bb[0] + 1)/2, (bb[3] - bb[1] + 1)/2);
	}
	
	protected int positive(int value) {
		return value >= 0 ? value : 0;
	}

}
