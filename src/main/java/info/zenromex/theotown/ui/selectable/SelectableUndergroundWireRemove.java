/*
 * Menu entry for removing underground wire, built the same way as the other removers. It gives
 * translated text and title, a select id and an icon. Selecting it runs the base selection step
 * and then applies the underground-wire removal tool resolved for the city.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.ToolResolver;

public class SelectableUndergroundWireRemove extends SelectableRemover
{
    public SelectableUndergroundWireRemove(City city)
    {
        super(city);
    }

    @Override
    public String getText()
    {
        return city.getTranslator().translate(1380);
    }

    @Override
    public String getSelectId()
    {
        return "cmdSelectableSelect$Remove$UndergroundWire";
    }

    @Override
    public String getTitle()
    {
        return city.getTranslator().translate(477);
    }

    @Override
    protected int getPreviewFrame()
    {
        return Resources.ICON_REMOVE_UNDERGROUND_WIRE;
    }

    @Override
    public void select()
    {
        super.select();
        // A new ToolResolver is made on each selection, so the tool is resolved from the city as
        // it is when the entry is chosen.
        city.applyComponent(new ToolResolver(city).resolveRemoveUndergroundWireTool());
    }
}
