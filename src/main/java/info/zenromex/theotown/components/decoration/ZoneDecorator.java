/*
 * Scatters decoration drafts on the free tiles of a ring around a building, limited to a set of
 * zones. decorate visits each ring tile, and the private overload builds a draft from
 * getRandomDecorationDraft, weighted by frame count. A tile is used only where it is valid, in a
 * listed zone, empty and buildable for that draft.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.ProbabilitySelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZoneDecorator extends Decorator {

	private List<BuildingDraft> decorations;
	private List<ZoneDraft> zones = new ArrayList<ZoneDraft>();
	
	
	public ZoneDecorator(City city, ZoneDraft zone) {
		// Convenience form for a single zone, wrapped in an immutable one-element list.
		this(city, Collections.singletonList(zone));
	}
	
	public ZoneDecorator(City city, List<ZoneDraft> zones) {
		super(city);
		this.zones = zones;
		decorations = new ArrayList<BuildingDraft>();
	}

	public void addDecorationDraft(BuildingDraft decorationDraft) {
		decorations.add(decorationDraft);
	}
	
	public void addDecorationDrafts(String prefix) {
		// Looks up keys prefix0 to prefix9 and adds each one that exists, so gaps in the numbering
		// are tolerated.
		for (int i = 0; i < 10; i++) {
			String key = prefix + i;
			if (Drafts.ALL.containsKey(key)) {
				addDecorationDraft((BuildingDraft) Drafts.ALL.get(key));
			}
		}
	}
	
	@Override
	public boolean canDecorate(Building building) {
		return true;
	}

	@Override
	public boolean decorate(Building building) {
		int counter = 0;
		
		// The top and bottom rows include the corners and the side columns do not, so each ring
		// tile is visited once. A 2x2 building at (5,5) gives rows y 4 and 7 for x 4..7 and
		// columns x 4 and 7 for y 5..6, 12 tiles in all.
		for (int x = building.getX() - 1; x <= building.getX() + building.getWidth(); x++) {
			if (decorate(x, building.getY() - 1))
				counter++;
			if (decorate(x, building.getY() + building.getHeight()))
				counter++;
		}

		for (int y = building.getY(); y < building.getY() + building.getHeight(); y++) {
			if (decorate(building.getX() - 1, y))
				counter++;
			if (decorate(building.getX() + building.getWidth(), y))
				counter++;
		}
		
		// True if at least one tile got a decoration.
		return counter > 0;
	}
	
	private boolean decorate(int x, int y) {
		if (city.isValid(x, y)) {
			Tile tile = city.getTile(x, y);
			if (tile.zone != null && zones.contains(tile.zone)) {
				Building building = tile.building;
				if (building == null) {
					// A new draft is drawn for each tile, so neighbouring tiles can get different
					// decorations.
					BuildingDraft decorationDraft = getRandomDecorationDraft();
					if (modifier.isBuildable(decorationDraft, x, y)) {
						modifier.build(decorationDraft, x, y, -1);
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	private BuildingDraft getRandomDecorationDraft() {
		ProbabilitySelector<BuildingDraft> selector = new ProbabilitySelector<BuildingDraft>(Resources.RND);
		
		for (int i = 0; i < decorations.size(); i++) {
			// Locked drafts are left out, and each remaining one is weighted by its frame count.
			if (decorations.get(i).isUnlocked())
				selector.insert(decorations.get(i), decorations.get(i).frames.length);
		}
		
		return selector.getResult();
	}

}
