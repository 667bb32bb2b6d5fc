/*
 * Runs the game calendar. Each update adds real elapsed milliseconds, scaled by the current speed,
 * to a fractional day, rolls whole days into 30-day months and 12-month years, and calls the
 * city's day, month and year hooks. It also advances an animation clock at a multiple of real time
 * set by the speed. Fields are saved and read back by name.
 */
package info.zenromex.theotown.components;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.map.components.CityComponent;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class DefaultDate extends CityComponent{

	public static final int SPEED_NORMAL = 0;
	public static final int SPEED_FAST = 1;
	public static final int SPEED_PAUSE = 2;
	public static final int SPEED_FASTFAST = 3;
	public static final int SPEED_SLOW = 4;
	
	/**
	 * Zero means no update has run yet; the first update then sees a delta of 0.
	 */
	private long lastUpdateMS;
	private long absoluteDay;
	private int speed;
	private int animationTime, animationTimeDelta;
	private float dayPart;

	/**
	 * lastUpdateMS is not read here, so it stays 0 and the first update after loading counts no
	 * elapsed time.
	 */
	public DefaultDate(JsonReader src) throws IOException {
		while (src.hasNext()){
			switch (src.nextName()) {
				case "absolute day":
					absoluteDay = src.nextInt();
					break;
				case "speed":
					speed = src.nextInt();
					break;
				case "animation time":
					animationTime = src.nextInt();
					break;
				case "animation time delta":
					animationTimeDelta = src.nextInt();
					break;
				case "day part":
					dayPart = src.nextFloat();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	public DefaultDate() {
		this.lastUpdateMS = 0;
		this.absoluteDay = 0;
		this.speed = 0;
		this.animationTime = 0;
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("absolute day").value(absoluteDay);
		dest.name("speed").value(speed);
		dest.name("animation time").value(animationTime);
		dest.name("animation time delta").value(animationTimeDelta);
		dest.name("day part").value(dayPart);
	}

	/**
	 * Real milliseconds per game day; pause and any unknown speed give 0.
	 */
	private int getCurrentDayLength(){
		switch (speed){
		case SPEED_NORMAL:
			return 2000;
		case SPEED_FAST:
			return 1000;
		case SPEED_PAUSE:
			return 0;
		case SPEED_FASTFAST:
			return 500;
		case SPEED_SLOW:
			return 8000;
		}
		return 0;
	}
	
	@Override
	public void update() {
		long ms = TimeUtils.millis();
		if (lastUpdateMS == 0)
			lastUpdateMS = ms;
			
		// Clamped to 0–1000, so a clock going backward adds nothing and a long stall counts as one
		// second at most.
		int delta = (int) Math.max(ms - lastUpdateMS, 0);
		if (delta > 1000)
			delta = 1000;
		
		int dayLength = getCurrentDayLength();
		if (speed != SPEED_PAUSE){
			// At normal speed a 500 ms delta adds 0.25, so four such updates make one day. dayPart
			// resets to 0 without keeping the remainder, so at most one day passes per update.
			dayPart += (float) delta / dayLength;
			if (dayPart >= 1){
				dayPart = 0f;
				absoluteDay++;
				// A month ends when absoluteDay is a multiple of 30, and a year when it is a
				// multiple of 360; day 360 calls nextYear, then nextMonth, then nextDay.
				if (absoluteDay % 30 == 0){
					if ((absoluteDay / 30) % 12 == 0)
						city.nextYear();
					city.nextMonth();
				}
				city.nextDay();
			}
		}
		
		// Animation runs at 1x, 4x, 8x or 1/4 of real time; for slow speed, integer division turns
		// a delta of 3 into 0.
		switch (speed){
		case SPEED_NORMAL:
			animationTimeDelta = delta;
			break;
		case SPEED_FAST:
			animationTimeDelta = 4 * delta;
			break;
		case SPEED_PAUSE:
			animationTimeDelta = 0;
			break;
		case SPEED_FASTFAST:
			animationTimeDelta = 8 * delta;
			break;
		case SPEED_SLOW:
			animationTimeDelta = delta / 4;
			break;
		}
		animationTime += animationTimeDelta;
		if (animationTime < 0) // overflow
			animationTime = 0;

		lastUpdateMS = ms;
	}

	public int getDay() {
		// Day 1–30 from a zero-based count; absoluteDay 395 gives day 6, month 2 and year 2.
		return (int) (absoluteDay % 30) + 1;
	}
	
	/**
	 * @return The part of the current day, between 0 and 1
	 */
	public float getDayPart() {
		return dayPart;
	}

	public int getMonth() {
		return (int) ((absoluteDay / 30) % 12) + 1;
	}

	public int getYear() {
		return (int) ((absoluteDay / 30) / 12) + 1;
	}
	
	public long getAbsoluteDay() {
		return absoluteDay;
	}
	
	public void setAbsoluteDay(long absoluteDay) {
		this.absoluteDay = absoluteDay;
	}

	@Override
	public int getType() {
		return 1;
	}

	/**
	 * animationTime is left as is; flushTime keeps the next update from counting time that passed
	 * before the reset.
	 */
	public void reset() {
		absoluteDay = 0;
		dayPart = 0;
		setSpeed(SPEED_NORMAL);
		flushTime();
	}
	
	public int getAnimationTime(){
		return animationTime;
	}
	
	public int getAnimationTimeDelta() {
		return animationTimeDelta;
	}
	
	public int getSpeed() {
		return speed;
	}
	
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public void flushTime(){
		// Marks now as the last update, so the next update counts no time that passed before this
		// call.
		long ms = TimeUtils.millis();
		lastUpdateMS = ms;
	}
}
