/*
 * Offers a map overlay for one InfluenceType. Its text, title and preview icon come from the
 * type's translated ids, with fallbacks when an id is 0. Selecting it resolves the matching build
 * tool through ToolResolver and applies that tool to the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.BuildTool;
import info.zenromex.theotown.tools.ToolResolver;

import io.fenvatix.stapel2d.gui.Panel;

public class SelectableInfluence extends DefaultSelectable {

    private InfluenceType influenceType;

    protected City city;

    public SelectableInfluence(City city, InfluenceType type) {
        this.city = city;
        influenceType = type;
    }

    @Override
    public void build(Panel panel) {
        super.build(panel);

    }

    @Override
    public String getText() {
        int id = influenceType.getTextId();
        // A text id of 0 is treated as absent and yields a fixed placeholder string instead of a
        // translation.
        if (id != 0)
            return city.getTranslator().translate(id);
        return "Some text...";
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
        int frame = influenceType.getIconId();
        // An icon id of 0 falls back to the cancel icon rather than drawing frame 0.
        if (frame == 0) {
            frame = Resources.ICON_CANCEL;
        }
        return frame;
    }

    @Override
    public String getTitle() {
        int id = influenceType.getNameId();
        // Without a name id, the enum constant's own name is shown as the title.
        if (id != 0)
            return city.getTranslator().translate(id);
        return influenceType.name();
    }

    @Override
    public void select() {
        super.select();

        BuildTool tool = new ToolResolver(city).resolve(influenceType);
        city.applyComponent(tool);
    }
}
