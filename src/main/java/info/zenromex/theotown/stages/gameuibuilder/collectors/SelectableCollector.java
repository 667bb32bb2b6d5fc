/*
 * Base for tool groups. Subclasses provide a tag, an icon id and collect(List), while collect()
 * wraps that in a fresh ArrayList on each call and getName translates getNameId through the city's
 * translator. A group is visible unless a subclass overrides isVisible.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.ui.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableCollector {
    protected City city;

    public SelectableCollector(City city) {
        this.city = city;
    }

    public String getName() {
        return city.getTranslator().translate(getNameId());
    }

    protected int getNameId() {
        return 0;
    }

    public abstract String getTag();

    public abstract int getIconId();

    public abstract void collect(List<Selectable> list);

    public List<Selectable> collect() {
        List<Selectable> list = new ArrayList<Selectable>();

        collect(list);

        return list;
    }

    public boolean isVisible() {
        return true;
    }
}
