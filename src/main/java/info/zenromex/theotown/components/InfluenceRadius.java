/*
 * Holds fixed influence radius constants for bus stops and train stations.
 */
package info.zenromex.theotown.components;

public final class InfluenceRadius {
	public static final int BUSSTOP_RADIUS = 10;
	public static final int TRAINSTATION_RADIUS = 16;
}
