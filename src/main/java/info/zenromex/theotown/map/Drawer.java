package info.zenromex.theotown.map;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.disaster.CrimeDisaster;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.draft.AnimationSpot;
import info.zenromex.theotown.map.components.Catastrophe;
import info.zenromex.theotown.map.components.ComponentType;
import info.zenromex.theotown.map.components.Disaster;
import info.zenromex.theotown.map.components.LODController;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Ground;
import info.zenromex.theotown.resources.WinterManager;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

/**
 * Per-tile iso drawing context of a city. (x, y) is the screen position of the current tile's
 * left corner at ground level 0, the diamond spans 32 x 16 px around it (scaled), each terrain
 * level lifts by 12 px. Offsets given to the draw methods are unscaled pixels relative to that
 * corner plus the accumulated shift.
 */
public class Drawer {

	private final City city;

	public Engine engine;
	public int rotation;
	/** Screen position of the current tile */
	public float x, y;
	public float scaleX = 1, scaleY = 1;
	/** Animation time of the city's date */
	public int time;
	/** Fractional absolute day */
	public double day;
	public long absoluteDay;
	/** Current tile, null outside the map */
	public Tile tile;
	/** Unrotated slope directions of the current tile's ground */
	public int upDirs;
	public float terrainHeight;
	public int baseTerrainHeight;
	public boolean flat;
	/** Day-time shading of everything drawn */
	public boolean useShading;
	/** AnimationSpot flags matching the current state (fire, crime, season) */
	public int animationSpotFlags;
	/**
	 * Shading and the previous color are restored per call, so the engine's color is never tinted
	 * twice.
	 */
	public int shortBuildTimeFactor = 1;
	public LODController lod;

	private int cityFlags;
	private float shiftX, shiftY;
	private int shadingR = 255, shadingG = 255, shadingB = 255;

	public Drawer(City city) {
		this.city = city;
	}

	public City getCity() {
		return city;
	}

	/**
	 * Takes the per-frame state (scale, rotation, time, flags) from the city; x and y are kept.
	 */
	public void begin(Engine engine) {
		this.engine = engine;
		IsoConverter iso = city.getIsoConverter();
		scaleX = iso.getAbsScaleX();
		scaleY = iso.getAbsScaleY();
		rotation = city.getRotation();
		DefaultDate date = (DefaultDate) city.getComponent(ComponentType.DATE);
		time = date.getAnimationTime();
		absoluteDay = date.getAbsoluteDay();
		day = absoluteDay + date.getDayPart();
		lod = city.getLod();
		shortBuildTimeFactor = GameHandler.getInstance().getShortBuildTimeFactor();
		cityFlags = 0;
		// Two different active disasters can set both flags at once.
		for (Disaster disaster : ((Catastrophe) city.getComponent(ComponentType.CATASTROPHE)).getDisasters()) {
			if (disaster.isActive() && disaster instanceof FireDisaster)
				cityFlags |= AnimationSpot.FLAG_ONFIRE;
			else if (disaster.isActive() && disaster instanceof CrimeDisaster)
				cityFlags |= AnimationSpot.FLAG_ONCRIME;
		}
		// setTile recomputes this, so a change to animationSpotFlags lasts only until the next
		// tile.
		animationSpotFlags = cityFlags | seasonFlag();
		// The shift is cleared here and in end, so no shift carries over from one frame to the
		// next.
		resetShift();
	}

	public void end() {
		resetShift();
	}

	public void setShadingColor(int r, int g, int b) {
		shadingR = r;
		shadingG = g;
		shadingB = b;
	}

	public void setUseShading(boolean useShading) {
		this.useShading = useShading;
	}

	/**
	 * @param x rotated tile x
	 * @param y rotated tile y
	 * @param ox original (map) x, may lie outside the map
	 * @param oy original (map) y
	 */
	public void setTile(int x, int y, int ox, int oy) {
		IsoConverter iso = city.getIsoConverter();
		this.x = iso.isoToAbsX(x, y);
		this.y = iso.isoToAbsY(x, y);
		// Outside the map, ground values fall back to flat at height 0.
		tile = city.isValid(ox, oy) ? city.getTile(ox, oy) : null;
		Ground ground = tile != null ? tile.ground : null;
		upDirs = ground != null ? ground.getUpDirs() : 0;
		terrainHeight = ground != null ? ground.getTerrainAverageHeight() : 0;
		baseTerrainHeight = ground != null ? ground.getBaseTerrainHeight() : 0;
		flat = ground == null || ground.isFlat();
		animationSpotFlags = cityFlags | seasonFlag();
	}

	/**
	 * Same as setTile for map coordinates.
	 */
	public void setRealTile(int x, int y) {
		setTile(city.originalToRotatedX(x, y), city.originalToRotatedY(x, y), x, y);
	}

	private static int seasonFlag() {
		return WinterManager.isWinter() ? AnimationSpot.FLAG_WINTER : AnimationSpot.FLAG_SUMMER;
	}

	public void addShift(float dx, float dy) {
		shiftX += dx;
		shiftY += dy;
	}

	/**
	 * Shifts by a number of rotated tiles.
	 */
	public void addShiftToTile(int tx, int ty) {
		// One rotated tile in +x moves 16 px right and 8 down; in +y, 16 right and 8 up. E.g. (1,
		// 1) shifts by (32, 0), scaled only when drawn.
		addShift(16 * (tx + ty), 8 * (tx - ty));
	}

	public void resetShift() {
		shiftX = 0;
		shiftY = 0;
	}

	public float getShiftX() {
		return shiftX;
	}

	public float getShiftY() {
		return shiftY;
	}

	/** Screen x of the tile corner plus shift */
	public float getDrawingX() {
		return x + shiftX * scaleX;
	}

	public float getDrawingY() {
		return y + shiftY * scaleY;
	}

	/**
	 * @return screen y of the shifted tile plus dy as a fraction of the screen height (0 top, 1
	 *         bottom)
	 */
	public float getYFactor(int dy) {
		// Values below 0 or above 1 mean the point is off the screen.
		return (getDrawingY() + dy * scaleY) / engine.getVirtualHeight();
	}

	public void draw(Image img, float dx, float dy, int frame) {
		int r = engine.getRed(), g = engine.getGreen(), b = engine.getBlue();
		// The tint multiplies the current color per channel, e.g. 255 with shading 128 gives 128.
		if (useShading)
			engine.setColor(r * shadingR / 255, g * shadingG / 255, b * shadingB / 255);
		engine.drawImage(img, x + (dx + shiftX) * scaleX, y + (dy + shiftY) * scaleY, frame);
		engine.setColor(r, g, b);
	}

	/**
	 * Draws a triangle of the frame; corners are tile relative, u/v from 0 to 1 within the frame.
	 */
	public void drawTriangle(Image img, int frame, float x0, float y0, float x1, float y1, float x2, float y2,
			float u0, float v0, float u1, float v1, float u2, float v2) {
		float[] uvs = img.getUVStream();
		// Each frame has 8 UV values; the first four are two opposite corners of the frame's
		// rectangle. u and v are mapped into it, e.g. u 0.5 is the middle of the frame.
		float tx = uvs[8 * frame], ty = uvs[8 * frame + 1];
		float tw = uvs[8 * frame + 2] - tx, th = uvs[8 * frame + 3] - ty;
		float ox = x + shiftX * scaleX, oy = y + shiftY * scaleY;
		int r = engine.getRed(), g = engine.getGreen(), b = engine.getBlue();
		if (useShading)
			engine.setColor(r * shadingR / 255, g * shadingG / 255, b * shadingB / 255);
		engine.drawTextureTriangle(img.getTexture(frame),
				ox + x0 * scaleX, oy + y0 * scaleY, ox + x1 * scaleX, oy + y1 * scaleY, ox + x2 * scaleX, oy + y2 * scaleY,
				tx + u0 * tw, ty + v0 * th, tx + u1 * tw, ty + v1 * th, tx + u2 * tw, ty + v2 * th);
		engine.setColor(r, g, b);
	}

	/**
	 * Clips to a rectangle relative to the shifted tile, in unscaled pixels.
	 */
	public void setClipRect(int cx, int cy, int w, int h) {
		int x0 = Math.round(x + (cx + shiftX) * scaleX);
		int y0 = Math.round(y + (cy + shiftY) * scaleY);
		// The width and height are taken from two rounded corners, e.g. edges at 10.4 and 20.6
		// give x 10 and width 11. Neighboring clips then meet on the same pixel.
		engine.setClipRect(x0, y0, Math.round(x + (cx + w + shiftX) * scaleX) - x0,
				Math.round(y + (cy + h + shiftY) * scaleY) - y0);
	}

	public void resetClipping() {
		engine.resetClipping();
	}

	/**
	 * True if the shifted tile's diamond, raised by its terrain, overlaps the screen.
	 */
	public boolean isTileVisible() {
		// E.g. base terrain level 2 reaches 44 px above the corner and 16 px above it at the
		// bottom (below is -16).
		return isVisible(32, 8 + 12 * (baseTerrainHeight + 1), 8 - 12 * baseTerrainHeight);
	}

	/**
	 * True if the building drawn at the current (pivot) tile overlaps the screen.
	 */
	public boolean isBuildingVisible(Building building) {
		int w = building.getWidth(), h = building.getHeight();
		// E.g. a 2 x 2 building is 64 px wide. Its height grows by 8 px per buildHeight unit plus
		// 12 px per terrain level.
		return isVisible(16 * (w + h), 8 * h + 8 * (building.getDraft().buildHeight + 4)
				+ 12 * building.getMaxTerrainLevel(), 8 * w - 12 * building.getMinTerrainLevel());
	}

	/**
	 * Tests an area reaching width px right of the shifted corner, above px up and below px down.
	 */
	private boolean isVisible(float width, float above, float below) {
		float dx = getDrawingX(), dy = getDrawingY();
		// Screen y grows downward, so "above" is subtracted. The area must reach the screen on
		// both axes.
		return dx + width * scaleX >= 0 && dx < engine.getVirtualWidth()
				&& dy + below * scaleY >= 0 && dy - above * scaleY < engine.getVirtualHeight();
	}
}
