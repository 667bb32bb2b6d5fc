/*
 * Terrain entry with two constructors. The water flag picks water or ground with a fixed icon and
 * keeps the entry active. The GroundDraft constructor uses the draft's first frame as preview. On
 * select, a TerrainTool is built from the draft when setDraft is set, otherwise from the water
 * flag alone. The price comes from the budget by the water flag, and the preview size follows the
 * chosen frame.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.TerrainTool;

import io.fenvatix.stapel2d.drawing.Engine;

public class SelectableTerrain extends SelectableDraft {

	private boolean setToWater, setDraft;
	private GroundDraft draft;
	private int frame;
	private boolean active;

	public SelectableTerrain(City city, boolean water) {
		super(city);
		this.setToWater = water;

		if (water) {
			draft = (GroundDraft) Drafts.ALL.get("$water00");
		} else {
			draft = (GroundDraft) Drafts.ALL.get("$ground00");
			// Land therefore applies TerrainTool with the ground draft, while water reaches
			// TerrainTool with the flag true.
			setDraft = true;
		}
		frame = water ? Resources.ICON_RIVER : Resources.ICON_LAND;
		// Only this constructor sets active; entries made from a GroundDraft fall back on
		// super.isActive.
		active = true;
	}

	public SelectableTerrain(City city, GroundDraft draft) {
		super(city);
		setToWater = false;
		this.draft = draft;
		this.frame = draft.frames[0];
		setDraft = true;
	}

	@Override
	public boolean isActive() {
		return active || super.isActive();
	}

	@Override
	public long getPrice() {
		// Component 0 is the DefaultBudget; the price depends only on the water flag.
		return ((DefaultBudget) city.getComponent(0)).getPriceForTerrain(setToWater);
	}

	@Override
	public Draft getDraft() {
		return draft;
	}

	@Override
	public void select() {
		super.select();
		if (setDraft)
			city.applyComponent(new TerrainTool(draft));
		else
			city.applyComponent(new TerrainTool(setToWater));
	}

	@Override
	public int getPreviewWidth() {
		// Preview size is the frame's image size, rounded to whole pixels.
		return Math.round(Resources.IMAGE_WORLD.getWidth(frame));
	}

	@Override
	public int getPreviewHeight() {
		return Math.round(Resources.IMAGE_WORLD.getHeight(frame));
	}

	@Override
	public void drawPreview(Engine engine, int x, int y) {
		engine.drawImage(Resources.IMAGE_WORLD, x, y, 0f, 0f, 0f, 0f, frame);
	}

}
