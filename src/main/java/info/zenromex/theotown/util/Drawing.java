/*
 * Static helpers that draw on an Engine: outlined text, cross-faded frames, a bobbing arrow beside
 * a gadget, rings and discs, thick lines, rotating halos, draft animation spots and tiled
 * backgrounds. Filled shapes are built from textured triangles that sample the FRAME_RECT region
 * of the world texture, whose UV coordinates are fetched once into a shared static array. Many
 * helpers change the engine's color, transparency, scale or blending while drawing and set them
 * again afterwards, sometimes to fixed defaults rather than the earlier values. Arrow, pulse and
 * halo motion follow the system clock.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Gadget;

import java.util.List;

/**
 * A class with various drawing methods.
 */
public final class Drawing {
	
	/**
	 * The side of the target the arrow sits on: its tip touches the middle of that edge and its
	 * body extends away from it.
	 */
	public static final int PLACEMENT_TOP = 0, PLACEMENT_RIGHT = 1, PLACEMENT_BOTTOM = 2, PLACEMENT_LEFT = 3;

	/**
	 * UV rectangle of Resources.FRAME_RECT, filled on the first drawTriangle or drawLine call.
	 * Indices 0 and 1 form one corner, and indices 2 and 3 the opposite corner.
	 */
	private static float[] coords;
	
	private Drawing() {}

	public static void drawOutlinedText(String text, float x, float y, Image font, Color outlineColor, Engine engine, float alignX, float alignY) {
		// Align factors are fractions of the scaled text size: 0 leaves the position as given, 0.5
		// centers the text on it, and 1 puts the text's far edge there.
		float tw = font.getWidth(text) * engine.getScaleX();
		float th = font.getHeight(text) * engine.getScaleY();
		drawOutlinedText(text, x - alignX * tw, y - alignY * th, font, outlineColor, engine);
	}

	
	public static void drawOutlinedText(String text, float x, float y, Image font, Color outlineColor, Engine engine) {
		// The outline pass runs at transparency 60 in the outline color. The text color is saved
		// and restored, while transparency ends at 255.
		int r = engine.getRed(), g = engine.getGreen(), b = engine.getBlue();
		engine.setTransparency(60);
		engine.setColor(outlineColor);

		// Eight one-pixel offsets around the text form the outline, and the last call draws the
		// text itself on top.
		engine.drawText(font, text, x + 1, y);
		engine.drawText(font, text, x - 1, y);
		engine.drawText(font, text, x, y + 1);
		engine.drawText(font, text, x, y - 1);
		engine.drawText(font, text, x + 1, y - 1);
		engine.drawText(font, text, x - 1, y - 1);
		engine.drawText(font, text, x + 1, y + 1);
		engine.drawText(font, text, x - 1, y + 1);

		engine.setTransparency(255);
		engine.setColor(r, g, b);
		engine.drawText(font, text, x, y);
	}
	
	/**
	 * Cross-fades two frames: p = 0 shows only frame2, and p = 1 shows only frame1. At p = 0.5
	 * smoothSingle gives 0.5 and both frames get 75 percent of the current transparency, so the
	 * overlap does not dip.
	 */
	public static void draw(Image img, float x, float y, int frame1, int frame2, float p, Engine engine) {
		float light = smoothSingle(p);
		int originalTrans = engine.getTransparency();
		int trans1 = Math.round(originalTrans * transModulator(light));
		int trans2 = Math.round(originalTrans * transModulator(1 - light));
		engine.setTransparency(trans1);
		engine.drawImage(img, x, y, frame1);
		engine.setTransparency(trans2);
		engine.drawImage(img, x, y, frame2);
		engine.setTransparency(originalTrans);
	}

	/**
	 * Computes 1 - (1 - t)^2: 0 maps to 0, 0.5 to 0.75 and 1 to 1.
	 */
	private static float transModulator(float t) {
		return -t * t + 2 * t;
	}

	private static float smoothDouble(float p) {
		return smoothSingle(smoothSingle(p));
	}

	/**
	 * Smoothstep 3p^2 - 2p^3 keeps 0, 0.5 and 1 fixed and has zero slope at both ends.
	 */
	private static float smoothSingle(float p) {
		return -2 * p * p * p + 3 * p * p;
	}
	
	public static void drawArrow(int x, int y, Gadget gadget, int placement) {
		drawArrow(x + gadget.getX(), y + gadget.getY(), gadget.getWidth(), gadget.getHeight(), placement, gadget.getSkin().engine);
	}

	public static void drawArrow(int x, int y, int w, int h, int placement, Engine engine) {
		// Oscillates between -2 and 2 once per second and moves the tip along the arrow's
		// direction.
		float time = (float)(2 * Math.sin((Math.PI * 2) * (float)(TimeUtils.millis() % 1000) / 1000.0));
		int dx = 0;
		int dy = 0;
		switch (placement) {
			case PLACEMENT_TOP:
				dx = 0;
				dy = 1;
				break;
			case PLACEMENT_RIGHT:
				dx = -1;
				dy = 0;
				break;
			case PLACEMENT_BOTTOM:
				dx = 0;
				dy = -1;
				break;
			case PLACEMENT_LEFT:
				dx = 1;
				dy = 0;
				break;
		}
		// (ox, oy) is the direction turned by 90 degrees, spanning the arrow's width.
		int ox = dy;
		int oy = -dx;
		// (1 - dx) * w / 2 is 0, w / 2 or w for dx values of 1, 0 or -1, which puts the tip on the
		// left edge, the middle or the right edge. py works the same way vertically.
		float px = x + (1 - dx) * w / 2 + dx * time;
		float py = y + (1 - dy) * h / 2 + dy * time;
		int border = 1;
		float sq2 = (float) Math.sqrt(2);
		int size = 10;
		
		int r = engine.getRed(), g = engine.getGreen(), b = engine.getBlue();
		// A black triangle enlarged by the border, with sqrt(2) covering the diagonal sides, is
		// drawn first as the outline. The arrow in the caller's color is drawn over it.
		engine.setColor(0, 0, 0);
		drawTriangle(px + dx * border * sq2, py + dy * border * sq2,
				px - (size + border) * dx + (size + border + border * sq2) * ox, py - (size + border) * dy + (size + border + border * sq2) * oy,
				px - (size + border) * dx - (size + border + border * sq2) * ox, py - (size + border) * dy - (size + border + border * sq2) * oy,
				engine);
		engine.setColor(r, g, b);
		drawTriangle(px, py, px - size * (dx + ox), py - size * (dy + oy), px - size * (dx - ox), py - size * (dy - oy), engine);
	}

	public static void drawCircle(float x, float y, float innerRadius, float outerRadius, Engine engine) {
		drawCircle(x, y, innerRadius, outerRadius, 0, (float) (2 * Math.PI), engine);
	}

	/**
	 * Draws the ring between the two radii over the angle range as 32 segments, each a quad split
	 * into two triangles. An inner radius of 0 gives a filled pie or disc.
	 */
	public static void drawCircle(float x, float y, float innerRadius, float outerRadius, float startAngle, float endAngle, Engine engine) {
		int stepCount = 32;
		float stepAngle = (endAngle - startAngle) / (float) stepCount;
		float cos, sin, ox, oy, ix, iy;
		float lastOX = 0;
		float lastOY = 0;
		float lastIX = 0;
		float lastIY = 0;
		// Runs to stepCount inclusive, so 33 edge points bound 32 segments. The first point only
		// seeds the last values.
		for (int i = 0; i <= stepCount; i++) {
			float angle = startAngle + (float) i * stepAngle;
			cos = (float) Math.cos(angle);
			sin = (float) Math.sin(angle);
			ox = x + outerRadius * cos;
			oy = y + outerRadius * sin;
			ix = x + innerRadius * cos;
			iy = y + innerRadius * sin;
			if (i > 0) {
				drawTriangle(lastOX, lastOY, lastIX, lastIY, ox, oy, engine);
				drawTriangle(lastIX, lastIY, ox, oy, ix, iy, engine);
			}
			lastOX = ox;
			lastOY = oy;
			lastIX = ix;
			lastIY = iy;
		}
	}
	
	public static void drawTriangle(float x0, float y0, float x1, float y1, float x2, float y2, Engine engine) {
		if (coords == null) {
			coords = Resources.IMAGE_WORLD.getUVCoords(Resources.FRAME_RECT);
		}
		// The three vertices take three corners of the FRAME_RECT UV rectangle.
		engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x0, y0, x1, y1, x2, y2, coords[0], coords[1], coords[2], coords[3], coords[2], coords[1]);
	}

	/**
	 * This method draws a line with the given width.
	 */
	public static void drawLine(float x0, float y0, float x1, float y1, float width, Engine engine) {
		if (coords == null) {
			coords = Resources.IMAGE_WORLD.getUVCoords(Resources.FRAME_RECT);
		}
		float dx = (x1 - x0);
		float dy = (y1 - y0);
		// Equal endpoints give a length of 0, which makes the offsets NaN.
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Halving the unit vector makes width the full thickness. Example: a horizontal line of
		// length 10 and width 4 gets dx 0.5, so oy is -2 and the quad spans 2 on each side.
		dx /= (length * 2);
		dy /= (length * 2);

		float ox = dy * width, oy = -dx * width;

		engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x1 + ox, y1 + oy, x1 - ox, y1 - oy, x0 + ox, y0 + oy, coords[2], coords[1], coords[2], coords[3], coords[0], coords[1]);
		engine.drawTextureTriangle(Resources.TEXTURE_WORLD, x1 - ox, y1 - oy, x0 - ox, y0 - oy, x0 + ox, y0 + oy, coords[2], coords[3], coords[0], coords[3], coords[0], coords[1]);
	}
	
	public static void drawGadgetCircle(Gadget gadget, int x, int y) {
		drawGadgetCircle(gadget, x, y, gadget.getWidth() / 2);
	}

	public static void drawAnimatedGadgetCircle(Gadget gadget, int x, int y) {
		// The extra radius swings between 0 and an eighth of the gadget width over 2 seconds.
		int max = gadget.getWidth() / 8;
		int timeFactor = 2000;
		float radius = (float) (max * (.5 + .5 * Math.sin((((float) (TimeUtils.millis() % timeFactor)) / (float) timeFactor) * 2 * Math.PI)));
		drawGadgetCircle(gadget, x, y, gadget.getWidth() / 2 + radius);
	}

	/**
	 * Centers on the gadget plus x, y. Draws a fill at transparency 30, then a one-pixel rim at
	 * 80, and leaves transparency at 255.
	 */
	public static void drawGadgetCircle(Gadget gadget, int x, int y, float radius) {
		Engine engine = gadget.getSkin().engine;
		engine.setTransparency(30);
		int px = gadget.getX() + x + gadget.getWidth() / 2;
		int py = gadget.getY() + y + gadget.getHeight() / 2;
		drawCircle(px, py, 0, radius, gadget.getSkin().engine);
		engine.setTransparency(80);
		drawCircle(px, py, radius - 1, radius, gadget.getSkin().engine);
		engine.setTransparency(255);
	}
	
	public static void drawHalo(int x, int y, Engine engine) {
		drawHalo(x, y, engine, 1);
	}

	public static void drawHalo(int x, int y, Engine engine, float size) {
		float scale = 0.8f * size;
		float angle = (float) (TimeUtils.millis() % 8000) / 8000.0f * 2 * 3.1415927f;
		engine.setAdditive(255);
		engine.setScale(scale, scale);
		engine.drawImageRotated(Resources.IMAGE_WORLD, x, y, Resources.FRAME_HALO, angle);
		// The second copy is mirrored horizontally and turns the other way. Additive blending and
		// scale are then reset to 0 and 1.
		engine.setScale(-scale, scale);
		engine.drawImageRotated(Resources.IMAGE_WORLD, x, y, Resources.FRAME_HALO, -angle);
		engine.setScale(1, 1);
		engine.setAdditive(0);
	}

	public static void drawAnimations(Drawer d, List<AnimationSpot> animationSpots, int[][] frameIndices, int baseFrame, int frame, float animationFrame, int animationSpotFlags, boolean lightsOn) {
		drawAnimations(d, animationSpots, frameIndices, baseFrame, frame, animationFrame, animationSpotFlags, null, null, lightsOn);
	}

	/**
	 * Without frameIndices every spot is considered, and speeds and offsets are indexed by spot.
	 * With frameIndices, frame selects one list of spot indices, and speeds and offsets are
	 * indexed by position in that list. Spots not targeted at frame are skipped, and so are
	 * light-switching spots while lights are off.
	 */
	public static void drawAnimations(Drawer d, List<AnimationSpot> animationSpots, int[][] frameIndices, int baseFrame, int frame, float animationFrame, int animationSpotFlags, float[] speeds, int[] offsets, boolean lightsOn) {
		if (frameIndices == null) {
			for (int i = 0; i < animationSpots.size(); i++) {
				AnimationSpot spot = animationSpots.get(i);
				if (spot.isTargeted(frame) && (lightsOn || !spot.draft.lightSwitching)) {
					float speed = speeds != null ? speeds[i] : 1;
					int offset = offsets != null ? offsets[i] : 0;
					Drawing.drawAnimation(d, spot, baseFrame, animationFrame, animationSpotFlags, speed, offset);
				}
			}
		} else {
			// frame wraps over the lists, e.g. frame 5 with 4 lists uses list 1.
			int[] indices = frameIndices[frame % frameIndices.length];
			for (int i = 0; i < indices.length; i++) {
				AnimationSpot spot = animationSpots.get(indices[i]);
				if (spot.isTargeted(frame) &&  (lightsOn || !spot.draft.lightSwitching)) {
					float speed = speeds != null ? speeds[i] : 1;
					int offset = offsets != null ? offsets[i] : 0;
					Drawing.drawAnimation(d, spot, baseFrame, animationFrame, animationSpotFlags, speed, offset);
				}
			}
		}
	}

	public static void drawAnimation(Drawer d, AnimationSpot spot, int baseFrame, float animationFrame, int animationSpotFlags) {
		drawAnimation(d, spot, baseFrame, animationFrame, animationSpotFlags, 1, 0);
	}

	public static void drawAnimation(Drawer d, AnimationSpot spot, int baseFrame, float animationFrame, int animationSpotFlags, float speed, int offset) {
		// Spots with flags 0 are always eligible; others need a bit in common with
		// animationSpotFlags.
		if (spot.flags == 0 || (animationSpotFlags & spot.flags) != 0) {
			if (spot.daysTotal > 0) {
				int N = spot.daysTotal;
				int day = (int) (d.absoluteDay % N);
				// Active days run from startDay up to, but excluding, (startDay + days - 1) % N +
				// 1. Example: N 7, startDay 2 and days 3 draw on days 2, 3 and 4.
				if (day < spot.startDay || day >= ((spot.startDay + spot.days - 1) % N) + 1) {
					return;
				}
			}
			AnimationDraft draft = spot.draft;
			// Example: animationFrame 10, draft speed 0.5, shift 2, speed 1 and offset 0 give
			// frame 7 before wrapping.
			int frame = (Math.round((animationFrame * draft.speed + spot.shift) * speed)) + offset;
			if (spot.draft.rotationAware) {
				// Frames form four equal blocks, one per view rotation. With 8 frames, frame 5,
				// rotation 1 and baseFrame 0: 5 % 2 = 1 and the block is (8 - 1 + 0) % 4 = 3, so
				// the result is frame 1 + 2 * 3 = 7.
				int framesPerRotation = draft.frames.length / 4;
				frame = (((frame % framesPerRotation) + framesPerRotation * ((8 - d.rotation + (baseFrame % 4)) % 4)) % draft.frames.length);
			} else {
				frame = frame % draft.frames.length;
			}
			int r = 0, g = 0, b = 0, a = 0;
			Color color = draft.color;
			if (color != null) {
				Engine engine = d.engine;
				r = engine.getRed();
				g = engine.getGreen();
				b = engine.getBlue();
				a = engine.getTransparency();
				// Tints by multiplying the engine color and transparency with the draft color; the
				// old values are restored after drawing.
				engine.setColor(
						r * color.getRed() / 255,
						g * color.getGreen() / 255,
						b * color.getBlue() / 255,
						a * color.getAlpha() / 255
				);
			}
			boolean shading = d.useShading;
			// Light frames are drawn without shading, and the previous flag is restored right
			// after.
			if (draft.light) {
				d.useShading = false;
			}
			d.draw(Resources.IMAGE_WORLD, spot.x, spot.y, draft.frames[frame]);
			d.useShading = shading;
			if (color != null) {
				d.engine.setColor(r, g, b, a);
			}
		}
	}
	
	public static void drawTiled(Engine engine, Image img, float shiftX, float shiftY, int frame) {
		drawTiled(engine, img, shiftX, shiftY, frame, 0, 0, engine.getVirtualWidth(), engine.getVirtualHeight());
	}
	
	public static void drawTiled(Engine engine, Image img, float shiftX, float shiftY, int frame, float viewX, float viewY, float viewW, float viewH) {
		float w = img.getWidth(frame), h = img.getHeight(frame);
		float absScaleX = Math.abs(engine.getScaleX());
		float absScaleY = Math.abs(engine.getScaleY());
		float stepW = w * absScaleX;
		float stepH = h * absScaleY;
		// The start offset is brought into [0, step) even for negative shifts, then moved one tile
		// back so the view edge is covered. Example: shiftX -30 and stepW 100 give 70, so x starts
		// at viewX - 30.
		float x = (shiftX % stepW + stepW) % stepW;
		float y = (shiftY % stepH + stepH) % stepH;
		x += viewX - stepW;
		y += viewY - stepH;
		float targetX = viewX + viewW;
		float targetY = viewY + viewH;
		if (absScaleX < 0) {
			x -= stepW;
			targetX += stepW;
		}
		if (absScaleY < 0) {
			y -= stepH;
			targetY += stepH;
		}
		for (; x < targetX; x += stepW) {
			for (float iy = y; iy < targetY; iy += stepH) {
				engine.drawImage(img, x, iy, frame);
			}
		}
	}
	
	/**
	 * Same layout as the single-frame version, with every tile sized by frames[0]. Each tile's
	 * frame follows its grid index counted from the shift, so the pattern moves with the shift,
	 * and two frames give a checkerboard.
	 */
	public static void drawTiled(Engine engine, Image img, float shiftX, float shiftY, int[] frames, int frameOffset, float viewX, float viewY, float viewW, float viewH) {
		float w = img.getWidth(frames[0]), h = img.getHeight(frames[0]);
		float absScaleX = Math.abs(engine.getScaleX());
		float absScaleY = Math.abs(engine.getScaleY());
		float stepW = w * absScaleX;
		float stepH = h * absScaleY;
		float x = (shiftX % stepW + stepW) % stepW;
		float y = (shiftY % stepH + stepH) % stepH;
		x += viewX - stepW;
		y += viewY - stepH;
		float targetX = viewX + viewW;
		float targetY = viewY + viewH;
		if (absScaleX < 0) {
			x -= stepW;
			targetX += stepW;
		}
		if (absScaleY < 0) {
			y -= stepH;
			targetY += stepH;
		}
		int framesLength = frames.length;
		for (; x < targetX; x += stepW) {
			for (float iy = y; iy < targetY; iy += stepH) {
				int dx = (int) Math.floor((x - shiftX) / stepW);
				int dy = (int) Math.floor((iy - shiftY) / stepH);
				// The double modulo keeps the index in range for negative sums, e.g. -3 with 2
				// frames gives 1.
				int frame = (((dx + dy + frameOffset) % framesLength) + framesLength) % framesLength;
				engine.drawImage(img, x, iy, frames[frame]);
			}
		}
	}
	
}
