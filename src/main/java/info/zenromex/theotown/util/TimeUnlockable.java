/*
 * A saveable lock that opens once a waiting time, measured on the InternetTime clock, has passed.
 * It supports pause, resume, shortening and relocking. While paused, waitingTime holds the
 * remaining time, and resume restarts the count from now. isUnlocked latches: once it sees no time
 * left, it stays unlocked until lock is called.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.resources.InternetTime;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class TimeUnlockable implements Saveable {

	private long startMS;
	private long waitingTime;
	private boolean locked = true;
	private boolean paused;
	
	public TimeUnlockable(long waitingTimeMS) {
		startMS = InternetTime.getInstance().getTime();
		waitingTime = waitingTimeMS;
	}
	
	public TimeUnlockable(JsonReader src) throws IOException {
		load(src);
	}
	
	/**
	 * Reads name/value pairs until the reader runs out and skips unknown names; the keys match
	 * those written by save.
	 */
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
			case "start ms":
				startMS = src.nextLong();
				break;
			case "waiting time":
				waitingTime = src.nextLong();
				break;
			case "locked":
				locked = src.nextBoolean();
				break;
			case "paused":
				paused = src.nextBoolean();
				break;
			default:
				src.skipValue();
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("start ms").value(startMS);
		dest.name("waiting time").value(waitingTime);
		dest.name("locked").value(locked);
		dest.name("paused").value(paused);
	}
	
	public boolean isUnlocked() {
		if (locked)
			locked = getRemainingTimeMS() > 0;
		return !locked;
	}

	public long getRemainingTimeMS() {
		if (paused)
			return waitingTime;
		
		// Example: a start of 1000, a wait of 500 and a current time of 1200 give 300; past the
		// deadline the result is 0.
		long delta = startMS + waitingTime - InternetTime.getInstance().getTime();
		if (delta < 0)
			return 0;
		else if (delta > waitingTime) { // Unsynchronized clock?
			startMS = InternetTime.getInstance().getTime();
			return waitingTime;
		} else
			return delta;
	}
	
	public synchronized void reduceWaitingTime(long reductionMS) {
		waitingTime = Math.max(waitingTime - reductionMS, 0);
	}
	
	public void unlockImmediately() {
		locked = false;
	}

	public void lock(long waitingTimeMS) {
		startMS = InternetTime.getInstance().getTime();
		waitingTime = waitingTimeMS;
		// A waiting time of zero or less leaves the lock open.
		locked = waitingTimeMS > 0;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public synchronized void pause() {
		if (!paused) {
			// Freezes the remaining time into waitingTime before setting the flag, because
			// getRemainingTimeMS returns waitingTime as it is while paused.
			waitingTime = getRemainingTimeMS();
			paused = true;
		}
	}
	
	public synchronized void resume() {
		if (paused) {
			startMS = InternetTime.getInstance().getTime();
			paused = false;
		}
	}
	
	public static TimeUnlockable createUnlocked() {
		TimeUnlockable timeUnlockable = new TimeUnlockable(0);
		timeUnlockable.unlockImmediately();
		return timeUnlockable;
	}
	
}
