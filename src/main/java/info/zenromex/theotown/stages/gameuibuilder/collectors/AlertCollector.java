/*
 * Supplies the alert tool group. collect appends the police, fire, medic, SWAT, garbage and rocket
 * selectables for the city in that order and keeps a reference to the list it filled. isVisible
 * reports the group visible only while at least one remembered entry is selectable, so the group
 * stays hidden until collect has run.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.selectable.SelectableFireAlert;
import info.zenromex.theotown.ui.selectable.SelectableGarbageAlert;
import info.zenromex.theotown.ui.selectable.SelectableMedicAlert;
import info.zenromex.theotown.ui.selectable.SelectablePoliceAlert;
import info.zenromex.theotown.ui.selectable.SelectableRocketTool;
import info.zenromex.theotown.ui.selectable.SelectableSWATAlert;

import java.util.List;

public class AlertCollector extends SelectableCollector {
    /**
     * The list last passed to collect; it is null before the first call.
     */
    private List<Selectable> list;

    public AlertCollector(City city) {
        super(city);
    }

    @Override
    public int getNameId() {
        return 1446;
    }

    @Override
    public int getIconId() {
        return Resources.ICON_ALERT;
    }

    @Override
    public void collect(List<Selectable> list) {
        list.add(new SelectablePoliceAlert(city));
        list.add(new SelectableFireAlert(city));
        list.add(new SelectableMedicAlert(city));
        list.add(new SelectableSWATAlert(city));
        list.add(new SelectableGarbageAlert(city));
        list.add(new SelectableRocketTool(city));
        this.list = list;
    }

    @Override
    public String getTag() {
        return "AlertCollector";
    }

    @Override
    public boolean isVisible() {
        // Returns true at the first selectable entry; an empty or never-collected list gives
        // false.
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                Selectable selectable = list.get(i);
                if (selectable.isSelectable())
                    return true;
            }
        }
        return false;
    }
}
