package info.zenromex.theotown.map;

import info.zenromex.theotown.map.components.BuildingSurvey;
import info.zenromex.theotown.maploader.LightCityInfo;

/**
 * Data of a neighbor city
 * 
 */
public class NeighborCity {

	private LightCityInfo lightCityInfo;
	private int x, y;
	private TradingRelation tradingRelation;
	private boolean created;
	private String ownId;

	private int maxPower, maxWater, maxWasteDisposal, maxBodyDisposal;
	private boolean direct;

	/**
	 * Creates a new NeighborCity object
	 * 
	 * @param lightCityInfo
	 *            information
	 * @param x
	 *            x offset to local coords
	 * @param y
	 *            y offset to local coords
	 * @param tradingRelation
	 *            trading relation
	 * @param created
	 *            whether the city is created
	 * @param ownId
	 *            id whose trading relation is not subtracted from the available resources
	 * @param direct
	 *            whether the city is a direct neighbor
	 */
	public NeighborCity(LightCityInfo lightCityInfo, int x, int y, TradingRelation tradingRelation,
			boolean created, String ownId, boolean direct) {
		this.lightCityInfo = lightCityInfo;
		this.x = x;
		this.y = y;
		this.tradingRelation = tradingRelation;
		this.created = created;
		this.ownId = ownId;
		// The spare capacity is what the city produces minus what it uses, minus its exports to
		// every partner except ownId. It is then clamped at zero.
		maxPower = lightCityInfo.getProducedPower() - lightCityInfo.getUsedPower();
		maxWater = lightCityInfo.getProducedWater() - lightCityInfo.getUsedWater();
		maxWasteDisposal = lightCityInfo.getWasteDisposal() - lightCityInfo.getUsedWasteDisposal();
		maxBodyDisposal = lightCityInfo.getBodyDisposal() - lightCityInfo.getUsedBodyDisposal();
		for (TradingRelation tr : lightCityInfo.getTradingRelations()) {
			// Our own relation is excluded so that resources we already import count as available
			// to us. tr.getId() must not be null.
			if (!tr.getId().equals(ownId)) {
				maxPower -= tr.getEnergyExport();
				maxWater -= tr.getWaterExport();
				maxWasteDisposal -= tr.getWasteDisposalExport();
				maxBodyDisposal -= tr.getBodyDisposalExport();
			}
		}
		maxPower = Math.max(maxPower, 0);
		maxWater = Math.max(maxWater, 0);
		maxWasteDisposal = Math.max(maxWasteDisposal, 0);
		maxBodyDisposal = Math.max(maxBodyDisposal, 0);
		this.direct = direct;
	}

	public boolean isDirect() {
		return direct;
	}

	/**
	 * Returns whether the city is created. If false, {@link #canTrade()}
	 * also returns false.
	 * 
	 * @return created
	 */
	public boolean isCreated() {
		return created;
	}

	/**
	 * Returns whether this city can trade with you. (Only created cities)
	 * 
	 * @return can trade
	 */
	public boolean canTrade() {
		// Trading is allowed only for created cities; the direct flag has no effect on it.
		return created;
	}

	/**
	 * Returns whether this city has infinity money
	 * 
	 * @return infinity
	 */
	public boolean hasInfinityMoney() {
		return lightCityInfo.getGameMode().hasInfinityMoney();
	}

	/**
	 * Returns the name of the neighbor city
	 * 
	 * @return name
	 */
	public String getName() {
		return lightCityInfo.getName();
	}

	/**
	 * Returns the number of citizens of this city
	 * 
	 * @return inhabitants
	 */
	public int getInhabitants() {
		return lightCityInfo.getHabitants();
	}

	/**
	 * Returns the number of the citizens of this city at the given level
	 * 
	 * @param level
	 *            building level
	 * @return inhabitants
	 */
	public int getInhabitants(int level) {
		// level indexes the detailed habitants array directly, with no bounds check.
		return lightCityInfo.getDetailedHabitants()[level];
	}

	/**
	 * Returns the survey of buildings
	 * 
	 * @return survey
	 */
	public BuildingSurvey getSurvey() {
		return lightCityInfo.getBuildingSurvey();
	}

	/**
	 * Returns whether the city is located at this point
	 * 
	 * @param x
	 *            x coordinate (world)
	 * @param y
	 *            y coordinate (world)
	 * @return contains
	 */
	public boolean contains(int x, int y) {
		return x >= this.x && y >= this.y && x < this.x + lightCityInfo.getWidth()
				&& y < this.y + lightCityInfo.getHeight();
	}

	/**
	 * Returns the x offset to local coords
	 * 
	 * @return x coordinate
	 */
	public int getX() {
		return x;
	}

	/**
	 * Returns the y offset to local coords
	 * 
	 * @return y coordinate
	 */
	public int getY() {
		return y;
	}

	/**
	 * Returns number of tiles in x direction
	 * 
	 * @return width
	 */
	public int getWidth() {
		return lightCityInfo.getWidth();
	}

	/**
	 * Returns number of tiles in y direction
	 * 
	 * @return height
	 */
	public int getHeight() {
		return lightCityInfo.getHeight();
	}

	/**
	 * Returns the trading relation to this city
	 * 
	 * @return trading relation
	 */
	public TradingRelation getTradingRelation() {
		return tradingRelation;
	}

	/**
	 * Returns the available amount of power for trading
	 * 
	 * @return power
	 */
	public int getAvailablePower() {
		return maxPower;
	}

	/**
	 * Returns the available amount of water for trading
	 * 
	 * @return water
	 */
	public int getAvailableWater() {
		return maxWater;
	}

	/**
	 * Returns the available amount of waste disposal for trading
	 * 
	 * @return disposal
	 */
	public int getAvailableWasteDisposal() {
		return maxWasteDisposal;
	}

	public int getAvailableBodyDisposal() {
		return maxBodyDisposal;
	}

}
