/*
 * Callback that is handed one Notification through onNotification.
 */
package info.zenromex.theotown.map.components;

public interface NotificationListener{

	public void onNotification(Notification notification);
}
