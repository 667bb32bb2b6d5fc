/*
 * Produces a blurred copy of whatever is drawn between beginFilling and endFilling, using two
 * screen-sized framebuffers in turn. Each step draws framebuffer0's image into framebuffer1 with a
 * horizontal three-tap blend, then draws framebuffer1's image back into framebuffer0 with a
 * vertical blend, so the result lands in the image that getImage returns. The tap offset shrinks
 * as count rises toward target. Expected order: prepare, beginFilling, draw, endFilling, iterate
 * until isFinished, then release.
 */
package info.zenromex.theotown.util;

import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderConfig;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.FrameBuffer;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.Texture;

public class BlurScreen {
	
	private FrameBuffer framebuffer0;
	private FrameBuffer framebuffer1;
	private Image image;
	private Image oImage;
	private Engine engine;
	/**
	 * Counts the steps done so far; target starts equal to radius, so radius sets how many steps
	 * run.
	 */
	private int count;
	private int target;
	private int radius;
	private boolean instant;
	
	public BlurScreen(Engine engine, int radius, boolean instant) {
		this.engine = engine;
		this.radius = radius;
		this.target = radius;
		this.instant = instant;
	}
	
	public BlurScreen(Engine engine) {
		// With blur turned off in the settings the target is 0, so the screen counts as finished
		// at once.
		this(engine, Settings.useBlur ? 3 : 0, false);
	}
	
	public void prepare() {
		final int width = engine.getVirtualWidth();
		final int height = engine.getVirtualHeight();
		framebuffer0 = FrameBuffer.createForScreen(width, height);
		framebuffer1 = FrameBuffer.createForScreen(width, height);
		Texture texture0 = framebuffer0.getTexture();
		Texture texture1 = framebuffer1.getTexture();
		// 9729 is GL_LINEAR
		texture0.setFiltering(9729, 9729);
		texture1.setFiltering(9729, 9729);
		image = framebuffer0.getImage(width, height);
		oImage = framebuffer1.getImage(width, height);
	}
	
	public void release() {
		engine.releaseFramebuffer(framebuffer0);
		engine.releaseFramebuffer(framebuffer1);
	}

	public void iterate(int n) {
		// Caps the loop so count never passes target; when n is smaller, the remaining steps are
		// left for later calls.
		final int steps = Math.min(n, target - count);
		for(int i = 0; i < steps; i++)
			iterateSingleStep();
	}
	
	public void iterate() {
		// In instant mode a single call completes every remaining step; otherwise each call does
		// one step.
		if(instant) {
			if(count < target)
				iterate(target);
		} else
			iterateSingleStep();
	}
	
	public boolean isValid() {
		return engine.isFrameBufferValid(framebuffer0);
	}
	
	public boolean isFinished() {
		return count >= target;
	}
	
	private void iterateSingleStep() {
		if(count < target) {
			ShaderConfig.DEFAULT.apply(engine.getShader());
			// With target 3, the offsets across the three steps are 3, 2, then 1.
			final int offset = target - count;
			final int aCenter = 101;
			// The centre tap gets 101 and each of the two neighbours gets 77, which sums to 255
			// under additive blending and roughly keeps brightness.
			final int aNeighbors = (255 - aCenter) / 2;
			engine.setFramebuffer(framebuffer1);
			engine.setAdditive(0xFF);
			engine.clear(Colors.BLACK);
			engine.setTransparency(aCenter);
			engine.drawImage(image, 0, 0, 0);
			engine.setTransparency(aNeighbors);
			engine.drawImage(image, -offset, 0, 0);
			engine.drawImage(image, offset, 0, 0);
			engine.setFramebuffer(framebuffer0);
			engine.clear(Colors.BLACK);
			engine.setTransparency(aCenter);
			engine.drawImage(oImage, 0, 0, 0);
			engine.setTransparency(aNeighbors);
			engine.drawImage(oImage, 0, -offset, 0);
			engine.drawImage(oImage, 0, offset, 0);
			engine.setTransparency(0xFF);
			engine.removeFramebuffer();
			engine.setAdditive(0);
			
			count++;
			// Restores the shader config from settings, because the passes above ran with the
			// default config.
			Settings.shaderConfig.apply(engine.getShader());
		}
	}
	
	public void beginFilling() {
		engine.setFramebuffer(framebuffer0);
	}
	
	public void endFilling() {
		// Pops only while framebuffer0 is still bound, so a call made when some other framebuffer
		// is active leaves that framebuffer in place.
		if(engine.getFramebuffer() == framebuffer0)
			engine.removeFramebuffer();
	}
	
	public Image getImage() {
		return image;
	}

}
