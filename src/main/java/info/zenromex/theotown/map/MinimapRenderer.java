/*
 * Builds a width by height minimap image in which each pixel is the average colour of a block of
 * city tiles sampled through a MiniatureView, optionally brightened where the current screen
 * view's outline falls. render fills the int array row by row, and getBufferData copies that array
 * into a direct buffer for consumers that need one.
 */
package info.zenromex.theotown.map;

import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.miniatureview.MiniatureView;

import io.fenvatix.stapel2d.util.ScreenRect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * A class to render a minimap of the city
 * 
 */
public class MinimapRenderer {

	private int[] data;
	private IntBuffer bufferData;
	private City city;
	private int width, height;
	private boolean useDefaultTool;
	private boolean useViewFrame;

	public MinimapRenderer(City city) {
		this(city, city.getWidth(), city.getHeight());
	}

	public MinimapRenderer(City city, int width, int height) {
		this.city = city;
		this.width = width;
		this.height = height;
		data = new int[width * height];
		// Four bytes per int pixel, in native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(4 * data.length);
		bb.order(ByteOrder.nativeOrder());
		bufferData = bb.asIntBuffer();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setUseDefaultTool(boolean useDefaultTool) {
		this.useDefaultTool = useDefaultTool;
	}

	public void setUseViewFrame(boolean useViewFrame) {
		this.useViewFrame = useViewFrame;
	}

	/**
	 * Renders the minimap
	 */
	public void render() {
		Tool tool;
		if (useDefaultTool) {
			tool = city.getDefaultTool();
		} else {
			// Otherwise the city's component at index 13 is cast to Tool.
			tool = (Tool) city.getComponent(13);
		}
		MiniatureView miniatureView = new MiniatureView(city, tool);
		ScreenRect view = city.getView();
		IsoConverter iso = city.getIsoConverter();

		int idx = 0;
		// Integer block size: a 128-wide city on a 64-wide minimap gives 2x2 blocks, so the
		// minimap must not be wider or taller than the city.
		int parcelWidth = city.getWidth() / width;
		int parcelHeight = city.getHeight() / height;
		for (int minimapY = 0; minimapY < height; minimapY++) {
			for (int minimapX = 0; minimapX < width; minimapX++) {
				// get average color on parcel
				int color = 0, addR = 0, addG = 0, addB = 0;
				for (int parcelY = 0; parcelY < parcelHeight; parcelY++) {
					for (int parcelX = 0; parcelX < parcelWidth; parcelX++) {
						int cityX = parcelWidth * minimapX + parcelX;
						int cityY = parcelHeight * minimapY + parcelY;
						// Block coordinates are in rotated space and are mapped back to original
						// coordinates before sampling.
						color = miniatureView.getColor(city.rotatedToOriginalX(cityX, cityY),
								city.rotatedToOriginalY(cityX, cityY));
						addR += color & 255;
						addG += (color >> 8) & 255;
						addB += (color >> 16) & 255;
					}
				}
				// Example: reds of 100, 100, 200 and 200 in a 2x2 block give 600/4 = 150.
				addR /= parcelWidth * parcelHeight;
				addG /= parcelWidth * parcelHeight;
				addB /= parcelWidth * parcelHeight;
				// Alpha comes from the last tile sampled in the block.
				color = (color & 0xff000000) | (addB << 16) | (addG << 8) | addR;
				if(useViewFrame) {
					// draw the frame of the current view on the map
					int cityX = parcelWidth * minimapX;
					int cityY = parcelHeight * minimapY;
					boolean centerInView = view.contains(iso.isoToAbsX(cityX, cityY), iso.isoToAbsY(cityX, cityY));
					boolean leftInView = view.contains(iso.isoToAbsX(cityX - parcelWidth, cityY), iso.isoToAbsY(cityX - parcelWidth, cityY));
					boolean rightInView = view.contains(iso.isoToAbsX(cityX + parcelWidth, cityY), iso.isoToAbsY(cityX + parcelWidth, cityY));
					// A block belongs to the frame when its corner is on screen but the block to
					// its left or right is not.
					if(centerInView && (!leftInView || !rightInView)) {
						int r = color & 255;
						int g = (color >> 8) & 255;
						int b = (color >> 16) & 255;
						// Frame pixels are averaged with white, so a red of 100 becomes 177.
						r = (r + 255) / 2;
						g = (g + 255) / 2;
						b = (b + 255) / 2;
						boolean topInView = view.contains(iso.isoToAbsX(cityX, cityY), iso.isoToAbsY(cityX, cityY - parcelHeight));
						if(!topInView) {
							// Blocks whose upper neighbour is off screen form the top edge and
							// turn pure white.
							r = g = b = 255;
						}
						color = (255 << 24) | (b << 16) | (g << 8) | r;
					}
				}
				data[idx] = color;
				idx++;
			}
		}
	}

	public int[] getData() {
		return data;
	}

	public IntBuffer getBufferData() {
		// put advances the position to the end, and rewind resets it so that readers and the next
		// put start at zero.
		bufferData.put(data);
		bufferData.rewind();
		return bufferData;
	}

}
