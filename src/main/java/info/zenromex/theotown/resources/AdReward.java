/*
 * Grants ad rewards on a cooldown, with limits from the "ad reward" config and the remaining count
 * kept in GameHandler.
 */
package info.zenromex.theotown.resources;

import info.zenromex.theotown.GameHandler;

import io.fenvatix.stapel2d.util.json.JSONObject;

public class AdReward {
	
	private JSONObject adRewardObj;
	private GameHandler handler;
	
	public AdReward() {
		adRewardObj = Resources.getSpecificConfig("ad reward");
		handler = GameHandler.getInstance();
	}
	
	public boolean isAvailable() {
		// Minutes become milliseconds, e.g. 30 gives 1,800,000; once that much time has passed,
		// the count refills to "max at once".
		if(handler.timeSinceLastAdReward() >= adRewardObj.optInt("cooldown minutes")*60*1000)
			handler.setAdRewardCount(adRewardObj.optInt("max at once"));
		return handler.getAdRewardCount() > 0;
	}
	
	public int getAvailableCount() {
		return handler.getAdRewardCount();
	}

}
