package info.zenromex.theotown.map.components;

/**
 * A component defining raw access areas.
 *
 */

public abstract class BuildMask extends CityComponent {

	/**
	 * Raw access test for tile (x, y), kept separate from isClickable.
	 */
	public abstract boolean accessGranted(int x, int y);

	/**
	 * Return if the tile on (x, y) can be clicked
	 */
	public abstract boolean isClickable(int x, int y);

	/**
	 * Returns a corrected position for the point (x, y) as a 2 element array.
	 */
	public abstract int[] correct(int x, int y);

	@Override
	public int getType() {
		return ComponentType.BUILD_MASK;
	}
}
