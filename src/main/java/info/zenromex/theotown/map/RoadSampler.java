/*
 * Picks a random road within a circular radius of a point, giving each candidate weight 1. The
 * scan uses the city's x-sorted road list. It starts at the index for x - radius and stops at the
 * first road beyond x + radius.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.util.SortedList;

import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.Random;

public class RoadSampler {

	private City city;
	
	private SortedList<Road> roads;
	
	private ProbabilitySelector<Road> selector = new ProbabilitySelector<Road>(new Random());
	
	public RoadSampler(City city) {
		this.city = city;
		this.roads = city.getRoads().getSorted();
	}
	
	public Road sample(int x, int y, int radius) {
		int radiusSQ = radius * radius;
		// Using the x-sorted list limits the scan to the band from x - radius to x + radius
		// instead of every road.
		int baseIndex = roads.getIndexOfValue(x - radius);
		
		for (int i = baseIndex; i < roads.size(); i++) {
			Road road = roads.get(i);
			if (road == null)
				break;
			int dx = road.getX() - x;
			int dy = road.getY() - y;
			int distSQ = dx * dx + dy * dy;
			// A squared distance avoids a square root; with radius 3, a road at dx=2, dy=2 (8 ≤ 9)
			// qualifies.
			if (distSQ <= radiusSQ) {
				selector.insert(road, 1);
			} else if (road.getX() > x + radius) {
				break;
			}
		}
		
		// clear returns the selection and resets the shared selector for the next call.
		return selector.clear();
	}
	
}
