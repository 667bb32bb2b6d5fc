package info.zenromex.theotown.terrain;

import java.util.Random;

/**
 * Base of height map generators: holds a width x height field of values indexed [x][y] and the
 * operations to shift, scale and query it after generation.
 */
public abstract class TerrainGenerator {

	private final int width, height;
	private final float[][] values;

	public TerrainGenerator(int width, int height) {
		this.width = width;
		this.height = height;
		values = new float[width][height];
	}

	public abstract void generate(Random rnd);

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public float getValue(int x, int y) {
		return values[x][y];
	}

	protected void setValue(int x, int y, float value) {
		values[x][y] = value;
	}

	/**
	 * This is the live array, so writes to it change the height map.
	 */
	public float[][] getValues() {
		return values;
	}

	public float getMinValue() {
		float min = Float.POSITIVE_INFINITY;
		for (float[] column : values)
			for (float v : column)
				min = Math.min(min, v);
		return min;
	}

	private float getMaxValue() {
		float max = Float.NEGATIVE_INFINITY;
		for (float[] column : values)
			for (float v : column)
				max = Math.max(max, v);
		return max;
	}

	public void add(float summand) {
		for (float[] column : values)
			for (int y = 0; y < height; y++)
				column[y] += summand;
	}

	public void multiply(float factor) {
		for (float[] column : values)
			for (int y = 0; y < height; y++)
				column[y] *= factor;
	}

	/**
	 * Maps the values linearly onto 0..1.
	 */
	public void normalize() {
		float min = getMinValue();
		float range = getMaxValue() - min;
		for (float[] column : values)
			for (int y = 0; y < height; y++)
				column[y] = (column[y] - min) / range;
	}

	/**
	 * Returns the level below which about ratio of all values lie, found by bisection between
	 * the minimum and maximum value until the interval is narrower than maxError. The lower bound
	 * is returned, so a ratio of 0 gives the minimum (nothing lies below it).
	 */
	public float getNiveau(float ratio, float maxError) {
		float low = getMinValue();
		float high = getMaxValue();
		// count is a float, so below / count divides as floats; 30 of 100 values below mid gives
		// 0.3, not 0.
		float count = width * height;
		// Each pass halves the interval and scans every value; a range of 1 with maxError 0.01
		// takes 7 passes.
		while (high - low > maxError) {
			float mid = (low + high) / 2;
			int below = 0;
			for (float[] column : values)
				for (float v : column)
					if (v < mid)
						below++;
			// Too few values lie below mid, so the level is above it and the lower bound moves up.
			if (below / count < ratio)
				low = mid;
			else
				high = mid;
		}
		return low;
	}
}
