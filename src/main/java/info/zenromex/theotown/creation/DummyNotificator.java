/*
 * A notificator whose poll, lock and unlock all return at once without doing anything.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.components.Notificator;

/**
 * Dummy notificator implementation.
 * 
 *
 */
public final class DummyNotificator extends Notificator {

	@Override
	public void poll() {}

	@Override
	public void lock() {}

	@Override
	public void unlock() {}

}
