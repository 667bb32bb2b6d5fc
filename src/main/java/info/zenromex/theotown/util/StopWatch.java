/*
 * Named wall-clock timers shared through static maps and synchronized methods, logging to the
 * libGDX application log. start records the begin time, step logs the time since the previous step
 * or start, and stop logs the total and forgets the name.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class StopWatch {

	private static Map<String, Long> entries = new HashMap<String, Long>();
	private static Map<String, Long> lastStep = new HashMap<String, Long>();
	
	public static synchronized void start(String name) {
		// Restarting a running watch first stops it, which logs its time, and then reports an
		// error.
		if (entries.containsKey(name)) {
			stop(name);
			Gdx.app.error("StopWatch", "Watch " + name + " has been stopped forcefully!");
		}
			
		long ms = TimeUtils.millis();
		entries.put(name, ms);
		lastStep.put(name, ms);
	}
	
	public static synchronized void step(String name, String caption) {
		if (entries.containsKey(name)) {
			long ms = TimeUtils.millis();
			Gdx.app.debug("StopWatch", "Needed " + (ms - lastStep.get(name)) + "ms to process step " + caption + " of " + name);
			lastStep.put(name, ms);
		}
	}
	
	public static synchronized void stop(String name) {
		if (entries.containsKey(name)) {
			long ms = TimeUtils.millis();
			Gdx.app.debug("StopWatch", "Needed " + (ms - entries.remove(name)) + "ms to proceed " + name);
			lastStep.remove(name);
		}
	}
	
}
