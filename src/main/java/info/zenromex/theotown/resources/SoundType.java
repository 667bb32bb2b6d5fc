/*
 * Categories of sound, each giving its playback volume factor: 0.5 for UI and weather, 0.25 for
 * game sounds, or 0 when the matching setting is switched off.
 */
package info.zenromex.theotown.resources;

public enum SoundType {

	UI {

		@Override
		public float getVolume() {
			return Settings.soundUI ? 0.5f : 0.0f;
		}
	},
	GAME {

		@Override
		public float getVolume() {
			return Settings.soundGame ? 0.25f : 0.0f;
		}
	},
	WEATHER {

		@Override
		public float getVolume() {
			return Settings.soundWeather ? 0.5f : 0.0f;
		}
	};
	
	private static final float VOLUME = 0.5f;
	
	public abstract float getVolume();
}
