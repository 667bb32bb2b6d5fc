/*
 * Reports the progress of a timed animation from 0 to 1, counted in milliseconds since the last
 * reset call.
 */
package io.fenvatix.stapel2d.util;

import com.badlogic.gdx.utils.TimeUtils;

public class AnimationTimer {
	private long startTime, duration;
	private boolean running, state;
	
	public AnimationTimer(long durationMS){
		this.duration = durationMS;
	}
	
	public void reset(){
		running = true;
		startTime = getTime();
		state = false;
	}

	public float getProgress(){
		if(running){
			long delta = getTime() - startTime;
			// For example, 250 ms into a 500 ms duration gives 0.5. Any delta outside this range
			// stops the timer, and it reports 1 until the next reset.
			if(delta >= 0 && delta <= duration){
				return (float)delta / (float)duration;
			} else {
				running = false;
				state = true;
				return 1f;
			}
		} else  
			return state ? 1f : 0f;
	}
	
	private long getTime(){
		return TimeUtils.millis();
	}
}
