/*
 * Wraps a road decoration draft as a selectable entry whose price and draft come straight from
 * that draft; selecting it applies a RoadDecorationTool for the draft. If the draft has preview
 * frames, the base class draws the preview. Otherwise a 32 by 16 preview is built from one road
 * tile with the decoration's animation spots drawn on it through a Drawer owned by this entry.
 * That preview is greyed out and covered with a lock while a requirement is unmet.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.RoadDecorationTool;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

public class SelectableRoadDecorationDraft extends SelectableDraft {

	// Road drawn below the decoration if the draft defines no preview road
	private static final RoadDraft DEFAULT_PREVIEW_ROAD = Drafts.get("$road01", RoadDraft.class);

	private RoadDecorationDraft draft;
	private Drawer drawer;

	public SelectableRoadDecorationDraft(City city, RoadDecorationDraft draft) {
		super(city);
		this.draft = draft;
		// One Drawer per entry, reused on every preview draw; its position and scale are set again
		// each time before animations are drawn.
		this.drawer = new Drawer(city);
	}

	@Override
	public long getPrice() {
		return draft.price;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new RoadDecorationTool(draft));
	}

	@Override
	public int getPreviewWidth() {
		return draft.previewFrames != null ? super.getPreviewWidth() : 32;
	}

	@Override
	public int getPreviewHeight() {
		return draft.previewFrames != null ? super.getPreviewHeight() : 16;
	}

	@Override
	public void drawPreview(Engine engine, int x, int y) {
		if (draft.previewFrames != null)
			super.drawPreview(engine, x, y);
		else {
			final Image img = Resources.IMAGE_WORLD;
			final float scale = engine.getScaleX();
			final boolean locked = hasRequirement() && !isUnlocked();
			if (locked) {
				engine.setTransparency(50);
				engine.setColor(Colors.DARK_GRAY);
			}
			RoadDraft previewRoad = DEFAULT_PREVIEW_ROAD;
			if (draft.previewRoad != null)
				previewRoad = draft.previewRoad;
			// The same align value picks the road frame and is passed to both drawAnimations
			// calls, so the tile and the animation spots use matching frames.
			final int align = 5;
			int frame = previewRoad.frames[align];
			// Component 1 is read as the DefaultDate; its animation time is divided by 200 and
			// clamped at zero, so 1000 gives 5 and any negative time gives 0.
			int time = Math.max(((DefaultDate) city.getComponent(1)).getAnimationTime() / 200, 0);
			engine.drawImage(img, x + scale * img.getHandleX(frame), y + scale * 16, frame);
			// The drawer starts at the road image's own position, so animation spots are placed
			// relative to the tile.
			drawer.x = x + scale * img.getHandleX(frame);
			drawer.y = y + scale * 16;
			drawer.begin(engine);
			drawer.scaleX = engine.getScaleX();
			drawer.scaleY = engine.getScaleY();
			if (draft.animationSpots != null)
				Drawing.drawAnimations(drawer, draft.animationSpots, draft.animationSpotIndices, 0, align, time, 0, false);
			if (draft.animationFGSpots != null)
				Drawing.drawAnimations(drawer, draft.animationFGSpots, draft.animationFGSpotIndices, 0, align, time, 0, false);
			drawer.end();
			// The lock comes last so it lies on top of the greyed tile and animations.
			if (locked)
				drawLock(engine, x, y, getPreviewWidth(), getPreviewHeight());
		}
	}

}
