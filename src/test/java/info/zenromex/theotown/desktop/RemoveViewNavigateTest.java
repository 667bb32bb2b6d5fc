package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.QuestionListener;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.modifier.CityModifier;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.gameuibuilder.collectors.RemoveCollector;
import info.zenromex.theotown.tools.RailTool;
import info.zenromex.theotown.stages.gameuibuilder.collectors.ViewMarkerCollector;
import info.zenromex.theotown.ui.Minimap;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.selectable.SelectableProtection;

import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.touch.TouchMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sidebar's remove and view collectors and the minimap on a created city, as the game stage
 * joins them.
 */
public class RemoveViewNavigateTest {

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * The remover clears a road and a park in one drag and refunds half the park's price; a
	 * landmark bought with diamonds stays until the question is answered; the zone remover
	 * de-zones; a rail on the ground is removed as well.
	 */
	@Test
	public void removersClearAndAskBeforeDiamondBuildings() {
		// build lays its road on row y from x to x + 4 and zones x + 1 to x + 3 on rows y + 1 and
		// y + 2, so column x below the road start is left free.
		City city = StartToSavedCityTest.createCity("Bulldozed").getCity();
		int[] at = StartToSavedCityTest.build(city);
		int x = at[0], y = at[1];
		CityModifier modifier = new CityModifier(city);
		// The park and landmark go on (x, y + 1) and (x, y + 2), inside the free 5 × 3 spot that
		// neither the road nor the zone covers.
		Building park = modifier.build((BuildingDraft) Drafts.ALL.get("$park01"), x, y + 1, 0);
		modifier.finishBuilding(park);
		Building landmark = modifier.build((BuildingDraft) Drafts.ALL.get("$landmark00"), x, y + 2, 0);
		modifier.finishBuilding(landmark);
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		// The estate is read after both buildings are paid for, so the later check sees only the
		// refund from the removal.
		long estate = budget.getEstate();

		List<Selectable> removers = new ArrayList<Selectable>();
		new RemoveCollector(city).collect(removers);
		// The listener keeps each OK callback instead of running it, so the landmark can be
		// checked while its question is still open.
		final List<Runnable> confirmations = new ArrayList<Runnable>();
		drag(city, removers.get(0), new QuestionListener() {
			@Override
			public void ask(int icon, String title, String text, Runnable onOk, Runnable onCancel) {
				confirmations.add(onOk);
			}

			@Override
			public void ask(int icon, int title, int text, Runnable onOk, Runnable onCancel) {
			}
		}, x, y, x, y + 2);
		assertFalse(city.getTile(x, y).hasRoad());
		assertNull(city.getTile(x, y + 1).building);
		// Half the price by integer division: a price of 125 would refund 62.
		assertEquals(estate + park.getDraft().price / 2, budget.getEstate());
		assertSame(landmark, city.getTile(x, y + 2).building);
		assertEquals(1, confirmations.size());
		// Running the kept callback stands for the OK answer; only after it may the landmark's
		// tile be empty.
		confirmations.get(0).run();
		assertNull(city.getTile(x, y + 2).building);

		// This drag covers x + 1 to x + 3 on rows y + 1 and y + 2, exactly the tiles build zoned.
		drag(city, removers.get(1), null, x + 1, y + 1, x + 3, y + 2);
		assertNull(city.getTile(x + 2, y + 1).zone);

		// a rail on the ground goes too
		StartToSavedCityTest.click(city, new RailTool((RailDraft) Drafts.ALL.get("$rail00")), x + 4, y + 1, x + 4, y + 2);
		// The rail is checked as laid first, so the null below shows a removal and not a build
		// that never happened.
		assertNotNull(city.getTile(x + 4, y + 2).getRail(0));
		drag(city, removers.get(0), null, x + 4, y + 1, x + 4, y + 2);
		assertNull(city.getTile(x + 4, y + 2).getRail(0));
	}

	/**
	 * The view collector's protection marks a house untouchable with a tap; the flag is saved
	 * with the city and there again when the city list opens it.
	 */
	@Test
	public void protectionIsSavedWithTheCity() {
		CityKeeper keeper = StartToSavedCityTest.createCity("Protected");
		City city = keeper.getCity();
		int[] at = StartToSavedCityTest.findSpot(city, 5, 3);
		Building house = new CityModifier(city).build((BuildingDraft) Drafts.ALL.get("$res00"), at[0], at[1], 0);
		List<Selectable> view = new ArrayList<Selectable>();
		new ViewMarkerCollector(city).collect(view);
		// Only the protection entry is selected; the tap below goes to the tool that this
		// selection leaves on the city.
		for (Selectable selectable : view) {
			if (selectable instanceof SelectableProtection) {
				selectable.select();
			}
		}
		((Tool) city.getComponent(13)).click(at[0], at[1], city.getTile(at[0], at[1]), at[0], at[1], 0, 0);
		assertTrue(house.isUntouchable());
		// Saved before the list is read, so the check below reads the flag back from the file.
		keeper.save();

		MapDirectory maps = MapDirectory.getDefault(HeadlessGame.context);
		maps.loadMaps();
		CityKeeper listed = maps.getMapByName("Protected");
		listed.load();
		assertTrue(listed.getCity().getTile(at[0], at[1]).building.isUntouchable());
	}

	/**
	 * A tap on the minimap's upper right quarter centres the view on that part of the map.
	 */
	@Test
	public void minimapTapMovesTheView() {
		City city = StartToSavedCityTest.createCity("Navigated").getCity();
		// the window's size, as the application's resize gives it to the engine
		Resources.skin.engine.resize(1280, 720);
		Minimap minimap = new Minimap(city, 0, 0, 128, 128, new Master(Resources.skin));
		TouchMapper mapper = new TouchMapper();
		// (96, 32) in the 128 × 128 minimap is 3/4 across and 1/4 down; the focus is expected at
		// 3/4 of width and height, with 1.5 tiles of slack.
		mapper.processor.touchDown(96, 32, 0, 0);
		mapper.update();
		minimap.updateTouchInput(mapper.getTouchUpdate());
		minimap.update();
		assertEquals(3 * city.getWidth() / 4, city.getFocusX(), 1.5f);
		assertEquals(3 * city.getHeight() / 4, city.getFocusY(), 1.5f);
	}

	/**
	 * Selects the collector entry as the sidebar does and drags its tool from one tile to the other.
	 */
	private static void drag(City city, Selectable selectable, QuestionListener questions, int sx, int sy, int tx, int ty) {
		// Selecting comes first: the next line fetches the tool that selecting leaves on the city.
		selectable.select();
		Tool tool = (Tool) city.getComponent(13);
		// Set on every drag, so a null here replaces the listener of an earlier drag.
		tool.setQuestionListener(questions);
		// The two clicks are the start and the end of one drag.
		tool.click(sx, sy, city.getTile(sx, sy), sx, sy, 0, 0);
		tool.click(tx, ty, city.getTile(tx, ty), tx, ty, 0, 0);
	}
}
