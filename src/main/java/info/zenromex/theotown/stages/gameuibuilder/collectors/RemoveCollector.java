/*
 * Supplies the removal tool group under the remove icon and a translated name. collect appends
 * seven removers for the city in a fixed order: general, zone, pipe, tunnel, underground wire,
 * road decoration and metro. It keeps the base class's always-true visibility.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.selectable.SelectableMetroRemover;
import info.zenromex.theotown.ui.selectable.SelectablePipeRemover;
import info.zenromex.theotown.ui.selectable.SelectableRemover;
import info.zenromex.theotown.ui.selectable.SelectableRoadDecorationRemover;
import info.zenromex.theotown.ui.selectable.SelectableTunnelRemover;
import info.zenromex.theotown.ui.selectable.SelectableUndergroundWireRemove;
import info.zenromex.theotown.ui.selectable.SelectableZoneRemover;

import java.util.List;

public class RemoveCollector extends SelectableCollector {

    public RemoveCollector(City city) {
        super(city);
    }

    @Override
    public int getNameId() {
        return 1539;
    }

    @Override
    public int getIconId() {
        return Resources.ICON_REMOVE;
    }

    @Override
    public void collect(List<Selectable> list) {
        list.add(new SelectableRemover(city));
        list.add(new SelectableZoneRemover(city));
        list.add(new SelectablePipeRemover(city));
        list.add(new SelectableTunnelRemover(city));
        list.add(new SelectableUndergroundWireRemove(city));
        list.add(new SelectableRoadDecorationRemover(city));
        list.add(new SelectableMetroRemover(city));
    }

    @Override
    public String getTag() {
        return "RemoveCollector";
    }

}
