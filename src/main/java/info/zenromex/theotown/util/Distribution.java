/*
 * Keeps a running mean and variance of float samples without storing the samples, and treats the
 * result as a normal distribution. addSample and removeSample update the average through the mean
 * of squares and refresh the cached deviation. getDensity, getDistribution and sample read that
 * state. save writes the same keys the JSON constructor reads, and the deviation is derived again
 * on load.
 */
package info.zenromex.theotown.util;

import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.Random;

public class Distribution {

    private float average;
    private float variance;
    /**
     * Square root of variance, recomputed by every constructor and every sample update; save does
     * not write it.
     */
    private float deviation;
    private int sampleCount;
    /**
     * The bounds only clamp what sample returns; added samples are never checked against them.
     */
    private float minValue;
    private float maxValue;

    public Distribution(JSONObject src) throws JSONException {
        average = (float) src.getDouble("average");
        variance = (float) src.getDouble("variance");
        deviation = (float) Math.sqrt(variance);
        sampleCount = src.getInt("sample count");
        minValue = (float) src.getDouble("min value");
        maxValue = (float) src.getDouble("max value");
    }

    public Distribution(float minValue, float maxValue) {
        this(0, 0, 0, minValue, maxValue);
    }

    public Distribution(float average, float variance, int sampleCount) {
        // Bounds of plus and minus Float.MAX_VALUE leave every finite draw unchanged.
        this(average, variance, sampleCount, -Float.MAX_VALUE, Float.MAX_VALUE);
    }

    public Distribution(float average, float variance, int sampleCount, float minValue, float maxValue) {
        this.average = average;
        this.variance = variance;
        deviation = (float) Math.sqrt(variance);
        this.sampleCount = sampleCount;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Distribution() {
        this(0, 0, 0);
    }

    public void save(JSONObject dest) throws JSONException {
        dest.put("average", average);
        dest.put("variance", variance);
        dest.put("sample count", sampleCount);
        dest.put("min value", minValue);
        dest.put("max value", maxValue);
    }

    public void addSample(float value) {
        // The mean of squares is recovered as variance plus squared average. Example from empty,
        // adding 4 then 6: after 4 the average is 4 and the variance 0; adding 6 gives a mean of
        // squares of (16 + 36) / 2 = 26 and an average of 5, so the variance is 26 - 25 = 1.
        float oldAverageSquared = variance + average * average;
        average = (average * sampleCount + value) / (sampleCount + 1);
        float averageSquared = (oldAverageSquared * sampleCount + value * value) / (sampleCount + 1);
        variance = averageSquared - average * average;
        deviation = (float) Math.sqrt(variance);
        // Incremented last because both weighted averages above use the old count.
        sampleCount++;
    }

    /**
     * Please only remove samples you have added before!
     */
    public void removeSample(float value) {
        // Runs addSample's formulas backwards, e.g. removing 6 from average 5, variance 1, count 2
        // gives average 4 and variance 0. When one sample is left, the divisor is zero.
        float oldAverageSquared = variance + average * average;
        average = (average * sampleCount - value) / (sampleCount - 1);
        float averageSquared = (oldAverageSquared * sampleCount - value * value) / (sampleCount - 1);
        variance = averageSquared - average * average;
        deviation = (float) Math.sqrt(variance);
        sampleCount--;
    }

    public float getAverage() {
        return average;
    }

    public float getVariance() {
        return variance;
    }

    public float getDeviation() {
        return deviation;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public float getDensity(float x) {
        return (float) (1.0 / (deviation * Math.sqrt((Math.PI * 2))) * Math.exp(-0.5f * (x - average) * (x - average) / variance));
    }

    public float getDistribution(float x) {
        // With zero variance all mass sits at the average, so the distribution is a step there.
        if (deviation == 0) {
            return x >= average ? 1 : 0;
        }
        // Integrates the density downwards from x with an adaptive step size
        float stepSize = deviation;
        float sum = 0;
        // Densities are scaled by the step size, so each trapezoid below approximates a
        // probability mass.
        float lastDensity = stepSize * getDensity(x);
        // Keeps walking left until it is past the average and the last strip holds less than
        // 0.001.
        for (float currentX = x - stepSize; currentX >= average || lastDensity > 0.001f; currentX -= stepSize) {
            float density = stepSize * getDensity(currentX);
            sum += (density + lastDensity) / 2;
            lastDensity = density;

            // The steps adapt so each strip holds roughly 0.05 to 0.1. lastDensity is rescaled
            // with the step so the next trapezoid pairs values of equal width.
            if (lastDensity < 0.05f) {
                stepSize *= 2;
                lastDensity *= 2;
            } else if (lastDensity > 0.1f) {
                stepSize /= 2;
                lastDensity /= 2;
            }
        }

        return Math.min(sum, 1);
    }

    public float sample(Random rnd) {
        float uniform1 = rnd.nextFloat();
        float uniform2 = rnd.nextFloat();
        // Box-Muller transform: two uniform values give a standard normal value, which is then
        // scaled by the deviation and shifted by the average.
        float sample = (float) (Math.sqrt(-2.0 * Math.log(uniform1)) * Math.sin(Math.PI * 2 * uniform2)) * deviation + average;
        // Clamp to obey the limits
        return Math.max(Math.min(sample, maxValue), minValue);
    }

    @Override
    public String toString() {
        return
                "Average: " + average + "\n" +
                        "Variance: " + variance + "\n" +
                        "Deviation: " + deviation + "\n" +
                        "Sample count: " + sampleCount + "\n" +
                        "Min value: " + minValue + "\n" +
                        "Max value: " + maxValue;
    }

}
