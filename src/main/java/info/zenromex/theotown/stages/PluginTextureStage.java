/*
 * Shows a scrollable preview of the texture area that PluginHelper is filling, cropped to its
 * target rectangle. On enter it frames an Image to that rectangle and adds a full-client panel
 * that draws, in order: a dark backdrop, an outline for each added bitmap, the image with a
 * caption, each bitmap's file name, and black boxes for reserved areas. All of these share offsetX
 * and offsetY as their origin, so moving the offsets scrolls everything together. A close button
 * pops the stage.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.draftloader.PluginHelper;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.IconButton;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Panel;

import java.io.File;
import java.util.Map;

public class PluginTextureStage extends BaseStage {
	Image image;

	public PluginTextureStage(Stapel2DGameContext context) {
		super(context);
	}

	@Override
	public void enter() {
		super.enter();
		
		image = new Image(Resources.IMAGE_WORLD.getTextureOfId(PluginHelper.textureId));
		// The only frame spans the target rectangle, so the image shows that part of the texture
		// with its corner at the target x and y.
		image.addFrame(PluginHelper.getTargetX(), PluginHelper.getTargetY(), PluginHelper.getTargetWidth(), PluginHelper.getTargetHeight());

		// Scroll Panel
		new Panel(0, 0, gui.getClientWidth(), gui.getClientHeight(), gui) {
			// Screen position of the target rectangle's top-left corner; the 20-pixel start leaves
			// room for the caption drawn 10 pixels above it.
			private int offsetX = 20;
			private int offsetY = 20;

			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				
				engine.setColor(Colors.BLACK);
				engine.setTransparency(60);
				// A backdrop the size of the target at transparency 60 makes parts of the area
				// without a bitmap visible as dark.
				engine.drawImage(Resources.IMAGE_WORLD, offsetX, offsetY, PluginHelper.getTargetWidth(), PluginHelper.getTargetHeight(), Resources.FRAME_RECT);
				
				// Draw ninepatches
				engine.setTransparency(180);
				for (Map.Entry<String, int[]> p : PluginHelper.getAddedBitmaps().entrySet()) {
					int[] pos = p.getValue();
					// Bitmap positions are in whole-texture coordinates, so the target origin is
					// subtracted; with target x 256, a bitmap at x 300 is drawn at offsetX + 44.
					int fx = pos[0] - PluginHelper.getTargetX();
					int fy = pos[1] - PluginHelper.getTargetY();
					int fw = pos[2];
					int fh = pos[3];
					drawNinePatch(offsetX + fx, offsetY + fy, fw, fh, skin.npRect);
				}
				
				// Draw Image
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);
				engine.drawImage(image, offsetX, offsetY, 0);
				// The fill ratio is shown as a rounded percentage, for example 0.734 becomes 73%.
				engine.drawText(Resources.skin.fontSmall, "" + (int)image.getWidth() + " x " + (int)image.getHeight()
						+ " [" + PluginHelper.textureId + "], mts: " + Constants.MAX_TEXTURE_SIZE
						+ ", fill ratio: " + Math.round(100f * PluginHelper.getFillRatio()) + "%", offsetX, offsetY - 10);
				
				// Draw description
				engine.setScale(0.5f, 0.5f);
				for (Map.Entry<String, int[]> p : PluginHelper.getAddedBitmaps().entrySet()) {
					int[] pos = p.getValue();
					// The one-pixel shift places each name just inside its outline, and only the
					// file-name part of the key is shown.
					int fx = pos[0] - PluginHelper.getTargetX() + offsetX + 1;
					int fy = pos[1] - PluginHelper.getTargetY() + offsetY + 1;
					
					engine.drawText(skin.fontSmall, new File(p.getKey()).getName(), fx, fy);
				}
				// Resetting the scale keeps the half scale used for the names from affecting the
				// drawing that follows.
				engine.setScale(1f, 1f);
				
				// Draw reserved areas
				engine.setColor(Colors.BLACK);
				for (int[] reserved : PluginHelper.getReservedAreas()) {
					int fx = reserved[0] - PluginHelper.getTargetX() + offsetX;
					int fy = reserved[1] - PluginHelper.getTargetY() + offsetY;
					engine.drawImage(Resources.IMAGE_WORLD, fx, fy, reserved[2], reserved[3], Resources.FRAME_RECT);
				}
				engine.setColor(Colors.WHITE);
			}
			
			@Override
			protected void onUpdate() {
				super.onUpdate();
				
				if (tp != null) {
					// When tp is set, its speeds are scaled by the engine's width and height
					// ratios and added to the offsets on every update.
					offsetX += Math.round(tp.getXSpeed() * skin.engine.getWidthRatio());
					offsetY += Math.round(tp.getYSpeed() * skin.engine.getHeightRatio());
				}
			}
		};
		
		// Close button
		new IconButton(Resources.ICON_CANCEL, "", gui.getClientWidth() - 30, 0, 30, 30, gui) {
			@Override
			protected void onClick() {
				super.onClick();
				PluginTextureStage.this.getGameStack().pop();
			}
		};
	}

	@Override
	public void onUpdate() {
		// The stage's own update only paints the background.
		drawBackground();
	}
	
	@Override
	public String toString() {
		return "PluginTextureStage";
	}
}
