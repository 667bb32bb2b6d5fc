/*
 * Variant of SelectableRemover for pipes, overriding its text, title, preview icon and select id.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectablePipeRemover extends SelectableRemover {

    public SelectablePipeRemover(City city) {
        super(city);
    }

    @Override
    public String getText() {
        return city.getTranslator().translate(494);
    }

    @Override
    public String getSelectId() {
        return "cmdSelectableSelect$Remove$Pipe";
    }

    @Override
    public String getTitle() {
        return city.getTranslator().translate(984);
    }

    @Override
    protected int getPreviewFrame() {
        return Resources.ICON_REMOVE_PIPE;
    }

    @Override
    public void select() {
        // This runs SelectableRemover.select(), which applies the general remove tool, before the
        // pipe remover from ToolResolver is applied.
        super.select();
        city.applyComponent(new ToolResolver(city).resolveRemovePipe());
    }
}
