/*
 * Keeps a coarse float grid over a width by height tile area, with one corner point every
 * tilesPerCell tiles. add spreads a tile value bilinearly over the four surrounding points, scaled
 * by 1/tilesPerCell², and get reads the bilinear blend of those points. The smallest and largest
 * values ever stored are tracked, and the grid saves to and loads from JSON.
 */
package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class InfoGrid {
	private int widht, height;
	private int tilesPerCell;
	private int gridWidth, gridHeight;
	private float[] grid;

	private float minValue, maxValue;

	public InfoGrid(int width, int height, int tilesPerCell) {
		this.widht = width;
		this.height = height;
		this.tilesPerCell = tilesPerCell;
		// Rounds up and adds one so baseX + 1 stays in range: width 10 and tilesPerCell 4 give 4
		// points, and x 9 uses points 2 and 3.
		this.gridWidth = (width + tilesPerCell - 1) / tilesPerCell + 1;
		this.gridHeight = (height + tilesPerCell - 1) / tilesPerCell + 1;
		this.grid = new float[gridWidth * gridHeight];
	}

	/**
	 * Fields are matched by name, so "grid" must come after "grid width" and "grid height", which
	 * size its array. Surplus values are skipped, and missing ones stay 0.
	 */
	public InfoGrid(JsonReader src) throws IOException {
		while (src.hasNext())
			switch (src.nextName()) {
			case "width":
				widht = src.nextInt();
				break;
			case "height":
				height = src.nextInt();
				break;
			case "tiles per cell":
				tilesPerCell = src.nextInt();
				break;
			case "grid width":
				gridWidth = src.nextInt();
				break;
			case "grid height":
				gridHeight = src.nextInt();
				break;
			case "grid":
				grid = new float[gridWidth * gridHeight];
				int i = 0;
				src.beginArray();
				// With an empty array, min stays at Float.MAX_VALUE and max at its negative.
				minValue = Float.MAX_VALUE;
				maxValue = -Float.MAX_VALUE;
				while (i < grid.length && src.hasNext()) {
					float value = (float) src.nextFloat();
					grid[i++] = value;
					minValue = Math.min(minValue, value);
					maxValue = Math.max(maxValue, value);
				}
				while (src.hasNext()) {
					src.skipValue();
				}
				src.endArray();
				break;
			default:
				src.skipValue();
			}
	}

	public void save(JsonWriter dst) throws IOException {
		dst.name("width").value(widht);
		dst.name("height").value(height);
		dst.name("tiles per cell").value(tilesPerCell);
		dst.name("grid width").value(gridWidth);
		dst.name("grid height").value(gridHeight);
		dst.name("grid").beginArray();
		for (int i = 0; i < grid.length; i++) {
			dst.value(grid[i]);
		}
		dst.endArray();
	}

	/**
	 * Min and max only widen, never shrink. The first constructor starts both at 0, so both ranges
	 * include 0.
	 */
	private void setGrid(int x, int y, float value) {
		minValue = Math.min(minValue, value);
		maxValue = Math.max(maxValue, value);
		grid[x + y * gridWidth] = value;
	}

	private float queryGrid(int x, int y) {
		return grid[x + y * gridWidth];
	}

	/**
	 * Needs baseX + 1 < gridWidth and baseY + 1 < gridHeight. Example with tilesPerCell 4 and
	 * (x,y) = (6,0): px 1.5 and ay 0, so points (1,0) and (2,0) each gain value/32, a total of
	 * value/16.
	 */
	public void add(int x, int y, float value) {
		float px = (float) x / tilesPerCell;
		float py = (float) y / tilesPerCell;
		int baseX = (int) Math.floor(px);
		int baseY = (int) Math.floor(py);
		float ax = px - baseX;
		float ay = py - baseY;

		float generalFactor = 1.0f / tilesPerCell / tilesPerCell;
		setGrid(baseX, baseY, queryGrid(baseX, baseY) + generalFactor
				* (1 - ax) * (1 - ay) * value);
		setGrid(baseX + 1, baseY, queryGrid(baseX + 1, baseY) + generalFactor
				* ax * (1 - ay) * value);
		setGrid(baseX, baseY + 1, queryGrid(baseX, baseY + 1) + generalFactor
				* (1 - ax) * ay * value);
		setGrid(baseX + 1, baseY + 1,
				queryGrid(baseX + 1, baseY + 1) + generalFactor * ax * ay
						* value);
	}

	/**
	 * On an exact grid multiple, ax and ay are 0, so only the base point counts.
	 */
	public float get(int x, int y) {
		float px = (float) x / tilesPerCell;
		float py = (float) y / tilesPerCell;
		int baseX = (int) Math.floor(px);
		int baseY = (int) Math.floor(py);
		float ax = px - baseX;
		float ay = py - baseY;

		return (1 - ax) * (1 - ay) * queryGrid(baseX, baseY) + ax * (1 - ay)
				* queryGrid(baseX + 1, baseY) + (1 - ax) * ay
				* queryGrid(baseX, baseY + 1) + ax * ay
				* queryGrid(baseX + 1, baseY + 1);
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}
}
