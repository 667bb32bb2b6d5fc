/*
 * Free selectable for moving buildings: it exposes the move-building tool draft, and selecting it
 * applies a new MoveBuildingTool to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.MoveBuildingTool;

public class SelectableMoveBuilding extends SelectableDraft {

    private ToolDraft draft;

    public SelectableMoveBuilding(City city) {
        super(city);
        // Looks the draft up by the same id that SelectableResolver maps to this class; the cast
        // requires the stored entry to be a ToolDraft.
        draft = (ToolDraft) Drafts.ALL.get("$tool_movebuilding00");
    }

    @Override
    public long getPrice() {
        return 0;
    }

    @Override
    public Draft getDraft() {
        return draft;
    }

    @Override
    public String getSelectText() {
        return context.translate(765);
    }

    @Override
    public int getSelectIcon() {
        return Resources.ICON_LOCATE;
    }

    @Override
    public void select() {
        super.select();

        city.applyComponent(new MoveBuildingTool());
    }
}
