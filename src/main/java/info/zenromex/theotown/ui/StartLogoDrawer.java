/*
 * Loads a background, a logo and a loading-bar image from internal files when constructed, then
 * draws the start screen. The background is scaled to cover the screen, the logo is centred over
 * it at a reduced scale, and the bar runs along the bottom edge. dispose releases all three
 * textures and nulls the images. After that, drawLogo and drawBar return without drawing.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.util.PixmapUtil;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.StaticBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Texture;

public class StartLogoDrawer
{
	private Engine engine;
	private Image bg;
	private Image logo;
	private Image bar;
	
	public StartLogoDrawer(Engine engine)
	{
		this.engine = engine;
		// The same filtering value is used for every image and is applied to both minification and
		// magnification.
		bg = loadImage("startbg_new.png", 9729);
		logo = loadImage("startlogo.png", 9729);
		bar = loadImage("loadingbar.png", 9729);
	}
	
	public void drawLogo()
	{
		// The bar image is not needed to draw the logo screen.
		if(bg == null || logo == null)
			return;
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		drawCentered(bg, 1f);
		// Logo scale comes from the smaller virtual dimension and is doubled until it reaches
		// 0.125; e.g. a minimum of 1080 gives 0.059, then 0.119, then 0.237.
		float scale = 64f / Math.min(engine.getVirtualWidth(), engine.getVirtualHeight());
		while(scale < 0.125f)
			scale *= 2;
		drawCentered(logo, scale);
	}
	
	public void drawBar(float p, float height)
	{
		if(bar == null)
			return;
		// The bar is stretched to the fraction p of the screen width at the given height, flush
		// with the bottom edge.
		engine.drawImage(bar, 0, engine.getHeight() - height, p * engine.getWidth(), height, 0);
	}
	
	public void dispose()
	{
		if(bg != null)
			engine.releaseTexture(bg.getTextureOfId(0));
		if(logo != null)
			engine.releaseTexture(logo.getTextureOfId(0));
		if(bar != null)
			engine.releaseTexture(bar.getTextureOfId(0));
		bg = logo = bar = null;
	}
	
	private Image loadImage(String id, int filtering)
	{
		Texture tex = new Texture(new StaticBitmapTextureSource(PixmapUtil.loadPAPixmap(Gdx.files.internal(id), 4)));
		tex.setFiltering(filtering, filtering);
		return Image.createSingleFrame(tex);
	}
	
	/**
	 * Scales the image to cover the whole engine area with its aspect ratio kept, overflowing one
	 * axis. It then shrinks it about its centre by scale; border is the margin removed on each
	 * side. E.g. an 800x480 area and a 1000x500 image give 960x480 at x = -80.
	 */
	private void drawCentered(Image img, float scale)
	{
		float imgWidth = img.getWidth();
		float imgHeight = img.getHeight();
		float imgRatio = imgWidth / imgHeight;
		float bufRatio = engine.getWidth() / (float) engine.getHeight();
		int targetHeight;
		int targetWidth;
		if(imgRatio > bufRatio)
		{
			// image is broader
			targetHeight = engine.getHeight();
			targetWidth = Math.round(imgRatio * targetHeight);
		}
		else
		{
			// image is slimmer
			targetWidth = engine.getWidth();
			targetHeight = Math.round(targetWidth / imgRatio);
		}
		float border = (targetWidth * (1f - scale)) * 0.5f;
		float borderY = (targetHeight * (1f - scale)) * 0.5f;
		engine.drawImage(img, (engine.getWidth() - targetWidth) / 2 + border,
				(engine.getHeight() - targetHeight) / 2 + borderY,
				targetWidth - 2 * border, targetHeight - 2 * borderY, 0);
	}
}
