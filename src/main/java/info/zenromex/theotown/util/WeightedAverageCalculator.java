/*
 * Computes a weighted geometric mean: each value raised to its weight is multiplied into a running
 * product, and the result is that product's weightSum-th root.
 */
package info.zenromex.theotown.util;

public class WeightedAverageCalculator {

	private float valueProduct;
	private float weightSum;
	
	public WeightedAverageCalculator() {
		clear();
	}
	
	public void clear() {
		valueProduct = 1;
		weightSum = 0;
	}
	
	public void addValue(float value) {
		// The default weight exp(-3 * value) gives smaller values more weight.
		addValue(value, (float) Math.exp(-3 * value));
	}
	
	public void addValue(float value, float weight) {
		valueProduct *= (float) Math.pow(value, weight);
		weightSum += weight;
	}
	
	public float getResult() {
		// For example, 1 and 4 with weight 1 each give 4^(1/2) = 2; with no values the exponent is
		// infinite and the result is NaN.
		return (float) Math.pow(valueProduct, 1 / weightSum);
	}
	
}
