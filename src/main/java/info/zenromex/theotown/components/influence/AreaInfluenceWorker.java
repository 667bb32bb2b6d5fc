/*
 * Adds influence values into a shared target array for one rectangular area of the city. It reads
 * sources from every tile but only writes to tiles inside start (inclusive) to end (exclusive).
 * Each source spreads over a disc, and the amount falls off with squared distance. The target is
 * indexed by x + width * y and then by influence type.
 */
package info.zenromex.theotown.components.influence;

import info.zenromex.theotown.components.DefaultInfluence;

public class AreaInfluenceWorker extends DefaultInfluence {

	private int startX, startY;
	private int endX, endY;
	private int width, height;

	private short[][] target;

	public AreaInfluenceWorker(int startX, int startY, int endX, int endY, int w, int h, short[][] target) {
		super (0, 0);
		
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.width = w;
		this.height = h;
		this.target = target;
	}

	/**
	 * The whole city is scanned, not only the area, so sources just outside the area still reach
	 * tiles inside it.
	 */
	public void calculateBaseInfluences() {
		int width = city.getWidth();
		int height = city.getHeight();

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				addBaseInfluenceFromTile(city.getTile(x, y), x, y);
			}
		}
	}

	@Override
	protected void applyInfluence(int x, int y, int influenceType, int value) {
		int radius = getInfluenceRadius(value);
		int radiusSquared = radius * radius;
		
		if (radius > 0 && value != 0) {
			// The bounds are clipped to the radius, the area and the city edges, so every index
			// written lies within all three.
			int minX = Math.max(x - radius, Math.max(0, startX));
			int minY = Math.max(y - radius, Math.max(0, startY));
			int maxX = Math.min(x + radius, Math.min(city.getWidth() - 1, endX - 1));
			int maxY = Math.min(y + radius, Math.min(city.getHeight() - 1, endY - 1));

			for (int iy = minY; iy <= maxY; iy++) {
				int dy = iy - y;
				
				// Half width of the circle in this row
				int base = Math.round((float) Math.ceil(Math.sqrt(radiusSquared - dy * dy)));

				int minX0 = Math.max(minX, x - base);
				int maxX0 = Math.min(maxX, x + base);
				
				for (int ix = minX0; ix <= maxX0; ix++) {
					int dx = ix - x;
							
					int lengthSquared = dx * dx + dy * dy;
					if (lengthSquared <= radiusSquared) {
						// A value of 10 at squared distance 4 gives 500 / 5 = 100, and the result
						// is capped at magnitude 100 with its sign kept; integer division makes
						// weak, distant contributions 0.
						int v = value * 50 / (lengthSquared + 1);
						v = (v > 0 ? 1 : -1) * Math.min(Math.abs(v), 100);
						// Rows use the width passed to the constructor, not the city width.
						target[ix + width * iy][influenceType] += v;
					}
				}
			}
		}
	}
}
