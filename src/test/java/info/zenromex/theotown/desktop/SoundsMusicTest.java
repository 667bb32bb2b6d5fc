package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.audio.OpenALLwjgl3Audio;

import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Settings;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound effects and music, read by the desktop's own audio (OpenAL on the silent device that
 * ALSOFT_DRIVERS=null in surefire's environment gives).
 */
public class SoundsMusicTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * Loading's sound and music tasks read every file they name, and the music box then plays one
	 * of the game tracks, and in a disaster the action track.
	 */
	@Test
	public void loadingReadsSoundsAndMusicBoxPlaysTrack() throws Exception {
		// The old audio is kept so the finally block can restore it for the tests that run later
		// in the same JVM.
		Audio headless = Gdx.audio;
		OpenALLwjgl3Audio audio = new OpenALLwjgl3Audio();
		// OpenAL audio is set before the loading tasks, so they read the files through it.
		Gdx.audio = audio;
		try {
			HeadlessGame.runLoadingTasks("loadSounds", "loadMusic");
			// Music is switched on before a type is selected.
			Settings.music = true;
			MusicBox box = MusicBox.getInstance();
			box.selectType(MusicBox.TYPE_GAME);
			assertTrue(box.getCurrentTapeName(),
				Arrays.asList("music_joy", "music_lapse", "music_natsukusanokaori").contains(box.getCurrentTapeName()));
			box.selectType(MusicBox.TYPE_ACTION);
			assertEquals("music_fightorflee", box.getCurrentTapeName());
		} finally {
			Gdx.audio = headless;
			// The OpenAL audio is disposed only after Gdx.audio no longer points to it.
			audio.dispose();
		}
	}
}
