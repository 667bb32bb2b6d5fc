package info.zenromex.theotown.resources;

import com.badlogic.gdx.math.MathUtils;

/**
 * Virtual screen sizes for a physical screen: the physical size divided by a whole factor, from
 * the largest factor that keeps the shorter side at MIN_SIZE pixels or more down to 1 (native).
 * Resolutions are indexed from the coarsest (0) to native (count - 1); the perfect one brings the
 * shorter side closest to PERFECT_SIZE. Offsets (Settings.displayResolution) count from the perfect
 * resolution and are clamped to the valid ones.
 */
public class ResolutionManager {

	private static final int MIN_SIZE = 240;
	private static final float PERFECT_SIZE = 360f;

	private final int width, height;
	private final int maxFactor, perfectFactor;

	public ResolutionManager(int width, int height) {
		this.width = width;
		this.height = height;
		int size = Math.min(width, height);
		maxFactor = Math.max(size / MIN_SIZE, 1);
		perfectFactor = MathUtils.clamp(Math.round(size / PERFECT_SIZE), 1, maxFactor);
	}

	public int countResolutions() {
		return maxFactor;
	}

	public int getPerfectResolution() {
		return maxFactor - perfectFactor;
	}

	/**
	 * Physical pixels per virtual pixel.
	 */
	public int getFactor(int offset) {
		return maxFactor - MathUtils.clamp(getPerfectResolution() + offset, 0, maxFactor - 1);
	}

	public int getWidth(int offset) {
		return width / getFactor(offset);
	}

	public int getHeight(int offset) {
		return height / getFactor(offset);
	}
}
