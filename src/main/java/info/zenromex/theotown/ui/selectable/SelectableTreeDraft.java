/*
 * Tree entry with a frame cursor: 0 means a random variant and n from 1 upward means variant n
 * minus 1. On select the cursor is passed to TreeTool minus one, so random becomes -1. The next,
 * previous and random calls move the cursor within countFrames, and the preview follows it.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.TreeTool;

import io.fenvatix.stapel2d.drawing.Engine;

public class SelectableTreeDraft extends SelectableDraft {

	private TreeDraft draft;
	private int frame;

	public SelectableTreeDraft(City city, TreeDraft draft) {
		super(city);
		this.draft = draft;
		frame = 0;
	}

	@Override
	public long getPrice() {
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft);
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new TreeTool(draft, frame - 1));
	}

	@Override
	public int getPreviewWidth() {
		return 32;
	}

	@Override
	public int getPreviewHeight() {
		return 32;
	}

	@Override
	public void drawPreview(Engine engine, int x, int y) {
		// In random mode with several variants, the preview shows up to three variants 9 pixels
		// apart under a random icon.
		if (frame == 0 && draft.frames.length / draft.framesPerTree > 1) {
			for (int i = 0; i < Math.min(draft.frames.length / draft.framesPerTree, 3); i++) {
				final int f = draft.frames[i * draft.framesPerTree];
				engine.drawImage(Resources.IMAGE_WORLD, x - 16 + 9 * i + 5, y + 24, f);
			}
			engine.drawImage(Resources.IMAGE_WORLD, x - 10, y, Resources.ICON_RANDOM);
		} else {
			// The max keeps frame 0 on variant 0 when there is only one variant.
			final int f = draft.frames[draft.framesPerTree * Math.max(frame - 1, 0)];
			engine.drawImage(Resources.IMAGE_WORLD, x, y + 24, f);
		}
	}
	
	private int countFrames() {
		// Variants plus one random slot; for 12 frames at 4 per tree that is 3 + 1 = 4, while a
		// single frame gives 1.
		return draft.frames.length / draft.framesPerTree + (draft.frames.length > 1 ? 1 : 0);
	}

	@Override
	public boolean hasFrames() {
		// True only with at least two variants: 4 frames at 2 per tree gives 3, but 2 frames at 2
		// per tree gives 2.
		return countFrames() > 2;
	}

	@Override
	public void nextFrame() {
		frame = (frame + 1) % countFrames();
	}
	
	@Override
	public void prevFrame() {
		// Adding the count first keeps the result non-negative, so 0 wraps to 3 when there are 4
		// slots.
		frame = (frame - 1 + countFrames()) % countFrames();
	}
	
	@Override
	public void randomFrame() {
		frame = Resources.RND.nextInt(countFrames());
	}

}
