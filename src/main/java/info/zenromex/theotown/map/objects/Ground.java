/*
 * Holds and renders the ground of one map tile: its ground draft and frame, border and water
 * flags, shading offsets, and a terrain shape stored as a base height plus a 4-bit mask of corners
 * raised one level. The JSON constructor and save() read and write the same compact keys. draw()
 * first stores the engine colour in the static COLOR_BUF, which drawWater, setLight and drawFlat
 * later restore from, so drawFlat uses whatever the last draw() stored there. Water, sloped
 * triangles and clipped flat parts are then drawn in turn, and drawEdge and drawFrameOnSlope reuse
 * the same corner mask for side faces and overlays.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.List;

public final class Ground {
	
	/**
	 * Divisor that turns a water height into a light or transparency step, e.g. a height of -70
	 * gives -10.
	 */
	private static final int WATER_DEPTH_SHADING = 7;
	private static final Color DARK_WATER_COLOR = new Color(0, 0, 30);
	private static final Color LIGHT_WATER_COLOR = new Color(200, 240, 255);
	
	/**
	 * Water drawn underneath border tiles in draw().
	 */
	private static final GroundDraft waterDraft = (GroundDraft) Drafts.ALL.get("$water00");
	/**
	 * Shared scratch colour: draw() stores the engine's current colour here so later steps can
	 * restore or relight from it; being static, one value serves every Ground.
	 */
	private static final Color COLOR_BUF = new Color(0,0,0);

	/**
	 * UV corners of a whole rectangular texture, used when a draft supplies slope textures; the
	 * pairs follow the same top, left, bottom, right order as the vertices in drawRawSlope.
	 */
	private static final float[] RECT_UVS = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
	};
	
	private static final float[] TILE_UVS = new float[] {
		0.5f, 0.0625f, // top
		0.0f, 0.53125f, // left
		0.5f, 1.0f, // bottom
		1.0f, 0.53125f // right
	};
	
	/**
	 * Same diamond as TILE_UVS but pulled inward by 1/32 at each corner.
	 */
	private static final float[] TILE_UVS_INNER = new float[] {
			0.5f, 0.09375f, // top
			0.03125f, 0.53125f, // left
			0.5f, 0.96875f, // bottom
			0.96875f, 0.53125f // right
	};
	
	/**
	 * UV quad for the left side face drawn by drawOblique; its y ranges slant opposite to
	 * EDGE_RIGHT_UVS.
	 */
	private static final float[] EDGE_LEFT_UVS = new float[] {
			0.0f, 0.20833333f,
			0.0f, 0.83333333f,
			1.0f, 1.0f,
			1.0f, 0.375f
	};
	
	private static final float[] EDGE_RIGHT_UVS = new float[] {
			0.0f, 0.375f,
			0.0f, 1.0f,
			1.0f, 0.83333333f,
			1.0f, 0.20833333f,
	};
	
	/**
	 * When set, drawWater uses depth-based transparency over fixed dark and light colours instead
	 * of lightening the draft colour.
	 */
	public static boolean backed;
	
	/**
	 * Bits within flags; no other bits of flags are used by this class.
	 */
	private static final int IS_BORDER_BIT = 1;
	private static final int IS_WATER_BIT = 2;
	
	public GroundDraft draft;
	private byte frame;
	private byte borderFrame;
	
	/**
	 * One level is 12 pixels on screen; terrainHeights holds one bit per corner, set when that
	 * corner is one level above this base, and setTerrainHeight folds a full mask into base plus
	 * one.
	 */
	private byte baseTerrainHeight;
	/** Top-Right-Bottom-Left */
	private byte terrainHeights;
	
	/** 2 bytes */
	public short height;
	/** Fixpoint */
	public byte heightDX;
	/** Fixpoint */
	public byte heightDY;
	
	public int flags;

	/**
	 * Reads one tile object key by key, starting from groundTypes.get(0) as draft; unknown keys
	 * are skipped and later keys override earlier ones, so an "id" after a "j" wins.
	 */
	public Ground(JsonReader src, List<GroundDraft> groundTypes) throws IOException {
		draft = groundTypes.get(0);
		
		String name;
		while(src.hasNext()) {
			name = src.nextName();
			switch(name) {
			case "j":
				draft = groundTypes.get(src.nextInt());
				break;
			case "i":
				int idx = src.nextInt();
				// Negative values select water tiles, -1 being the first; an index past the end
				// leaves the draft as it was.
				if(idx < 0) {
					if(Drafts.WATER_TILES.size() > -idx-1)
						draft = Drafts.WATER_TILES.get(Math.min(-idx-1, Drafts.WATER_TILES.size()-1));
				} else {
					if(Drafts.LAND_TILES.size() > idx)
						draft = Drafts.LAND_TILES.get(Math.min(idx, Drafts.LAND_TILES.size()-1));
				}
				break;
			case "id":
				draft = (GroundDraft) Drafts.ALL.get(src.nextString());
				break;
			case "frame":
			case "f":
				frame = src.nextByte();
				break;
			case "border frame":
			case "bf":
				borderFrame = src.nextByte();
				// Only a border frame from 0 to 15 marks the tile as a border; other values are
				// stored but isBorder stays false.
				if(borderFrame >= 0 && borderFrame < 16) flags |= IS_BORDER_BIT;
				break;
			case "is border":
			case "ib":
				if(src.nextBoolean()) flags |= IS_BORDER_BIT;
				break;
			case "height":
			case "h":
				height = src.nextShort();
				break;
			case "hxy": {
				// Unpacks height from the upper 16 bits and the two shading offsets from the low
				// bytes, the inverse of the packing in save().
				int v = src.nextInt();
				height = (short) (v >> 16);
				heightDX = (byte) (v >> 8);
				heightDY = (byte) v;
				break;
			}
			case "heightDX":
			case "dx":
				heightDX = src.nextByte();
				break;
			case "heightDY":
			case "dy":
				heightDY = src.nextByte();
				break;
			case "tbh":
				baseTerrainHeight = src.nextByte();
				break;
			case "ths": {
				int rth = src.nextByte();
				// Keeps bits 0 and 1 and swaps bits 2 and 3, e.g. 0b0100 becomes 0b1000; save()
				// applies the same swap, which undoes it.
				terrainHeights = (byte) ((rth&3) | ((rth>>1)&4) | ((rth<<1)&8));
				break;
			}
			default:
				src.skipValue();
				break;
			}
		}
		
		// Clamps the frame into the draft's frame range so a saved frame can't index past frames.
		frame = (byte) Math.max(Math.min(frame, draft.frames.length-1), 0);
		
		// Adds the water bit without touching a border bit set by the keys above.
		if(draft.isWater) flags |= IS_WATER_BIT;
	}
	
	/**
	 * Creates a non-border tile, flat at level 0 with zero shading offsets; the frame is not
	 * checked against the draft.
	 */
	public Ground(GroundDraft draft, int frame) {
		this.draft = draft;
		this.frame = (byte) frame;
		flags = 0;
		if(draft.isWater) flags |= IS_WATER_BIT;
	}
	
	public void setDraft(GroundDraft draft) {
		this.draft = draft;
		
		// Clears the old water bit first so switching from water to land doesn't leave it set; the
		// border bit and frame are kept.
		flags &= ~IS_WATER_BIT;
		if(draft.isWater) flags |= IS_WATER_BIT;
	}
	
	public void save(JsonWriter dest) throws IOException {
		// Writes only non-default values: draft index 0, frame 0, zero height and level terrain
		// are omitted and fall back to the reader's defaults.
		if(draft.index > 0)
			dest.name("j").value(draft.index);
		if(frame != 0)
			dest.name("f").value(frame);
		
		if(isBorder()) dest.name("bf").value(borderFrame);
		if(height != 0) {
			// Packs e.g. height 3, dx -1, dy 2 as 0x3FF02; the masks keep a negative dx or dy from
			// spilling into higher bits.
			dest.name("hxy").value((height << 16) | ((heightDX << 8) & 0xff00) | (heightDY & 0xff));
		}
		if(baseTerrainHeight != 0) {
			dest.name("tbh").value(baseTerrainHeight);
		}
		if(terrainHeights != 0) {
			int rth = terrainHeights;
			rth = (rth&3) | ((rth>>1)&4) | ((rth<<1)&8);
			dest.name("ths").value((byte) rth);
		}
	}
	
	public byte getTerrainHeight(int x, int y) {
		// The shift maps corner (x,y) to its bit, (0,0) to 0, (1,0) to 1, (1,1) to 2, (0,1) to 3,
		// and adds that bit to the base level.
		return (byte) (baseTerrainHeight + ((terrainHeights >> (x + 3*y - 2*x*y)) & 1));
	}
	
	public float getTerrainAverageHeight() {
		if(terrainHeights == 0)
			return baseTerrainHeight;
		
		// Adds a quarter level per raised corner, e.g. base 2 with mask 0b0011 gives 2.5.
		return baseTerrainHeight + ((terrainHeights & 1) + ((terrainHeights>>1) & 1) + ((terrainHeights>>2) & 1) + ((terrainHeights>>3) & 1)) / 4.0f;
	}
	
	public int getBaseTerrainHeight() {
		return baseTerrainHeight;
	}

	public boolean isFlat() {
		return terrainHeights == 0;
	}
	
	public byte getTerrainHeights() {
		return terrainHeights;
	}
	
	/**
	 * Sets one corner while keeping the tile within a one-level spread: a value below the base
	 * becomes the new base with the other three corners one above it, and a value more than one
	 * above makes it the only raised corner; e.g. base 2, flat, setting (1,0) to 5 gives base 4
	 * and mask 0b0010. Returns whether base or mask changed.
	 */
	public boolean setTerrainHeight(int x, int y, byte height) {
		// Bit representing point (x,y) in bitfield terrainHeights
		//   0 1
		//   3 2
		int bit = 1 << (x + 3*y - 2*x*y);
		
		byte prevBaseHeight = baseTerrainHeight;
		byte prevHeights = terrainHeights;
		
		if(height < baseTerrainHeight) {
			terrainHeights = (byte) ((~bit) & 0xf);
			baseTerrainHeight = height;
		} else if(height > baseTerrainHeight + 1) {
			terrainHeights = (byte) bit;
			baseTerrainHeight = (byte) (height - 1);
		} else if(height == baseTerrainHeight) {
			terrainHeights &= ~bit;
		} else if(height == baseTerrainHeight + 1) {
			terrainHeights |= bit;
		}
		
		// Four raised corners equal a flat tile one level higher, so the mask is normalised to
		// keep isFlat and the shape checks exact.
		if(terrainHeights == 0xf) {
			baseTerrainHeight++;
			terrainHeights = 0;
		}
		
		return prevBaseHeight != baseTerrainHeight || prevHeights != terrainHeights;
	}

	public void setTerrainHeight(byte height) {
		baseTerrainHeight = height;
		terrainHeights = 0;
	}

	/**
	 * Returns a direction bit for each pair of adjacent raised corners: 1 for bits 1 and 2, 2 for
	 * bits 2 and 3, 4 for bits 3 and 0, 8 for bits 0 and 1; e.g. mask 0b0110 gives 1.
	 */
	public int getUpDirs() {
		if(terrainHeights == 0)
			return 0;
		
		int left = terrainHeights & 1;
		int bottom = (terrainHeights >> 1) & 1;
		int right = (terrainHeights >> 2) & 1;
		int top = (terrainHeights >> 3) & 1;
		
		return 1 * bottom*right | 2 * top*right | 4 * top*left | 8 * bottom*left;
	}
	
	/**
	 * Same pairs as getUpDirs, but a bit is set when either corner of the pair is raised, e.g.
	 * mask 0b0110 gives 1|2|8 = 11.
	 */
	public int getPotentialUpDirs() {
		if(terrainHeights == 0)
			return 0;
		
		int left = terrainHeights & 1;
		int bottom = (terrainHeights >> 1) & 1;
		int right = (terrainHeights >> 2) & 1;
		int top = (terrainHeights >> 3) & 1;
		
		return 1 * (bottom|right) | 2 * (top|right) | 4 * (top|left) | 8 * (bottom|left);
	}
	
	/**
	 * Exactly two opposite corners raised.
	 */
	public boolean isRift() {
		return terrainHeights == 0x5 || terrainHeights == 0xa;
	}
	
	/**
	 * Exactly one corner raised.
	 */
	public boolean hasLowPartialFlatPart() {
		return terrainHeights == 0x1 || terrainHeights == 0x2 || terrainHeights == 0x4 || terrainHeights == 0x8;
	}
	
	/**
	 * Exactly three corners raised.
	 */
	public boolean hasHighPartialFlatPart() {
		return terrainHeights == 0xe || terrainHeights == 0xd || terrainHeights == 0xb || terrainHeights == 0x7;
	}
	
	/**
	 * Draws the plain frame at the given level instead of the terrain base, tinted from COLOR_BUF
	 * as last stored by draw(), and leaves the engine colour white.
	 */
	public void drawFlat(Drawer d, int level) {
		Engine engine = d.engine;
		engine.setColor(COLOR_BUF);
		if(draft.shading && Settings.terrainShading && !isBorder()) {
			// Shading from the tile's dx and dy: e.g. dx 10, dy 30 with shadingFactor 2 gives
			// 40/2-20 = 0, no change, while smaller sums darken.
			addLight(d, (heightDX + heightDY) / draft.shadingFactor - 20);
		}
		
		int baseY = -level * 12;
		int f = draft.frames[frame];
		d.draw(Resources.IMAGE_WORLD, 0, baseY, f);
		engine.setColor(Colors.WHITE);
	}
	
	public void draw(Drawer d) {
		Engine engine = d.engine;
		// Saves the incoming tint; later steps restore or relight from it so lighting changes
		// don't stack.
		COLOR_BUF.setTo(engine.getRed(), engine.getGreen(), engine.getBlue(), 0xff);
		
		if(isWater()) {
			drawWater(d, draft);
		} else {
			final int baseY = -baseTerrainHeight*12;
			int f = 0;
			
			if(isBorder()) {
				// Border tiles lie over water, so the water goes first and the tint is restored
				// after it.
				drawWater(d, waterDraft);
				engine.setColor(COLOR_BUF);
				// Border frames are indexed by a direction mask rotated to the current view.
				f = draft.borderFrames[Direction.rotateCW(borderFrame, d.rotation)];
			} else {
				f = draft.frames[frame];
			}

			// Slope triangles are drawn before the flat sprite; tiles with exactly two raised
			// corners get no flat sprite below.
			if(terrainHeights != 0) {
				drawSlope(d, f);
			}
			
			engine.setColor(COLOR_BUF);
			
			if(draft.shading && Settings.terrainShading) {
				if(!isBorder()) {
					addLight(d, (heightDX + heightDY) / draft.shadingFactor - 20);
				} else {
					addLight(d, -20);
				}
			}
			
			// A flat tile draws the whole frame; with one or three corners raised the frame is
			// clipped to the remaining flat region, chosen by the view-rotated mask.
			if(terrainHeights == 0) {
				d.draw(Resources.IMAGE_WORLD, 0, baseY, f);
			} else if(hasLowPartialFlatPart()) {
				int dirs = Direction.rotateCW(terrainHeights, d.rotation);
				
				switch(dirs) {
				case 1:
					d.setClipRect(16, baseY - 32, 16, 64);
					break;
				case 2:
					d.setClipRect(0, baseY - 32, 32, 32);
					break;
				case 4:
					d.setClipRect(0, baseY - 32, 16, 64);
					break;
				case 8:
					d.setClipRect(0, baseY - 1, 32, 32);
					break;
				default:
					break;
				}

				d.draw(Resources.IMAGE_WORLD, 0.0f, baseY, f);
				d.resetClipping();
			} else if(hasHighPartialFlatPart()) {
				// The flat region of a three-corner tile lies one level, 12 pixels, higher.
				final int baseY2 = baseY - 12;
				int dirs = Direction.rotateCW(terrainHeights, d.rotation);
				
				switch(dirs) {
				case 7:
					d.setClipRect(0, baseY2 + 1, 32, 32);
					break;
				case 11:
					d.setClipRect(0, baseY2 - 32, 16, 64);
					break;
				case 13:
					d.setClipRect(0, baseY2 - 32, 32, 33);
					break;
				case 14:
					d.setClipRect(16, baseY2 - 32, 16, 64);
					break;
				default:
					break;
				}

				d.draw(Resources.IMAGE_WORLD, 0.0f, baseY2, f);
				d.resetClipping();
			}
		}
		
		// Leaves the engine colour white for whatever draws next.
		engine.setColor(Colors.WHITE);
	}
	
	/**
	 * With a texture list, the frame picks a texture by modulo and the whole rectangle turns with
	 * the slope; without one, the tile's own frame rather than the argument is warped using the
	 * inner diamond UVs.
	 */
	private void drawSlope(Drawer d, int frame) {
		if(draft.texture != null) {
			int texFrame = draft.texture[frame % draft.texture.length];
			drawRawSlope(d, Resources.IMAGE_WORLD, RECT_UVS, texFrame, true, true, false);
		} else {
			drawRawSlope(d, Resources.IMAGE_WORLD, TILE_UVS_INNER, draft.frames[this.frame], true, false, false);
		}
	}
	
	/**
	 * Warps a given sprite onto this slope, unshaded and including level triangles that draw()
	 * would leave to its flat sprite.
	 */
	public void drawFrameOnSlope(Drawer d, Image image, int frame) {
		drawRawSlope(d, image, TILE_UVS_INNER, frame, false, false, true);
	}
	
	private void drawRawSlope(Drawer d, Image image, float[] uvs, int frame, boolean shade, boolean rotateFrame, boolean drawFlatParts) {
		Engine engine = d.engine;
		final int baseY = -baseTerrainHeight*12;
		
		// Corner bits are rotated to the view so left, bottom, right and top mean screen positions
		// from here on.
		int rth = Direction.rotateCW(terrainHeights, d.rotation);
		int leftHeight = rth&1, bottomHeight = (rth>>1)&1, rightHeight = (rth>>2)&1, topHeight = (rth>>3)&1;
		// Screen vertices of the diamond, each raised 12 pixels when its corner bit is set; left
		// and right sit one pixel outside the 0 to 32 width and the lower ones are shifted down
		// slightly.
		float x0 = 16.0f, y0 = baseY-8-topHeight*12;
		float x1 = -1, y1 = baseY-leftHeight*12 + 0.5f;
		float x2 = x0, y2 = baseY+8-bottomHeight*12 + 1;
		float x3 = 33.0f, y3 = baseY-rightHeight*12 + 0.5f;
		
		// When top and bottom match, the crease runs vertically through them and each half is lit
		// by whether its side corner is lower (0), higher (-75) or level (-35); otherwise the
		// crease runs from left to right.
		boolean verticalSplit = topHeight == bottomHeight && (leftHeight != topHeight || rightHeight != topHeight);
		
		if(verticalSplit) {
			if(shade) {
				if (leftHeight < topHeight)
					setLight(d, 0);
				else if (leftHeight > topHeight)
					setLight(d, -75);
				else
					setLight(d, -35);
			}
			
			// Triangles with all corners level are skipped unless drawFlatParts is set, since
			// draw() covers them with the flat sprite.
			if(drawFlatParts || topHeight != leftHeight)
				d.drawTriangle(image, frame, x0, y0, x1, y1, x2, y2, uvs[0], uvs[1], uvs[2], uvs[3], uvs[4], uvs[5]);
			
			if(shade) {
				if (rightHeight > topHeight)
					setLight(d, 0);
				else if (rightHeight < topHeight)
					setLight(d, -75);
				else
					setLight(d, -35);
			}
			
			if(drawFlatParts || rightHeight != topHeight)
				d.drawTriangle(image, frame, x0, y0, x2, y2, x3, y3, uvs[0], uvs[1], uvs[4], uvs[5], uvs[6], uvs[7]);
		} else {
			if(shade) {
				// A larger y1 means the left corner sits lower on screen than the right one.
				if (y1 > y3)
					setLight(d, 0);
				else if (y1 < y3)
					setLight(d, -75);
				else
					setLight(d, -35);
			}
			
			// With left and top raised and a rotating texture, the UVs are taken in shifted order
			// so the texture turns with the slope.
			if(leftHeight == 1 && topHeight == 1 && rotateFrame) {
				// right + left foot
				if(drawFlatParts || rightHeight != topHeight)
					d.drawTriangle(image, frame, x0, y0, x1, y1, x3, y3, uvs[2], uvs[3], uvs[4], uvs[5], uvs[0], uvs[1]);
				d.drawTriangle(image, frame, x1, y1, x2, y2, x3, y3, uvs[4], uvs[5], uvs[6], uvs[7], uvs[0], uvs[1]);
			} else {
				if(drawFlatParts || topHeight != leftHeight || topHeight != rightHeight) {
					if(topHeight == 1 || leftHeight == 0 || rightHeight == 0)
						d.drawTriangle(image, frame, x0, y0, x1, y1, x3, y3, uvs[0], uvs[1], uvs[2], uvs[3], uvs[6], uvs[7]);
				}
				
				if(drawFlatParts || bottomHeight != leftHeight || bottomHeight != rightHeight)
					d.drawTriangle(image, frame, x1, y1, x2, y2, x3, y3, uvs[2], uvs[3], uvs[4], uvs[5], uvs[6], uvs[7]);
			}
		}
	}
	
	private void drawWater(Drawer d, GroundDraft draft) {
		Engine engine = d.engine;
		
		// Depth shading: h is the height capped at 0, plus 80; e.g. height -200 gives h -120 and
		// transparency 24 of dark colour, while height -30 gives h 50 and 50/7 = 7 of additive
		// light colour.
		if(backed) {
			int h = Math.min(height, 0);
			h += 8 * 10;
			if(h < 0) {
				h = Math.max(h, -500);
				engine.setTransparency(-h / 5);
				engine.setColor(DARK_WATER_COLOR);
			} else {
				engine.setColor(LIGHT_WATER_COLOR);
				engine.setTransparency(h / WATER_DEPTH_SHADING);
				engine.setAdditive(255);
			}
			
		} else {
			engine.setColor(draft.color);
			// Darkens the draft colour by depth, e.g. a height of -400 or below gives -57.
			addLight(d, Math.max(height, -400) / WATER_DEPTH_SHADING);
		}

		// Uses the drawer's base height, not this tile's own.
		d.draw(Resources.IMAGE_WORLD, 0, -d.baseTerrainHeight * 12, draft.frames[0]);
		
		engine.setTransparency(255);
		engine.setAdditive(0);
		
		// If the saved tint is not white, the water is drawn again in the tint minus its smallest
		// channel at transparency 255 minus that channel; e.g. tint (255,200,100) gives colour
		// (155,100,0) at 155.
		int r = COLOR_BUF.getRed();
		int g = COLOR_BUF.getGreen();
		int b = COLOR_BUF.getBlue();
		int min = Math.min(r, Math.min(g, b));
		if(min < 255) {
			engine.setColor(r-min, g-min, b-min);
			engine.setTransparency(0xff - min);
			d.draw(Resources.IMAGE_WORLD, 0, 0, draft.frames[0]);
			engine.setTransparency(0xff);
		}
	}

	/**
	 * Shifts the current engine colour, so repeated calls accumulate.
	 */
	private void addLight(Drawer drawer, int amount) {
		Engine engine = drawer.engine;
		engine.setColor(engine.getRed() + amount, engine.getGreen() + amount, engine.getBlue() + amount);
	}
	
	/**
	 * Sets the colour relative to the saved COLOR_BUF, so successive slope triangles don't stack
	 * their light.
	 */
	private void setLight(Drawer drawer, int amount) {
		Engine engine = drawer.engine;
		engine.setColor(COLOR_BUF.getRed() + amount, COLOR_BUF.getGreen() + amount, COLOR_BUF.getBlue() + amount);
	}

	/**
	 * Draws the left side face when dir includes 8 and the right one when it includes 1, slanting
	 * each by the rotated corner heights.
	 */
	public void drawEdge(Drawer d, int dir) {
		final int borderFrame = Direction.rotateCW(this.borderFrame, d.rotation);
		int rotatedHeights = Direction.rotateCW(terrainHeights, d.rotation);
		
		if(Direction.isIn(8, dir)) {
			int leftHeight = (rotatedHeights&1) + baseTerrainHeight, centerHeight = ((rotatedHeights>>1)&1)+ baseTerrainHeight;
			
			// Edge frames come in left/right pairs picked by frame modulo the pair count; e.g. 6
			// edge frames and frame 4 give pair 1, indices 2 and 3.
			drawOblique(d, Resources.IMAGE_WORLD, 0, -leftHeight*12, 16, 32 + leftHeight*12, 8-(centerHeight-leftHeight)*12, 8,
					draft.edgeFrames[2 * (frame % (draft.edgeFrames.length / 2))], EDGE_LEFT_UVS);
			
			if(isBorder())
				d.draw(Resources.IMAGE_WORLD, 0, -leftHeight*12, draft.edgeBorderFrames[2 * borderFrame]);
		}
		if(Direction.isIn(1, dir)) {
			int centerHeight = ((rotatedHeights>>1)&1)+ baseTerrainHeight, rightHeight = ((rotatedHeights>>2)&1)+ baseTerrainHeight;
			
			drawOblique(d, Resources.IMAGE_WORLD, 16, -centerHeight*12 + 8, 16, 32 + centerHeight*12, -8-(rightHeight-centerHeight)*12, -8,
					draft.edgeFrames[2 * (frame % (draft.edgeFrames.length / 2)) + 1], EDGE_RIGHT_UVS);
			
			if(isBorder())
				d.draw(Resources.IMAGE_WORLD, 16, -rightHeight*12, draft.edgeBorderFrames[2 * borderFrame + 1]);
		}
	}

	/**
	 * Splits the quad into two triangles along the diagonal from its lower-left to its upper-right
	 * corner, with UV corners 0,1,3 and 1,2,3.
	 */
	private void drawOblique(Drawer d, Image image, int x, int y, int width, int height, int yOffset0, int yOffset1, int frame, float[] uvs) {
		d.drawTriangle(image, frame, x, y, x, y+height, x+width, y+yOffset0, uvs[0], uvs[1], uvs[2], uvs[3], uvs[6], uvs[7]);
		d.drawTriangle(image, frame, x, y+height, x+width, y+height+yOffset1, x+width, y+yOffset0, uvs[2], uvs[3], uvs[4], uvs[5], uvs[6], uvs[7]);
	}

	/**
	 * A negative frame clears only the border bit; the previous border frame is kept.
	 */
	public void setBorder(int frame) {
		if(frame >= 0) {
			flags |= IS_BORDER_BIT;
			borderFrame = (byte) frame;
		} else {
			flags &= ~IS_BORDER_BIT;
		}
	}
	
	public boolean isBorder() {
		return (flags & IS_BORDER_BIT) != 0;
	}
	
	public boolean isWater() {
		return (flags & IS_WATER_BIT) != 0;
	}

	public int getFrame() {
		return frame;
	}

	public void setFrame(int frame) {
		// Not clamped, unlike in the JSON constructor.
		this.frame = (byte) frame;
	}

	/**
	 * Copies height and terrain shape only; draft, frame and flags stay as they were.
	 */
	public void copyFrom(Ground other) {
		height = other.height;
		heightDX = other.heightDX;
		heightDY = other.heightDY;
		baseTerrainHeight = other.baseTerrainHeight;
		terrainHeights = other.terrainHeights;
	}
}
