/*
 * Builds a warped height field. One diamond-square field of the same size is generated. For each
 * tile, two samples of that field are bent by curry and scaled into map coordinates, and the field
 * is read again at the resulting point. getInterpolatedValue folds any coordinate back into the
 * field's range and blends the four nearest cells, so warped positions outside the map can still
 * be read.
 */
package info.zenromex.theotown.terrain;

import java.util.Random;

public class FancyTerrainGenerator extends TerrainGenerator {

	public FancyTerrainGenerator(int width, int height) 
	{
		super(width, height);
	}
	
	@Override
	public void generate(Random rnd) 
	{
		// Generate vector field
		DiamondSquareTerrainGenerator[] gens = new DiamondSquareTerrainGenerator[1]; 
		gens[0] = new DiamondSquareTerrainGenerator(getWidth(), getHeight());
		
		// Top-left, top-right and bottom-left corners are 1 and bottom-right is 0, so the field
		// slopes down toward one corner.
		gens[0].setCornerValues(new float[] {1, 1, 1, 0});
		gens[0].generate(rnd);
		
		// Generate actual field
		for (int y = 0; y < getHeight(); y++)
			for (int x = 0; x < getWidth(); x++)
			{
				float hvx = getInterpolatedValue(gens[0], 0.5f * x, 0.5f * y);
				float rx = (getWidth() - 1) * curry(hvx);
				// Adding the width before halving samples a region half a map to the right, so the
				// y warp differs from the x warp.
				float hvy = getInterpolatedValue(gens[0], 0.5f * (x + gens[0].getWidth()), 0.5f * y);
				float ry = (getHeight() - 1) * curry(hvy);
				float v = getInterpolatedValue(gens[0], rx, ry);
				
				setValue(x, y, v);
			}
	}
	
	private float curry(float v)
	{
		// Worked values: 0 gives 0, 1 gives 1, and 0.5 gives 0.25 * -0.5 = -0.125.
		return v * v * (3 * v - 2);
	}
	
	private float getInterpolatedValue(TerrainGenerator gen, float x, float y)
	{
		int w = gen.getWidth();
		int h = gen.getHeight();

		while (x >= w + w / 2)
			x -= w;
		while (x < -w / 2)
			x += w;
		while (y >= h + h / 2)
			y -= h;
		while (y < -h / 2)
			y += h;
		
		// Mirror coordinates back into the valid range
		x = w - 1 - Math.abs(w - 1 - Math.abs(x));
		y = h - 1 - Math.abs(h - 1 - Math.abs(y));
		
		// Example with w = 10: x = 12 mirrors to 9 - |9 - 12| = 6, and x = -2 mirrors to 2. An
		// integer x gives fx = cx and alpha 0, so only that column counts.
		int fx = (int)Math.floor(x);
		int fy = (int)Math.floor(y);
		int cx = (int)Math.ceil(x);
		int cy = (int)Math.ceil(y);
		float alpha = x - fx;
		float beta = y - fy;
		
		float sum = 0;
		
		sum += (1 - alpha) * (1 - beta) * gen.getValue(fx, fy);
		sum += (1 - alpha) * beta * gen.getValue(fx, cy);
		sum += alpha * (1 - beta) * gen.getValue(cx, fy);
		sum += alpha * beta * gen.getValue(cx, cy);
		
		return sum;
	}

}
