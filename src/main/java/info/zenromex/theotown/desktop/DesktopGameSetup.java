package info.zenromex.theotown.desktop;

import info.zenromex.theotown.crossplatform.GameSetup;
import info.zenromex.theotown.resources.Settings;

/**
 * Desktop defaults applied at the end of every settings reset.
 */
public class DesktopGameSetup implements GameSetup {

	/**
	 * Runs after the shared defaults, so this value replaces theirs.
	 */
	@Override
	public void applyDefaultSettings() {
		// a desktop has no push service to subscribe to
		Settings.pushNotifications = false;
	}
}
