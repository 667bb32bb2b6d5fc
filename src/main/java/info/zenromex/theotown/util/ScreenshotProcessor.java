/*
 * Runs onTakePhoto once after each take(); run clears the flag first, so later runs do nothing.
 */
package info.zenromex.theotown.util;

public abstract class ScreenshotProcessor implements Runnable {
	protected boolean takePhoto = false;

	@Override
	public void run() {
		if (takePhoto) {
			takePhoto = false;
			onTakePhoto();
		}
	}
	
	public abstract void onTakePhoto();
	public void take() {
		takePhoto = true;
	}
}
