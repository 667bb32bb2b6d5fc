package info.zenromex.theotown.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.desktop.stub.UnpaidPurchaseManager;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.PersistentData;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.BaseStage;
import info.zenromex.theotown.stages.FullPageOfferStage;
import info.zenromex.theotown.stages.cityinfo.BudgetCityInfo;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.DailyPresentDialog;
import info.zenromex.theotown.ui.PlayVideoAdButton;
import info.zenromex.theotown.ui.SpendDiamondsButton;
import info.zenromex.theotown.util.CityGenerator;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Diamonds, rewarded ads, the daily present, timed boosts and the starter pack through the
 * dialogs and pages that offer them, with the launcher's ad and billing stand-ins.
 */
public class MonetisationTest {

	private static final long HOUR = 60 * 60 * 1000L;

	private final GameStack stack = new GameStack();
	private final GameHandler handler = GameHandler.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		HeadlessGame.start();
		// a font whose every char is one blank glyph, as the dialogs measure their texts
		Resources.skin.fontSmall = Resources.skin.fontDefault = Resources.skin.fontBig = new Image(64, 64);
		Resources.skin.fontSmall.addFrame(0, 0, 8, 12);
		Resources.skin.colorDefault = Resources.skin.colorFontDefault = Colors.BLACK;
	}

	@AfterClass
	public static void stop() {
		HeadlessGame.stop();
	}

	/**
	 * A money pack of the budget tab is paid with a watched ad, which counts against the
	 * placement's cap, or with its diamonds.
	 */
	@Test
	public void moneyPackForAdOrDiamonds() {
		City city = createCity();
		DefaultBudget budget = (DefaultBudget) city.getComponent(0);
		Master gui = new Master(Resources.skin);
		Panel tab = new Panel(0, 0, 600, 400, gui);
		new BudgetCityInfo().build(city, tab, HeadlessGame.context, stack);
		// Allows one watched ad for this placement per period of 3600, so after the first ad the
		// ad button is disabled and getRemainingTime is positive.
		BuyOrVideoDialog.configureCap(VideoAdStage.EARN_MONEY, 1, 3600);
		long estate = budget.getEstate();

		// the first pack: 15 000 for 20 diamonds or an ad
		find(tab, Button.class, null).click();
		Button ad = find(gui, Button.class, HeadlessGame.context.translate(1958));
		assertTrue(ad.isEnabled());
		ad.click();
		watchAd();
		assertEquals(estate + 15000, budget.getEstate());
		assertTrue(BuyOrVideoDialog.getRemainingTime(VideoAdStage.EARN_MONEY) > 0);
		// Each watched ad is written to the "ad dialog" data; the first placement's history holds
		// exactly this one ad.
		JSONArray history = new PersistentData("ad dialog").read().optJSONArray("placements").optJSONObject(0)
			.optJSONArray("history");
		assertEquals(1, history.length());

		// Earned before the balance is read, so the expected balance after paying is this reading
		// minus 20.
		handler.earnDiamonds(20, false);
		int diamonds = handler.getDiamonds();
		// find returns the first visible Button in child order, so this reopens the first pack
		// only while its button comes first in the tab.
		find(tab, Button.class, null).click();
		assertFalse(find(gui, Button.class, HeadlessGame.context.translate(1958)).isEnabled());
		find(gui, SpendDiamondsButton.class, null).click();
		assertEquals(estate + 30000, budget.getEstate());
		assertEquals(diamonds - 20, handler.getDiamonds());
	}

	/**
	 * The daily present is claimed once; 16 hours later the next day's present is there again,
	 * with its bonus for a watched ad.
	 */
	@Test
	public void dailyPresentOncePerDay() throws Exception {
		assertTrue(handler.isTimeForReward());
		int diamonds = handler.getDiamonds();
		Master gui = new Master(Resources.skin);
		openPresent(gui);
		find(gui, Button.class, HeadlessGame.context.translate(1844)).click();
		assertEquals(diamonds + 5, handler.getDiamonds());
		assertFalse(handler.isTimeForReward());

		// HOUR is 3 600 000 ms, so this moves the last claim 57 600 000 ms into the past.
		shiftTime("lastReward", -16 * HOUR);
		assertTrue(handler.isTimeForReward());
		openPresent(gui);
		find(gui, PlayVideoAdButton.class, null).click();
		watchAd();
		// From the starting balance: 5 for the first present, then 10 and another 10 for the next
		// present with its ad bonus, 25 in all.
		assertEquals(diamonds + 5 + 10 + 10, handler.getDiamonds());
		assertFalse(handler.isTimeForReward());
	}

	/**
	 * Short build time and doubled income bought as features last their time and then end.
	 */
	@Test
	public void boostsRunOut() throws Exception {
		handler.buyFeature(Drafts.get("$feature_buildtime00", FeatureDraft.class));
		handler.buyFeature(Drafts.get("$feature_income00", FeatureDraft.class));
		assertEquals(8, handler.getShortBuildTimeFactor());
		// One minute of slack for the time spent since buying; the income boost lasts at least
		// that close to an hour.
		assertTrue(handler.getRemainingDoubledIncomeMS() > HOUR - 60000);

		// Moving both start stamps back an hour ends both boosts: the factor falls back to 1 and
		// no income time remains.
		shiftTime("shortBuildTimeStartTime", -HOUR);
		shiftTime("doubledIncomeStartTime", -HOUR);
		assertEquals(1, handler.getShortBuildTimeFactor());
		assertTrue(handler.getRemainingDoubledIncomeMS() <= 0);
	}

	/**
	 * The starter pack, once the store reports it paid, grants its diamonds and its unlocks and
	 * closes its offer page; it is then no longer offered.
	 */
	@Test
	public void starterPackPaidGrantsBundle() throws Exception {
		FeatureDraft pack = Drafts.get("$feature_starter_pack00", FeatureDraft.class);
		assertTrue(pack.availableForPurchase());
		assertFalse(pack.isUnlocked());
		int diamonds = handler.getDiamonds();
		((UnpaidPurchaseManager) TheoTown.purchaseManager).setPaid(pack.sku);

		// as the offer page's buy button does
		FullPageOfferStage page = new FullPageOfferStage(pack.frames[0], null, pack, HeadlessGame.context);
		stack.push(page);
		// purchase is private, so it is called by reflection; a failure inside it arrives wrapped
		// in an InvocationTargetException.
		Method purchase = FullPageOfferStage.class.getDeclaredMethod("purchase");
		purchase.setAccessible(true);
		purchase.invoke(page);
		assertEquals(diamonds + pack.diamonds, handler.getDiamonds());
		assertTrue(pack.isUnlocked());
		assertTrue(Drafts.get("$feature_slime00", FeatureDraft.class).isUnlocked());
		// The page was pushed first, so an empty stack shows that the purchase closed it.
		assertTrue(stack.isEmpty());
	}

	/**
	 * An implausible balance flags the player as a cheater instead of ending the game.
	 */
	@Test
	public void implausibleDiamondsFlagged() {
		// One more than the 100000 limit checked below.
		handler.earnDiamonds(100001, false);
		try {
			assertTrue(handler.getDiamonds() > 100000);
			assertEquals(Constants.VERDÄCHTIG_DIAMONDS, Constants.VERDÄCHTIG);
		} finally {
			// Runs even when an assertion fails, so later tests see the usual balance and a
			// cleared VERDÄCHTIG.
			handler.spendDiamonds(100001);
			Constants.VERDÄCHTIG = 0;
		}
	}

	private void openPresent(Master gui) {
		new DailyPresentDialog(handler.getRewardDay(), gui, HeadlessGame.context, stack, HeadlessGame.context)
			.setVisible(true);
	}

	/**
	 * The ad the dialog put on the stack plays to its end: the stand-in's blank stage, its time up.
	 */
	private void watchAd() {
		BaseStage ad = (BaseStage) stack.peek();
		assertTrue(ad instanceof VideoAdStage);
		// One update ends the ad and takes its stage off; the dialog that pushed it lives in the
		// GUI, not on this stack, so the stack is then empty.
		ad.onUpdate();
		assertTrue(stack.isEmpty());
	}

	/**
	 * Moves a time stamp of the game handler as if that much time had passed on its clock.
	 */
	private void shiftTime(String name, long ms) throws Exception {
		Field field = GameHandler.class.getDeclaredField(name);
		field.setAccessible(true);
		// A negative ms moves the stamp into the past; the field must be a long, or setLong and
		// getLong throw.
		field.setLong(handler, field.getLong(handler) + ms);
	}

	/**
	 * The first visible gadget of the type with the text (any text if null).
	 */
	private static <T extends Gadget> T find(Gadget parent, Class<T> type, String text) {
		// Depth first in child order; an invisible gadget is skipped together with all its
		// children.
		for (int i = 0; i < parent.countChildren(); i++) {
			Gadget child = parent.getChild(i);
			if (!child.isVisible())
				continue;
			// A non-null text casts the match to Button, so searching by text only works for
			// Button types.
			if (type.isInstance(child) && (text == null || text.equals(((Button) child).getText())))
				return type.cast(child);
			T found = find(child, type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	private static City createCity() {
		Setter<Float> progress = new Setter<Float>() {
			@Override
			public void set(Float value) {
			}
		};
		CityGenerator generator = new CityGenerator(HeadlessGame.context);
		generator.setName("Money");
		generator.setSize(MapSize.SMALL);
		// A fixed seed, so every run generates the same map.
		generator.setSeed("6");
		generator.setTerrain(false);
		generator.setGameMode(GameMode.EASY);
		City city = generator.generate(progress);
		new CityCreator(HeadlessGame.context).prepareCity(city, progress, generator.isDecos());
		return city;
	}
}
