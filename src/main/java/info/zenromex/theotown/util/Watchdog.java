/*
 * Detects a stalled caller. start launches a thread that checks once a second whether alive was
 * called within the timeout; if not, it calls the handler once with the elapsed time and the last
 * hint, then ends. stop, or a new start, interrupts the thread, which then exits without calling
 * the handler.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.utils.TimeUtils;

public class Watchdog {

	public static interface TimeoutHandler {
		public void handle(long delta, Object hint);
	}
	
	private long timeout;
	private TimeoutHandler timeoutHandler;
	private Thread thread;
	private long lastAliveSign;
	private Object lastHint;
	
	public Watchdog(long timeout, TimeoutHandler timeoutHandler) {
		this.timeout = timeout;
		this.timeoutHandler = timeoutHandler;
	}

	public synchronized void start() {
		if (thread != null)
			stop();
		
		lastAliveSign = TimeUtils.millis();
		lastHint = null;
		
		thread = new Thread() {

			public void run() {
				try {
					long delta;
					// Because it polls in one-second steps, a timeout can be reported up to about
					// a second late.
					while ((delta = TimeUtils.millis() - lastAliveSign) < timeout
							&& !isInterrupted())
						Thread.sleep(1000);

					if (!isInterrupted()) {
						// A timeout occurred. Execute the handler.
						timeoutHandler.handle(delta, lastHint);
					}
				} catch (InterruptedException e) {

				}
			}
		};
		thread.start();
	}

	public synchronized void alive() {
		alive(null);
	}
	
	public synchronized void alive(Object hint) {
		lastAliveSign = TimeUtils.millis();
		lastHint = hint;
	}
	
	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

}
