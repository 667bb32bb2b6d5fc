package io.fenvatix.stapel2d.drawing;

import com.badlogic.gdx.utils.IntIntMap;

import java.util.Arrays;

/**
 * An <b>Image</b> is a container for frames. <br />
 * Each frame is a region on one of the image's textures and stores its texture coordinates,
 * its size and a handle.<br />
 * <br />
 * Frames can be added one by one, as strips of equally sized frames on one texture,
 * as nine patches or as single characters, so an image can also be used like a font.<br />
 * <br />
 * <b>Offsets, scales and handles</b>
 * <br />
 * The offset set with setOffset is added to the texture coordinates of every frame added
 * afterwards, the scale set with setScale is applied to the size of every frame added afterwards.
 * <br />
 * Each frame also has a handle, which is stored with the frame and can be changed
 * with setHandle.
 * <br />
 * <br />
 * Creation of an Image from a texture:
 * <pre>
 * img = new Image( cat );
 * </pre>
 * You may also use the static creation methods as well for specific needs.
 */
public final class Image {

	/**
	 * Each frame takes eight floats in uvs, so frame n starts at index 8 * n.
	 */
	static final int VALUES_PER_FRAME = 8;
	/**
	 * Chars below this value are looked up in the array table; all others go through the
	 * IntIntMap.
	 */
	static final int CHAR_TO_FRAME_BUFFER_SIZE = 1024;


	int currentFrame;
	int currentWidth, currentHeight;
	int currentTextureId;
	Texture[] textures;

	/** per frame: u0, v0, u1, v1, width, height, handleX, handleY */
	float[] uvs;
	/** stores which frame refers to which texture */
	int[] textureIds;
	/**
	 * a simple table to get the frame for a character.
	 * The Performance of this is quite important so it got it's own table. */
	int[] charToFrameTable;
	/** chars beyond the size of the char to frame table are mapped in here. */
	IntIntMap charToFrameMapping;

	public void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void resetOffset() {
		setOffset( 0, 0 );
	}

	public void setScale(float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public void resetScale() {
		setScale( 1, 1 );
	}

	float offsetX, offsetY;
	float scaleX, scaleY;

	float spacingX, spacingY;

	/** frame to return if a char has not been set */
	int unknownFrame;

	/** a callback which is called whenever there is no frame set for a char */
	public interface MissingCharListener {
		/**
		 * gets called whenever there is no frame set for a char.
		 * If this callback returns true, the frame for the char
		 * is looked up again.
		 * Else the char-not-set-frame is used. */
		boolean handle(int c);
	}

	/** @see MissingCharListener */
	MissingCharListener missingCharListener;
	/** @see MissingCharListener */
	public void setMissingCharListener(MissingCharListener missingCharListener) {
		this.missingCharListener = missingCharListener;
	}


	private Image() {
		this( CHAR_TO_FRAME_BUFFER_SIZE );
	}

	/**
	 * Both arrays are sized for the same number of frames and grow together in appendFrame.
	 */
	private Image(int initalFrames) {
		uvs = new float[ initalFrames * VALUES_PER_FRAME ];
		textureIds = new int[ initalFrames ];
		scaleX = 1;
		scaleY = 1;
	}

	/**
	 * creates an image with no texture set yet.
	 * Use addTexture or setTexture and then addFrames to setup the frames for the texture
	 */
	public Image(int width, int height) {
		this();

		// A single null slot keeps the textures array non-empty, so addTexture appends at index 1
		// and getTexture still indexes with currentTextureId.
		textures = new Texture[] { null };

		this.currentWidth = width;
		this.currentHeight = height;
	}

	/**
	 * creates an image and adds one texture as default
	 * @see #addTexture
	 */
	public Image(Texture texture) {
		this();

		this.textures = new Texture[] { texture };
		selectTexture( 0 );
	}

	private Image(Texture texture, int initialFrames) {
		this( initialFrames );

		this.textures = new Texture[] { texture };
		selectTexture( 0 );
	}

	/** @return the position of the added texture */
	public int addTexture(Texture texture) {
		textures = Arrays.copyOf( textures, textures.length + 1 );
		textures[ textures.length - 1 ] = texture;
		return textures.length - 1;
	}

	/**
	 * Frames added after this call take their texture coordinates from the size of this texture
	 * and are tagged with its id.
	 */
	public void selectTexture(int tex) {
		this.currentTextureId = tex;
		this.currentWidth = textures[ tex ].width;
		this.currentHeight = textures[ tex ].height;
	}

	public int getSelectedTexture() {
		return currentTextureId;
	}

	/**
	 * <b>Frame Swapping</b>
	 * <br /><br />
	 * The frames are only offsets in the uvs array, so they can be swapped easily together with
	 * their handles, coordinates and textures.
	 * <br /><br />
	 * When adding new frames from texture strips, the frames are placed from left to right
	 * and then row by row, so swapping can be used to bring them into another order.
	 */
	public void swap(int frame_i, int frame_j) {
		swap( frame_i, frame_j, 1 );
	}

	/** @see #swap(int, int) */
	public void swap(int frame_i, int frame_j, int length) {
		while ( length > 0 ) {
			int j = 8 * frame_j;
			int i = 8 * frame_i;

			float tmp_x = uvs[ j + 0 ];
			float tmp_y = uvs[ j + 1 ];
			float tmp_w = uvs[ j + 2 ];
			float tmp_h = uvs[ j + 3 ];
			float tmp_hdx = uvs[ j + 4 ];
			float tmp_hdy = uvs[ j + 5 ];
			float tmp_hotx = uvs[ j + 6 ];
			float tmp_hoty = uvs[ j + 7 ];

			int tmp_tex = textureIds[ frame_i ];

			uvs[ j + 0 ] = uvs[ i + 0 ];
			uvs[ j + 1 ] = uvs[ i + 1 ];
			uvs[ j + 2 ] = uvs[ i + 2 ];
			uvs[ j + 3 ] = uvs[ i + 3 ];
			uvs[ j + 4 ] = uvs[ i + 4 ];
			uvs[ j + 5 ] = uvs[ i + 5 ];
			uvs[ j + 6 ] = uvs[ i + 6 ];
			uvs[ j + 7 ] = uvs[ i + 7 ];

			textureIds[ frame_i ] = textureIds[ frame_j ];

			uvs[ i + 0 ] = tmp_x;
			uvs[ i + 1 ] = tmp_y;
			uvs[ i + 2 ] = tmp_w;
			uvs[ i + 3 ] = tmp_h;
			uvs[ i + 4 ] = tmp_hdx;
			uvs[ i + 5 ] = tmp_hdy;
			uvs[ i + 6 ] = tmp_hotx;
			uvs[ i + 7 ] = tmp_hoty;

			textureIds[ frame_j ] = tmp_tex;

			length--;
			frame_i++;
			frame_j++;
		}
	}

	/**
	 * @see Texture#setSource(TextureSource)
	 */
	public void setTexture(int tex, Texture texture) {
		this.textures[ tex ] = texture;
	}

	public Texture getTexture(int frame) {
		// With only one texture, the per-frame id is ignored and the selected texture is returned
		// for every frame.
		return textures[ textures.length == 1 ? currentTextureId : textureIds[ frame ] ];
	}

	public int getTextureId(int frame) {
		return textures.length == 1 ? currentTextureId : textureIds[ frame ];
	}

	/** just returns the texture with the given id. */
	public Texture getTextureOfId(int tex) {
		return textures[ tex ];
	}

	/**
	 * maps the given char to the given frame.
	 * Mapping '?' also makes that frame the frame for chars which are not set. */
	public void addChar(int c, int frame) {

		// The table and the map are always created together, so a non-null map implies a non-null
		// table. -1 marks a char as not set.
		if ( charToFrameTable == null ) {
			charToFrameTable = new int[ CHAR_TO_FRAME_BUFFER_SIZE ];
			Arrays.fill( charToFrameTable, -1 );

			charToFrameMapping = new IntIntMap();
		}

		if ( c < charToFrameTable.length ) charToFrameTable[ c ] = frame;
		else charToFrameMapping.put( c, frame );

		// The frame mapped to '?' becomes the fallback frame for unmapped chars.
		if ( c == '?' ) unknownFrame = frame;
	}

	/** determines which frame is at the given char index.
	 * This method does also invoke the missing char callback
	 * if the frame for the given char is not set and automatically
	 * repeats, if the char has been set during the missing char callback
	 * @see MissingCharListener */
	public int charToFrame(char c) {
		// Without any mapped char, every lookup returns unknownFrame, unless the listener maps
		// chars during its call.
		if ( charToFrameMapping != null ) {
			if ( c < charToFrameTable.length ) {
				int frame = charToFrameTable[ ( int ) c ];
				if ( frame < 0 ) {
					frame = unknownFrame;

					// The listener may call addChar for c. Returning true makes the lookup run
					// once more, and a char that is still unmapped falls back to unknownFrame.
					if ( missingCharListener != null ) {
						// check whether the char has been tracked
						if ( missingCharListener.handle( c ) ) {
							frame = charToFrameTable[ ( int ) c ];
							// char could be set here
							if ( frame < 0 ) frame = unknownFrame;
						}
					}
				}
				return frame;
			} else {
				int frame = charToFrameMapping.get( c, -1 );
				if ( frame < 0 ) {
					frame = unknownFrame;

					if ( missingCharListener != null ) {
						// check whether the char has been tracked
						if ( missingCharListener.handle( c ) ) {
							frame = charToFrameMapping.get( c, -1 );
							// char could be set here
							if ( frame < 0 ) frame = unknownFrame;
						}

					}
				}
				return frame;
			}
		} else {

			if ( missingCharListener != null ) {
				// check whether the char has been tracked
				if ( missingCharListener.handle( c ) )
					if ( charToFrameMapping != null ) return charToFrame( (char) c );
			}

			return unknownFrame;
		}
	}


	/**
	 * Add a single frame which covers the whole selected texture. If
	 * you need a single frame within a texture, use addFrame and specify a smaller width than the
	 * whole texture has. The handle is set to 0, 0.
	 *
	 * @see #addFrame(float, float, float, float, float, float)
	 */
	public int addSingleFrame() {
		return addFrame( 0, 0, currentWidth, currentHeight );
	}


	/**
	 * Add a single frame to the image. The current offset is added to the position on the
	 * texture and the size of the frame is multiplied by the current scale.
	 *
	 * @param x      x position on the texture
	 * @param y      y position on the texture
	 * @param width  width on the texture
	 * @param height height on the texture
	 * @return the position of the image in array
	 * @see #setScale(float, float)
	 */
	public int addFrame(float x, float y, float width, float height) {
		return addFrame( x, y, width, height, 0, 0 );
	}

	/**
	 * Add a single frame to the image with the given handle.
	 *
	 * @param handleX handle x of the frame
	 * @param handleY handle y of the frame
	 * @return the position of the image in array
	 * @see #addFrame(float, float, float, float)
	 */
	public int addFrame(float x, float y, float width, float height, float handleX, float handleY) {
		// Texture coordinates are normalised by the selected texture size and use the unscaled
		// width. Only the stored size is scaled. Example: a 256 wide texture, x = 32, width 16 and
		// scale 2 give u0 = 0.125, u1 = 0.1875 and a width of 32.
		return appendFrame(
			( x + offsetX ) / currentWidth,
			( y + offsetY ) / currentHeight,
			( x + offsetX + width ) / currentWidth,
			( y + offsetY + height ) / currentHeight,
			Math.abs( width * scaleX ), Math.abs( height * scaleY ),
			handleX, handleY );
	}

	/**
	 * Add a copy of an existing frame of the image with a different handle.
	 *
	 * @param frame   frame to get the coordinates from
	 * @param handleX handle x of the new frame
	 * @param handleY handle y of the new frame
	 * @return the position of the image in array
	 * @see #addFrame(float, float, float, float, float, float)
	 */
	public int addFrame(int frame, float handleX, float handleY) {
		// Copies the uv rectangle and the already scaled size of the frame. The current offset and
		// scale are not applied again.
		int i = 8 * frame;
		return appendFrame( uvs[ i ], uvs[ i + 1 ], uvs[ i + 2 ], uvs[ i + 3 ],
			uvs[ i + 4 ], uvs[ i + 5 ], handleX, handleY );
	}

	public float getHandleX(int frame) {
		return uvs[ 8 * frame + 6 ];
	}

	public float getHandleY(int frame) {
		return uvs[ 8 * frame + 7 ];
	}

	public void setHandle(int frame, float handleX, float handleY) {
		uvs[ 8 * frame + 6 ] = handleX;
		uvs[ 8 * frame + 7 ] = handleY;
	}

	/**
	 * get the x coordinate of the given frame on the selected texture.
	 *
	 * @see #getHandleX(int)
	 * @see #getWidth()
	 */
	public float getX(int frame) {
		// Converts back to pixels using the selected texture's width, not the width of the frame's
		// own texture.
		return uvs[ 8 * frame + 0 ] * currentWidth;
	}

	public float getY(int frame) {
		return uvs[ 8 * frame + 1 ] * currentHeight;
	}

	/**
	 * gets the scaled width of the given frame.
	 *
	 * @see #getWidth()
	 * @see #getX(int)
	 * @see #resize(int, float, float)
	 */
	public float getWidth(int frame) {
		return uvs[ 8 * frame + 4 ];
	}

	public float getWidth() {
		return getWidth( 0 );
	}

	/**
	 * gets the scaled height of the given frame.
	 *
	 * @see #getHeight()
	 * @see #getY(int)
	 * @see #resize(int, float, float)
	 */
	public float getHeight(int frame) {
		return uvs[ 8 * frame + 5 ];
	}

	public float getHeight() {
		return getHeight( 0 );
	}


	public float getWidth(char c) {
		final int f = charToFrame( c );
		// Nonspacing marks take no horizontal advance. Other chars advance by the frame width
		// minus the handle x.
		return Character.getDirectionality( c ) == Character.DIRECTIONALITY_NONSPACING_MARK ?
			0 : getWidth( f ) - getHandleX( f );
	}

	public float getHeight(char c) {
		return getHeight();
	}


	/**
	 * Gets the uv coordinates of the given frame.
	 *
	 * @param frame frame to get the uv coordinates from
	 * @return {u0, v0, u1, v1}
	 */
	public float[] getUVCoords(int frame) {
		float[] result = new float[ 4 ];
		int i = 8 * frame;
		result[ 0 ] = uvs[ i ];
		result[ 1 ] = uvs[ i + 1 ];
		result[ 2 ] = uvs[ i + 2 ];
		result[ 3 ] = uvs[ i + 3 ];
		return result;
	}


	public float[] getUVStream() {
		return uvs;
	}

	/**
	 * gets the position in the stream
	 * where a frame has it's eight fields of data
	 * {u0, v0, u1, v1, width, height, handleX, handleY}
	 */
	public int getUVStreamPos(int frame) {
		return 8 * frame;
	}

	int appendFrame(float x, float y, float width, float height, float widthDetail,
					float heightDetail, float handleX, float handleY) {

		// Doubles both arrays once the next eight floats no longer fit. Example: with room for 1
		// frame, the second append grows uvs from 8 to 16 floats.
		if ( uvs.length < 8 * currentFrame + 8 ) {
			uvs = Arrays.copyOf( uvs, 2 * uvs.length );
			textureIds = Arrays.copyOf( textureIds, 2 * textureIds.length );
		}
		int i = 8 * currentFrame;
		uvs[ i + 0 ] = x;
		uvs[ i + 1 ] = y;
		uvs[ i + 2 ] = width;
		uvs[ i + 3 ] = height;
		uvs[ i + 4 ] = widthDetail;
		uvs[ i + 5 ] = heightDetail;
		uvs[ i + 6 ] = handleX;
		uvs[ i + 7 ] = handleY;

		textureIds[ currentFrame ] = currentTextureId;

		return currentFrame++;
	}

	/**
	 * Only the frame count and the char mappings are reset. The arrays and textures are kept and
	 * old frames get overwritten by later appends.
	 */
	public void clear() {
		currentFrame = 0;
		if ( charToFrameTable != null ) Arrays.fill( charToFrameTable, -1 );
		if ( charToFrameMapping != null ) charToFrameMapping.clear();
		unknownFrame = 0;
	}

	/**
	 * Adds a strip of the same images. This can be one-line or an atlas( a group of different
	 * motions)
	 * A sprite sheet.
	 *
	 * @param x     x position
	 * @param y     y position
	 * @param w     width
	 * @param h     height
	 * @param count count of images in this strip. The strip loops as soon as the end of the image
	 *              is reached. The remaining pixels are cropped.
	 * @return the frameid of the first frame in this strip
	 */
	public int addStrip(float x, float y, float w, float h, float width, float height,
						int count, float handleX, float handleY) {
		float ix = x, iy = y;
		int f = currentFrame;
		for ( int i = 0; i < count; i++ ) {
			addFrame( ix, iy, width, height, handleX, handleY );
			ix += width;
			// Moves to the next row when the next frame's right edge would pass the strip's right
			// edge. The 0.01 allows for float error. Example: x = 0, w = 64 and frames 16 wide
			// give four frames per row at 0, 16, 32 and 48.
			if ( ix + width > x + w + 0.01f ) {
				ix = x;
				iy += height;
			}
		}
		return f;
	}

	/**
	 * Adds the nine frames of a 3x3 grid, row by row. The zeroth
	 * frame is always the top-left frame of the 3x3 grid.
	 *
	 * @param x     x position of the whole ninepatch
	 * @param y     y position of the whole ninepatch
	 * @param width width of each of the inner frames
	 * @param height height of each of the inner frames
	 * @return the frameid of the top-left frame
	 */
	public int addNinePatch(float x, float y, float width, float height) {
		// The nine frames get consecutive ids, so frame f + 4 is the centre piece.
		int f = currentFrame;

		addFrame( x, y, width, height );
		addFrame( x + width, y, width, height );
		addFrame( x + width + width, y, width, height );

		addFrame( x, y + height, width, height );
		addFrame( x + width, y + height, width, height );
		addFrame( x + width + width, y + height, width, height );

		addFrame( x, y + height + height, width, height );
		addFrame( x + width, y + height + height, width, height );
		addFrame( x + width + width, y + height + height, width, height );
		return f;
	}

	/**
	 * adds a char frame to the textures and registers the character in the char map.
	 *
	 * @return the position in the frame table
	 */
	public int addChar(float x, float y, float width, float height, int c) {
		int f = addFrame( x, y, width, height );
		addChar( c, f );
		return f;
	}

	/**
	 * adds a char strip to the textures and registers the characters in the char map.
	 * <br /><br /><b>Important</b><br />
	 * The n-th char of the string is mapped to the n-th frame of the strip, so the string
	 * must list the chars in the order they appear on the texture.
	 *
	 * @param width  width of the strip
	 * @param height height of the strip
	 * @return the position in the frame table
	 */
	public int addCharStrip(float x, float y, float width, float height, float imgWidth,
							float imgHeight, String charlist) {
		// Frames come out of addStrip with consecutive ids, so the i-th char maps to frame f + i.
		int f = addStrip( x, y, width, height, imgWidth, imgHeight, charlist.length(), 0, 0 );
		for ( int i = 0; i < charlist.length(); i++ ) {
			addChar( charlist.charAt( i ), f + i );
		}
		return f;
	}

	/**
	 * sets the size of a frame. The handle is scaled by the same factors.
	 * The texture coordinates of the frame stay the same.
	 */
	public void resize(int frame, float width, float height) {

		int i = 8 * frame;

		float factor_x, factor_y;

		// The handle scales by the ratio of new to old size. Example: a width going from 16 to 32
		// doubles a handle x of 4 to 8.
		factor_x = width / uvs[ i + 4 ];
		factor_y = height / uvs[ i + 5 ];
		uvs[ i + 6 ] *= factor_x;
		uvs[ i + 7 ] *= factor_y;

		uvs[ i + 4 ] = width;
		uvs[ i + 5 ] = height;
	}

	/**
	 * Same as before but uses a char as an input and tries to find the frame.
	 */
	public void resize(char c, float width, float height) {
		resize( charToFrame( c ), width, height );
	}

	/**
	 * Scales the size and the handle of a frame.
	 * You can also scale things down of course.
	 */
	public void scale(int frame, float x, float y) {

		int i = 8 * frame;

		uvs[ i + 4 ] *= x;
		uvs[ i + 5 ] *= y;

		uvs[ i + 6 ] *= x;
		uvs[ i + 7 ] *= y;
	}

	/**
	 * Scales a char. The input is used as frame identifier and the lazy
	 * container tries to find the frame which is responsible for this char.
	 */
	public void scale(char c, float x, float y) {
		scale( charToFrame( c ), x, y );
	}

	public int countFrames() {
		return currentFrame;
	}

	/**
	 * measures the width of a given string: the widths of all chars plus the spacing
	 * between them.
	 */
	public float getWidth(String text) {
		float result = 0;
		// n chars add n spacings and one is taken back, giving n - 1 gaps. Example: widths 10 and
		// 12 with spacing 2 give 24. An empty string gives 0.
		if ( !text.isEmpty() ) {
			for ( int i = 0; i < text.length(); i++ )
				result += getWidth( text.charAt( i ) ) + spacingX;
			result -= spacingX;
		}
		return result;
	}

	public float getHeight(String text) {
		return getHeight( 0 );
	}

	public void setSpacing(float spacingX, float spacingY) {
		this.spacingX = spacingX;
		this.spacingY = spacingY;
	}

	/**
	 * a conveniance method for creating an image from a single texture.
	 * This one also adds a single frame (ready to use)
	 *
	 * @see #addSingleFrame()
	 */
	public static Image createSingleFrame(Texture texture) {
		// Room for exactly one frame, since only one is added.
		Image result = new Image( texture, 1 );
		result.addSingleFrame();
		return result;
	}

	/**
	 * @param width  how much of the texture is covered by the single frame
	 * @param height how much of the texture is covered by the single frame
	 * @see #createSingleFrame(Texture)
	 */
	public static Image createSingleFrame(Texture texture, int width, int height) {
		Image result = new Image( texture, 1 );
		result.addFrame( 0, 0, width, height );
		return result;
	}

}
