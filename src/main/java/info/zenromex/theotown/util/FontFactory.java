/*
 * Builds a glyph-atlas Image from FreeType fonts on demand. generate makes a square FontRenderer
 * and runs the preloaded characters through handle. Because the renderer is also the image's
 * missing-char listener, any character the image later lacks goes through the same path: it is
 * placed in the atlas, registered as an image frame and recorded as a Glyph. The texture loads
 * lazily and rasterises only glyphs added since its last load, so glyphs, renderedChars and
 * renderedContext must stay in step.
 */
package info.zenromex.theotown.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.freetype.FreeType;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.utils.IntIntMap;

import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.drawing.TextureSource;

import java.util.ArrayList;
import java.util.List;

public class FontFactory {
	private List<FreeTypeFontGenerator> fontGenerators;
	/**
	 * Characters laid out eagerly by generate, in the order they were added.
	 */
	private String requiredChars;

	/**
	 * Maps a character that no font can draw to the character to try instead.
	 */
	private IntIntMap replacementChars;

	private Image.MissingCharListener missingCharListener;

	public FontFactory() {
		this.fontGenerators = new ArrayList<FreeTypeFontGenerator>();
		requiredChars = "";
		replacementChars = new IntIntMap();
	}

	public void addFont(FreeTypeFontGenerator generator) {
		fontGenerators.add(generator);
	}

	public void addFont(FileHandle file) {
		addFont(new FreeTypeFontGenerator(file));
	}

	public void addPreloadedChars(String chars) {
		requiredChars += chars;
	}

	public void addReplacement(int charSrc, int charDst) {
		replacementChars.put(charSrc, charDst);
	}

	public void setMissingCharListener(Image.MissingCharListener missingCharListener) {
		this.missingCharListener = missingCharListener;
	}

	public Image generate(int fontSize, int textureSize, float scale) {
		FontRenderer font = new FontRenderer(textureSize, textureSize, fontSize, scale);
		for (int i = 0; i < requiredChars.length(); i++)
			font.handle(requiredChars.charAt(i));
		return font.image;
	}

	/**
	 * Fonts are tried in the order they were added, and the first non-null result wins; only when
	 * every font fails is the replacement map consulted, recursively, so replacement chains are
	 * followed; null means neither a font nor a replacement could supply the glyph.
	 */
	private FreeTypeFontGenerator.GlyphAndBitmap getGlyphAndBitmap(int c, int size) {
		for (int i = 0; i < fontGenerators.size(); i++) {
			FreeTypeFontGenerator generator = fontGenerators.get(i);
			FreeTypeFontGenerator.GlyphAndBitmap gb = generator.generateGlyphAndBitmap(c, size, true);
			if (gb != null)
				return gb;
		}
		// Defaulting to c itself means there is no replacement.
		int replChar = replacementChars.get(c, c);
		if (replChar != c) {
			return getGlyphAndBitmap(replChar, size);
		}
		return null;
	}

	public class FontRenderer extends TextureSource implements Image.MissingCharListener {
		Texture texture;
		Image image;

		int textureWidth;
		int textureHeight;
		int fontSize;
		float scale;

		List<Glyph> glyphs;

		int renderedChars;
		/**
		 * -1 matches no context, so the first load uploads everything.
		 */
		int renderedContext = -1;

		/**
		 * Packing cursor: glyphs fill rows left to right, and each row is fontSize pixels tall.
		 */
		int nextX, nextY;

		int originalSize;

		public FontRenderer(int width, int height, int fontSize, float scale) {
			this.glyphs = new ArrayList<Glyph>();

			this.textureWidth = width;
			this.textureHeight = height;
			this.fontSize = fontSize;
			originalSize = fontSize;
			this.scale = scale;

			this.texture = new Texture(this);
			this.image = new Image(texture);
			this.image.setMissingCharListener(this);

			clear();
		}

		public int getFontSize() {
			return this.fontSize;
		}

		public void setFontSize(int fontSize) {
			this.fontSize = fontSize;
			clear();
		}

		public int getOriginalSize() {
			return this.originalSize;
		}

		private void addZeroFrame() {
			image.addFrame(0, 0, 0, 2 * fontSize / 3);
		}

		@Override
		protected int getWidth() {
			return textureWidth;
		}

		@Override
		protected int getHeight() {
			return textureHeight;
		}

		@Override
		protected void load(Texture texture) {
			// In a new context the texture holds no glyphs yet, so the counter restarts and every
			// glyph is uploaded again.
			if (renderedContext != texture.getCurrentContext()) {
				renderedContext = texture.getCurrentContext();
				renderedChars = 0;
			}
			if (renderedChars < glyphs.size()) {
				// A full upload starts by covering the whole texture with one full-size pixmap
				// before the glyphs are drawn onto it.
				if (renderedChars == 0) {
					Pixmap pixmap = new Pixmap(textureWidth, textureHeight, Pixmap.Format.RGBA8888);
					upload(pixmap, 0, 0, 0);
					pixmap.dispose();
				}
				for (int i = renderedChars; i < glyphs.size(); i++) {
					Glyph glyph = glyphs.get(i);
					// The bitmap is regenerated here rather than kept; handle already found this
					// character, so a non-null result is assumed.
					FreeType.Bitmap bmp = FontFactory.this.getGlyphAndBitmap(glyph.c, fontSize).bitmap;
					Pixmap pixmap = bmp.getPixmap(Pixmap.Format.RGBA8888, Color.WHITE, 1);
					PixmapUtil.premultiplyAlpha(pixmap);
					upload(pixmap, glyph.x, glyph.y, 0);
					pixmap.dispose();
				}
				// Only glyphs added after this point are uploaded by the next load.
				renderedChars = glyphs.size();
			}
		}

		@Override
		protected void release(Texture texture) {

		}

		@Override
		public boolean handle(int missingChar) {
			FreeTypeFontGenerator.GlyphAndBitmap gb = FontFactory.this.getGlyphAndBitmap(missingChar, fontSize);
			if (gb != null) {
				int width = Math.max(gb.glyph.xadvance, gb.bitmap.getWidth());
				int height = Math.max(gb.glyph.height, gb.bitmap.getRows());

				int x = nextX;
				int y = nextY;
				// E.g. textureWidth 256, nextX 240, width 20: 260 >= 256, so the glyph starts the
				// next row at x 0.
				if (x + width >= textureWidth) {
					x = 0;
					y += fontSize;
				}
				if (y + fontSize >= textureHeight) {
					// texture too small
					clear();
					x = 0;
					y = 0;
				}

				// Leaves a one-pixel gap before the next glyph.
				nextX = x + width + 1;
				nextY = y;

				int frame = image.addChar(x, y, width, height, missingChar);
				image.setHandle(frame, -gb.glyph.xoffset, -gb.glyph.yoffset);
				image.scale(frame, scale, scale);

				Glyph glyph = new Glyph();
				glyph.x = x;
				glyph.y = y;
				glyph.width = width;
				glyph.c = missingChar;
				glyphs.add(glyph);

				texture.setDirty();
				Gdx.app.debug("FontFactory", "Added missing char " + (char)missingChar + ", " + 100.0f * ((float)glyph.y / textureHeight + (float)glyph.x / textureWidth / textureHeight) + "% full");
			} else {
				// The outer listener hears of the character only when no font or replacement could
				// supply it.
				image.addChar(missingChar, image.charToFrame('?'));
				Gdx.app.debug("FontFactory", "Didn't find char " + (char)missingChar);
				if (FontFactory.this.missingCharListener != null) {
					FontFactory.this.missingCharListener.handle(missingChar);
				}
			}
			return true;
		}

		/**
		 * Also resets renderedContext, so the next load re-uploads from a blank texture.
		 */
		public void clear() {
			renderedContext = -1;
			renderedChars = 0;
			glyphs.clear();
			image.clear();
			addZeroFrame();

			nextX = 0;
			nextY = 0;
		}
	}

	private static class Glyph {
		int x, y, width, c;
	}
}
