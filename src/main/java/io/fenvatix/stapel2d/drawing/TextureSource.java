package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;

import java.nio.Buffer;

/**
 * <b>TextureSources</b><br/><br/> A texturesource is responsible for getting the image data
 * into a texture. Texturesources can consist of<br/> raw buffers, bitmaps, primitive data, or
 * anything you want (even generate contents<br/> programmatically).<br/>
 */
@SuppressWarnings( "unused" )
public abstract class TextureSource {

	/** the texture this source belongs to */
	Texture texture;

	/**
	 * Must run before start or any upload, because they all go through the stored texture.
	 */
	void init(Texture texture) {
		this.texture = texture;
	}

	void start() {
		this.load( texture );
	}

	/** tells the width of the surface which should be loaded into the texture */
	protected abstract int getWidth();

	/** tells the height of the surface which should be loaded into the texture */
	protected abstract int getHeight();

	/**
	 * Load this from the texturesource into the graphics card.
	 */
	protected abstract void load(Texture texture);

	/**
	 * should flag the resource so it can be collected by the GC.
	 * e.g. set the reference to null
	 */
	protected abstract void release(Texture texture);

	/**
	 * uploads the whole buffer to the graphics card<br />
	 * The value of the buffer must stay valid till after the upload has been finished.
	 */
	protected void upload(Buffer buffer, int unit) {
		int level = 0;
		texture.bindUnit( unit );
		// The upload covers the full texture size, so the buffer must hold width x height pixels
		// in the texture's internal format.
		Gdx.gl20.glTexImage2D( GL20.GL_TEXTURE_2D, level, texture.internalFormat, texture.width, texture.height, 0, texture.internalFormat,
			GL20.GL_UNSIGNED_BYTE, buffer );
	}

	/**
	 * uploads only a possible changed region of the texture. x/y/w/h has be be greater zero and
	 * smaller than 'width'!
	 *
	 * @see #upload(Buffer, int)
	 */
	protected void upload(Buffer buffer, int x, int y, int width, int height, int unit) {
		int level = 0;
		texture.bindUnit( unit );
		Gdx.gl20.glTexSubImage2D( GL20.GL_TEXTURE_2D, level, x, y, width, height, texture.internalFormat,
			GL20.GL_UNSIGNED_BYTE, buffer );
	}

	/**
	 * uploads the complete bitmap to the graphics card.<br />
	 *
	 * @see #upload(Buffer, int)
	 */
	protected void upload(Pixmap bmp, int unit) {
		texture.bindUnit( unit );
		// The texture storage is set to the size of the pixmap, not the texture, and the pixmap's
		// GL format is used for the data.
		Gdx.gl20.glTexImage2D( GL20.GL_TEXTURE_2D, 0, texture.internalFormat, bmp.getWidth(), bmp.getHeight(), 0, bmp.getGLFormat(),
			GL20.GL_UNSIGNED_BYTE, bmp.getPixels() );
	}

	/**
	 * uploads the bitmap to the given position. Both bitmap and texture
	 * need to have the same internal format, otherwise nothing is uploaded.
	 *
	 * @see #upload(Buffer, int)
	 */
	protected void upload(Pixmap bmp, int x, int y, int unit) {
		// The unit is bound even when the format check below skips the upload.
		texture.bindUnit( unit );

		if ( bmp.getGLInternalFormat() != texture.internalFormat ) return;

		Gdx.gl20.glTexSubImage2D( GL20.GL_TEXTURE_2D, 0, x, y, bmp.getWidth(), bmp.getHeight(),
			bmp.getGLFormat(), GL20.GL_UNSIGNED_BYTE, bmp.getPixels() );
	}

	/**
	 * The texture units which are used when uploading this texture.<br />
	 * The default implementation returns 1 as texture unit.
	 */
	public int getUnits() {
		// Texture sizes its id array and its bind loop by this count.
		return 1;
	}
}
