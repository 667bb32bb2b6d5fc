/*
 * Builds a city preview image on an executor thread and hands it to the drawing engine. The
 * constructor submits a task that reads the city's preview pixels, loading them if needed, and
 * turns them into a square premultiplied-alpha texture wrapped in an Image. The caller polls
 * readyForUpload, then calls upload, and finally calls release, which stops or waits out the task
 * and frees the texture.
 */
package info.zenromex.theotown.cityfile;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.maploader.LightCityInfo;

import io.fenvatix.stapel2d.drawing.DynamicTextureSource;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class MapPreviewRenderer {
	private CityKeeper map;
	private Engine engine;
	
	private Texture texture;
	private Image image;
	/**
	 * Set by upload; readyForUpload and isFinished depend on it.
	 */
	private boolean isUploaded;
	
	private Future<?> worker;
	private int width;
	private int height;
	
	/**
	 * Time of upload in milliseconds, the base for finishedSince.
	 */
	private long finished;
	/**
	 * Set by release and checked by the task, so a late task builds no texture.
	 */
	private boolean stopped;
	
	/**
	 * Held by the task for its whole run, which lets release wait for a running task to leave.
	 */
	private final Object loadingMonitor = new Object();
	
	public MapPreviewRenderer(CityKeeper map, Engine engine, ExecutorService executor) {
		this.map = map;
		this.engine = engine;		
		prepare(executor);
	}
	
	public boolean hasPreview() {
		LightCityInfo info = map.getInfo();
		// A preview counts only when both of its dimensions are positive.
		return info.hasPreview() && info.getPreviewWidth() > 0 && info.getPreviewHeight() > 0; 
	}
	
	public boolean readyForUpload() {
		return image != null && isUploaded == false;
	}
	
	public synchronized void upload() {
		if (texture != null) {
			engine.loadTexture(texture);
			finished = TimeUtils.millis();
			isUploaded = true;
		}
	}
	
	public boolean isFinished() {
		return isUploaded;
	}
	
	public int finishedSince() {
		// Milliseconds since upload, narrowed to int.
		return (int) (TimeUtils.millis() - finished);
	}
	
	public Image getImage() {
		return image;
	}
	
	private synchronized void prepare(ExecutorService executor) {
		final LightCityInfo info = map.getInfo();
		if (info.hasPreview()) {
			width = info.getPreviewWidth();
			height = info.getPreviewHeight();
			
			// No task is submitted here, so image stays null and readyForUpload never turns true.
			if (width <= 0 || height <= 0) {
				return;
			}
			
			worker = executor.submit(new Runnable() {
				@Override
				public void run() {
					// Prevent discarding
					synchronized(loadingMonitor) {
						if (stopped) {
							return;
						} else if (Thread.currentThread().isInterrupted()) {
							return;
						}
						
						if (info.getPreviewData() == null) {
							map.loadLightInfo(false, true);
						}
						
						// Info is read from map again after the load rather than reusing the
						// captured one.
						LightCityInfo info = map.getInfo();
						int[] data = info.getPreviewData();
						
						width = info.getPreviewWidth();
						height = info.getPreviewHeight();
						
						if (data == null || data.length < width * height) {
							return;
						} else if (stopped || Thread.currentThread().isInterrupted()) {
							return;
						}
						
						int textureSize = Texture.findSize(width);
						
						try {
							int[] textureData = new int[textureSize*textureSize];
							for (int i = 0; i < textureData.length; i++) {
								// Interruption and stop are polled every 100 pixels so that
								// cancelling does not wait for the whole texture.
								if (i % 100 == 0 && (Thread.currentThread().isInterrupted() || stopped))
									return;
								
								int tx = i % textureSize;
								// Vertical shift of the source into the texture: for a textureSize
								// of 64, width 64 and height 48, ty = row - 32 - 32 + 48 + 16 - 2
								// = row - 2, so texture row 10 reads source row 8.
								int ty = i / textureSize - width/2 - textureSize/2 + height + width/4 - 2;
								if (tx < width &&
										ty > 0 && ty < height) {
									int srcColor = data[tx + ty*width];
									int a = (srcColor >> 24) & 0xFF;
									int r = srcColor & 0xFF;
									int g = (srcColor >> 8) & 0xFF;
									// The source keeps red in the low byte and blue in bits 16 to
									// 23.
									int b = (srcColor >> 16) & 0xFF;
									
									// Premultiply alpha
									r = a*r/255;
									// For example a = 128 and r = 200 give 128 * 200 / 255 = 100.
									g = a*g/255;
									b = a*b/255;
									
									srcColor = (a << 24) | r | (g << 8) | (b << 16); 
		
									textureData[i] = srcColor;
								} else {
									textureData[i] = 0;
								}
							}
							
							// Same lock as upload and release, so the texture is never half built
							// while they run.
							synchronized (MapPreviewRenderer.this) {
								if (Thread.currentThread().isInterrupted() || stopped)
									return;
								
								DynamicTextureSource src = new DynamicTextureSource(textureSize, textureSize);
								MapPreviewRenderer.this.texture = new Texture(src);
								src.setData(textureData);
								
								MapPreviewRenderer.this.image = new Image(MapPreviewRenderer.this.texture);
								image.addFrame(0, (textureSize-width)/2, width, width, 0, width/2);
							}
						} catch (OutOfMemoryError e) {
							// On this path image stays null, so no preview is ever offered.
							TheoTown.analytics.logException("Map preview", new Exception(e));
						}
					}
				}
			});
		}
	}
	
	public void release() {
		Future<?> w;
		synchronized (this) {
			stopped = true;
			w = worker;
			worker = null;
		}
		if (w != null && !w.isDone()) {
			// Interrupts the task if it is running.
			w.cancel(true);
			
			// Will release the monitor if discarding was successful
			synchronized (loadingMonitor) {}
		}
		synchronized (this) {
			image = null;
			if (texture != null) {
				engine.releaseTexture(texture);
				texture = null;
			}
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
