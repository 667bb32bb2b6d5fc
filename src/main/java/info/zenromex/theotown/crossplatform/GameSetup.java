/*
 * Platform hook that applies the game's default settings.
 */
package info.zenromex.theotown.crossplatform;

public interface GameSetup {

	public void applyDefaultSettings();
}
