package info.zenromex.theotown.desktop;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.crossplatform.RuntimeFeatures;
import info.zenromex.theotown.ui.SuccessOverlay;

import java.io.File;

/**
 * Desktop platform features: a window that can go fullscreen, no orientation, insets or native
 * text editor (ui/TextField then reads the keyboard itself).
 */
public class DesktopRuntimeFeatures implements RuntimeFeatures {

	/**
	 * Set by restartApp; the launcher starts the game again once the window has closed.
	 */
	boolean restart;

	/**
	 * Without orientation support, applyOrientation does nothing.
	 */
	@Override
	public boolean supportsOrientation() {
		return false;
	}

	@Override
	public void applyOrientation(int orientation) {
	}

	@Override
	public float[] getInsetsTRBL() {
		// Top, right, bottom, left, all 0. A new array on every call, so callers may change it.
		return new float[4];
	}

	@Override
	public float getCornerRadius() {
		return 0;
	}

	/**
	 * A desktop has no metered mobile data, so its own connection counts as the unmetered one.
	 */
	@Override
	public boolean isWifiConnected() {
		return true;
	}

	@Override
	public void informAboutNewImage(File file) {
	}

	@Override
	public void showImage(File file) {
		// Opens the file with the system's default handler.
		Gdx.net.openURI(file.toURI().toString());
	}

	@Override
	public void restartApp() {
		// Set before the exit, so the launcher sees the request once the window has closed.
		// closeApp leaves it false, which ends with exit code 0.
		restart = true;
		Gdx.app.exit();
	}

	/**
	 * Callable from any thread: logs the message and hands it to the render thread's overlay.
	 */
	@Override
	public void showToast(final String message) {
		Gdx.app.log("Toast", message);
		// The overlay is changed only on the render thread.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				SuccessOverlay.getInstance().addToast(message);
			}
		});
	}

	@Override
	public void closeApp() {
		Gdx.app.exit();
	}

	@Override
	public TextEditor createTextEditor(String initialText, int x, int y, int w, int h) {
		return null;
	}

	@Override
	public boolean supportsFullscreen() {
		return true;
	}

	@Override
	public void setFullscreen(boolean f) {
		if (f) {
			// Fullscreen uses the monitor's current display mode. Leaving it returns to 1280 x
			// 720, not to the earlier window size.
			Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
		} else {
			Gdx.graphics.setWindowedMode(DesktopLauncher.WIDTH, DesktopLauncher.HEIGHT);
		}
	}

	@Override
	public boolean isFullscreen() {
		return Gdx.graphics.isFullscreen();
	}
}
