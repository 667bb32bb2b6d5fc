/*
 * Collects the decorators for a city and, for each newly built building, picks some of the
 * applicable ones by weight and lets them place decoration. setCity must run before
 * onBuildBuilding because it creates the decorator list. The selector is shared across calls and
 * emptied after each building.
 */
package info.zenromex.theotown.components.decoration;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.ProbabilitySelector;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DecorationBuilder {

	private City city;
	private List<Decorator> decorators;
	/**
	 * Weighted selector created once and reused for every building, so it has to be cleared after
	 * each use.
	 */
	private ProbabilitySelector<Decorator> decoSelector;
	
	public DecorationBuilder() {
		decoSelector = new ProbabilitySelector<Decorator>(Resources.RND, 8);
	}
	
	public void setCity(City city) {
		this.city = city;
		// Each call replaces the whole list, so decorators bound to an earlier city are dropped.
		decorators = new ArrayList<Decorator>();
		
		decorators.add(new HarborDecorator(city));
		decorators.add(new FisherHutDecorator(city));
		decorators.add(new FarmDecorator(city));

		// Each draft tagged decorator becomes one GenericZoneDecorator for the zones listed under
		// zones. Ids with no matching draft are skipped, and a draft whose ids all miss adds
		// nothing.
		for (BuildingDraft deco : Drafts.getDraftsWithTag("decorator", BuildingDraft.class)) {
			JSONObject obj = deco.getMetaTag("decorator");
			JSONArray arr = obj.optJSONArray("zones");

			try {
				if (arr != null) {
					List<ZoneDraft> zoneList = new ArrayList<ZoneDraft>();

					for (int i = 0; i < arr.length(); i++) {
						String zoneId = arr.optString(i);

						// An empty or null id aborts this draft through the catch below, so its
						// other zones are not used either, and the loop moves on to the next
						// draft.
						if (zoneId == null || zoneId.isEmpty())
							throw new IllegalArgumentException("Illegal zone id " + zoneId);

						ZoneDraft zoneDraft = (ZoneDraft) Drafts.ALL.get(zoneId);

						if (zoneDraft != null) {
							zoneList.add(zoneDraft);
						}
					}

					if (!zoneList.isEmpty()) {
						decorators.add(new GenericZoneDecorator(city, deco, zoneList));
					}
				}
			} catch (Exception e) {
				// Failures are only logged, so one bad decorator definition does not keep the city
				// from getting the others.
				TheoTown.analytics.logException("Set city", e);
			}
		}
	}
	
	public void onBuildBuilding(Building building) {
		// Insert applicable decorators
		for (int i = 0; i < decorators.size(); i++) {
			Decorator decorator = decorators.get(i);
			
			if (decorator.canDecorate(building)) {
				// The weight is each decorator's getProbability; for example, a
				// GenericZoneDecorator weighs by its draft's frame count.
				decoSelector.insert(decorator, decorator.getProbability());
			}
		}
		
		// Let the selected decorators try to decorate the building
		for (int i = 0; i < decoSelector.getDepth() && decoSelector.hasResult(i); i++) {
			decoSelector.getResult(i).decorate(building);
		}
		
		// Clearing keeps this building's candidates out of the selection for the next building.
		decoSelector.clear();
	}
}
