/*
 * Eases height changes over 200 ms. getHeight both reports the current height and moves the
 * animation forward, so it must be called repeatedly to finish.
 */
package info.zenromex.theotown.ui.listitem;

import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.gui.ListItem;

public abstract class SmoothHeightListItem extends ListItem{
	private final int ANIMATION_TIME_DELTA = 200;
	private int lastHeight = -1, targetHeight = -1;
	private long lastChange;
	
	public SmoothHeightListItem(String text) {
		super(text);
	}

	@Override
	public int getHeight(boolean selected) {
		int preferredHeight = getTargetHeight(selected);
		// The first call takes the preferred height at once, without animating.
		if(lastHeight == -1){
			lastHeight = preferredHeight;
			targetHeight = preferredHeight;
		}
		
		long ms = TimeUtils.millis();
		int delta = (int) (ms - lastChange);
		int height;
		if(delta >= ANIMATION_TIME_DELTA){
			height = targetHeight;
		}else{
			// Do some smoothing
			float p = ((float)delta) / ANIMATION_TIME_DELTA;
			// Cosine easing maps p from 0 to 1 smoothly. Going from 40 to 80, halfway through (100
			// ms) gives 0.5 and a height of 60.
			float advancedP = 0.5f - 0.5f * (float) Math.cos(p * Math.PI);
			height = lastHeight + Math.round((targetHeight - lastHeight) * advancedP);
		}
		
		// If the target changes mid-animation, the new animation starts from the height just
		// computed, so there is no jump.
		if(preferredHeight != targetHeight){
			lastHeight = height;
			targetHeight = preferredHeight;
			lastChange = ms;
		}
		
		return height;
	}

	protected abstract int getTargetHeight(boolean selected);

}
