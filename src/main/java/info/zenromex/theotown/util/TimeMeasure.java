/*
 * Times one block from construction to stop and logs the elapsed milliseconds when they reach a
 * minimum.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.TimeUtils;

public class TimeMeasure {

	private long ms;
	
	private String name;
	
	public TimeMeasure(String name) {
		this.name = name;
		
		start();
	}
	
	private long getTime() {
		return TimeUtils.millis();
	}
	
	private void start() {		
		ms = getTime();
	}
	
	public void stop(long minDelta, String extra) {	
		// ms is overwritten with the elapsed time, so each instance supports only one stop.
		ms = getTime() - ms;
		if (ms >= minDelta)
			Gdx.app.log("TimeMeasure", name + ": " + ms + "ms " + extra);
	}
	
	public void stop() {
		stop(0, "");
	}
	
}
