package info.zenromex.theotown.components;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.airport.Airplane;
import info.zenromex.theotown.components.airport.DefaultAirport;
import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.BusStopDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FlyingObjectDraft;
import info.zenromex.theotown.draft.RailDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.NeighborCity;
import info.zenromex.theotown.map.TradingRelation;
import info.zenromex.theotown.map.ZoneManager;
import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.components.Loan;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.Rail;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.CyclicWorker;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the functionality of diamonds, money, taxes, loans and the budget.
 */
public final class DefaultBudget extends CityComponent {

	private final JSONObject budgetConfig = Resources.getSpecificConfig("budget");
	private final JSONObject beginnerConfig = Resources.getSpecificConfig("beginner");
	/**
	 * Three values per zone (levels 0 to 2), repeated for each of the three rci zones.
	 */
	private static final int[] BUILDING_INCOME = new int[] { 20, 50, 200, 20, 50, 200, 20, 50, 200 };

	/**
	 * Returns the amount of money the given building generates
	 * depending on the time played and the count of buildings this type.
	 */
	public long getBuildingIncome(int idx, int count) {
		// BUILDING_INCOME is indexed as 3 * zone id + level, so idx must be in [0, 8]. The base
		// income grows with the count, then is compressed by a power of a logarithm, so it grows
		// far slower than linearly.
		double income = BUILDING_INCOME[idx] * count;
		// Worked example: idx 2 (200) with count 1 gives income 200, log10(201) ≈ 2.30, 3.5^2.30 ≈
		// 17.9, so res ≈ 1690. A count of 0 gives log10(1) = 0 and res = 0.
		double res = 100d * (Math.pow(3.5d, Math.log10(income + 1)) - 1);
		// The beginner boost applies only when the config enables it and the experiment value is
		// exactly 1.
		if(beginnerConfig.optBoolean("boost") && ExperimentManager.getInstance().getValue("beginner boost") == 1){
			long seconds = beginnerConfig.optLong("time last seconds");
			double boost = beginnerConfig.optDouble("boost value", 1);
			// The seconds > 0 check keeps the division below from dividing by zero, and the boost
			// stops once the play time reaches the configured length.
			if(Settings.playTimeSeconds < seconds && seconds > 0){
				// The boost fades linearly from the full factor to 1. With boost 2 at half of the
				// time, res is multiplied by 1 + 1 * 0.5 = 1.5.
				res *= 1+(boost-1) * (1-(double)Settings.playTimeSeconds/(double)seconds);
			}
		}
		return Math.round(res);
		
	}

	/**
	 * Marks income values that have not been calculated yet.
	 */
	private static final int NOT_CALCULATED = -2147483648;

	/**
	 * The price factor used if none is given for the building.
	 */
	private static final float BUILDING_PRICE_FACTOR = 0.20f;

	/**
	 * The price factor used if none is given for the road.
	 */
	private static final float ROAD_PRICE_FACTOR = 0.001f;

	/**
	 * The price factor used if none is given for the zone.
	 */
	private static final float ZONE_PRICE_FACTOR = 0.0025f;

	/**
	 * The price factor used if none is given for the airplane.
	 */
	private static final float AIRPLANE_PRICE_FACTOR = 0.1f;

	/**
	 * All budget item drafts which are relevant to this budget.
	 */
	private final List<Draft> budgetItems = Drafts.getDraftsWithTag("budget item", Draft.class);

	/**
	 * For each budget item in @budgetItems the corresponding history for the last 30 days
	 * storing the earned amounts.
	 */
	private long[][] budgetItemHistoryEarned = new long[budgetItems.size()][30];

	/**
	 * For each budget item in @budgetItems the corresponding history for the last 30 days
	 * storing the spent amounts.
	 */
	private long[][] budgetItemHistorySpent = new long[budgetItems.size()][30];

	/**
	 * For each budget item in @budgetItems the base or first index in the history.
	 */
	private int[] budgetItemBase = new int[budgetItems.size()];

	/**
	 * For each budget item in @budgetItems the latest earned amount, not added to the history yet.
	 */
	private long[] budgetItemAccumulatorEarned = new long[budgetItems.size()];

	/**
	 * For each budget item in @budgetItems the latest spent amount, not added to the history yet.
	 */
	private long[] budgetItemAccumulatorSpent = new long[budgetItems.size()];

	/**
	 * The date component of the city.
	 */
	private DefaultDate date;

	/**
	 * Whether the income of the current day is doubled.
	 */
	private boolean doubleIncome;

	/**
	 * The target amount of money for the day.
	 */
	private long dayTarget;

	/**
	 * The money/diamonds added or removed during the day.
	 */
	private long addedForDay;

	/**
	 * The money and diamonds of the player.
	 */
	protected long estate;

	/**
	 * The actual monthly income which compensates
	 * the gradual changes of the monthly income.
	 */
	protected long monthlyIncome = NOT_CALCULATED;

	/**
	 * The latest calculated monthly income which will be the @monthlyIncome
	 * on the next day.
	 */
	protected long nextMonthlyIncome = NOT_CALCULATED;

	/**
	 * The monthly income of the previous day. getMonthlyIncome blends it with monthlyIncome over
	 * the course of the day, so the shown value does not jump when the day changes.
	 */
	protected long lastMonthlyIncome = NOT_CALCULATED;

	/**
	 * The monthly income calculated with all tax values set to 100 and without doubled income.
	 */
	protected long expectedMonthlyIncome = NOT_CALCULATED;

	/**
	 * The remaining amount of money to add as monthly income.
	 */
	protected long carry = 0;

	/**
	 * The tax values between 0 and 200 as integer.
	 * On each index this is 3*Rci + Level for all rci
	 * tax values of initialized zones.
	 */
	protected int[] taxes = new int[9];

	/**
	 * Money popups shown over the map. drawAfter removes each one 2000 ms after it was added.
	 */
	protected List<PlacedPrice> placedPrices;

	/**
	 * The list of active loans.
	 */
	protected List<Loan> loanList;

	/**
	 * One floating money label: tile position, signed amount, formatted text and creation time in
	 * ms.
	 */
	private class PlacedPrice {
		private float tx, ty;
		private long price;
		private String text;
		private long time;
	}

	public DefaultBudget(JsonReader src) throws IOException {
		this();
		String name;
		while (src.hasNext()) {
			name = src.nextName();
			// "taxes i" entries store values on a 0 to 20 scale, so they are multiplied by 10 to
			// match the 0 to 200 range of the "tax i" entries. save() only writes "tax i".
			for (int i = 0; i < taxes.length; ++i)
				if (name.equals("taxes " + i)) {
					taxes[i] = 10 * src.nextInt();
					name = null;
					break;
				}
			// name is set to null once a tax key has matched, so later branches do not read a
			// second value for the same key.
			if (name != null)
				for (int i = 0; i < taxes.length; ++i)
					if (name.equals("tax " + i)) {
						taxes[i] = src.nextInt();
						name = null;
						break;
					}
			if (name != null)
				if (name.equals("estate"))
					estate = src.nextLong();
				else if (name.equals("loans")) {
					src.beginArray();
					while (src.hasNext()) {
						src.beginObject();
						loanList.add(new Loan(src));
						src.endObject();
					}
					src.endArray();
				} else if (name.equals("budget items")){
					src.beginArray();
					while(src.hasNext()){
						// "id" must come before "history" in the object. Otherwise the history is
						// skipped because the item is not known yet, and the same happens for ids
						// no longer in budgetItems.
						int itemIndex = -1;
						src.beginObject();
						while(src.hasNext()){
							switch(src.nextName()){
							case "id":
								String id = src.nextString();
								for(int i = 0; i < budgetItems.size(); i++){
									if(budgetItems.get(i).id.equals(id)){
										itemIndex = i;
										break;
									}
								}
								break;
							case "history":
								if(itemIndex >= 0){
									src.beginArray();
									// Each day takes two consecutive values (earned, then spent).
									// The saved history starts at the oldest day, so loading puts
									// it at index 0. budgetItemBase stays 0 and still marks the
									// oldest slot.
									for(int index = 0; src.hasNext() && index < budgetItemHistoryEarned[itemIndex].length; index++){
										budgetItemHistoryEarned[itemIndex][index] = src.nextLong();
										budgetItemHistorySpent[itemIndex][index] = src.nextLong();
									}
									// Extra entries beyond the 30 slots are discarded so the
									// reader stays in step with the array end.
									while(src.hasNext())
										src.skipValue();
									src.endArray();
								}else
									src.skipValue();
								break;
							default:
								src.skipValue();
							}
						}
						src.endObject();
					}
					src.endArray();
				}
				else
					src.skipValue();
		}
	}

	/**
	 * Every tax starts at 70 on the 0 to 200 scale (7.0 in getTaxes) until a save overrides it.
	 */
	private DefaultBudget() {
		for (int i = 0; i < taxes.length; ++i)
			this.taxes[i] = 70;
		this.placedPrices = new ArrayList<PlacedPrice>();
		this.loanList = new ArrayList<Loan>();
	}

	public DefaultBudget(int estate) {
		this();
		this.estate = estate;
	}

	@Override
	public void bind(City city) {
		super.bind(city);
		// Component 1 is cast to DefaultDate here. getMonthlyIncome and update depend on date
		// being set, so they must not run before bind.
		date = (DefaultDate) city.getComponent(1);

		// Periodically recalculate the upcoming monthly income
		addWorker(new CyclicWorker(new Runnable() {
			@Override
			public void run() {
				nextMonthlyIncome = calculateMonthlyIncome();
			}
		}));
	}

	@Override
	public void finishPrepare() {
		super.finishPrepare();

		// nextDay runs once right away so that monthlyIncome and dayTarget get a value before the
		// first update. It also shifts the budget item histories by one slot.
		nextDay(); // Initiate monthly income (the day does not really change)
	}

	public void save(JsonWriter dest) throws IOException {
		dest.name("estate").value(estate);
		for (int i = 0; i < taxes.length; ++i)
			dest.name("tax " + i).value(taxes[i]);
		dest.name("loans").beginArray();
		for (Loan loan : loanList) {
			dest.beginObject();
			loan.save(dest);
			dest.endObject();
		}
		dest.endArray();
		dest.name("budget items").beginArray();
		for(int i = 0; i < budgetItems.size(); i++){
			Draft item = budgetItems.get(i);
			dest.beginObject();
			dest.name("id").value(item.id);
			dest.name("history").beginArray();
			for(int j = 0; j < budgetItemHistoryEarned[i].length; j++){
				// The ring buffer is written starting at budgetItemBase, which is the oldest slot,
				// so the file always holds the days in order from oldest to newest.
				dest.value(budgetItemHistoryEarned[i][(j+budgetItemBase[i])%budgetItemHistoryEarned[i].length]);
				dest.value(budgetItemHistorySpent[i][(j+budgetItemBase[i])%budgetItemHistorySpent[i].length]);
			}
			dest.endArray();
			dest.endObject();
		}
		dest.endArray();
	}

	/**
	 * Returns the amount of money and diamonds of the player.
	 */
	public long getEstate() {
		return estate;
	}

	public void setEstate(long value) {
		estate = value;
	}

	/**
	 * Removes the given amount from the estate.
	 */
	public void spend(long price) {
		if (city.getGameMode().hasInfinityMoney())
			return;
		earn(-price);
	}

	/**
	 * Removes the given amount from the estate
	 * and adds it to the prices to display.
	 */
	public void spend(long price, float tileX, float tileY) {
		// Checked again here so that no popup is added when money is infinite.
		if (city.getGameMode().hasInfinityMoney())
			return;
		spend(price);
		addPlacedPrice(-price, tileX, tileY);
	}

	/**
	 * Returns whether the estate is bigger than the given amount.
	 */
	public boolean canSpend(long price) {
		// A price of zero or below is always affordable, even when the estate is negative.
		return city.getGameMode().hasInfinityMoney() || estate >= price || price <= 0;
	}

	/**
	 * Adds the given amount to the estate.
	 */
	public void earn(long amount) {
		if (city.getGameMode().hasInfinityMoney())
			return;
		if (amount > 0) {
			// With a positive amount, a sum that comes out smaller can only mean long overflow, so
			// the estate saturates at Long.MAX_VALUE instead of wrapping around.
			if (estate > estate + amount)
				estate = Long.MAX_VALUE;
			else
				estate += amount;
		} else if (amount < 0) {
			// Same as above for negative amounts: the result saturates at Long.MIN_VALUE.
			if (estate < estate + amount)
				estate = Long.MIN_VALUE;
			else
				estate += amount;
		}
	}

	/**
	 * Adds the given amount to the estate
	 * and adds it to the prices to display.
	 */
	public void earn(long amount, float tileX, float tileY) {
		if (city.getGameMode().hasInfinityMoney())
			return;
		earn(amount);
		addPlacedPrice(amount, tileX, tileY);
	}

	/**
	 * Returns the amount of diamonds for the given amount of money.
	 */
	public int getDiamondPriceForMoney(long cost) {
		// The diamond price is the cost as a percentage of the expected monthly income, capped at
		// cost / 500 and never below 10. Example: a cost of 50000 with an income of 10000 gives
		// min(500, 100) = 100 diamonds. Math.max(..., 1) avoids division by zero.
		return (int) Math.max(
			Math.min(
				(int) (100 * cost / Math.max(getExpectedMonthlyIncome(), 1)), 
				cost / 500), 
			10);
	}

	/**
	 * Returns the money for the given amount of diamonds.
	 */
	public long getMoneyForDiamonds(int diamonds) {
		// This is the inverse of the first bound above: 100 diamonds buy one expected month of
		// income.
		return getExpectedMonthlyIncome() * diamonds / 100;
	}

	public long getExpectedMonthlyIncome() {
		// expectedMonthlyIncome is only set as a side effect of calculateMonthlyIncome.
		if (expectedMonthlyIncome == NOT_CALCULATED)
			getMonthlyIncome();
		return expectedMonthlyIncome;
	}

	/**
	 * Returns the monthly income interpolated over the current day,
	 * including the contributions of the budget items.
	 */
	public long getMonthlyIncome() {
		// The first call computes the income directly, so there is no wait for the worker and the
		// day is not interpolated against NOT_CALCULATED.
		if (monthlyIncome == NOT_CALCULATED) {
			monthlyIncome = calculateMonthlyIncome();
			nextMonthlyIncome = monthlyIncome;
		}
		if (lastMonthlyIncome == NOT_CALCULATED)
			lastMonthlyIncome = monthlyIncome;
		float p = date.getDayPart();
		// p runs from 0 to 1 over the day, moving from yesterday's value to today's. The rolling
		// 30-day budget item totals are then added to the result.
		return Math.round(p * monthlyIncome + (1 - p) * lastMonthlyIncome) + getBudgetItemsEarned() - getBudgetItemsSpent();
	}

	@Override
	public void drawAfter(Engine engine) {
		long ms = getMS();
		long deltaTime;
		float tx, ty, rx, ry, sx, sy, p;
		int px, py;
		Image font = Resources.skin.fontDefault;
		IsoConverter iso = city.getIsoConverter();
		int tileX, tileY;
		Iterator<PlacedPrice> it = placedPrices.iterator();
		PlacedPrice price;
		while (it.hasNext()) {
			price = it.next();
			// The age in ms. p reaches 1 after 2000 ms, and at that point the popup is dropped.
			deltaTime = (int) (ms - price.time);
			p = deltaTime / 2000f;
			if (p > 1) {
				it.remove();
				continue;
			}
			tx = price.tx;
			ty = price.ty;
			rx = city.originalToRotatedX(tx, ty) + 0.5f;
			ry = city.originalToRotatedY(tx, ty) + 0.5f;
			tileX = (int) Math.floor(tx);
			tileY = (int) Math.floor(ty);
			px = Math.round(iso.isoToAbsX(rx, ry));
			py = Math.round(iso.isoToAbsY(rx, ry));
			if (city.isValid(tileX, tileY))
				py -= 12 * city.getTile(tileX, tileY).ground.getTerrainAverageHeight();
			sx = iso.getAbsScaleX();
			sy = iso.getAbsScaleY();
			// The label drifts upward from 20 to 40 units, scaled by the engine, while it fades
			// out quadratically.
			py -= Math.round((20 * p + 20) * engine.getScaleY());
			engine.setTransparency(Math.round(255 * (1 - p * p)));
			engine.setColor(Colors.BLACK);
			// Four black copies offset by one scaled unit form an outline behind the colored text.
			engine.drawText(font, price.text, px - sx, py, 0, 0, 0.5f, 0.5f);
			engine.drawText(font, price.text, px + sx, py, 0, 0, 0.5f, 0.5f);
			engine.drawText(font, price.text, px, py - sy, 0, 0, 0.5f, 0.5f);
			engine.drawText(font, price.text, px, py + sy, 0, 0, 0.5f, 0.5f);
			engine.setColor(price.price < 0 ? Colors.RED : Colors.GREEN);
			engine.drawText(font, price.text, px, py, 0, 0, 0.5f, 0.5f);
		}
		// The transparency and color are reset so later drawing is not tinted.
		engine.setTransparency(255);
		engine.setColor(Colors.WHITE);
	}

	@Override
	public void update() {
		// The day's income is paid in small steps as the day part advances. addedForDay tracks
		// what has already been paid, so the total over the day equals dayTarget. This bypasses
		// earn, including the infinite money check and the overflow clamp.
		long actualAmount = Math.round(dayTarget * date.getDayPart()) - addedForDay;
		estate += actualAmount;
		addedForDay += actualAmount;
	}

	@Override
	public void nextDay() {
		super.nextDay();
		// Any part of dayTarget that was not yet paid is paid now, so exactly dayTarget is added
		// per day.
		estate += dayTarget - addedForDay;
		addedForDay = 0;
		GameHandler gameHandler = GameHandler.getInstance();
		doubleIncome = gameHandler.consumeDoubleIncomeDays();
		lastMonthlyIncome = monthlyIncome;
		monthlyIncome = nextMonthlyIncome;
		// The remainder of dividing by 30 carries over to the next day, keeping the sign, so no
		// money is lost to integer division. Example: 1000 + 0 gives carry 10 and dayTarget (1000
		// + 10) / 30 = 33.
		if (monthlyIncome + carry >= 0)
			carry = (monthlyIncome + carry) % 30;
		else
			carry = -(-(monthlyIncome + carry) % 30);
		dayTarget = (monthlyIncome + carry) / 30;

		// Today's accumulators are written into the slot at the base, and the base moves on. That
		// slot then holds the oldest day again, so the sums cover the last 30 days.
		for(int i = 0; i < budgetItemHistoryEarned.length; i++){
			budgetItemHistoryEarned[i][budgetItemBase[i]] = budgetItemAccumulatorEarned[i];
			budgetItemHistorySpent[i][budgetItemBase[i]] = budgetItemAccumulatorSpent[i];
			budgetItemBase[i] = (budgetItemBase[i] + 1) % budgetItemHistoryEarned[i].length;
			budgetItemAccumulatorEarned[i] = 0;
			budgetItemAccumulatorSpent[i] = 0;
		}
	}

	/**
	 * Returns the earned amount total for the given budget item index.
	 */
	private long getBudgetItemEarned(int index){
		long sum = 0;
		for(int i = 0; i < budgetItemHistoryEarned[index].length; i++)
			sum += budgetItemHistoryEarned[index][i];
		return sum;
	}

	/**
	 * Returns the spent amount total for the given budget item index.
	 */
	private long getBudgetItemSpent(int index){
		long sum = 0;
		for(int i = 0; i < budgetItemHistorySpent[index].length; i++)
			sum += budgetItemHistorySpent[index][i];
		return sum;
	}

	/**
	 * Returns the earned amount total for all budget items.
	 */
	private long getBudgetItemsEarned(){
		long sum = 0;
		for(int i = 0; i < budgetItems.size(); i++)
			sum += getBudgetItemEarned(i);
		return sum;
	}

	/**
	 * Returns the spent amount total for all budget items.
	 */
	private long getBudgetItemsSpent(){
		long sum = 0;
		for(int i = 0; i < budgetItems.size(); i++)
			sum += getBudgetItemSpent(i);
		return sum;
	}

	/**
	 * Notifies about an amount which is connected to the given budget item.
	 * If the amount is positive it was earned.
	 * If the amount is negative it was spent.
	 * Returns whether the budget item is relevant for the budget
	 * and was added.
	 */
	public boolean notifyAboutBudgetItemContribution(Draft budgetItem, long amount){
		int index = -1;
		for(int i = 0; i < budgetItems.size(); i++){
			if(budgetItems.get(i).equals(budgetItem)){
				index = i;
				break;
			}
		}
		if(index >= 0){
			// A zero amount is ignored but still counts as relevant. Spent amounts are stored as
			// positive values.
			if(amount > 0)
				budgetItemAccumulatorEarned[index] += amount;
			else
				if(amount < 0)
					budgetItemAccumulatorSpent[index] -= amount;
			return true;
		}
		return false;
	}

	@Override
	public void nextMonth() {
		// Nothing to do yet
	}

	@Override
	public void nextYear() {
		// Nothing to do yet
	}

	/**
	 * Returns the given tax value as float in the range [0,20],
	 * where 0 means no taxes and 20 means 200% taxes.
	 */
	public float getTaxes(ZoneDraft zone, int level) {
		// Only rci zones with oldId 0 to 2 have tax slots. Anything else is tax free, which also
		// keeps the index inside taxes. level must be 0 to 2.
		if (!zone.rci || zone.base.oldId < 0 || zone.base.oldId > 2)
			return 0;
		return taxes[3 * zone.base.oldId + level] / 10.0f;
	}

	/**
	 * Calculates the monthly income the player will receive.
	 * This is the combination of the taxes and all other earnings and costs.
	 */
	private long calculateMonthlyIncome() {
		long income = 0;
		long expectedIncome = 0;
		BudgetItem item;
		for (@SuppressWarnings("deprecation")
		Iterator<BudgetItem> it = getIncomeItems(false).iterator(); it.hasNext();) {
			item = it.next();
			income += item.getAmount();
			// Doubled income counts each income item twice, but expectedIncome ignores it.
			if(doubleIncome)
				income += item.getAmount();
			if (item.isModifyable()) {
				// The tax is set to 100 for a moment to get the expected income and then restored.
				// The order matters: getAmount reads taxes directly.
				int m = item.getModifyable();
				item.setModifyable(100);
				expectedIncome += item.getAmount();
				item.setModifyable(m);
			} else {
				expectedIncome += item.getAmount();
			}
		}
		
		for (@SuppressWarnings("deprecation")
		Iterator<BudgetItem> it = getSpendingItems(false).iterator(); it.hasNext();) {
			item = it.next();
			income += item.getAmount();
			expectedIncome += item.getAmount();
		}
		// A global doubled income period doubles only non-negative totals, so a loss is never made
		// worse.
		if (GameHandler.getInstance().getRemainingDoubledIncomeMS() > 0 && income >= 0)
			income *= 2;
		expectedMonthlyIncome = expectedIncome;
		return income;
	}

	public long getPrice(ZoneDraft z, int n){
		long price = getBasePrice(z);
		float factor = z.priceFactor;
		// A factor of -1 means none was given, so the default is used.
		if(factor == -1f){
			factor = ZONE_PRICE_FACTOR;
		}
		
		if (z == ZoneManager.RESIDENTIAL0 || z == ZoneManager.RESIDENTIAL1)
			factor /= 2f;
		// Each zone tile already counted raises the unit price. Example: 100 existing tiles at
		// 0.0025 with base 50 give round(0.25 * 50) + 50 = 63, then this is multiplied by n.
		int absCount = city.getZoneCounter()[z.tempId];
		price = Math.round(absCount*factor*price)+price;
		return n*price;
	}
	
	/**
	 * Returns the base price of the given zone.
	 */
	public long getBasePrice(ZoneDraft z){
		return z.price;
	}

	public long getPrice(BuildingDraft building, int n) {
		// Diamond buildings that are not yet bought in cost no money here.
		if (building.diamondPrice > 0 && !building.isBoughtInFeature(city))
			return 0;
		float priceFactor = building.priceFactor;
		if(priceFactor == -1f)
			priceFactor = BUILDING_PRICE_FACTOR;
		int count = city.getBuildings().getBuildingsOfDraft(building).size();
		return getGrowingPrice(building.price, priceFactor, count, n);
	}

	public long getPrice(RoadDraft r, int n, int road, int bridge, int tunnel) {
		float priceFactor = r.priceFactor;
		if(priceFactor == -1f)
			priceFactor = ROAD_PRICE_FACTOR;
		int count = city.getRoads().getRoadsOfDraft(r).size();
		int price = 0;
		// Each kind of segment continues the growth from the count after the previous kind.
		// Bridges use twice bridgePrice, and the road argument is priced at bridgePrice.
		price += getGrowingPrice(2 * r.bridgePrice, priceFactor, count, bridge);
		count += bridge;
		price += getGrowingPrice(r.bridgePrice, priceFactor, count, road);
		count += road;
		price += getGrowingPrice(r.price, priceFactor, count, n);
		count += n;
		price += getGrowingPrice(r.tunnelPrice, priceFactor, count, tunnel);
		return price;
	}

	public long getPrice(RailDraft r, int n, int bridge) {
		return n * r.price;
	}

	public long getPrice(TreeDraft tree) {
		return tree.price;
	}

	public long getPrice(BusStopDraft busStop) {
		return busStop.price;
	}

	@SuppressWarnings("deprecation")
	public long getPrice(FlyingObjectDraft airplane, int n){
		DefaultAirport airport = (DefaultAirport) city.getComponent(19);
		int ctr = 0;
		for (Airplane plane : new SafeListAccessor<Airplane>(airport.getAirplanes())){
			if(plane.getDraft() == airplane){
				ctr++;
			}
		}
		return getGrowingPrice(airplane.price, AIRPLANE_PRICE_FACTOR, ctr, n);
	}

	public long getPriceForTerrain(boolean water) {
		return 1000;
	}

	/**
	 * Returns the price of n objects, where the first has the given price
	 * and for each additional given basePrice*priceFactor is added.
	 * existingCount is the count of this type on the map yet.
	 */
	private long getGrowingPrice(long basePrice, float priceFactor, int existingCount, int n) {
		// Price of n further units, where unit k (0-based) costs basePrice * (1 + factor *
		// (existingCount + k)). Example: base 100, factor 0.2, 2 existing, n 2 gives 200 +
		// round(0.2 * (4 + 1) * 100) = 300.
		return n * basePrice + Math.round(priceFactor * (existingCount * n + n * (n - 1) / 2) * basePrice);
	}

	/* Loans */

	public Loan addLoan(int originMonth, int estate, int pricePerMonth) {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		long day = date.getAbsoluteDay();
		// A loan month counts as 30 days.
		long targetDay = day + 30 * originMonth;
		Loan loan = new Loan(day, targetDay, pricePerMonth, estate);
		loanList.add(loan);
		// The full sum of the loan is added to the estate at once.
		this.estate += estate;
		return loan;
	}

	public List<Loan> getLoans() {
		return loanList;
	}

	/**
	 * Returns whether the count of loans does not exceed some maximal value.
	 */
	public boolean canAddLoan() {
		return loanList.size() < getMaxLoanCount();
	}

	/**
	 * Returns the maximal allowed count of loans.
	 */
	public int getMaxLoanCount() {
		return 10;
	}

	/**
	 * Returns the price to pay back the given loan at this day.
	 */
	public long getLoanPayBackPrice(Loan loan) {
		DefaultDate date = (DefaultDate) city.getComponent(1);
		long day = date.getAbsoluteDay();
		// The pay back price moves linearly from the loan sum on the issue day to 0 at the target
		// day. Example: 1000 per month over 300 days on a loan of 8000 gives a total of 10000. On
		// day 150 that is 2000 * 0.5 + 8000 - 5000 = 4000. A loan issued and due on the same day
		// would divide by zero.
		long overallDaysRuntime = loan.getTargetDay() - loan.getIssuedDay();
		long daysRuntime = day - loan.getIssuedDay();
		long absolutePrice = loan.getPricePerMonth() * overallDaysRuntime / 30 - loan.getEstate();
		long spendPrice = loan.getPricePerMonth() * daysRuntime / 30;
		return absolutePrice * daysRuntime / overallDaysRuntime + loan.getEstate() - spendPrice;
	}

	/**
	 * Removes the loan and decreases the estate of the given price.
	 */
	public void payBackLoan(Loan loan) {
		loanList.remove(loan);
		spend(getLoanPayBackPrice(loan));
	}

	/* Budget items */

	@SuppressWarnings("deprecation")
	public List<BudgetItem> getIncomeItems(boolean individualBudgetItems) {
		List<BudgetItem> list = new ArrayList<BudgetItem>();
		People people = (People) city.getComponent(9);
		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		BuildingSurvey survey = management.getBuildingSurvey();
		DraftLocalizer localizer = new DraftLocalizer(city);
		
		/* Calculate building income */
		
		List<Building> buildings = city.getBuildings();
		long[] prices = new long[BuildingType.cachedValues().length];
		long price;
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			price = building.getMonthlyPrice();
			// Negative monthly prices count as income. They are summed as positive values per
			// building type, and only for working buildings.
			if (price < 0 && building.isWorking())
				prices[building.getBuildingType().ordinal()] -= price;
		}
		
		/* Calculate income from airplanes */

		DefaultAirport airport = (DefaultAirport) city.getComponent(19);
		List<Airplane> airplanes = airport.getAirplanes();
		long airplaneIncome = 0;
		for(int index = 0; index < airplanes.size(); index++){
			Airplane airplane = airplanes.get(index);
			airplaneIncome += Math.floor(airplane.getDraft().capacity*1.3f);
		}
		prices[BuildingType.AIRPORT.ordinal()] += airplaneIncome;
		
		/* Calculate trading */
		
		int neighborCosts = calculateNeighborCosts();
		// Only the positive part of the trade balance is income here. getSpendingItems takes the
		// negative part.
		if(neighborCosts < 0)
			neighborCosts = 0;

		list.add(new TaxPayerBudgetItem(this, ZoneManager.RESIDENTIAL0, 0, people.getPeople(0), 1823));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.RESIDENTIAL0, 1, people.getPeople(1), 1822));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.RESIDENTIAL0, 2, people.getPeople(2), 1825));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.COMMERCIAL0, 0, survey.getShoppingPlaces(0, 0), 1867));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.COMMERCIAL0, 1, survey.getShoppingPlaces(1, 0), 1862));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.COMMERCIAL0, 2, survey.getShoppingPlaces(2, 0), 1865));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.INDUSTRIAL0, 0, survey.getProducers(0, 0), 693));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.INDUSTRIAL0, 1, survey.getProducers(1, 0), 689));
		list.add(new TaxPayerBudgetItem(this, ZoneManager.INDUSTRIAL0, 2, survey.getProducers(2, 0), 687));
		
		// The order and titles match getSpendingItems, so income and spending for a building type
		// line up.
		list.add(new SimpleBudgetItem(this, 1979, prices[BuildingType.BUS_DEPOT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 939, prices[BuildingType.RAILWAY_STATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 655, prices[BuildingType.PARK.ordinal()]));
		list.add(new SimpleBudgetItem(this, 2069, prices[BuildingType.SPORT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 763, prices[BuildingType.PUBLIC.ordinal()]));
		list.add(new SimpleBudgetItem(this, 605, prices[BuildingType.RELIGION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 323, prices[BuildingType.ENERGY.ordinal()]));
		list.add(new SimpleBudgetItem(this, 45, prices[BuildingType.WATER.ordinal()]));
		list.add(new SimpleBudgetItem(this, 828, prices[BuildingType.POLICE.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1985, prices[BuildingType.FIRE_BRIGADE.ordinal()]));
		list.add(new SimpleBudgetItem(this, 699, prices[BuildingType.MEDIC.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1566, prices[BuildingType.EDUCATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1341, prices[BuildingType.AWARD.ordinal()]));
		list.add(new SimpleBudgetItem(this, 2068, prices[BuildingType.LANDMARK.ordinal()]));
		list.add(new SimpleBudgetItem(this, 31, prices[BuildingType.MILITARY.ordinal()]));
		list.add(new SimpleBudgetItem(this, 253, prices[BuildingType.AIRPORT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 862, prices[BuildingType.DECORATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 789, prices[BuildingType.TERRAIN.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1364, prices[BuildingType.WASTE_DISPOSAL.ordinal()]));
		list.add(new SimpleBudgetItem(this, 929, prices[BuildingType.BODY_DISPOSAL.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1608, neighborCosts));

		if(individualBudgetItems)
			for(int index = 0; index < budgetItems.size(); index++){
				long budgetItemEarned = getBudgetItemEarned(index);
				if(budgetItemEarned > 0){
					list.add(new SimpleBudgetItem(this, localizer.getTitle(budgetItems.get(index)), budgetItemEarned));
				}
			}

		return list;
	}

	/**
	 * Returns the costs the player will have each month.
	 */
	@SuppressWarnings("deprecation")
	public List<BudgetItem> getSpendingItems(boolean individualBudgetItems) {
		List<BudgetItem> list = new ArrayList<BudgetItem>();
		long[] prices = new long[BuildingType.values().length];
		long monthlyRoadPrices = 0, monthlyRailPrices = 0;
		DraftLocalizer localizer = new DraftLocalizer(city);

		/* Calculate building costs */

		List<Building> buildings = city.getBuildings();
		long price;
		for (Building building : new SafeListAccessor<Building>(buildings)) {
			price = building.getMonthlyPrice();
			// Positive monthly prices count as costs and are stored as negative values.
			if (price > 0 && building.isWorking())
				prices[building.getBuildingType().ordinal()] -= price;
		}

		/* Calculate road costs */

		List<Road> roads = city.getRoads();
		List<Rail> rails = city.getRails();
		Road road;
		Rail rail;
		int roadPrice;
		for(int index = 0; index < roads.size(); index++){
			road = roads.get(index);
			if(road == null)
				continue;
			roadPrice = road.draft.monthlyPrice;
			// Metro roads are billed under rail costs.
			if (road.draft.getMetaTag("metro") != null) {
				if (roadPrice > 0)
					monthlyRailPrices -= roadPrice;
			} else if (roadPrice > 0)
				monthlyRoadPrices -= roadPrice;
		}
		for(int index = 0; index < rails.size(); index++){
			rail = rails.get(index);
			if(rail == null)
				continue;
			roadPrice = rail.getDraft().monthlyPrice;
			if (roadPrice > 0)
				monthlyRailPrices -= roadPrice;
		}
		JSONArray roadCalc = JSONUtil.optArray(budgetConfig, "road spending");
		JSONArray railCalc = JSONUtil.optArray(budgetConfig, "rail spending");
		// Config based figures, computed only so they can be logged when they are extreme. The
		// values actually used are the fixed formulas below.
		long newMonthlyRoadPrices = -Math.round(roadCalc.optDouble(0)
			* (Math.pow(roadCalc.optDouble(1), Math.log10(roadCalc.optDouble(2) * (-monthlyRoadPrices) + 1)) - 1));
		long newMonthlyRailPrices = -Math.round(railCalc.optDouble(0)
			* (Math.pow(railCalc.optDouble(1), Math.log10(railCalc.optDouble(2) * (-monthlyRailPrices) + 1)) - 1));
		if(newMonthlyRoadPrices < -100000)
			TheoTown.analytics.logEvent("Budget", "Values", "Got "+roadCalc.toString()+" and read "+roadCalc.optDouble(0)+","+roadCalc.optDouble(1)+","+roadCalc.optDouble(2)
				+"; new:"+newMonthlyRoadPrices+", old:"+monthlyRoadPrices);
		// The sum of the costs is compressed: 10 * (3^log10(x + 1) - 1). Example: raw costs of 99
		// give 10 * (9 - 1) = 80.
		monthlyRoadPrices = -Math.round(10 * (Math.pow(3, Math.log10(-monthlyRoadPrices + 1)) - 1));
		monthlyRailPrices = -Math.round(10 * (Math.pow(3, Math.log10(-monthlyRailPrices + 1)) - 1));

		/* Calculate loans */

		DefaultDate date = (DefaultDate) city.getComponent(1);
		long day = date.getAbsoluteDay();
		int loanCosts = 0;
		for (Iterator<Loan> it = loanList.iterator(); it.hasNext();) {
			Loan loan = it.next();
			// Loans past their target day are dropped here as a side effect, so the costs stop
			// after the term ends.
			if (day > loan.getTargetDay()) {
				it.remove();
				continue;
			}
			loanCosts -= loan.getPricePerMonth();
		}
		
		/* Calculate trading */
		
		int neighborCosts = calculateNeighborCosts();
		if(neighborCosts > 0)
			neighborCosts = 0;
		
		/* Add items */

		list.add(new SimpleBudgetItem(this, 1902, monthlyRoadPrices));
		list.add(new SimpleBudgetItem(this, 1826, monthlyRailPrices));
		list.add(new SimpleBudgetItem(this, 1979, prices[BuildingType.BUS_DEPOT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 939, prices[BuildingType.RAILWAY_STATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 655, prices[BuildingType.PARK.ordinal()]));
		list.add(new SimpleBudgetItem(this, 2069, prices[BuildingType.SPORT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 763, prices[BuildingType.PUBLIC.ordinal()]));
		list.add(new SimpleBudgetItem(this, 605, prices[BuildingType.RELIGION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 323, prices[BuildingType.ENERGY.ordinal()]));
		list.add(new SimpleBudgetItem(this, 45, prices[BuildingType.WATER.ordinal()]));
		list.add(new SimpleBudgetItem(this, 828, prices[BuildingType.POLICE.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1985, prices[BuildingType.FIRE_BRIGADE.ordinal()]));
		list.add(new SimpleBudgetItem(this, 699, prices[BuildingType.MEDIC.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1566, prices[BuildingType.EDUCATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1341, prices[BuildingType.AWARD.ordinal()]));
		list.add(new SimpleBudgetItem(this, 2068, prices[BuildingType.LANDMARK.ordinal()]));
		list.add(new SimpleBudgetItem(this, 31, prices[BuildingType.MILITARY.ordinal()]));
		list.add(new SimpleBudgetItem(this, 253, prices[BuildingType.AIRPORT.ordinal()]));
		list.add(new SimpleBudgetItem(this, 862, prices[BuildingType.DECORATION.ordinal()]));
		list.add(new SimpleBudgetItem(this, 789, prices[BuildingType.TERRAIN.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1364, prices[BuildingType.WASTE_DISPOSAL.ordinal()]));
		list.add(new SimpleBudgetItem(this, 929, prices[BuildingType.BODY_DISPOSAL.ordinal()]));
		list.add(new SimpleBudgetItem(this, 1419, loanCosts));
		list.add(new SimpleBudgetItem(this, 1608, neighborCosts));

		if(individualBudgetItems)
			for(int index = 0; index < budgetItems.size(); index++){
				long budgetItemSpent = getBudgetItemSpent(index);
				if(budgetItemSpent > 0){
					list.add(new SimpleBudgetItem(this, localizer.getTitle(budgetItems.get(index)), budgetItemSpent));
				}
			}
		
		return list;
	}

	/**
	 * Calculates all trading costs to other cities.
	 */
	private int calculateNeighborCosts() {
		int neighborCosts = 0;
		NeighborCity neighborCity;
		TradingRelation tradingRelation;
		for (int i = 0; i < city.getNeighbors().size(); i++) {
			neighborCity = (NeighborCity) city.getNeighbors().get(i);
			tradingRelation = neighborCity.getTradingRelation();
			neighborCosts -= getPowerTradingPrice(neighborCity, tradingRelation.getEnergyExport());
			neighborCosts -= getWaterTradingPrice(neighborCity, tradingRelation.getWaterExport());
		}
		return neighborCosts;
	}

	private long getMS() {
		return TimeUtils.millis();
	}

	private void addPlacedPrice(long price, float tileX, float tileY) {
		PlacedPrice placedPrice = new PlacedPrice();
		placedPrice.tx = tileX;
		placedPrice.ty = tileY;
		placedPrice.price = price;
		placedPrice.text = StringFormatter.format(city.getTranslator().translate(1633), Localizer.localizeMoney(price));
		placedPrice.time = getMS();
		placedPrices.add(placedPrice);
	}

	public long getPowerTradingPrice(NeighborCity neighborCity, int flow) {
		// Exports (positive flow) earn flow / 15. Imports cost flow / 10. Integer division rounds
		// toward zero.
		return -flow / (flow > 0 ? 15 : 10);
	}

	public long getWaterTradingPrice(NeighborCity neighborCity, int flow) {
		return  -flow / (flow > 0 ? 75 : 50);
	}

	public long getWasteDisposalTradingPrice(NeighborCity neighborCity, int flow) {
		return  -flow / (flow > 0 ? 75 : 50);
	}

	public long getBodyDisposalTradingPrice(NeighborCity neighborCity, int flow) {
		return  -flow / (flow > 0 ? 5 : 3);
	}

	private class TaxPayerBudgetItem extends BudgetItem {

		private int count;
		private int idx;
		private int title;

		public TaxPayerBudgetItem(DefaultBudget budget, ZoneDraft zone, int level, int count, int title) {
			super(budget);
			this.count = count;
			this.title = title;
			// The same index scheme as taxes and BUILDING_INCOME. This uses zone.oldId, while
			// getTaxes uses zone.base.oldId.
			this.idx = 3*zone.oldId + level;
		}

		@Override
		public long getAmount() {
			// The tax is on a 0 to 200 scale, divided by 1000. So a tax of 100 pays a tenth of the
			// building income.
			return getBuildingIncome(idx, this.count)*taxes[idx]/1000l;
		}

		@Override
		public int getNameId() {
			return title;
		}

		@Override
		public String getNameRaw() {
			return null;
		}

		@Override
		public boolean isModifyable() {
			return true;
		}

		@Override
		public int getModifyable() {
			return taxes[idx];
		}

		@Override
		public void setModifyable(int value) {
			taxes[idx] = value;
		}

		@Override
		public int getModifyStep() {
			return 5;
		}

		@Override
		public int getMinModifyableValue() {
			return 0;
		}

		@Override
		public int getMaxModifyableValue() {
			return 200;
		}

		@Override
		public int getExtra() {
			return count;
		}

	}

	private class SimpleBudgetItem extends BudgetItem {

		private int title;
		private String titleRaw;
		private long amount;

		public SimpleBudgetItem(DefaultBudget budget, int title, long amount) {
			super(budget);
			this.title = title;
			this.amount = amount;
		}

		public SimpleBudgetItem(DefaultBudget budget, String titleRaw, long amount) {
			this(budget, 0, amount);
			this.titleRaw = titleRaw;
		}

		@Override
		public long getAmount() {
			return this.amount;
		}

		@Override
		public int getNameId() {
			return title;
		}

		@Override
		public String getNameRaw() {
			return titleRaw;
		}

		@Override
		public boolean isVisible() {
			// Items with a zero amount are hidden.
			return this.amount != 0;
		}

	}

	@Override
	public int getType() {
		return 0;
	}

}
