package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultWeather;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.tools.RoadTool;
import info.zenromex.theotown.tools.ZoneTool;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.DefaultJsonReader;
import io.fenvatix.stapel2d.util.json.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.LuaValue;

/**
 * The start of the game up to a played and saved city: load the content, create a city, build a
 * road and a zone on it, save it and open it again from the city list.
 */
public class StartToSavedCityTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	@Test
	public void loadsContent() {
		assertTrue(Drafts.ALL.get("$road00") instanceof RoadDraft);
		assertTrue(Drafts.ALL.get("$zoneresidential") instanceof ZoneDraft);
	}

	@Test
	public void createsCity() {
		CityKeeper keeper = createCity("Created");
		City city = keeper.getCity();
		assertEquals(MapSize.SMALL.getWidth(), city.getWidth());
		// A positive estate at the start lets the road and zone in the other tests be paid for.
		assertTrue(budget(city).getEstate() > 0);
		assertNotNull(findSpot(city, 5, 3));
	}

	@Test
	public void buildsRoadAndZone() throws Exception {
		City city = createCity("Built").getCity();
		long estate = budget(city).getEstate();
		int[] at = build(city);
		assertTrue(city.getTile(at[0], at[1]).hasRoad());
		assertTrue(city.getTile(at[0] + 4, at[1]).hasRoad());
		assertEquals(Drafts.ALL.get("$zoneresidential"), city.getTile(at[0] + 2, at[1] + 1).zone);
		assertTrue(budget(city).getEstate() < estate);
		// the price shown over the road on the map tells the amount
		Field prices = DefaultBudget.class.getDeclaredField("placedPrices");
		prices.setAccessible(true);
		Object placed = ((List<?>) prices.get(budget(city))).get(0);
		Field field = placed.getClass().getDeclaredField("text");
		field.setAccessible(true);
		String text = (String) field.get(placed);
		// Any digit in the first placed price's text passes.
		assertTrue(text, text.matches(".*\\d.*"));
	}

	@Test
	public void savesAndLoadsBack() {
		CityKeeper keeper = createCity("Saved");
		int[] at = build(keeper.getCity());
		// a script's city storage, as its Lua code sets it
		keeper.getCity().luaStorage.set("on", LuaValue.TRUE);
		keeper.getCity().luaStorage.set("off", LuaValue.FALSE);
		keeper.save();

		// as the city list finds and opens it
		MapDirectory maps = MapDirectory.getDefault(HeadlessGame.context);
		maps.loadMaps();
		CityKeeper listed = maps.getMapByName("Saved");
		listed.load();
		City city = listed.getCity();
		assertTrue(city.getTile(at[0] + 4, at[1]).hasRoad());
		assertEquals(Drafts.ALL.get("$zoneresidential"), city.getTile(at[0] + 2, at[1] + 1).zone);
		assertEquals(LuaValue.TRUE, city.luaStorage.get("on"));
		assertEquals(LuaValue.FALSE, city.luaStorage.get("off"));
	}

	/**
	 * A weather object of a newer save with a key this version doesn't know still loads.
	 */
	@Test
	public void loadsWeatherWithUnknownKey() throws Exception {
		// time and fog follow the nested clouds object, so they are read only if the constructor
		// steps past it.
		JsonReader src = new DefaultJsonReader(new StringReader("{\"clouds\": {\"a\": 1}, \"time\": 5, \"fog\": true}"));
		// The constructor expects the reader to be inside the weather object already.
		src.beginObject();
		DefaultWeather weather = new DefaultWeather(src);
		assertEquals(5, weather.getTime());
		assertTrue(weather.isFogEnabled());
	}

	/**
	 * As CreateCityStage does: generate, prepare, hand to a keeper of a new file.
	 */
	static CityKeeper createCity(String name) {
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName(name);
		generator.setSize(MapSize.SMALL);
		// a flat map of a fixed seed, so free land is sure to be found
		generator.setSeed("6");
		generator.setTerrain(false);
		City city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		// Each test uses a name of its own, so a later getMapByName finds the file of that test.
		CityKeeper keeper = new CityKeeper(MapDirectory.getDefault(HeadlessGame.context).findFileForNewCity(name),
			HeadlessGame.context);
		keeper.setCity(city);
		return keeper;
	}

	/**
	 * Builds a road of 5 tiles with the road tool and zones the 3 × 2 tiles beside it with the zone
	 * tool; returns the road's start.
	 */
	static int[] build(City city) {
		// For a spot at (10, 4): the road covers x 10 to 14 on row 4, and the zone covers x 11 to
		// 13 on rows 5 and 6.
		int[] at = findSpot(city, 5, 3);
		int x = at[0], y = at[1];
		click(city, new RoadTool((RoadDraft) Drafts.ALL.get("$road00")), x, y, x + 4, y);
		click(city, new ZoneTool((ZoneDraft) Drafts.ALL.get("$zoneresidential")), x + 1, y + 1, x + 3, y + 2);
		return at;
	}

	/**
	 * Selects the tool as the build menu does and clicks the two tiles.
	 */
	static void click(City city, Tool tool, int sx, int sy, int tx, int ty) {
		city.applyComponent(tool);
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
		city.applyComponent(city.getDefaultTool());
	}

	/**
	 * @return the corner of a free, flat w × h land area
	 */
	public static int[] findSpot(City city, int w, int h) {
		// Starting at 1 with y + h < height keeps off the border rows: with a height of 64 and h
		// 3, the last y is 60, covering rows 60 to 62.
		for (int y = 1; y + h < city.getHeight(); y++) {
			for (int x = 1; x + w < city.getWidth(); x++) {
				boolean free = true;
				// i walks the area row by row, with i % w as the column and i / w as the row; for
				// w 5, i 7 is (x + 2, y + 1). The walk stops at the first unfit tile.
				for (int i = 0; i < w * h && free; i++) {
					Tile tile = city.getTile(x + i % w, y + i / w);
					free = !tile.ground.isWater() && tile.ground.isFlat() && tile.building == null && !tile.hasRoad();
				}
				if (free) {
					return new int[] { x, y };
				}
			}
		}
		// Callers index the result without a null check, so a map with no free spot fails there.
		return null;
	}

	private static DefaultBudget budget(City city) {
		return (DefaultBudget) city.getComponent(0);
	}
}
