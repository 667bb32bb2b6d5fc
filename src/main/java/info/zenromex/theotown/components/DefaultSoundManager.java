/*
 * Plays one-shot and looping sounds for the city. A one-shot plays directly on the caller's
 * source, and only while the manager is active. Loops are grouped by sound id into a compound
 * source. One main stream plays the real sound, and the member sources' stream volumes are merged
 * into its volume. Each update restarts missing or invalid main streams, updates the valid groups
 * and discards groups with no valid member. Pause and resume switch the active flag and every
 * group's main stream. Public entry points synchronize on the manager.
 */
package info.zenromex.theotown.components;

import com.badlogic.gdx.utils.IntMap;

import info.zenromex.theotown.map.components.SoundManager;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the sound manager.
 */
public final class DefaultSoundManager extends SoundManager {

	/** sound sources currently playing */
	private List<CompoundSoundSource> soundSources;
	/**
	 * Indexes the same compound sources as soundSources by sound id, so each looping sound has at
	 * most one group.
	 */
	private IntMap<CompoundSoundSource> idToSoundSource;

	private boolean active;

	public DefaultSoundManager() {
		this.soundSources = new ArrayList<CompoundSoundSource>();
		this.idToSoundSource = new IntMap<CompoundSoundSource>();
		this.active = false;
	}

	/**
	 * No state is persisted, so every saved field is skipped.
	 */
	public DefaultSoundManager(JsonReader src) throws IOException {
		this();

		while (src.hasNext()) {
			src.skipValue();
		}
	}

	public void save(JsonWriter dest) throws IOException {
		// Nothing to save
	}

	@Override
	public synchronized void update() {
		super.update();

		for (int i = 0; i < soundSources.size(); i++) {
			CompoundSoundSource soundSource = soundSources.get(i);

			// This restart happens whether or not the manager is active.
			if (soundSource.mainSource.stream == null || !soundSource.mainSource.stream.isValid()) {
				// Restart the stream if it is missing or invalid
				soundSource.resume();
			}

			if (soundSource.isValid()) {
				soundSource.update();
			} else {
				soundSource.stop();
				soundSources.remove(i);
				idToSoundSource.remove(soundSource.soundId);
				// Stepping back keeps the element that shifted into slot i from being skipped.
				i--;
			}
		}
	}

	@Override
	public synchronized void pause() {
		active = false;

		for (CompoundSoundSource src : soundSources) {
			src.pause();
		}
	}

	@Override
	public synchronized void resume() {
		active = true;

		for (CompoundSoundSource src : soundSources) {
			src.resume();
		}
	}

	public synchronized void playOnce(int soundID, SoundType type, SoundSource source) {
		if (active) {
			source.setSound(soundID, type, false);
			source.resume();
		}
	}

	/**
	 * The member source is set to sound id -1 and started at once, even while inactive. Only a new
	 * group's main stream waits for the active flag. A reused group keeps its current main stream.
	 */
	public synchronized void playLoop(int soundID, SoundType type, SoundSource source) {
		source.setSound(-1, type, true);
		source.resume();
		
		if (idToSoundSource.containsKey(soundID)) {
			// Reuse the old entry
			CompoundSoundSource compoundSoundSource = idToSoundSource.get(soundID);
			compoundSoundSource.soundSources.add(source);
		} else {
			// Create a new entry for this sound
			CompoundSoundSource compoundSoundSource = new CompoundSoundSource(soundID);
			idToSoundSource.put(soundID, compoundSoundSource);
			soundSources.add(compoundSoundSource);
			compoundSoundSource.soundSources.add(source);
			// The main source plays the actual sound
			compoundSoundSource.mainSource.setSound(soundID, type, true);
			// Try to start immediately
			if (active) {
				compoundSoundSource.resume();
			}
		}
	}

	/** A sound source for repeated 2d background loop sounds */
	private static class CompoundSoundSource {
		int soundId;
		/**
		 * The main stream starts at volume 0 until update sets it from the members.
		 */
		SoundSource mainSource = new SoundSource(0f) {

			@Override
			protected float getStartRate() {
				// The start rate is copied from the first member, with the base rate as a
				// fallback.
				if (!soundSources.isEmpty()) {
					return soundSources.get(0).getStartRate();
				} else {
					return super.getStartRate();
				}
			}

			@Override
			protected void update() {
				if (stream == null) {
					// The sound is not initialized
					return;
				}

				// Remove invalid sources and update the valid ones
				for (int i = 0; i < soundSources.size(); i++) {
					SoundSource source = soundSources.get(i);
					// Members with no stream are dropped along with invalid ones, and any stream
					// they still hold is stopped.
					if (!source.isValid() || source.stream == null) {
						if (source.stream != null) {
							source.stream.stop();
						}
						soundSources.remove(i);
						i--;
					} else {
						source.update();
					}
				}

				// Update
				if (!soundSources.isEmpty()) {
					float left = 1f;
					float right = 1f;
					for (int i = 0; i < soundSources.size(); i++) {
						SoundSource source = soundSources.get(i);
						if (source.stream != null) {
							left *= 1f - source.stream.getVolumeLeft();
							right *= 1f - source.stream.getVolumeRight();
						}
					}
					// Volumes combine as one minus the product of the silences. Members at 0.5 and
					// 0.5 give 0.75, and a lone member at 0.2 gives 0.2.
					left = 1f - left;
					right = 1f - right;

					stream.setVolume(left, right);
				} else {
					// No sources left
					stream.stop();
				}
			}

			@Override
			protected boolean isValid() {
				// Valid as long as one of the sources is valid
				for (int i = 0; i < soundSources.size(); i++) {
					if (soundSources.get(i).isValid()) {
						return true;
					}
				}
				return false;
			}
		};
		List<SoundSource> soundSources = new ArrayList<SoundSource>();

		CompoundSoundSource(int soundId) {
			this.soundId = soundId;
		}

		void pause() {
			mainSource.pause();
		}

		void resume() {
			mainSource.resume();
			// The volume is applied right after the stream restarts, rather than on the next tick.
			update();
		}

		boolean isValid() {
			return mainSource.isValid();
		}

		void update() {
			mainSource.update();
		}

		/**
		 * Dropping the members makes the group invalid, so it will not be revived.
		 */
		void stop() {
			mainSource.pause();
			soundSources.clear();
		}
	}

	/** A sound source for one stream */
	public static abstract class SoundSource {
		protected SoundPlayer.SoundStream stream;
		protected int soundID;
		protected SoundType type;
		protected boolean loop;
		protected float initialVolume;

		public SoundSource(float initialVolume) {
			this.initialVolume = initialVolume;
		}

		/**
		 * The outer manager can call this even though it is private, because the class is nested.
		 */
		private void setSound(int soundID, SoundType type, boolean loop) {
			this.soundID = soundID;
			this.type = type;
			this.loop = loop;
		}

		protected float getStartRate() {
			return 1f;
		}

		protected abstract void update();

		protected void pause() {
			if (stream != null) {
				stream.stop();
			}
		}

		/**
		 * Any earlier stream is stopped before it is replaced, so a source holds at most one
		 * stream. The new one starts at initialVolume on both channels.
		 */
		protected void resume() {
			if (stream != null) {
				stream.stop();
			}
			stream = SoundPlayer.getInstance().play(soundID, type, initialVolume, initialVolume, loop, getStartRate());
			update();
		}

		protected abstract boolean isValid();
	}
}
