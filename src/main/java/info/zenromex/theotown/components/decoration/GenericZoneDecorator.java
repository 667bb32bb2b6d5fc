/*
 * Wraps one decoration draft from the decorator tag together with the zones it was listed for, and
 * applies it around buildings in those zones.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;

import java.util.List;

public class GenericZoneDecorator extends Decorator {

    private BuildingDraft decoration;
    private List<ZoneDraft> zones;

    public GenericZoneDecorator(City city, BuildingDraft decoration, List<ZoneDraft> zones) {
        super(city);
        this.decoration = decoration;
        this.zones = zones;
    }

    @Override
    public boolean canDecorate(Building building) {
        // Matches by the building's own zone, so buildings outside the listed zones never get this
        // decoration.
        return zones.contains(building.getZone());
    }

    @Override
    public boolean decorate(Building building) {
        // A fresh ZoneDecorator holding only this draft is built per call, so every placed tile
        // uses it.
        ZoneDecorator zoneDecorator = new ZoneDecorator(city, zones);
        zoneDecorator.addDecorationDraft(decoration);

        return zoneDecorator.decorate(building);
    }

    @Override
    public float getProbability() {
        // Weighting by frame count makes drafts with more frames more likely to be picked by
        // DecorationBuilder.
        return decoration.frames.length;
    }

}
