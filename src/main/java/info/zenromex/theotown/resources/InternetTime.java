package info.zenromex.theotown.resources;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.TimeService;
import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.util.Setter;

/**
 * The clock behind rewards, boosts, unlock waits and offer expiry, in epoch milliseconds. With
 * TheoTown.CHECK_TIME_ONLINE set it asks the game server (time.php, "time" in milliseconds) every
 * ten minutes; once answered it counts on from the server time with System.nanoTime, so moving the
 * device clock no longer changes it. Without an answer it keeps to the local clock. Its callers
 * guard against a clock set back themselves (TimeUnlockable, RegionInformation, GameHandler restart
 * a wait or reward whose start lies in the future).
 */
public class InternetTime {

	private static final int SYNC_INTERVAL_SECONDS = 10 * 60;

	private static InternetTime instance;

	private boolean syncRequested;
	private boolean connected;
	private long serverTime, serverNanos;

	public static synchronized InternetTime getInstance() {
		if (instance == null)
			instance = new InternetTime();
		return instance;
	}

	public synchronized long getTime() {
		requestSync();
		if (connected)
			return serverTime + (System.nanoTime() - serverNanos) / 1000000L;
		return System.currentTimeMillis();
	}

	/**
	 * True once the server has told its time.
	 */
	public synchronized boolean isConnected() {
		requestSync();
		return connected;
	}

	/**
	 * The backend starts after the first readers of the clock (SSP, config), so the request waits
	 * until it exists.
	 */
	private void requestSync() {
		Backend backend = Backend.getInstance();
		if (syncRequested || !TheoTown.CHECK_TIME_ONLINE || backend == null)
			return;
		syncRequested = true;
		backend.addScheduledTask(new TimeService().getTime(new Setter<Long>() {
			@Override
			public void set(Long value) {
				synchronized (InternetTime.this) {
					serverTime = value;
					serverNanos = System.nanoTime();
					connected = true;
				}
			}
		}), SYNC_INTERVAL_SECONDS);
	}
}
