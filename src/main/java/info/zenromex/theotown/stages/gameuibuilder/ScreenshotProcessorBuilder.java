/*
 * Installs three screenshot post-processors on the game stage context: one saves the current
 * screen as a PNG, one renders the whole map step by step and saves it, and one uploads the screen
 * image. Both saving paths go through getSaveFile, save and saveImage, then build a result dialog
 * with getSavedImageDialog. Screen captures come from getScreenshotBitmap, which reads the
 * engine's pixels into a Pixmap that the caller must dispose. The static lastSavedFile is shared
 * by every instance and by the static helpers.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.PreviewCreator;
import info.zenromex.theotown.map.PreviewCreator.SteppedTask;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.GameStage.GameStageContext;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.ProgressBar;
import info.zenromex.theotown.util.ScreenshotProcessor;
import info.zenromex.theotown.util.ScreenshotUploader;
import info.zenromex.theotown.util.StopWatch;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Getter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScreenshotProcessorBuilder extends Builder<GameStageContext> {

	/**
	 * Taken from the builder context once at construction, so the processors work on the city
	 * present when this builder was created.
	 */
	private City city;
	private Stapel2DGameContext context;
	GameStageContext gameStageContext;

	/**
	 * Set by save: null after a failed save, otherwise the file written most recently.
	 */
	private static File lastSavedFile;

	public ScreenshotProcessorBuilder(GameStageContext gameContext) {
		super(gameContext);
		city = getBuilderContext().getCity();
		context = getBuilderContext().getGameContext();
		this.gameStageContext = gameContext;
	}


	public static File getLastSavedFile() {
		return lastSavedFile;
	}

	@Override
	public void build() {
		// The city name is read on each photo, but the city object is the one cached at
		// construction.
		getBuilderContext().screenshot = new ScreenshotProcessor() {
			@Override
			public void onTakePhoto() {
				Pixmap bmp = getScreenshotBitmap();
				File file = getSaveFile(city.getName());
				// A null file tells getSavedImageDialog to show the failure text.
				if (!save(file, bmp))
					file = null;

				if (bmp != null)
					bmp.dispose();

				getBuilderContext().showDialog(getSavedImageDialog(file, context, gameStageContext.getGUI()));
			}
		};
		getBuilderContext().addPostProcessor(getBuilderContext().screenshot);

		getBuilderContext().mapScreenshot = new ScreenshotProcessor() {
			@Override
			public void onTakePhoto() {
				// Generate and save the whole map image step by step
				gameStageContext.saveForScreenshot(new Getter<SteppedTask<Void>>() {
					@Override
					public SteppedTask<Void> get() {
						// Generate first with progress, then save the image
						final SteppedTask<Pixmap> bmpGenerator = getScreenshotWholeMapBitmap();
						// One extra step does the saving; for example, a generator with 4
						// remaining steps gives 5 in total.
						final int totalSteps = bmpGenerator.remainingSteps() + 1;
						return new SteppedTask<Void>() {
							int processedSteps = 0;

							@Override
							public int remainingSteps() {
								return totalSteps - processedSteps;
							}

							@Override
							public void run() {
								// generate the screenshot
								if (processedSteps < totalSteps - 1)
									bmpGenerator.run();
								else {
									// save the screenshot
									Pixmap bmp = bmpGenerator.getResult();
									File file = getSaveFile(city.getName());

									StopWatch.start("Save picture");
									if (!save(file, bmp))
										file = null;
									StopWatch.stop("Save picture");

									if (bmp != null)
										bmp.dispose();

									// Show dialog on main thread
									final File imgFile = file;
									getBuilderContext().handleRunnable(new Runnable() {
										@Override
										public void run() {
											getBuilderContext().showDialog(getSavedImageDialog(imgFile, context, gameStageContext.getGUI()));
										}
									});
								}

								// Counted after either branch, so remainingSteps reaches 0 once
								// the save step has run.
								processedSteps++;
							}

							@Override
							public Void getResult() {
								return null;
							}
						};
					}
				});
			}
		};
		getBuilderContext().addPostProcessor(getBuilderContext().mapScreenshot);

		getBuilderContext().onlineScreenshot = new ScreenshotProcessor() {
			@Override
			public void onTakePhoto() {
				Pixmap bmp = getScreenshotBitmap();
				final ScreenshotUploader scu = new ScreenshotUploader(city, context);
				scu.upload(bmp);
				// The dialog below tracks progress only through the uploader, so the Pixmap is
				// released right after upload is called.
				bmp.dispose();
				showWaitForUploadDialog(scu, context, gameStageContext.getGUI());
			}
		};
		getBuilderContext().addPostProcessor(getBuilderContext().onlineScreenshot);
	}

	public static void showWaitForUploadDialog(final ScreenshotUploader scu, final Stapel2DGameContext context, Master gui) {
		// The cancel control is hidden, and cancelling aborts the upload with the reason "user".
		final Dialog dialog = new Dialog(Resources.ICON_UPGRADE,context.translate(736),context.translate(1488),200,106, gui);
		dialog.addHiddenCancelButton(new Runnable() {
			@Override
			public void run() {
				scu.abort("user");
			}
		});
		new ProgressBar(2,0,dialog.getControlLine().getWidth() - 6,dialog.getControlLine().getFirstPart()){
			@Override
			protected void onUpdate() {
				super.onUpdate();
				setProgress(scu.getProgress());
				if(!scu.isRunning()){
					if(scu.isSuccess()){
						TheoTown.gamesService.unlockAchievement(context.translate(1732),false);
						TheoTown.runtimeFeatures.showToast(context.translate(931));
					}else{
						TheoTown.runtimeFeatures.showToast(context.translate(2012));
						// The abort reason is shown only in debug builds, in addition to the
						// generic failure toast.
						if(scu.isAborted() && TheoTown.DEBUG)
							TheoTown.runtimeFeatures.showToast(scu.getAbortReason());
					}
					dialog.setVisible(false);
				}
			}
		};
		dialog.setVisible(true);
	}

	public static File getSaveFile(String cityName){
		// Build a time stamped file name in the screenshot directory
		String timeStamp = new SimpleDateFormat("yy-MM-dd_HH.mm.ss", Locale.US).format(new Date());
		String fileName = cityName.replace(' ', '_') + "_" + timeStamp + ".png";
		return new File(Resources.getScreenshotDir(), fileName);
	}

	public static info.zenromex.theotown.ui.Dialog getSavedImageDialog(final File file, final Stapel2DGameContext context, Master gui) {
		// Requires both a non-null file and one that exists on disk, so a file that disappeared
		// after saving still counts as failure.
		final boolean success = file != null && file.exists();
		String text;
		if(success){
			text = String.format(context.translate(475), file.getName());
		}else {
			text = String.format(context.translate(888), "image");
		}
		final info.zenromex.theotown.ui.Dialog dialog = new info.zenromex.theotown.ui.Dialog(Resources.ICON_CAMERA,context.translate(993),text,gui);
		// The view button is shown only on success, and onClick checks success again before
		// opening the image.
		new GoldButton(Resources.ICON_EYE,context.translate(1284),0,0,0,dialog.getControlLine().getThirdPart().getClientHeight(),dialog.getControlLine().getThirdPart()){
			@Override
			public boolean isVisible() {
				return success;
			}

			@Override
			protected void onClick() {
				if(success) {
					super.onClick();
					TheoTown.runtimeFeatures.showImage(file);
					dialog.setVisible(false);
				}
			}
		}.setGolden(true);
		dialog.addCancelButton(Resources.ICON_OK, context.translate(1069));
		// Returned hidden; callers pass it to showDialog.
		dialog.setVisible(false);
		return dialog;
	}

	public static boolean save(File file, Pixmap bmp) {
		// Cleared first, so any early return or exception leaves it null.
		lastSavedFile = null;
		// Fails without writing if there is no bitmap, or if the parent directory is missing and
		// cannot be created.
		if (bmp == null || !file.getParentFile().exists() && !file.getParentFile().mkdirs())
			return false;
		try {
			saveImage(file, bmp);
			lastSavedFile = file;
			TheoTown.runtimeFeatures.informAboutNewImage(file);
			return true;
		} catch (IOException e) {
			TheoTown.analytics.logException("Save image", e);
			return false;
		}
	}

	public static void saveImage(File file, Pixmap bmp) throws IOException {
		// Rows are written in the Pixmap's stored order without flipping, at deflate level 9, the
		// smallest output and slowest write.
		PixmapIO.PNG png = new PixmapIO.PNG();
		png.setFlipY(false);
		png.setCompression(9);
		// try-with-resources closes the stream even when write throws; the IOException still
		// reaches save.
		try (OutputStream fout = new FileOutputStream(file)) {
			png.write(fout, bmp);
			fout.flush();
		}
		Gdx.app.debug("Screenshot", "Saved screen in " + file.getAbsolutePath());
	}

	private Pixmap getScreenshotBitmap() {
		Engine engine = context.getEngine();
		int w = engine.getWidth();
		int h = engine.getHeight();
		// When this constant is nonzero, the string is tiled in red over the whole frame before
		// capture, and the colour and scale are then reset to white and 1.
		if (Constants.VERDÄCHTIG != 0) {
			String t = "h4ck0rz ";
			Image font = Resources.skin.fontBig;
			int tw = (int) font.getWidth(t);
			int th = (int) font.getHeight(t);
			engine.setColor(Colors.RED);
			engine.setScale(1f, 1f);
			for (int ty = 0; ty < h; ty += th)
				for (int tx = 0; tx < w; tx += tw)
					engine.drawText(font, t, tx, ty);
			engine.setColor(Colors.WHITE);
			engine.setScale(1f, 1f);
		}
		int[] pixels = engine.getPixels(null);
		// Flip Y
		for (int i = 0; i < pixels.length / 2; i++) {
			int x = i % w;
			int y = i / w;
			int ty = h - y - 1;
			int temp = pixels[i];
			pixels[i] = pixels[x + ty * w];
			pixels[x + ty * w] = temp;
		}
		// Mark the last pixel with the version color
		pixels[w * h - 1] = Resources.VERSION_COLOR.toARGB();
		Pixmap bmp = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		ByteBuffer buffer = bmp.getPixels();
		// The int array is copied into the Pixmap's byte buffer in native byte order; rewind
		// resets the position after the put.
		buffer.order(ByteOrder.nativeOrder());
		buffer.asIntBuffer().put(pixels);
		buffer.rewind();
		return bmp;
	}

	private SteppedTask<Pixmap> getScreenshotWholeMapBitmap() {
		// The low-resolution setting halves the scale, from 1 to 0.5.
		return PreviewCreator.generate(city, Settings.lowResMapScreenshot ? .5f : 1f, true, false, true);
	}

}
