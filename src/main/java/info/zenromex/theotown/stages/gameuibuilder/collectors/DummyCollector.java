/*
 * An empty collector: its name id and icon id are both 0, and collect adds nothing, so collect()
 * returns an empty list.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.ui.Selectable;

import java.util.List;

public class DummyCollector extends SelectableCollector {

    public DummyCollector(City city) {
        super(city);
    }

    @Override
    public int getNameId() {
        return (0);
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public String getTag() {
        return "DummyCollector";
    }

    @Override
    public void collect(List<Selectable> list) {}
}
