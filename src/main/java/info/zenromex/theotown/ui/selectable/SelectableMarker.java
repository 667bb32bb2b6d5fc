/*
 * Turns a BuildToolMarker into a free selectable draft whose preview is the marker's icon.
 * Selecting it resolves a MarkTool for the marker, hands over the optional name getter and applies
 * the tool to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.MarkTool;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.tools.marker.BuildToolMarker;

import io.fenvatix.stapel2d.util.Getter;

import java.util.Locale;

public class SelectableMarker extends SelectableDraft {

    private BuildToolMarker marker;

    /**
     * Optional draft id override set by setDraftId; while it is null, getDraft derives an id from
     * the marker tag.
     */
    private String id;
    private Getter<String> name;

    public SelectableMarker(City city, BuildToolMarker marker) {
        super(city);

        this.marker = marker;
    }

    public void setName(Getter<String> name) {
        this.name = name;
    }

    @Override
    public long getPrice() {
        return 0;
    }

    @Override
    public Draft getDraft() {
        // A fresh Draft is built on each call; a tag ABC gives the default id $marker_abc,
        // lowercased with the English locale so the device locale cannot change it.
        Draft draft = new Draft();
        if (id == null)
            draft.id = "$marker_" + marker.getTag().toLowerCase(Locale.ENGLISH);
        else
            draft.id = id;
        return draft;
    }

    public void setDraftId(String id) {
        this.id = id;
    }

    @Override
    public String getSelectText() {
        return city.getTranslator().translate(1679);
    }

    @Override
    public int getSelectIcon() {
        return Resources.ICON_EYE;
    }

    @Override
    protected int getPreviewFrame() {
        return marker.getIcon();
    }

    @Override
    public void select() {
        super.select();

        MarkTool markTool = new ToolResolver(city).resolve(marker);
        // The name getter is passed on only after setName has been called with a non-null value.
        if (name != null)
            markTool.setName(name);
        city.applyComponent(markTool);
    }
}
