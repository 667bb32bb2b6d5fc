package info.zenromex.theotown.terrain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

/**
 * Generates terrain by the Diamond Square Algorithm.
 */
public class DiamondSquareTerrainGenerator extends TerrainGenerator {

	// Noise settings
	private float noiseFactor = 0.5f;
	private float[] cornerValues;
	
	public DiamondSquareTerrainGenerator(int width, int height)
	{
		super(width, height);
	}
	
	/**
	 * Gets the factor by which the noise gets multiplied for each iteration.
	 */
	public float getNoiseFactor()
	{
		return noiseFactor;
	}
	
	/**
	 * Sets the factor by which the noise gets multiplied for each iteration.
	 */
	public void setNoiseFactor(float noiseFactor)
	{
		this.noiseFactor = noiseFactor;
	}
	
	/**
	 * Defines all four corner values.
	 * @param values Four values of a TL, TR, BL and BR corner structure.
	 */
	public void setCornerValues(float[] values)
	{
		cornerValues = values;
	}
	
	@Override
	public void generate(Random rnd)
	{
		// Determine algorithm properties
		int size = 1;
		// The grid side must be a power of two plus one so every halving lands on whole cells;
		// e.g. a 100x60 map gives size 129.
		while (size + 1 < Math.max(getWidth(), getHeight()))
			size *= 2;
		size++;

		// Generate noise
		float data[][] = new float[size][size];

		// Set corner values (TL, TR, BL, BR)
		float[] randomValues = cornerValues;
		// Without preset corners each corner is drawn from the generator, giving values in [0, 1).
		if (randomValues == null)
			randomValues = new float[] {rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat(), rnd.nextFloat()};
		data[0][0] = randomValues[0];
		// The array is indexed [x][y], so index 1 (TR) is the far x end at y 0 and index 2 (BL) is
		// x 0 at the far y end.
		data[size - 1][0] = randomValues[1];
		data[0][size - 1] = randomValues[2];
		data[size - 1][size - 1] = randomValues[3];

		// Execute algorithm
		int currentSize = size - 1;
		float noise = noiseFactor;
		while (currentSize >= 1)
		{
			// Diamond step
			for (int y = 0; y + 1 < size; y += currentSize)
				for (int x = 0; x + 1 < size; x += currentSize)
				{
					int mx = x + currentSize / 2;
					int my = y + currentSize / 2;
					// Noise is spread evenly over [-noise, noise) and shrinks by noiseFactor each
					// pass, so finer detail varies less.
					data[mx][my] = getDiamondAverage(x, y, currentSize, data) + noise * (1 - 2 * rnd.nextFloat());
				}
			
			// Square step 1
			for (int y = 0; y + 1 < size; y += currentSize)
				for (int x = 0; x < size; x += currentSize)
					data[x][y + currentSize / 2] = getSquareAverage(x - currentSize / 2, y, currentSize, data) + noise * (1 - 2 * rnd.nextFloat());
			
			// Square step 2
			for (int y = 0; y < size; y += currentSize)
				for (int x = 0; x + 1 < size; x += currentSize)
					data[x + currentSize / 2][y] = getSquareAverage(x, y - currentSize / 2, currentSize, data) + noise * (1 - 2 * rnd.nextFloat());
			
			// The loop ends after the pass with currentSize 1, where the halves are 0 and the
			// steps only rewrite existing points with fresh noise.
			currentSize /= 2;
			noise *= noiseFactor;
		}
		
		// Store results in actual map
		for (int y = 0; y < getHeight(); y++)
			for (int x = 0; x < getWidth(); x++)
				setValue(x, y, data[x][y]);
	}
	
	/**
	 * Calculates the average (or center) value of a diamond structure.
	 * @param x The x position in the array.
	 * @param y The y position in the array.
	 * @param diamondSize The size of the diamond.
	 * @param data The data array.
	 * @return The average value.
	 */
	private float getDiamondAverage(int x, int y, int diamondSize, float[][] data)
	{
		Collection<Integer> xs = new ArrayList<Integer>(4);
		Collection<Integer> ys = new ArrayList<Integer>(4);
		
		xs.add(x);
		ys.add(y);
		
		xs.add(x + diamondSize);
		ys.add(y);
		
		xs.add(x);
		ys.add(y + diamondSize);
		
		xs.add(x + diamondSize);
		ys.add(y + diamondSize);
		
		return getAverage(xs, ys, data);
	}
	
	/**
	 * Calculates the average (or center) value of a square structure.
	 * @param x The x position in the array.
	 * @param y The y position in the array.
	 * @param squareSize The size of the square.
	 * @param data The data array.
	 * @return The average value.
	 */
	private float getSquareAverage(int x, int y, int squareSize, float[][] data)
	{
		Collection<Integer> xs = new ArrayList<Integer>(4);
		Collection<Integer> ys = new ArrayList<Integer>(4);
		
		int halfSquareSize = squareSize / 2;
		
		xs.add(x + halfSquareSize);
		ys.add(y);
		xs.add(x);
		ys.add(y + halfSquareSize);
		xs.add(x + squareSize);
		ys.add(y + halfSquareSize);
		xs.add(x + halfSquareSize);
		ys.add(y + squareSize);
		
		return getAverage(xs, ys, data);
	}
	
	/**
	 * Returns the average of a given group of positions in an array.
	 * @param xs The x positions to get the values from.
	 * @param ys The y positions to get the values from.
	 * @param data The data array.
	 * @return The average value.
	 */
	private float getAverage(Iterable<Integer> xs, Iterable<Integer> ys, float[][] data)
	{
		int w = data.length;
		int h = data[0].length;
		
		int count = 0;
		float value = 0;
		
		Iterator<Integer> iterX = xs.iterator(); 
		Iterator<Integer> iterY = ys.iterator(); 
		while (iterX.hasNext() && iterY.hasNext())
		{
			int x = iterX.next();
			int y = iterY.next();
			if (x >= 0 && y >= 0 && x < w && y < h)
			{
				value += data[x][y];
				count++;
			}
		}
		
		// Edge points of the square step have only three neighbours inside the grid; out-of-range
		// ones are skipped and the sum is divided by the real count.
		return value / count;
	}

}
