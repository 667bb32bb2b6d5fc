/*
 * Wraps a tool draft as a selectable entry: its label, icon and price come from the draft, and
 * selecting it applies a GenericTool built from that same draft to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.tools.GenericTool;
import info.zenromex.theotown.util.DraftLocalizer;

public class SelectableGenericTool extends SelectableDraft {

    ToolDraft draft;
    String cmdText;

    public SelectableGenericTool(City city, ToolDraft draft) {
        super(city);
        this.draft = draft;

        if (draft.cmdText != null && !draft.cmdText.isEmpty()) {
            cmdText = draft.cmdText;
        }

        // The command id is checked after the raw text, so when a draft has both, the localized id
        // wins; with neither, cmdText stays null and getSelectText falls back to the parent's
        // text.
        if (draft.cmdId != null && !draft.cmdId.isEmpty()) {
            cmdText = new DraftLocalizer(city).localizeKey(draft.cmdId, "CMD");
        }
    }

    @Override
    public String getSelectText() {
        return cmdText != null ? cmdText : super.getSelectText();
    }

    @Override
    public int getSelectIcon() {
        return draft.iconFrames != null ? draft.iconFrames[0] : super.getSelectIcon();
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
        city.applyComponent(new GenericTool(draft));
    }
}
