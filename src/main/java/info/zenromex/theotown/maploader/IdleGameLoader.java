/*
 * Loads, defaults and saves the city's DefaultIdleGame component under the "idle game" tag. The
 * component is built with the city and then filled by load.
 */
package info.zenromex.theotown.maploader;

import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class IdleGameLoader extends ComponentLoader {

	@Override
	public String getTag() {
		return "idle game";
	}

	@Override
	public City loadTag(JsonReader src, City city) throws IOException {
		src.beginObject();
		DefaultIdleGame idleGame = new DefaultIdleGame(city);
		// The game is filled before it is applied to the city.
		idleGame.load(src);
		city.applyComponent(idleGame);
		src.endObject();
		return city;
	}

	@Override
	public City loadNoSource(City city) {
		DefaultIdleGame idleGame = new DefaultIdleGame(city);
		city.applyComponent(idleGame);
		return city;
	}

	@Override
	public void saveTag(JsonWriter dest, City city) throws IOException {
		dest.beginObject();
		((DefaultIdleGame) city.getComponent(20)).save(dest);
		dest.endObject();
	}

}
