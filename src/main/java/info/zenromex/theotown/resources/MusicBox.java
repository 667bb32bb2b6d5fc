package info.zenromex.theotown.resources;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Background music: one playlist per type, played in random order while Settings.music is on.
 * Tracks whose file does not exist (yet) are skipped when the next track is chosen.
 */
public class MusicBox {

	public static final int TYPE_GAME = 0;
	public static final int TYPE_ACTION = 1;

	private static final float VOLUME = 0.5f;

	private static MusicBox instance;

	private final List<List<FileHandle>> playlists = new ArrayList<List<FileHandle>>();
	/**
	 * -1 until the first selectType, which then starts the music.
	 */
	private int type = -1;
	private FileHandle tape;
	private Music music;
	private boolean paused;

	private final Music.OnCompletionListener next = new Music.OnCompletionListener() {
		@Override
		public void onCompletion(Music finished) {
			changeMusic();
		}
	};

	private MusicBox() {
		playlists.add(new ArrayList<FileHandle>());
		playlists.add(new ArrayList<FileHandle>());
	}

	public static synchronized MusicBox getInstance() {
		if (instance == null)
			instance = new MusicBox();
		return instance;
	}

	/**
	 * Pauses the music with the application and frees it when the application ends.
	 */
	public void init(Application app) {
		app.addLifecycleListener(new LifecycleListener() {
			@Override
			public void pause() {
				synchronized (MusicBox.this) {
					paused = true;
					if (music != null)
						music.pause();
				}
			}

			@Override
			public void resume() {
				synchronized (MusicBox.this) {
					paused = false;
					if (music != null && Settings.music)
						music.play();
					else
						update();
				}
			}

			@Override
			public void dispose() {
				synchronized (MusicBox.this) {
					stop();
				}
			}
		});
	}

	public synchronized void addMusic(int type, FileHandle file) {
		playlists.get(type).add(file);
	}

	public synchronized void clear(int type) {
		playlists.get(type).clear();
	}

	/**
	 * Called every frame; a new type switches to its playlist.
	 */
	public synchronized void selectType(int type) {
		if (type != this.type) {
			this.type = type;
			changeMusic();
		}
	}

	/**
	 * Applies Settings.music.
	 */
	public synchronized void update() {
		if (!Settings.music)
			stop();
		else if (music == null)
			changeMusic();
	}

	/**
	 * Plays another track of the current type, if there is one; the same track only if it is the
	 * only one.
	 */
	public synchronized void changeMusic() {
		FileHandle last = tape;
		stop();
		if (!Settings.music || paused || type < 0)
			return;
		List<FileHandle> candidates = new ArrayList<FileHandle>();
		for (FileHandle file : playlists.get(type)) {
			if (!file.equals(last) && file.exists())
				candidates.add(file);
		}
		if (candidates.isEmpty() && last != null && playlists.get(type).contains(last))
			candidates.add(last);
		Collections.shuffle(candidates);
		for (FileHandle file : candidates) {
			try {
				music = Gdx.audio.newMusic(file);
			} catch (GdxRuntimeException e) {
				Gdx.app.error("MusicBox", "Cannot play " + file, e);
				continue;
			}
			tape = file;
			music.setVolume(VOLUME);
			music.setOnCompletionListener(next);
			music.play();
			return;
		}
	}

	public synchronized String getCurrentTapeName() {
		return tape != null ? tape.nameWithoutExtension() : "";
	}

	private void stop() {
		if (music != null) {
			music.dispose();
			music = null;
		}
		tape = null;
	}
}
