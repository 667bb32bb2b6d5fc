/*
 * Drives tools that need two clicks: the first click stores a start tile and switches to the
 * second mode, the second picks an end tile, optionally snaps it to a line, then builds or cancels
 * over the rectangle and goes back to the first mode. mode, selectedX and selectedY carry state
 * between the clicks. Subclasses supply build and the single-tile check and usually refine the
 * rectangle check.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;

public abstract class TwoModesTool extends BuildTool {
	public static final int MODE_SELECT_FIRST = 0, MODE_SELECT_SECOND = 1;

	protected int mode;
	protected int selectedX, selectedY;

	protected boolean hasToBeLine;
	protected int lineWidth = 1;

	protected boolean notBuildableBecauseOfPrice;

	public TwoModesTool() {
		super();
		mode = MODE_SELECT_FIRST;
	}

	public int getMode() {
		return mode;
	}

	protected void setHasToBeLine(boolean hasToBeLine) {
		this.hasToBeLine = hasToBeLine;
	}

	protected void setLineWidth(int width) {
		this.lineWidth = width;
	}

	/**
	 * Turns the two corners into a top-left corner plus size: selected (5,2) and target (3,4) give
	 * (3,2) with width 3 and height 3.
	 */
	protected void playSound(int soundID, int targetX, int targetY) {
		int minX = Math.min(selectedX, targetX);
		int minY = Math.min(selectedY, targetY);
		int maxX = Math.max(selectedX, targetX);
		int maxY = Math.max(selectedY, targetY);
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		playSound(soundID, minX, minY, width, height);
	}

	protected void drawOverlay(Drawer drawer, Tile tile, int x, int y, int frame, int length) {
		Engine engine = drawer.engine;

		engine.setColor(((x + y) % 2 == 0) ? Colors.WHITE : Colors.LIGHT_GRAY);
		drawTileOverlayFrame(drawer, tile, frame);

		if (Settings.showRoadLength && length > 0) {
			if (length > 0 && length < 100) {
				if ((x + y) % 2 == 0)
					engine.setColor(0, 170, 0);
				else
					engine.setColor(0, 160, 0);
				// Shows length + 1, the tile count, only for lengths 1 to 99.
				engine.drawText(Resources.skin.fontSmall, Integer.toString(length + 1), drawer.x
						+ (16 + drawer.getShiftX()) * engine.getScaleX(), drawer.y
						+ (drawer.getShiftY() - drawer.terrainHeight * 12) * engine.getScaleY(), 0, 0, .5f, .5f);
			}
		}

		engine.setColor(Colors.WHITE);
	}

	@Override
	public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
		switch (mode) {
		case MODE_SELECT_FIRST:
			// notBuildableBecauseOfPrice lets the first click through even when the tile check
			// fails.
			if (isValid(x, y) || notBuildableBecauseOfPrice) {
				mode = MODE_SELECT_SECOND;
				selectedX = x;
				selectedY = y;
			}
			break;
		case MODE_SELECT_SECOND:
			// If this tool has to be a line and the user selected no line we create one
			if (hasToBeLine) {
				int dx = x - selectedX;
				int dy = y - selectedY;
				int adx = Math.abs(dx);
				int ady = Math.abs(dy);
				
				// If a long line with an offset of one in cross direction is selected then snap it to a straight line
				if (lineWidth == 1) {
					// Example: selected (0,0), click (5,1): dx 5, dy 1, sum 6 > 2 and the smaller
					// offset is 1, so dy becomes 0 and the end is (5,0); a click at (1,1) has sum
					// 2 and is left as is.
					if (dx != 0 && dy != 0 && Math.abs(dx) + Math.abs(dy) > 2 && Math.min(Math.abs(dx), Math.abs(dy)) == 1) {
						if (Math.abs(dx) == 1)
							dx = 0;
						if (Math.abs(dy) == 1)
							dy = 0;

						x = selectedX + dx;
						y = selectedY + dy;
					}
				} else {
					// If a certain line width is selected then account for biased cursor location
					if (Math.max(adx, ady) + 1 > lineWidth) {
						if (adx > ady) {
							if (Math.abs(lineWidth - 1 - dy) == 1)
								dy = lineWidth - 1;
							else if (Math.abs(1 - lineWidth - dy) == 1)
								dy = 1 - lineWidth;
						} else if (ady > adx) {
							if (Math.abs(lineWidth - 1 - dx) == 1)
								dx = lineWidth - 1;
							else if (Math.abs(1 - lineWidth - dx) == 1)
								dx = 1 - lineWidth;
						}

						x = selectedX + dx;
						y = selectedY + dy;
					}
				}
			}

			// isValid runs first and may reset or set notBuildableBecauseOfPrice, so the flag read
			// here is the fresh one.
			if (isValid(selectedX, selectedY, x, y) || notBuildableBecauseOfPrice)
				build(selectedX, selectedY, x, y);
			else
				cancel(selectedX, selectedY, x, y);

			mode = MODE_SELECT_FIRST;
			break;
		}
	}

	/**
	 * Empty hook called when a second click is rejected.
	 */
	protected void cancel(int sx, int sy, int tx, int ty) {

	}

	protected abstract void build(int sx, int sy, int tx, int ty);

	protected abstract boolean isValid(int x, int y);

	protected boolean isValid(int sx, int sy, int tx, int ty) {
		// Cleared on every rectangle check. With hasToBeLine, the shorter side must equal
		// lineWidth: lineWidth 1 and (0,0) to (5,0) give 0 + 1 = 1, which passes.
		notBuildableBecauseOfPrice = false;
		return !hasToBeLine || Math.min(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 == lineWidth;
	}

}
