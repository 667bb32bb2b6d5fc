/*
 * Delivers tutorial notifications one at a time. notificate closes the previously delivered one
 * and queues the new one with its GUI. update or unlock then hands the queued one to listeners
 * unless the notificator is locked. poll is empty.
 */
package info.zenromex.theotown.tutorial;

import info.zenromex.theotown.map.components.Notificator;

import io.fenvatix.stapel2d.gui.Gadget;

public class TutorialNotificator extends Notificator {
	
	private TutorialNotification lastNotification;
	private TutorialNotification notification;
	private Gadget gui;
	private boolean locked;
	
	public void notificate(TutorialNotification notification, Gadget gui) {
		if (lastNotification != null) {
			lastNotification.close();
			lastNotification = null;
		}
		this.notification = notification;
		this.lastNotification = notification;
		this.gui = gui;
	}
	
	/**
	 * The queue is cleared after informing listeners, so each notification is delivered once.
	 * lastNotification keeps the reference that the next notificate closes.
	 */
	private void updateNotification() {
		if (!locked && notification != null) {
			notification.setGui(gui);
			informListeners(notification);
			notification = null;
		}
	}
	
	@Override
	public void update() {
		super.update();
		if (notification != null)
			notification.setGui(gui);
		updateNotification();
	}
	
	@Override
	public void poll() {
		
	}
	
	@Override
	public void lock() {
		locked = true;
	}
	
	@Override
	public void unlock() {
		locked = false;
		updateNotification();
	}

}
