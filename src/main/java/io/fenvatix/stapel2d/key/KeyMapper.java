package io.fenvatix.stapel2d.key;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Turns libGDX key events into per-frame key states. Key codes are those of libGDX Input.Keys.
 */
public class KeyMapper {

	/** Auto-repeat starts after this many ms and then fires every REPEAT_INTERVAL ms. */
	private static final long REPEAT_DELAY = 400, REPEAT_INTERVAL = 50;

	private final boolean[] down = new boolean[Keys.MAX_KEYCODE + 1];

	/** Pressed since the last update. */
	private final boolean[] pressed = new boolean[down.length];

	private final boolean[] hit = new boolean[down.length];

	private final boolean[] repeatedHit = new boolean[down.length];

	private final long[] nextRepeat = new long[down.length];

	private final Queue<Character> typedChars = new ArrayDeque<>();

	private Character typedChar;

	public final InputProcessor processor = new InputAdapter() {
		@Override
		public boolean keyDown(int keycode) {
			if (keycode >= 0 && keycode < down.length) {
				down[keycode] = pressed[keycode] = true;
			}
			return true;
		}

		@Override
		public boolean keyUp(int keycode) {
			if (keycode >= 0 && keycode < down.length) {
				down[keycode] = false;
			}
			return true;
		}

		@Override
		public boolean keyTyped(char character) {
			typedChars.add(character);
			return true;
		}
	};

	/**
	 * Takes over the keys pressed since the last frame and at most one typed char.
	 */
	public void update() {
		long now = TimeUtils.millis();
		for (int k = 0; k < down.length; k++) {
			hit[k] = pressed[k];
			pressed[k] = false;
			if (hit[k]) {
				nextRepeat[k] = now + REPEAT_DELAY;
			}
			repeatedHit[k] = hit[k] || down[k] && now >= nextRepeat[k];
			if (repeatedHit[k] && !hit[k]) {
				nextRepeat[k] = now + REPEAT_INTERVAL;
			}
		}
		typedChar = typedChars.poll();
	}

	/**
	 * Forgets all keys and typed chars.
	 */
	public void flush() {
		Arrays.fill(down, false);
		Arrays.fill(pressed, false);
		Arrays.fill(hit, false);
		Arrays.fill(repeatedHit, false);
		typedChars.clear();
		typedChar = null;
	}

	/**
	 * @return whether the key is held
	 */
	public boolean keyDown(int keycode) {
		return down[keycode];
	}

	/**
	 * @return whether the key was pressed for this frame
	 */
	public boolean keyHit(int keycode) {
		return hit[keycode];
	}

	/**
	 * @return whether the key was pressed for this frame or repeats while held
	 */
	public boolean keyRepeatedHit(int keycode) {
		return repeatedHit[keycode];
	}

	public boolean hasTypedChar() {
		return typedChar != null;
	}

	public char getTypedChar() {
		return typedChar;
	}

	/**
	 * @return the number of keys held right now
	 */
	public int getActualActiveKeys() {
		int count = 0;
		for (boolean d : down) {
			if (d) {
				count++;
			}
		}
		return count;
	}
}
