package io.fenvatix.stapel2d.util;

import java.util.Random;

/**
 * Smooth gradient noise on a simplex lattice in 2, 3 and 4 dimensions, deterministic per seed,
 * with values in about [-1, 1].
 * <p>
 * The input is skewed so that the lattice's simplices tile unit cubes; each corner of the
 * simplex holding the point adds the dot product of its offset with a pseudo-random gradient,
 * chosen through a seeded permutation table and weighted by a radial falloff.
 */
public class OpenSimplexNoise {

	/** Per dimension: factors bringing the sums to about [-1, 1] (from sampled maxima). */
	private static final double[] SCALE = {0, 0, 99, 107, 108};

	private final int[] perm = new int[256];

	/** Per dimension: 256 random unit gradients, laid out one after another. */
	private final double[][] gradients = new double[5][];

	public OpenSimplexNoise(long seed) {
		Random random = new Random(seed);
		// Fisher–Yates shuffle: perm becomes a seeded permutation of 0..255 holding each value
		// once.
		for (int i = 0; i < 256; i++)
			perm[i] = i;
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int tmp = perm[i];
			perm[i] = perm[j];
			perm[j] = tmp;
		}
		for (int n = 2; n <= 4; n++) {
			double[] g = new double[256 * n];
			for (int i = 0; i < 256; i++) {
				double length = 0;
				for (int k = 0; k < n; k++) {
					// Gaussian components scaled to length 1 give directions spread evenly over
					// the sphere.
					g[i * n + k] = random.nextGaussian();
					length += g[i * n + k] * g[i * n + k];
				}
				length = Math.sqrt(length);
				for (int k = 0; k < n; k++)
					g[i * n + k] /= length;
			}
			gradients[n] = g;
		}
	}

	public float eval(float x, float y) {
		return noise(new double[]{x, y});
	}

	public float eval(float x, float y, float z) {
		return noise(new double[]{x, y, z});
	}

	public float eval(float x, float y, float z, float w) {
		return noise(new double[]{x, y, z, w});
	}

	/**
	 * Simplex noise at point p, for any of the supported dimensions.
	 */
	private float noise(double[] p) {
		int n = p.length;
		// For n = 2, skew is about 0.366 and unskew about 0.211.
		double skew = (Math.sqrt(n + 1) - 1) / n;
		double unskew = (1 - 1 / Math.sqrt(n + 1)) / n;

		// Lattice cell in skewed space, and the point's offset from the cell origin in real space.
		double s = 0;
		for (double v : p)
			s += v;
		s *= skew;
		int[] cell = new int[n];
		double t = 0;
		for (int i = 0; i < n; i++) {
			cell[i] = (int) Math.floor(p[i] + s);
			t += cell[i];
		}
		t *= unskew;
		double[] d0 = new double[n];
		for (int i = 0; i < n; i++)
			d0[i] = p[i] - (cell[i] - t);

		// The simplex is walked from the cell origin by stepping the axes in order of falling
		// offset: rank 0 is the largest, ties go to the lower axis.
		int[] rank = new int[n];
		// Ties broken by axis keep the ranks distinct, 0 to n - 1, so each corner adds exactly one
		// new axis. Example: d0 = (0.6, 0.2) gives ranks (0, 1); corner 1 steps along x, corner 2
		// along both.
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				if (d0[j] > d0[i] || d0[j] == d0[i] && j < i)
					rank[i]++;

		double[] g = gradients[n];
		double[] d = new double[n];
		double sum = 0;
		for (int k = 0; k <= n; k++) {
			// Corner k has moved one step along the k highest-ranked axes.
			int hash = 0;
			// A corner contributes only within squared distance 0.5; its weight is the falloff to
			// the fourth power.
			double falloff = 0.5;
			for (int i = 0; i < n; i++) {
				int step = rank[i] < k ? 1 : 0;
				d[i] = d0[i] - step + k * unskew;
				falloff -= d[i] * d[i];
				// The mask also wraps negative cells, e.g. -1 & 255 is 255, so the pattern repeats
				// every 256 cells per axis.
				hash = perm[(hash + cell[i] + step) & 255];
			}
			if (falloff > 0) {
				double dot = 0;
				for (int i = 0; i < n; i++)
					dot += g[hash * n + i] * d[i];
				falloff *= falloff;
				sum += falloff * falloff * dot;
			}
		}
		// SCALE is indexed by n, so its first two entries are never used.
		return (float) (sum * SCALE[n]);
	}
}
