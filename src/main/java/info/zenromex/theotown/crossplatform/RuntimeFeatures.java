/*
 * Platform features used by shared code: screen orientation, screen insets and corner radius,
 * Wi-Fi state, image files, toasts, restart and close, native text editors, and fullscreen.
 */
package info.zenromex.theotown.crossplatform;

import java.io.File;

public interface RuntimeFeatures {

	/**
	 * Values accepted by applyOrientation.
	 */
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_AUTO = 2;
	
	/**
	 * Native text field returned by createTextEditor, placed with setShape in integer coordinates
	 * and released with dispose.
	 */
	public interface TextEditor {
		
		public void setText(String text);
		
		public String getText();
		
		public void setShape(int x, int y, int w, int h);
		
		public void setVisible(boolean f);
		
		public void dispose();
	}
	
	boolean supportsOrientation();
	
	void applyOrientation(int orientation);
	
	float[] getInsetsTRBL();
	
	float getCornerRadius();
	
	boolean isWifiConnected();
	
	void informAboutNewImage(File file);
	
	void showImage(File file);
	
	void restartApp();
	
	void showToast(String message);
	
	void closeApp();
	
	TextEditor createTextEditor(String initialText, int x, int y, int w, int h);
	
	boolean supportsFullscreen();
	
	void setFullscreen(boolean f);
	
	boolean isFullscreen();
}
