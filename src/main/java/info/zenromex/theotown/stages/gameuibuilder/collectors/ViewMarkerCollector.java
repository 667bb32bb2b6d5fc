/*
 * Builds the view tool group. It lists follow-car first, then each non-hidden influence type, then
 * protection and the traffic, density, happiness and level markers, with Separators between the
 * blocks. In debug mode, hidden influence types are included as well. Extra sections then follow
 * with a people info-grid marker, one filter marker per filter draft, a ticket marker and one
 * attribute marker per attribute. The list is rebuilt on each collect, so a change to debugMode
 * shows on the next call.
 */
package info.zenromex.theotown.stages.gameuibuilder.collectors;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.components.management.attribute.Attribute;
import info.zenromex.theotown.components.management.attribute.AttributeFactory;
import info.zenromex.theotown.draft.FilterDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.tools.marker.AttributeMarker;
import info.zenromex.theotown.tools.marker.BuildingMarker;
import info.zenromex.theotown.tools.marker.DensityMarker;
import info.zenromex.theotown.tools.marker.FilterMarker;
import info.zenromex.theotown.tools.marker.HappinessMarker;
import info.zenromex.theotown.tools.marker.InfoGridMarker;
import info.zenromex.theotown.tools.marker.LevelMarker;
import info.zenromex.theotown.tools.marker.TicketMarker;
import info.zenromex.theotown.tools.marker.TrafficMarker;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.selectable.SelectableFollowCar;
import info.zenromex.theotown.ui.selectable.SelectableInfluence;
import info.zenromex.theotown.ui.selectable.SelectableMarker;
import info.zenromex.theotown.ui.selectable.SelectableProtection;
import info.zenromex.theotown.ui.selectable.Separator;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.util.Getter;

import java.util.List;
import java.util.Locale;

public class ViewMarkerCollector extends SelectableCollector {
    public ViewMarkerCollector(City city) {
        super(city);
    }

    @Override
    public int getNameId() {
        return 1805;
    }

    @Override
    public int getIconId() {
        return Resources.ICON_EYE;
    }

    @Override
    public void collect(List<Selectable> list) {
        list.add(new SelectableFollowCar(city));
        list.add(new Separator());
        for (InfluenceType type : InfluenceType.cachedValues()) {
            // An influence type is listed when it is not hidden, or whenever debug mode is on.
            if (!type.isHidden() || Settings.debugMode)
                list.add(new SelectableInfluence(city, type));
        }
        list.add(new Separator());
        list.add(new SelectableProtection(city));
        list.add(new SelectableMarker(city, new TrafficMarker()));
        list.add(new SelectableMarker(city, new DensityMarker()));
        list.add(new SelectableMarker(city, new HappinessMarker()));
        list.add(new SelectableMarker(city, new LevelMarker()));

        if (Settings.debugMode) {
            list.add(new Separator());
            // Casts component 3 to DefaultManagement to reach its people info grid; the cast
            // throws if that component is of another class.
            list.add(new SelectableMarker(city,
                    new InfoGridMarker(Colors.GREEN, ((DefaultManagement) city
                            .getComponent(3)).getPeopleInfoGrid())));
            for (FilterDraft draft : Drafts.FILTERS) {
                list.add(new SelectableMarker(city, new FilterMarker(city, draft)));
            }
            list.add(new SelectableMarker(city, new TicketMarker()));

            // Attribute markers
            list.add(new Separator());
            List<Attribute> attributes = AttributeFactory.getAttributes();
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attribute = attributes.get(i);
                // Each attribute marker is keyed by its index in the factory list, so markers and
                // attributes must stay at matching positions.
                BuildingMarker marker = new AttributeMarker(i);
                SelectableMarker selectableMarker = new SelectableMarker(city, marker);
                // The draft id is built from the attribute's tag, lowercased with the English
                // locale so it does not vary with the device locale; for example, a tag Foo gives
                // draft_foo.
                final String id = "draft_" + AttributeFactory.getTag(attribute).toLowerCase(Locale.ENGLISH);
                selectableMarker.setDraftId(id);
                // The name is looked up through a new DraftLocalizer on each get, so it follows
                // the city's current translation; id is final so the getter can capture it.
                selectableMarker.setName(new Getter<String>() {
                    @Override
                    public String get() {
                        return new DraftLocalizer(city).getTitle(id);
                    }
                });
                list.add(selectableMarker);
            }
        }
    }

    @Override
    public String getTag() {
        return "ViewMarkerCollector";
    }
}
