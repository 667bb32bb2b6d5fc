/*
 * Keeps a smoothed time per frame phase in static state; each log call charges the time since the
 * previous call to the phase it is given.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.utils.TimeUtils;

/**
 * Utility class for performance measurement
 */
public class TimeLog {

	public static final int PHASE_CITY_DRAW = 0, PHASE_CITY_UPDATE = 1, PHASE_GUI_DRAW = 2, PHASE_FLUSH = 3, PHASE_WAIT = 4, PHASE_OTHER = 5;
	
	private static final float[] times = new float[32];
	
	private static long lastMS = -1;
	
	public static void log(int phase) {
		long ms = TimeUtils.millis();
		
		if (lastMS >= 0) {
			int delta = (int) (ms - lastMS);
			// Gaps of a second or more are skipped; otherwise an average of 10 and a delta of 20
			// become 11.
			if (delta < 1000)
				times[phase] = times[phase] * 0.9f + delta * 0.1f;
		}
		
		lastMS = ms;
	}
	
	public static float getTime(int phase) {
		return times[phase];
	}
	
}
