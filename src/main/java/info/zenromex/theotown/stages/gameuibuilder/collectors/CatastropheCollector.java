/*
 * Defines the catastrophe tool group with its translated name and catastrophe icon; the group is
 * shown only once the first fire brigade draft is unlocked.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.ui.Selectable;

import java.util.List;

public class CatastropheCollector extends SelectableCollector {

    public CatastropheCollector(City city) {
        super(city);
    }

    @Override
    public int getNameId() {
        return (20);
    }

    @Override
    public int getIconId() {
        return Resources.ICON_CATASTROPHES;
    }

    @Override
    public void collect(List<Selectable> list) {
        city.getTranslator();
    }

    @Override
    public String getTag() {
        return "CatastropheCollector";
    }

    @Override
    public boolean isVisible() {
        // Evaluated on every call, so the group appears as soon as the draft unlocks;
        // Drafts.FIREBRIGADE must hold at least one draft, or get(0) throws.
        return Drafts.FIREBRIGADE.get(0).isUnlocked();
    }
}
