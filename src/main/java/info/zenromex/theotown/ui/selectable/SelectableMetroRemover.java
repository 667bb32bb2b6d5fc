/*
 * Variant of SelectableRemover for metro tunnels, with its own text, title, preview icon and
 * select id.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableMetroRemover extends SelectableRemover {

    public SelectableMetroRemover(City city) {
        super(city);
    }

    @Override
    public String getText() {
        return city.getTranslator().translate(333);
    }

    @Override
    public String getTitle() {
        return city.getTranslator().translate(815);
    }

    @Override
    protected int getPreviewFrame() {
        return Resources.ICON_REMOVE_METRO_TUNNEL;
    }

    @Override
    public void select() {
        // super.select() already applies the general remove tool from SelectableRemover; the metro
        // remover resolved here is applied after it.
        super.select();
        city.applyComponent(new ToolResolver(city).resolveRemoveMetroTool());
    }

    @Override
    public String getSelectId() {
        return "cmdSelectableSelect$Remove$Metro";
    }
}
