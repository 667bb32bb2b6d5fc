/*
 * Selectable for a pipe draft: the price and draft come straight from the wrapped PipeDraft, and
 * each selection applies a newly built PipeTool for that draft to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.PipeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.tools.PipeTool;

public class SelectablePipeDraft extends SelectableDraft {

    private PipeDraft draft;

    public SelectablePipeDraft(City city, PipeDraft draft) {
        super(city);
        this.draft = draft;
    }

    @Override
    public Draft getDraft() {
        return draft;
    }

    @Override
    public long getPrice() {
        return draft.price;
    }

    @Override
    public void select() {
        super.select();
        city.applyComponent(new PipeTool(draft));
    }
}
