/*
 * For each working building of the "$ranger00" draft, makes two tries per pass to place a random
 * tree draft tagged "ranger tree" at a random spot around the building. A CityModifier checks each
 * spot and builds the tree. Nothing is saved.
 */
package info.zenromex.theotown.components.buildingcontroller;

import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.List;

/**
 * Grows trees near ranger stations that are working
 */
public class RangerController implements BuildingController {
	private final City city;

	private CityModifier modifier;

	private List<TreeDraft> trees = Drafts.getDraftsWithTag("ranger tree", TreeDraft.class);

	public RangerController(City city) {
		this.city = city;

		this.modifier = new CityModifier(city);
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			src.skipValue();
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
	}

	@Override
	public void prepare() {
	}

	@Override
	public void afterPass() {
	}

	@Override
	public boolean canHandle(BuildingDraft draft) {
		return draft.id.equals("$ranger00");
	}

	@Override
	public void beforePass() {
	}

	@Override
	public void accept(Building building) {
		if (!building.isWorking()) {
			return;
		}

		for (int i = 0; i < 2; i++) {
			// The angle is uniform over a full turn in radians, and the distance lies between 2
			// and 22 tiles from the building centre, which is found with integer halves of width
			// and height.
			float angle = 6.2831855f * Resources.RND.nextFloat();
			float distance = 20 * Resources.RND.nextFloat() + 2;
			int x = Math.round(distance * (float) Math.cos(angle) + building.getX() + building.getWidth() / 2);
			int y = Math.round(distance * (float) Math.sin(angle) + building.getY() + building.getHeight() / 2);

			TreeDraft draft = trees.get(Resources.RND.nextInt(trees.size()));
			// Buildability is tested outside the lock, and only the build itself runs while
			// holding the city.
			if (modifier.isBuildable(draft, x, y)) {
				synchronized (city) {
					modifier.build(draft, x, y);
				}
			}
		}
	}

	@Override
	public String getTag() {
		return "ranger";
	}
}
