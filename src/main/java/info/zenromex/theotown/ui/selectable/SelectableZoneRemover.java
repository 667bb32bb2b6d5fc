/*
 * Menu entry for removing zones. It supplies translated text, a title, a fixed select id and the
 * zone-removal icon. Selecting it runs the base selection step and then applies the zone-removal
 * tool resolved for the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableZoneRemover extends SelectableRemover
{
    public SelectableZoneRemover(City city)
    {
        super(city);
    }

    @Override
    public String getText()
    {
        return city.getTranslator().translate(1884);
    }

    @Override
    public String getSelectId()
    {
        return "cmdSelectableSelect$Remove$Zone";
    }

    @Override
    public String getTitle()
    {
        return city.getTranslator().translate(1002);
    }

    @Override
    protected int getPreviewFrame()
    {
        return Resources.ICON_REMOVE_ZONE;
    }

    @Override
    public void select()
    {
        super.select();
        // The removal tool is resolved only after super.select() has run.
        city.applyComponent(new ToolResolver(city).resolveRemoveZone());
    }
}
