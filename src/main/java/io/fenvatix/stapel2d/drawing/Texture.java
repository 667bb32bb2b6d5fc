package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * <b>Texture encapsulates openGL textures</b><br />
 * A texture is an opengl texture on the gpu, whose image data comes from a
 * {@link TextureSource}.<br />
 */
public final class Texture {

	public static final int FILTERING_NEAREST = GL20.GL_NEAREST;
	public static final int FILTERING_LINEAR = GL20.GL_LINEAR;

	/** the texture width, always a power of two */
	int width;
	/** the texture height, always a power of two */
	int height;

	/** amount of texture units, as given by the texture source */
	int units;
	/** stores all textureids */
	int[] ids;

	/**
	 * the current graphics context this texture is assigned to currently.
	 * Also shows whether this texture is currently assigned at all (-1 if not).
	 */
	int currentContext = -1;

	/** minification filter */
	int minFilter = GL20.GL_NEAREST;
	/** magnification filter */
	int magFilter = GL20.GL_NEAREST;
	/** rgba format -- only for developers, but managed by developers */
	int internalFormat;
	/** depth 16 or 32 */
	int colorDepth = 32;
	/** format for uploading the texture on the devices. */
	int formatType = GL20.GL_UNSIGNED_BYTE;
	/** if not null, the texture is filled with this clear color on every upload BEFORE the texturesource uploads
	 * its image. */
	Color clearColor = null;

	/** if dirty, the texture source notices that its image has to be updated on the screen */
	boolean dirty;

	TextureSource source;

	/**
	 * creates a texture for the given source. The size of the texture is the size of the source,
	 * rounded up by findSize.
	 */
	public Texture(TextureSource source) {
		this.source = source;

		// init the texture source
		source.init( this );

		// The texture size is rounded up by findSize. Example: a 100 x 300 source gives a 128 x
		// 512 texture.
		width = findSize( source.getWidth() );
		height = findSize( source.getHeight() );
		units = source.getUnits();
		// One GL texture id per unit reported by the source.
		ids = new int[ units ];

		// Textures default to RGBA until setAlphaMode or setAlphaOnlyMode changes this. Both
		// methods write the same field, so the last call wins.
		setAlphaMode( true );

	}

	/**
	 * sets the color depth as 16 or 32 bits. Note, that 32bit textures are
	 * used as default if nothing is changed.
	 *
	 * @param depth color depth of the texture itself, 16 or 32.
	 */
	public void setColorDepth(int depth) {
		if ( depth != 16 && depth != 32 )
			throw new IllegalArgumentException( "Depth must be 16 or 32, but was " + depth );
		this.colorDepth = depth;
		// 16 bit textures use 4-4-4-4 packed shorts, 32 bit textures use one byte per channel.
		formatType = colorDepth == 32 ? GL20.GL_UNSIGNED_BYTE :
			GL20.GL_UNSIGNED_SHORT_4_4_4_4;
	}

	/**
	 * the clear color which is used for cleaning up the texture contents
	 * on every upload. The clearing process occures ONCE before the texture source uploads
	 * its image to the graphics card.
	 */
	public void setClearColor(Color clearColor) {
		this.clearColor = clearColor;
	}

	/**
	 * gets the clear color of this texture
	 */
	public Color getClearColor() {
		return clearColor;
	}


	/**
	 * sets whether the texture shall have an alpha channel (RGBA) or not (RGB).
	 */
	public void setAlphaMode(boolean alpha) {
		internalFormat = alpha ? GL20.GL_RGBA : GL20.GL_RGB;
	}

	/**
	 * sets whether the texture shall only have an alpha channel (ALPHA) or
	 * all channels (RGBA).
	 */
	public void setAlphaOnlyMode(boolean alphaOnly) {
		internalFormat = alphaOnly ? GL20.GL_ALPHA : GL20.GL_RGBA;
	}

	public void setFiltering(int minFilter, int magFilter) {
		this.minFilter = minFilter;
		this.magFilter = magFilter;
	}

	/**
	 * Creates the texture's internal id form the opengl subsystem. No
	 * Interrelation with the uploaded textures sources!
	 */
	void setUp(int context) {
		// support for more texture units
		currentContext = context;

		ByteBuffer temp = ByteBuffer.allocateDirect( 4 * units );
		// GL reads and writes the ids as native ints, so the buffer must use native byte order.
		temp.order( ByteOrder.nativeOrder() );
		Gdx.gl20.glGenTextures( units, temp.asIntBuffer() );
		// A new int view is taken over the same bytes, so it sees the ids GL wrote into the first
		// view.
		temp.asIntBuffer().get( ids );

		for ( int i = 0; i < units; i++ ) {
			Gdx.gl20.glBindTexture( GL20.GL_TEXTURE_2D, ids[ i ] );

			GLUtil.checkError( "texture.setup:gen", this );

			Gdx.gl20.glTexParameterf( GL20.GL_TEXTURE_2D,
				GL20.GL_TEXTURE_MIN_FILTER,
				minFilter );
			Gdx.gl20.glTexParameterf( GL20.GL_TEXTURE_2D,
				GL20.GL_TEXTURE_MAG_FILTER,
				magFilter );

			GLUtil.checkError( "texture.setup:parameters", this );

			// Passing null allocates storage of the full texture size without any image data. The
			// source fills it later.
			Gdx.gl20.glTexImage2D( GL20.GL_TEXTURE_2D,
				0,
				internalFormat,
				width, height,
				0,
				internalFormat,
				formatType,
				null );

			GLUtil.checkError( "texture.setup:teximg2d", this );
		}

	}

	/**
	 * gets the width of this texture (always a power of two)
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * gets the height of this texture
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * uploads the texture<br />
	 * Clears the texture with the clear color, if one is set, and then
	 * calls the texturesource to upload its image to the graphics card.
	 *
	 * @see #clear(Color)
	 */
	void upload() {
		// Clearing comes first so the source's image is drawn over the cleared content.
		if ( clearColor != null ) clear( clearColor );
		GLUtil.checkError( "texture.upload:cls", this );

		source.start();

		GLUtil.checkError( "texture.upload:source.start", this );
		dirty = false;
	}

	/**
	 * clears the texture with the given color.<br />
	 * Algorithm:
	 * <ol>
	 * <li>
	 * Generate an image of the color whose sides are the texture sides,
	 * halved until they are at most 256
	 * </li>
	 * <li>
	 * Render this bitmap to the texture until fully covered
	 * </li>
	 * </ol>
	 */
	void clear(Color color) {
		Runtime.getRuntime().gc();

		final int TEX_SIZE = 256;

		int tw = width;
		int th = height;

		while ( tw > TEX_SIZE ) tw /= 2;
		while ( th > TEX_SIZE ) th /= 2;

		// optimization possible: become able to remember the last clear color
		int[] arr = new int[ tw * th ];

		int col = color.toABGR();

		for ( int i = 0; i < arr.length; i++ ) arr[ i ] = col;
		Buffer b = IntBuffer.wrap( arr );
		if ( formatType == GL20.GL_UNSIGNED_SHORT_4_4_4_4 ) {
			// 16 bit textures take one packed short per pixel: red, green, blue and alpha nibbles.
			short packedCol = (short) ( ( ( col & 0xF0 ) << 8 ) | ( ( col >> 4 ) & 0xF00 )
				| ( ( col >> 16 ) & 0xF0 ) | ( ( col >>> 28 ) & 0xF ) );
			short[] packed = new short[ arr.length ];
			for ( int i = 0; i < packed.length; i++ ) packed[ i ] = packedCol;
			b = ShortBuffer.wrap( packed );
		}

		for ( int i = 0; i < units; i++ ) {
			// Binds to whichever unit is active at the time. It does not call glActiveTexture.
			bindUnit( i );

			for ( int y = 0; y < height; y += th ) {
				for ( int x = 0; x < width; x += tw ) {
					Gdx.gl20.glTexSubImage2D( GL20.GL_TEXTURE_2D, 0,
						x, y,
						tw, th,
						internalFormat, formatType, b );
				}
			}
		}

	}

	void release() {
		// RESET next time it is rebound
		this.currentContext = -1;
		source.release( this );

		ByteBuffer temp = ByteBuffer.allocateDirect( 4 * units );
		temp.order( ByteOrder.nativeOrder() );
		IntBuffer buffer = temp.asIntBuffer();
		buffer.put( ids );
		// Flip rewinds the position to 0 after put, so glDeleteTextures reads all ids.
		buffer.flip();
		Gdx.gl20.glDeleteTextures( units, buffer );
	}

	/**
	 * Use this method to exchange your TextureSource.
	 */
	public void setSource(TextureSource source) {
		this.source = source;
		source.init( this );
	}

	/**
	 * @see #setSource(TextureSource)
	 */
	public TextureSource getSource() {
		return source;
	}

	/**
	 * binds this texture to the texture units and activates unit 0 afterwards.
	 */
	void bind() {
		for ( int i = 0; i < units; i++ ) {
			Gdx.gl20.glActiveTexture( GL20.GL_TEXTURE0 + i );
			GLUtil.checkError( "texture.bind:active" + i, this );
			Gdx.gl20.glBindTexture( GL20.GL_TEXTURE_2D, ids[ i ] );
			GLUtil.checkError( "texture.bind:bind" + i, this );
		}
		// Leaves unit 0 active, so later bindUnit calls bind to unit 0.
		Gdx.gl20.glActiveTexture( GL20.GL_TEXTURE0 );
		GLUtil.checkError( "texture.setup:active0_", this );
	}

	/**
	 * binds the texture id of the given unit to the currently active texture unit.
	 */
	void bindUnit(int unit) {
		Gdx.gl20.glBindTexture( GL20.GL_TEXTURE_2D, ids[ unit ] );
		GLUtil.checkError( "texture.bindUnit", this );
	}

	/**
	 * marks this texture dirty for an update.
	 */
	public void setDirty() {
		dirty = true;
	}
	public int getCurrentContext() {
		return currentContext;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append( "Texture " ).append( width ).append( 'x' ).append( height );
		b.append( ", depth:" ).append( colorDepth );

		b.append( ", units:" ).append( units );
		b.append( ", intformat:" ).append( internalFormat );
		b.append( ", formattype:" ).append( formatType );

		return b.toString();
	}

	/**
	 * @return the smallest value of 16 x 2 ^ n which is not smaller than n
	 */
	public static int findSize(int n) {
		// The smallest result is 16. Example: 10 gives 16, 17 gives 32 and 100 gives 128.
		int i = 16;
		while ( i < n ) i *= 2;
		return i;
	}
}
