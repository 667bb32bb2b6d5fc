/*
 * Restores the city's budget from the "budget" JSON object, or creates one with the MIDDLE game
 * mode's starting money when the save lacks that entry, and writes the budget held in component
 * slot 0 back inside a matching object.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class BudgetLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "budget";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		// The constructor reads the fields inside the object opened just above.
		city.applyComponent(new DefaultBudget(src));
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		city.applyComponent(new DefaultBudget(GameMode.MIDDLE.getMoneyAtStart()));
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultBudget) city.getComponent(0)).save(dest);
		dest.endObject();
	}

}
