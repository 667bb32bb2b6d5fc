/*
 * Renders a drawable into an offscreen RGBA pixmap by drawing it tile by tile through the
 * on-screen engine and stitching the read-back pixels into one array. The general generate sizes
 * the image from the drawable and the scale, and halves the scale whenever the buffers cannot be
 * allocated. It then returns a SteppedTask whose run calls each draw one view-sized tile, followed
 * by one final call that masks or marks the pixels and fills the pixmap. The city overload wraps a
 * City in a LabeledDrawable that saves iso shift, scale and view size, changes them while drawing
 * and restores them in end. generateMiniPreview runs that task synchronously and stores a
 * half-size copy on the city keeper.
 */
package info.zenromex.theotown.map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;

import info.zenromex.theotown.map.components.LODController;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.ScreenRect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PreviewCreator {
	
	private PreviewCreator() {
		
	}
	/**
	 * Rotation and the active tool are saved and forced to neutral values so the preview does not
	 * depend on the player's current view or tool. Both are restored after the try block, so an
	 * OutOfMemoryError still leaves the city as it was.
	 */
	public static void generateMiniPreview(CityKeeper cityKeeper){
		City city = cityKeeper.getCity();
		int oldRotation = city.getRotation();
		city.setRotation(0);
		Tool tool = (Tool) city.getComponent(13);
		city.applyComponent(city.getDefaultTool());
		try{
			// The preview is drawn at one eighth scale, with no overlay, a transparent background
			// and no daytime shading, and is then halved again below.
			Pixmap origBmp = PreviewCreator.evaluateSteppedTask(PreviewCreator.generate(city, 0.125f, false, true, false));
			if(origBmp != null){
				// Draws the full pixmap scaled into one of half its size, so a 400x225 render
				// becomes 200x112 (integer division), and then disposes the larger one.
				Pixmap bmp = new Pixmap(origBmp.getWidth() / 2, origBmp.getHeight() / 2, Pixmap.Format.RGBA8888);
				bmp.drawPixmap(origBmp, 0, 0, origBmp.getWidth(), origBmp.getHeight(), 0, 0, bmp.getWidth(), bmp.getHeight());
				origBmp.dispose();
				cityKeeper.setPreview(bmp);
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		city.setRotation(oldRotation);
		city.applyComponent(tool);
	}
	
	public static SteppedTask<Pixmap> generate(Drawable drawable, float scale) {
		final Engine engine = Resources.skin.engine;
		
		final int viewWidth = engine.getWidth();
		final int viewHeight = engine.getHeight();
		
		final int width, height;
		final int bufWidth, bufHeight;
		final int pixels[];
		final int resultPixels[];
		final Pixmap bmp;
		
		// These mutable copies exist only because the retry loop reassigns them; the final locals
		// below are what the anonymous task captures.
		int _width = 0,
			_height = 0,
			_bufWidth = 0,
			_bufHeight = 0;
		int[] _pixels = null,
				_resultPixels = null;
		Pixmap _bmp = null;
		
		boolean flag = true;
		// Each failed allocation halves the scale and recomputes everything. For example, a
		// 3200x1800 drawable at scale 0.125 gives 400x225, and after one OutOfMemoryError it gives
		// 200x113, because Math.round(112.5f) rounds up.
		while (flag) {
			flag = false;
			
			_width = Math.round(scale * drawable.getWidth());
			_height = Math.round(scale * drawable.getHeight());
			
			// The read-back buffer never needs to exceed the view, because each step reads back at
			// most one view-sized tile.
			_bufWidth = Math.min(_width, viewWidth);
			_bufHeight = Math.min(_height, viewHeight);
			
			System.gc();
			
			try {
				_pixels = new int[_bufWidth * _bufHeight];
				_resultPixels = new int[_width * _height];
				_bmp = new Pixmap(_width, _height, Pixmap.Format.RGBA8888);
			} catch (OutOfMemoryError e) {
				_pixels = null;
				_resultPixels = null;
				scale = 0.5f * scale;
				flag = true;
				System.gc();
				Gdx.app.debug("PreviewCreator", "Reduce scale because of OMM to " + scale + " (" + _width + "x" + _height + ")");
			}
		}
		
		// Returning null here makes evaluateSteppedTask return null as well, and
		// generateMiniPreview skips the preview in that case.
		if (_bmp == null)
			return null;
		
		width = _width;
		height = _height;
		bufWidth = _bufWidth;
		bufHeight = _bufHeight;
		pixels = _pixels;
		resultPixels = _resultPixels;
		bmp = _bmp;
		final int virtualWidth = engine.getVirtualWidth();
		final int virtualHeight = engine.getVirtualHeight();
		
		Gdx.app.debug("Preview", "Create preview of size " + _width + "x" + _height + " out of " + viewWidth + "x" + viewHeight + " sized view frames");
		
		StopWatch.start("Preview");
		// begin runs before the task exists, so the drawable's changed state lasts until the final
		// run step calls end.
		drawable.begin(scale, width, height);
		
		return new SteppedTask<Pixmap>() {
			
			int x = 0, y = 0;
			
			// One step per view-sized tile, rounded up in both axes, plus one finishing step. A
			// 1000x700 image with an 800x600 view gives 2*2+1 = 5.
			int totalSteps = ((width + viewWidth - 1) / viewWidth) * ((height + viewHeight - 1) / viewHeight) + 1;
			int processedSteps;
			
			@Override
			public int remainingSteps() {
				return totalSteps - processedSteps;
			}
			
			@Override
			public void run() {
				// Every call except the last renders and copies one tile. The last call
				// post-processes the whole array and writes it into the pixmap.
				if (processedSteps < totalSteps - 1) {
					// During a tile the virtual size is set to the physical view size, so one
					// drawing unit equals one read-back pixel. The original virtual size is put
					// back after the copy.
					engine.setVirtualSize(viewWidth, viewHeight);
					
					if (drawable.hideBackground()) {
						// Clear screen with purple outstanding color (invisible)
						Gdx.gl20.glClearColor(1, 0, 1, 0);
						Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
					}
					
					// Tile number = column + 1 + row * columns. With 2 columns, the tile at x = 0,
					// y = 600 is tile 3 of 4.
					StopWatch.step("Preview", "Draw (" + (x / viewWidth + 1 + (y / viewHeight) * ((width + viewWidth - 1) / viewWidth)) + " of " + ((width + viewWidth - 1) / viewWidth) * ((height + viewHeight - 1) / viewHeight) + ")");
					
					// Draw the city
					drawable.draw(engine, -x, -y, Math.min(viewWidth, width - x), Math.min(viewHeight, height - y));
					
					// Read pixels
					int localBufWidth = Math.min(bufWidth, width - x);
					// Edge tiles are cropped. For width 1000 and view 800, the second column reads
					// only 200 pixels wide.
					int localBufHeight = Math.min(bufHeight, height - y);
					engine.getPixels(pixels, 0, 0, localBufWidth, localBufHeight);
					
					StopWatch.step("Preview", "Get Pixels");
					
					// Copy pixels into result array
					int bufSize = localBufWidth * localBufHeight;
					for (int i = 0; i < bufSize; i++) {
						int localX = i % localBufWidth;
						// Rows are flipped: buffer row 0 goes to the last row of the tile, because
						// the pixels come back bottom row first.
						int localY = localBufHeight - i / localBufWidth - 1;
						
						if (x + localX < width && y + localY < height) {
							int abgr = pixels[i];
							resultPixels[x + localX + (y + localY) * width] = abgr;
						}
					}
					
					engine.setVirtualSize(virtualWidth, virtualHeight);
					
					StopWatch.step("Preview", "Copy pixels");
					
					// Set new x and y
					x += viewWidth;
					// Tiles advance left to right, then down one view height, which matches the
					// numbering above.
					if (x >= width) {
						x = 0;
						y += viewHeight;
					}
					
				} else {
					// Convert color to transparent
					if (drawable.hideBackground()) {
						for (int i = 0; i < resultPixels.length; i++) {
							// Any pixel that equals the key value exactly becomes fully
							// transparent. Drawn content of that exact value is removed too.
							if (resultPixels[i] == 0xFFFF00FF)
								resultPixels[i] = 0x00000000;
						}
						StopWatch.step("Preview", "Mask pixels");
					} else {
						// Mark the image with the version color
						resultPixels[width - 1] = Resources.VERSION_COLOR.toARGB();
					}
					
					drawable.end();
					StopWatch.stop("Preview");

					// The int array is written through an IntBuffer in native byte order, and then
					// the buffer is rewound so the pixmap is read from its start.
					ByteBuffer buffer = bmp.getPixels();
					buffer.order(ByteOrder.nativeOrder());
					buffer.asIntBuffer().put(resultPixels);
					buffer.rewind();
				}
				// This counter advances after the final step too, so remainingSteps reaches 0 only
				// once the pixmap is filled.
				processedSteps++;
			}
			
			@Override
			public Pixmap getResult() {
				// The pixmap stays unfilled until the last step has run.
				return bmp;
			}
		};
	}
	
	public static SteppedTask<Pixmap> generate(City city, float scale, boolean overlay, boolean noBackground, boolean daytimeShading) {
		// Vertical headroom for tall buildings: at least 2*8+180 = 196 pixels; a maximum build
		// height of 10 gives 260.
		final int maxBuildingHeight = Math.max(city.getBuildings().getMaxBuildHeight(), 2) * 8 + 180;
		
		final IsoConverter iso = city.getIsoConverter();
		// The current iso transform and view size are captured here so that end can restore them
		// after the preview.
		final float shiftX = iso.getAbsShiftX();
		final float shiftY = iso.getAbsShiftY();
		final float scaleX = iso.getAbsScaleX();
		final float scaleY = iso.getAbsScaleY();
		final ScreenRect view = city.getView();
		int w = view.getWidth();
		int h = view.getHeight();
		
		int borderHeight = 32;
		
		final int vw = w;
		final int vh = h;
		
		return generate(new LabeledDrawable(city.getName()) {
			
			@Override
			public boolean hideBackground() {
				return noBackground;
			}
			
			@Override
			protected boolean useOverlay() {
				return overlay;
			}
			
			@Override
			public int getWidth() {
				// Isometric footprint with 32-pixel-wide tiles: a 128x128 city is 32*256/2 = 4096
				// pixels wide.
				return (32 * (city.getWidth() + city.getHeight())) / 2;
			}

			@Override
			public int getHeight() {
				// Half-height tiles plus the building headroom and a 32-pixel border: a 128x128
				// city gives 2048 + maxBuildingHeight + 32.
				return (16 * (city.getWidth() + city.getHeight())) / 2 + maxBuildingHeight + borderHeight;
			}
			
			@Override
			public void begin(float scale, int width, int height) {
				super.begin(scale, width, height);
				iso.setAbsScale(scale, scale);
				LODController lod = city.getLod();
				// The LOD controller is switched to full detail, no background and no buffering
				// for the whole render. end switches each of these back to false.
				lod.setAlwaysTrue(true);
				lod.setNoBackground(noBackground);
				lod.setNoBuffering(true);
			}

			@Override
			public void draw(Engine engine, int x, int y, int width, int height) {
				// Set view
				view.setWidth(width);
				view.setHeight(height);
				// The shared view object is shrunk to the tile size. end resets it to the saved vw
				// and vh.
				city.setView(view);
				
				// Apply shift and arrange city
				float moveX = (x - width / 2) / scale;
				// x and y arrive as negative tile offsets, so each tile shifts the city further.
				// The absHeight/2 and maxBuildingHeight/2 terms push it down to leave room for
				// building tops.
				float moveY = (absHeight / 2 + y - height / 2) / scale + maxBuildingHeight / 2 - borderHeight;
				iso.setAbsShift(moveX, moveY);
				
				// Draw city
				city.draw(Resources.skin.engine, daytimeShading);

				// When this constant is nonzero and the scale is above the mini-preview scale, the
				// tile is covered edge to edge with red text at scale 1. Colour and scale are then
				// reset for the overlay.
				if (Constants.VERDÄCHTIG != 0 && scale > 0.125f) {
					String t = "hack0rz ";
					Image font = Resources.skin.fontBig;
					int tw = (int) font.getWidth(t);
					int th = (int) font.getHeight(t);

					int ty = y;
					
					engine.setColor(Colors.RED);
					engine.setScale(1, 1);
					while (ty < height) {
						int tx = x;
						while (tx < width) {
							engine.drawText(font, t, tx, ty);
							tx += tw;
						}
						
						ty += th;
					}

					engine.setColor(Colors.WHITE);
					engine.setScale(scale, scale);
					
				}
				
				// The overlay is drawn last so that it lies above the city.
				super.draw(engine, x, y, width, height);
			}
			
			@Override
			public void end() {
				city.getLod().setAlwaysTrue(false);
				city.getLod().setNoBackground(false);
				city.getLod().setNoBuffering(false);
				
				iso.setAbsShift(shiftX, shiftY);
				iso.setAbsScale(scaleX, scaleY);
				
				// Reset view
				view.setWidth(vw);
				view.setHeight(vh);
				city.setView(view);
			}
		}, scale);
	}
	
	public static interface SteppedTask<T> {
		
		public int remainingSteps();

		public void run();
		
		public T getResult();
		
	}
	
	public static interface Drawable {
		
		public boolean hideBackground();
		
		public int getWidth();
		
		public int getHeight();
		
		public void begin(float scale, int width, int height);
		
		public void draw(Engine engine, int x, int y, int width, int height);
		
		public void end();
		
	}
	
	/**
	 * Adds the logo and city-name overlay. begin records the scale and the full image size, so
	 * that draw can place the overlay in whole-image coordinates.
	 */
	public static abstract class LabeledDrawable implements Drawable {
		
		protected String name;
		protected float scale;
		protected int absWidth, absHeight;

		final int logoImg = Resources.FRAME_LOGO_THEOTOWN;
		/**
		 * The logo height is read once per instance and is used to align the logo to the bottom
		 * edge.
		 */
		final float logoHeight = Resources.IMAGE_WORLD.getHeight(logoImg);

		@Override
		public abstract boolean hideBackground();

		@Override
		public abstract int getWidth();

		@Override
		public abstract int getHeight();

		public LabeledDrawable(String name) {
			this.name = name;
		}
		
		@Override
		public void begin(float scale, int width, int height) {
			this.scale = scale;
			this.absWidth = width;
			this.absHeight = height;
		}
		
		@Override
		public void draw(Engine engine, int x, int y, int width, int height) {
			if (useOverlay()) {
				Image font = Resources.skin.fontBig;

				float textWidth = font.getWidth(name);
				float textHeight = font.getHeight(0);

				engine.setScale(1, 1);
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);
				// Because x and y are the negative tile offsets, these whole-image positions end
				// up only in the tile that covers the bottom of the image.
				engine.drawImage(Resources.IMAGE_WORLD, x, y + absHeight - logoHeight, logoImg);
				engine.setScale(2, 2);
				// At scale 2 the text takes 2*textWidth, so it ends flush with the right edge of
				// the full image.
				engine.drawText(font, name, x + absWidth - 2 * textWidth, y + absHeight - 2 * textHeight);
				engine.setScale(1, 1);
			}
		}
		
		protected boolean useOverlay() {
			return true;
		}
		
		@Override
		public abstract void end();
		
	}
	
	/**
	 * Runs every remaining step in a single call, with no spreading across frames, and passes a
	 * null task through as null.
	 */
	public static <T> T evaluateSteppedTask(SteppedTask<T> task) {
		if (task != null) {
			while (task.remainingSteps() > 0) {
				task.run();
			}
			return task.getResult();
		}
		return null;
	}
	
}
