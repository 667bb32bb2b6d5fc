/*
 * Background loop that every 10 seconds lowers the handler's fast-forward days, timing from
 * handler.lastFastForwardSet; an interrupt during the sleep ends it.
 */
package info.zenromex.theotown;

import info.zenromex.theotown.resources.InternetTime;

@SuppressWarnings("unused")
class FastForwardDecayThread extends Thread {
	final GameHandler handler;

	FastForwardDecayThread(GameHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		while (true) {
			try {
				long timeDelta = InternetTime.getInstance().getTime() - handler.lastFastForwardSet;
				if (handler.lastFastForwardSet == 0 || timeDelta > 1000) {
					// Each 10,000 ms elapsed removes one day, so 25,000 ms removes 2. A never-set
					// stamp removes 1. setFastForwardDays restamps, so a pass usually removes one
					// day.
					int delta = (int) (timeDelta / 500L / 20L);
					if (handler.lastFastForwardSet == 0)
						delta = 1;
					handler.setFastForwardDays(Math.max(handler.getFastForwardDays() - delta, 0));
				}
				Thread.sleep(10 * 1000L);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
