/*
 * General remove selectable: it supplies the remove label, icon, title and preview, and selecting
 * it applies ToolResolver's general remove tool. The pipe and metro removers extend it and
 * override the texts.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableRemover extends DefaultSelectable {

    /**
     * Protected so subclasses can reach the translator and apply their own tools.
     */
    protected City city;

    public SelectableRemover(City city) {
        this.city = city;
    }

    @Override
    public String getSelectId() {
        return "cmdSelectableSelect$Remove$All";
    }

    @Override
    public String getText() {
        return city.getTranslator().translate(126);
    }

    @Override
    public String getSelectText() {
        return city.getTranslator().translate(22);
    }

    @Override
    public int getSelectIcon() {
        return Resources.ICON_REMOVE;
    }

    @Override
    public String getTitle() {
        return city.getTranslator().translate(598);
    }

    @Override
    protected int getPreviewFrame() {
        return Resources.ICON_REMOVE_ANY;
    }

    @Override
    public void select() {
        super.select();

        city.applyComponent(new ToolResolver(city).resolveRemove());
    }
}
