/*
 * Wraps a road draft as a selectable entry: price comes from the budget component, monthly price
 * from the draft, and selecting applies the tool ToolResolver picks for the draft. Without preview
 * frames, the preview stacks one tile per lane diagonally. Odd-width roads get their first
 * decoration in the middle lane, and one-way roads get changed frames and arrow overlays.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;

public class SelectableRoadDraft extends SelectableDraft {

	private RoadDraft draft;

	public SelectableRoadDraft(City city, RoadDraft draft) {
		super(city);
		this.draft = draft;
	}

	@Override
	public long getPrice() {
		// Component 0 is the DefaultBudget; the price is asked for one unit, with the other
		// arguments zero.
		return ((DefaultBudget) city.getComponent(0)).getPrice(draft, 1, 0, 0, 0);
	}

	@Override
	public long getMonthlyPrice() {
		return draft.monthlyPrice;
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public int getPreviewWidth() {
		// Preview grows with lane count: width 1 gives 32 by 32, width 3 gives 64 by 48.
		return draft.previewFrames != null ? super.getPreviewWidth() : (1 + draft.width) * 32 / 2;
	}

	@Override
	public int getPreviewHeight() {
		return draft.previewFrames != null ? super.getPreviewHeight() : (3 + draft.width) * 16 / 2;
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
			// Stays null when the road lists no decoration ids or the first id is not in
			// Drafts.ALL.
			Draft decoDraft = null;
			if (!draft.decorationBuildingIds.isEmpty())
				decoDraft = Drafts.ALL.get(draft.decorationBuildingIds.get(0));
			// Lanes are joined to each other only for an odd width above one whose decoration is
			// itself a road draft and whose road is marked devoted.
			final boolean innerConnect = draft.width > 1
					&& draft.width % 2 == 1
					&& decoDraft != null
					&& decoDraft instanceof RoadDraft
					&& draft.devoted;
			// Lanes are drawn from the highest index down; higher lanes sit further up and right,
			// so each later lane overlaps the one before.
			for (int i = draft.width - 1; i >= 0; i--) {
				int align = 5;
				// Display junction for middle center if draft width is odd
				if (innerConnect) {
					// Each lane but the last gets bit 2 and each lane but the first gets bit 8;
					// for width 3 that gives 13, 15 and 7 for lanes 2, 1 and 0.
					if (i < draft.width - 1)
						align |= 2;
					if (i > 0)
						align |= 8;
				}
				int frame = draft.frames[align];
				// One-way roads use the frame 32 entries further on for the upper half of the
				// lanes: lane 1 for width 2, lanes 1 and 2 for width 3.
				if (draft.oneWay && i >= draft.width / 2)
					frame = draft.frames[align + 32];
				// Special frame for center if draft width is odd (aka road decoration)
				if (draft.width > 1 && draft.width % 2 == 1 && i == draft.width / 2 && decoDraft != null) { // center
					if (decoDraft instanceof BuildingDraft)
						frame = ((BuildingDraft) decoDraft).frames[0];
					else if (decoDraft instanceof RoadDraft)
						frame = ((RoadDraft) decoDraft).frames[align];
				}
				// Each lane moves 16 pixels right and 8 up per index before scaling; for width 1,
				// lane 0 sits 24 pixels down.
				engine.drawImage(img, x + scale * (img.getHandleX(frame) + i * 32 / 2), y + scale * ((2 - i + draft.width) * 16 / 2), frame);
				// The arrow overlay is drawn on every lane of a one-way road, at the same spot as
				// the lane tile.
				if (draft.oneWay && draft.oneWayFrames != null) {
					frame = draft.oneWayFrames[2];
					engine.drawImage(img, x + scale * (img.getHandleX(frame) + i * 32 / 2), y + scale * ((2 - i + draft.width) * 16 / 2), frame);
				}
			}
			if (locked)
				drawLock(engine, x, y, getPreviewWidth(), getPreviewHeight());
		}
	}

	@Override
	public void select() {
		super.select();
		city.applyComponent(new ToolResolver(city).resolve(draft));
	}

}
