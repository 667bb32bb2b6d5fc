/*
 * Menu entry for placing a zone. One icon frame is chosen at construction and serves as both the
 * preview frame and the source of the preview size. The price comes from the budget for a single
 * unit, and selecting the entry applies whatever tool ToolResolver returns for the draft.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableZone extends SelectableDraft
{
    private ZoneDraft draft;
    private int icon;

    public SelectableZone(City city, ZoneDraft draft)
    {
        super(city);
        this.draft = draft;
        // Uses the first preview frame when previewFrames exists, and otherwise the draft's first
        // world frame.
        this.icon = draft.previewFrames != null ? draft.previewFrames[0] : draft.frames[0];
    }

    @Override
    public long getPrice()
    {
        // Computed on each call by the budget for a count of 1, not read from the draft.
        return ((DefaultBudget) city.getComponent(0)).getPrice(draft, 1);
    }

    @Override
    public Draft getDraft()
    {
        return draft;
    }

    @Override
    public int getPreviewWidth()
    {
        // IMAGE_WORLD frame sizes are floats, so they are rounded to whole pixels.
        return Math.round(Resources.IMAGE_WORLD.getWidth(icon));
    }

    @Override
    public int getPreviewHeight()
    {
        return Math.round(Resources.IMAGE_WORLD.getHeight(icon));
    }

    @Override
    protected int getPreviewFrame()
    {
        return icon;
    }

    @Override
    public void select()
    {
        super.select();

        Tool tool = new ToolResolver(city).resolve(draft);
        city.applyComponent(tool);
    }
}
