/*
 * Loads sounds through libGDX and plays them by integer id. Left and right volumes are turned into
 * one volume and a pan value, scaled by the volume of the sound's type. Index 0 is reserved with
 * null entries, so real ids start at 1 and playing 0 gives a stream that does nothing. Each play
 * returns a SoundStream handle that can later change volume or pitch, or stop that one playback.
 * init must run before getInstance returns non-null; it also registers a lifecycle listener that
 * forwards pause and resume.
 */
package info.zenromex.theotown.resources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;

public class SoundPlayer {
	
	private static SoundPlayer instance;
	
	private List<FileHandle> soundPathList;
	private List<Sound> loadedSounds;
	
	private SoundPlayer() {
		soundPathList = new ArrayList<FileHandle>();
		loadedSounds = new ArrayList<Sound>();
		
		soundPathList.add(null);
		loadedSounds.add(null);
	}
	
	/**
	 * A null placeholder is added first, so both lists grow together and the returned index is the
	 * position of both the file and its sound.
	 */
	public synchronized int loadSound(FileHandle file) {
		soundPathList.add(file);
		loadedSounds.add(null);
		int index = soundPathList.size() - 1;
		loadedSounds.set(index, Gdx.audio.newSound(file));
		return index;
	}
	
	public synchronized SoundStream play(int soundID, SoundType type) {
		return play(soundID, type, 1f, 1f, false, 1f);
	}
	
	public synchronized SoundStream play(int soundID, SoundType type, float volL, float volR, boolean loop, float rate) {
		float volume = type.getVolume();
		long stream = -1;
		if (soundID >= 0 && soundID < loadedSounds.size()) {
			Sound sound = loadedSounds.get(soundID);
			if (sound != null) {
				float vol = Math.max(volL, volR) * volume;
				// The louder side sets the volume, and pan comes from the ratio of the quieter
				// side to the louder one. Example: volL 1 and volR 0.5 give pan 0.5 - 1 = -0.5,
				// leaning left. Equal or silent sides are then forced to 0, 1 or -1, which also
				// replaces the NaN that 0/0 gives when both are 0.
				float pan = volL > volR ? volR / volL - 1 : 1 - volL / volR;
				pan = Math.min(Math.max(pan, -1), 1);
				
				if (volL == volR)
					pan = 0;
				if (volL == 0)
					pan = 1;
				if (volR == 0)
					pan = -1;
				
				if (loop)
					stream = sound.loop(vol, rate, pan);
				else
					stream = sound.play(vol, rate, pan);
			}
			// An id that is in range but has no sound loaded, such as 0, gives a stream with id -1
			// and a null sound.
			return new SoundStream(stream, type, sound);
		}
		// Out-of-range ids give an inert stream with id -1 and no sound.
		return new SoundStream(stream, type, null);
	}
	
	public synchronized void onPause() {
		
	}
	
	public synchronized void onResume() {
		
	}
	
	public static void init() {
		if (instance == null)
			instance = new SoundPlayer();
		
		Gdx.app.addLifecycleListener(new LifecycleListener() {
			
			@Override
			public void resume() {
				instance.onResume();
			}
			
			@Override
			public void pause() {
				instance.onPause();
			}
			
			@Override
			public void dispose() {
				
			}
		});
	}
	
	public static SoundPlayer getInstance() {
		return instance;
	}
	
	/**
	 * Handle for one playback. id is the libGDX instance id: -1 when nothing played, and 0 after
	 * stop.
	 */
	public class SoundStream {
		
		private long id;
		private SoundType type;
		private float volumeLeft;
		private float volumeRight;
		private float rate;
		
		private Sound sound;

		public SoundStream(long id, SoundType type, Sound sound) {
			super();
			this.id = id;
			this.type = type;
			
			this.sound = sound;
		}
		
		/**
		 * Only positive ids count, so both a failed play (-1) and a stopped stream (0) report
		 * invalid.
		 */
		public boolean isValid() {
			return id > 0;
		}
		
		public void setVolume(float left, float right) {
			float volume = type.getVolume();
			// Uses the same pan rule as play. The stored left and right values are updated even
			// when there is no sound to apply them to.
			if (id >= 0 && sound != null) {
				float vol = Math.max(left, right) * volume;
				float pan = left > right ? right / left - 1 : 1 - left / right;
				pan = Math.min(Math.max(pan, -1), 1);
				
				if (left == right)
					pan = 0;
				if (left == 0)
					pan = 1;
				if (right == 0)
					pan = -1;
				
				sound.setPan(id, pan, vol);
			}
			this.volumeLeft = left;
			this.volumeRight = right;
		}
		
		public void setRate(float rate) {
			if (id >= 0 && sound != null)
				sound.setPitch(id, rate);
			this.rate = rate;
		}
		
		public void stop() {
			if (sound != null && id >= 0) {
				sound.stop(id);
				// Setting id to 0 makes isValid report false from now on.
				id = 0;
			}
		}
		
		public SoundType getType() {
			return type;
		}

		public float getVolumeLeft() {
			return volumeLeft;
		}

		public float getVolumeRight() {
			return volumeRight;
		}

		public float getRate() {
			return rate;
		}

	}

}
