/*
 * Offers a reward in up to three ways: pay diamonds, watch a rewarded video ad, or claim it free
 * when there is no price. Every path runs successHandler and hides the dialog. Static maps shared
 * by all instances hold the ad timestamps per placement and the caps set through configureCap.
 * Each successful ad appends a timestamp and saves the history to persistent data, and each
 * construction reloads it. getRemainingTime then uses these to disable the video button and show a
 * countdown while a placement is capped.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.PersistentData;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyOrVideoDialog extends Dialog {
	/**
	 * Timestamps are in milliseconds from InternetTime, oldest first, keyed by placement name.
	 */
	private static Map<String, List<Long>> adPlacementTimes = new HashMap<String, List<Long>>();
	/**
	 * Number of ads allowed per window for a placement; placementCapTimes holds that window in
	 * seconds.
	 */
	private static Map<String, Integer> placementCaps = new HashMap<String, Integer>();
	private static Map<String, Integer> placementCapTimes = new HashMap<String, Integer>();

	private GoldButton diamondButton;

	/**
	 * @param diamond_costs  Price in diamonds; -1 disables purchase with diamonds, other values <= 0 grant the reward for free.
	 */
	public BuyOrVideoDialog(int icon, String title, String text, Master gui, final int diamond_costs, final Runnable successHandler, final Setter<Stage> stageVisitor, final Stapel2DGameContext context, final String id, final String adPlacementName) {
		super(icon, title, text, 300, 160, gui);

		TheoTown.analytics.logEvent("Video " + id, "show", "");

		// load
		load(context);

		VideoAdStage.AdResultHandler runRewardAd = new VideoAdStage.AdResultHandler() {

			@Override
			public void handle(int result) {
				// Only result 0 counts as a watched ad; any other result leaves the dialog open
				// and records nothing.
				if (result == 0) {
					// cap
					registerSuccessfulAd(adPlacementName, context);

					successHandler.run();
					BuyOrVideoDialog.this.setVisible(false);
				}
			}
		};

		Runnable runRewardDiamonds = new Runnable() {

			@Override
			public void run() {
				// successfully payed by diamonds
				TheoTown.analytics.logEvent("Video " + id, "bought for " + diamond_costs,
								GameHandler.getInstance().getDiamonds() + "");
				successHandler.run();
				BuyOrVideoDialog.this.setVisible(false);
			}
		};

		if (TheoTown.DEBUG) {
			new IconButton(Resources.ICON_WIZARD, "", 0, 0, 0, 30, getControlLine().getThirdPart()) {

				@Override
				protected void onClick() {
					super.onClick();
					successHandler.run();
					BuyOrVideoDialog.this.setVisible(false);
				}
			};
		}

		// A price of -1 still creates the diamond button but hides it below. Positive prices show
		// it.
		if (diamond_costs > 0 || diamond_costs == -1) {
			diamondButton = new SpendDiamondsButton(0, 0, getControlLine()
				.getThirdPart(), context, runRewardDiamonds, diamond_costs, stageVisitor, id);

			diamondButton.setMaxWidth(getControlLine().getThirdPart().getClientWidth() / 2);

			// The video option is added only for prices of 30 or less (or -1) and only when a
			// stage visitor exists to display the ad stage. A price of 20 therefore shows both
			// buttons, and 50 shows diamonds only.
			if ((diamond_costs <= 30 || diamond_costs == -1) && stageVisitor != null) {
				diamondButton.setVisible(diamond_costs > -1);

				final VideoAdStage videoAdStage = TheoTown.videoAdStageFactory.create(context, adPlacementName, runRewardAd);

				new GoldButton(Resources.ICON_PLAY_AD_VIDEO, context.translate(1958), 0, 0, 100, getControlLine().getClientHeight(), getControlLine()
					.getThirdPart()) {

					@Override
					protected void onClick() {
						super.onClick();
						stageVisitor.set(videoAdStage);
					}

					@Override
					public boolean isEnabled() {
						// Enabled only when the ad has loaded and the cap window has passed. Since
						// getRemainingTime returns -1 for uncapped placements, those are never
						// blocked.
						return videoAdStage.isLoaded() && getRemainingTime(adPlacementName) <= 0;
					}

					@Override
					protected void onUpdate() {
						long remainingTime = getRemainingTime(adPlacementName);

						// While capped, the label becomes a countdown and the base update is
						// skipped.
						if (remainingTime > 0) {
							setText(TimeSpan.localize(remainingTime));
						} else {
							setText(context.translate(1958));
							super.onUpdate();
						}
					}

				};
			}
		} else {
			// Prices of 0 or below -1 reach this branch and grant the reward with a single free
			// button.
			new GoldButton(Resources.ICON_AWARD, context.translate(796), 0, 0, 0, getControlLine().getClientHeight(), getControlLine()
				.getThirdPart()) {

				@Override
				protected void onClick() {
					super.onClick();
					successHandler.run();
					BuyOrVideoDialog.this.setVisible(false);
				}
			}.setMarked(true);
		}

		addHiddenCancelButton();
	}

	public GoldButton getDiamondButton() {
		return diamondButton;
	}

	/**
	 * Caps below 1 and empty or null names are ignored, so getRemainingTime keeps returning -1 for
	 * that placement.
	 */
	public synchronized static void configureCap(String placementName, int cap, int capSeconds) {
		if (placementName == null || placementName.isEmpty() || cap < 1)
			return;

		placementCaps.put(placementName, cap);
		placementCapTimes.put(placementName, capSeconds);
	}

	private synchronized static void registerSuccessfulAd(String placementName, Stapel2DGameContext context) {
		if (placementName == null || placementName.isEmpty())
			return;

		long time = InternetTime.getInstance().getTime();

		List<Long> times = adPlacementTimes.get(placementName);

		if (times == null) {
			times = new ArrayList<Long>();
			adPlacementTimes.put(placementName, times);
		}

		// The in-memory list grows without bound; only the saved copy is trimmed to 20.
		times.add(time);

		save(context);
	}

	public synchronized static long getRemainingTime(String placementName) {
		if (placementName == null || placementName.isEmpty())
			return -1;

		Integer cap = placementCaps.get(placementName);
		Integer capTime = placementCapTimes.get(placementName);

		if (cap == null || capTime == null || cap < 1)
			return -1;

		List<Long> times = adPlacementTimes.get(placementName);

		if (times == null || times.size() < cap)
			return -1;

		// This takes the cap-th newest timestamp. For example, with cap 3 and five times t0 to t4
		// it takes t2, and the result is t2 + 1000 × capSeconds - now: positive means milliseconds
		// left, zero or negative means an ad may run.
		long firstTime = times.get(times.size() - cap).longValue();

		return firstTime + 1000 * capTime - InternetTime.getInstance().getTime();
	}

	private synchronized static void load(Stapel2DGameContext context) {
		PersistentData data = new PersistentData("ad dialog");
		JSONObject obj = data.read();
		JSONArray placements = obj.optJSONArray("placements");

		if (placements != null) {
			for (int i = 0; i < placements.length(); i++) {
				JSONObject placement = placements.optJSONObject(i);

				if (placement != null) {
					String name = placement.optString("placement");
					JSONArray history = placement.optJSONArray("history");

					if (name != null && history != null) {
						// read timestamps
						List<Long> times = new ArrayList<Long>();

						for (int j = 0; j < history.length(); j++) {
							// Missing, non-numeric or zero entries read as 0 and are dropped.
							long time = history.optLong(j, 0);

							if (time != 0)
								times.add(Long.valueOf(time));
						}

						adPlacementTimes.put(name, times);
					}
				}
			}
		}
	}

	private synchronized static void save(Stapel2DGameContext context) {
		JSONObject obj = new JSONObject();
		JSONArray placements = new JSONArray();

		try {
			for (Map.Entry<String, List<Long>> entry : adPlacementTimes.entrySet()) {
				JSONObject e = new JSONObject();

				e.put("placement", entry.getKey());

				JSONArray arr = new JSONArray();

				// do not put more than 20 items into the history buffer
				for (int i = Math.max(entry.getValue().size() - 20, 0); i < entry.getValue().size(); i++) {
					arr.put(entry.getValue().get(i));
				}

				e.put("history", arr);

				placements.put(e);
			}

			obj.put("placements", placements);

			PersistentData data = new PersistentData("ad dialog");

			data.write(obj);
		} catch (JSONException e) {
			TheoTown.analytics.logException(e);
		}
	}

}
