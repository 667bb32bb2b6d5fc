/*
 * Hooks a city runs over its buildings: canHandle filters drafts, and the implementations here
 * reset state in beforePass, collect it in accept and publish it in afterPass.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.util.Saveable;

public interface BuildingController extends Saveable {

	void prepare();

	boolean canHandle(BuildingDraft draft);

	void beforePass();

	void accept(Building building);

	void afterPass();

	String getTag();
}
