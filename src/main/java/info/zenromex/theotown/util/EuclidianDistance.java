/*
 * Rounds the straight-line length of a delta, e.g. (3,4) to 5.
 */
package info.zenromex.theotown.util;

public class EuclidianDistance extends Distance {

	@Override
	public int get(int deltaX, int deltaY) {
		return Math.round((float)Math.sqrt(deltaX * deltaX + deltaY * deltaY));
	}

}
