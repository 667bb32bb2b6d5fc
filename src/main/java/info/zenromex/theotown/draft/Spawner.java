/*
 * Scores a position (x, y, h) in one of two modes fixed by the constructor: a legacy height
 * formula when filter is null, otherwise the FilterDraft.
 */
package info.zenromex.theotown.draft;

import io.fenvatix.stapel2d.util.OpenSimplexNoise;

public class Spawner {
	
	private float prob;
	private float height;
	private float radius;
	private FilterDraft filter;
	
	public Spawner(float prob, float height, float radius) {
		this.prob = prob;
		this.height = height;
		this.radius = radius;
	}
	
	public Spawner(FilterDraft filter) {
		this.filter = filter;
	}
	
	public float evaluate(OpenSimplexNoise noise, int x, int y, int h) {
		if (filter == null) {
			// Falls off linearly with the gap between height and h: prob 0.5, height 10, radius 4,
			// h 12 gives 0.5*(1-2/4.1)≈0.256. The +0.1 keeps radius 0 finite, and gaps beyond
			// radius+0.1 score negative.
			return prob * (1 - Math.abs(height - h) / (radius + 0.1f));
		}
		return filter.getValue(noise, x, y, h);
	}
	
	public boolean isLegacy() {
		return filter == null;
	}
	
	public float getProb() {
		return prob;
	}

	public float getHeight() {
		return height;
	}

	public float getRadius() {
		return radius;
	}

	public FilterDraft getFilter() {
		return filter;
	}
	
}
