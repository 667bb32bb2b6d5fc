/*
 * Notification service with subscription, tags, and scheduled notifications added and removed by
 * nick.
 */
package info.zenromex.theotown.crossplatform;

public interface Notifications {

	public boolean isAvailable();

	void setSubscription(boolean f);
	
	void sendTag(String key, String value);
	
	void add(String nick, String title, String message, long firstTime, long interval, int count);
	
	boolean remove(String nick);
	
}
