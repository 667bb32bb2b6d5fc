// Stands in for local reminders and push notifications (crossplatform Notifications).
package info.zenromex.theotown.desktop.stub;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.Notifications;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records the push subscription, tags and scheduled reminders; nothing is ever delivered.
 */
public class RecordingNotifications implements Notifications {

	private final Map<String, String> tags = new HashMap<>();
	private final Map<String, String> reminders = new LinkedHashMap<>();
	private boolean subscribed;

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void setSubscription(boolean f) {
		subscribed = f;
	}

	@Override
	public void sendTag(String key, String value) {
		tags.put(key, value);
	}

	@Override
	public void add(String nick, String title, String message, long firstTime, long interval, int count) {
		reminders.put(nick, title + ": " + message);
		Gdx.app.log("Notifications", "reminder " + nick + " at " + firstTime + ", " + count + " x every " + interval
			+ " ms: " + title);
	}

	@Override
	public boolean remove(String nick) {
		return reminders.remove(nick) != null;
	}
}
