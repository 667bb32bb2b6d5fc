/*
 * Menu entry for removing tunnels. It supplies translated text and title, a fixed select id and a
 * preview icon. When chosen, it runs the inherited selection step and then applies the
 * tunnel-removal tool that ToolResolver builds for the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableTunnelRemover extends SelectableRemover
{
    public SelectableTunnelRemover(City city)
    {
        super(city);
    }

    @Override
    public String getText()
    {
        return city.getTranslator().translate(2067);
    }

    @Override
    public String getSelectId()
    {
        return "cmdSelectableSelect$Remove$Tunnel";
    }

    @Override
    public String getTitle()
    {
        return city.getTranslator().translate(302);
    }

    @Override
    protected int getPreviewFrame()
    {
        return Resources.ICON_REMOVE_TUNNEL;
    }

    @Override
    public void select()
    {
        super.select();
        // The tool is resolved at selection time, not at construction, and only after
        // super.select() has run.
        city.applyComponent(new ToolResolver(city).resolveRemoveTunnelTool());
    }
}
