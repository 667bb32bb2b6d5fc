/*
 * Checks that InternetTime, with online checking on and no Backend instance, gives the local clock
 * and reports itself not connected.
 */
package info.zenromex.theotown.resources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.crossplatform.TheoTown;

import org.junit.Test;

public class InternetTimeTest {

	/**
	 * With online checking on but no server answer, the clock is the local clock.
	 */
	@Test
	public void keepsLocalClockWithoutServerAnswer() {
		TheoTown.CHECK_TIME_ONLINE = true;
		assertNull(Backend.getInstance());
		long before = System.currentTimeMillis();
		long time = InternetTime.getInstance().getTime();
		long after = System.currentTimeMillis();
		// Two local readings bracket the call, so any time between them passes however long
		// getTime takes.
		assertTrue(before <= time && time <= after);
		assertFalse(InternetTime.getInstance().isConnected());
	}
}
