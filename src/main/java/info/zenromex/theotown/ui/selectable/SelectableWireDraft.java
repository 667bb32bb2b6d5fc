/*
 * Menu entry for a wire draft. It reports the draft and its price, and on selection runs the
 * inherited step and then applies a new WireTool bound to this draft.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.WireDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.tools.WireTool;

public class SelectableWireDraft extends SelectableDraft
{
    private WireDraft draft;

    public SelectableWireDraft(City city, WireDraft draft)
    {
        super(city);
        this.draft = draft;
    }

    @Override
    public long getPrice()
    {
        return draft.price;
    }

    @Override
    public Draft getDraft()
    {
        return draft;
    }

    @Override
    public void select()
    {
        super.select();
        // Each selection creates a fresh WireTool for the same draft.
        city.applyComponent(new WireTool(draft));
    }
}
