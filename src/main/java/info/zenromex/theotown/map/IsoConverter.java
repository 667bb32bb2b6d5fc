/*
 * Converts between screen pixels and tile coordinates on an isometric grid where each tile spans
 * 32 by 16 pixels, centred on the view and adjusted by a shift and a per-axis scale. absToIso and
 * isoToAbs are inverses: with scale 1, no shift and an 800x600 view, tile (2,1) maps to pixel
 * (448,308), and back gives 1.5+0.5=2 and 1.5-0.5=1. setView must be called before any conversion,
 * because every formula reads the view size.
 */
package info.zenromex.theotown.map;

import io.fenvatix.stapel2d.util.ScreenRect;

/**
 * A converter class to translate between the screen coordinate and the iso
 * coordinate system
 * 
 */
public class IsoConverter {

	/**
	 * Shifts are in unscaled pixels and are applied before scaling on the way to the screen.
	 */
	private float absShiftX = 0, absShiftY;
	private float absScaleX, absScaleY;
	private ScreenRect view;

	public IsoConverter() {
		absShiftX = 0;
		absScaleX = 1.0f;
		absScaleY = 1.0f;
	}

	public ScreenRect getView() {
		return view;
	}

	public void setView(ScreenRect view) {
		this.view = view;
	}

	/**
	 * Sums the x and y pixel offsets from the view centre, then casts the sum to int.
	 */
	public int absToIsoX(int x, int y) {
		return (int) (((x - view.getWidth() / 2) / absScaleX - absShiftX)
				/ 32.0f + ((y - view.getHeight() / 2) / absScaleY - absShiftY)
				/ 16.0f);
	}

	public int absToIsoY(int x, int y) {
		return (int) (((x - view.getWidth() / 2) / absScaleX - absShiftX)
				/ 32.0f - ((y - view.getHeight() / 2) / absScaleY - absShiftY)
				/ 16.0f);
	}

	/**
	 * Floors the scaled tile offset and the scaled shift separately before rounding, so results
	 * stay on whole pixels.
	 */
	public int isoToAbsX(int x, int y) {
		return Math
				.round((float) (Math.floor(absScaleX * (32 * (x + y) / 2))
						+ Math.floor(absScaleX * absShiftX) + view.getWidth() / 2));
	}

	public int isoToAbsY(int x, int y) {
		return Math.round((float) (Math.floor(absScaleY * (16 * (x - y) / 2))
				+ Math.floor(absScaleY * absShiftY) + view.getHeight() / 2));
	}

	public float absToIsoX(float x, float y) {
		return ((x - view.getWidth() / 2) / absScaleX - absShiftX) / 32.0f
				+ ((y - view.getHeight() / 2) / absScaleY - absShiftY) / 16.0f;
	}

	public float absToIsoY(float x, float y) {
		return ((x - view.getWidth() / 2) / absScaleX - absShiftX) / 32.0f
				- ((y - view.getHeight() / 2) / absScaleY - absShiftY) / 16.0f;
	}

	public float isoToAbsX(float x, float y) {
		return absScaleX * (32.0f * (x + y) / 2.0f + absShiftX) + view.getWidth() / 2;
	}

	public float isoToAbsY(float x, float y) {
		return absScaleY * (16.0f * (x - y) / 2.0f + absShiftY) + view.getHeight() / 2;
	}

	public float getAbsShiftX() {
		return absShiftX;
	}

	public float getAbsShiftY() {
		return absShiftY;
	}

	public void setAbsShift(float absShiftX, float absShiftY) {
		this.absShiftX = absShiftX;
		this.absShiftY = absShiftY;
	}

	public float getAbsScaleX() {
		return absScaleX;
	}

	public float getAbsScaleY() {
		return absScaleY;
	}

	public void setAbsScale(float absScaleX, float absScaleY) {
		this.absScaleX = absScaleX;
		this.absScaleY = absScaleY;
	}

}
