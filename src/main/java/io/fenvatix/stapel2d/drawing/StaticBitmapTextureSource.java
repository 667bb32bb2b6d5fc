package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * <b>StaticBitmapTextureSource</b><br /><br />
 * Represents an already loaded bitmap with custom image data.<br />
 * The bitmap is uploaded to the top-left corner of the texture.
 */
public class StaticBitmapTextureSource extends AbstractBitmapTextureSource {
	
	/** the bitmap which is uploaded to the texture */
	private Pixmap bmp;

	/** creates a static bitmap source using one single bitmap */
	public StaticBitmapTextureSource(Pixmap bmp) {
		this.bmp = bmp;
	}

	@Override
	protected int getWidth() {
		return bmp.getWidth();
	}

	@Override
	protected int getHeight() {
		return bmp.getHeight();
	}

	@Override
	protected void querySize() {
		// the size is taken from the bitmap directly
	}

	@Override
	public void load(Texture texture) {
		// This is a sub-image upload to unit 0 at (0, 0). It uploads nothing if the bitmap's
		// internal format differs from the texture's.
		upload( bmp, 0, 0, 0 );
	}

	@Override
	public Pixmap getBitmap(Texture texture) {
		return bmp;
	}
}
