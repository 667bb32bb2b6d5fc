package info.zenromex.theotown.map.components;

import java.util.ArrayList;
import java.util.List;

/**
 * City component that decides which notification to show and hands it to its listeners.
 */
public abstract class Notificator extends CityComponent {

	private List<NotificationListener> listeners = new ArrayList<NotificationListener>();

	@Override
	public int getType() {
		return ComponentType.NOTIFICATOR;
	}

	/**
	 * Checks whether a pending notification should be shown now.
	 */
	public abstract void poll();

	/**
	 * Holds notifications back until unlock is called.
	 */
	public abstract void lock();

	public abstract void unlock();

	public void addListener(NotificationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NotificationListener listener) {
		listeners.remove(listener);
	}

	protected void informListeners(Notification notification) {
		for (NotificationListener listener : listeners)
			listener.onNotification(notification);
	}
}
