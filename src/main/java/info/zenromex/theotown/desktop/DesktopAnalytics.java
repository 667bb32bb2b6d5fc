/*
 * Exceptions go through Gdx.app.error with their stack trace under the shared tag, while every
 * other event is turned into one text line and funnelled through writeToLog to Gdx.app.log, so
 * changing writeToLog redirects all non-exception events.
 */
package info.zenromex.theotown.desktop;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.backend.User;
import info.zenromex.theotown.crossplatform.CustomAnalytics;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.gamestack.Stage;

/**
 * Desktop analytics: every event goes to the application log, nothing leaves the machine.
 */
public class DesktopAnalytics extends CustomAnalytics {

	private static final String TAG = "Analytics";

	@Override
	public void logException(Exception exception) {
		// Passes an empty comment, so both overloads end in the same error call.
		logException("", exception);
	}

	@Override
	public void logException(String comment, Exception exception) {
		Gdx.app.error(TAG, comment, exception);
	}

	@Override
	public void logEvent(String category, String action, String detail) {
		// Joins the parts with " / "; a null part prints as "null", e.g. ("ui", "open", null)
		// gives "ui / open / null".
		writeToLog(category + " / " + action + " / " + detail);
	}

	@Override
	public void logSettings() {
		writeToLog("settings");
	}

	@Override
	public void logStage(Stage stage) {
		writeToLog("stage " + stage);
	}

	@Override
	public void logLoadCity(City city) {
		writeToLog("load city " + city.getName());
	}

	@Override
	public void logSaveCity(City city) {
		writeToLog("save city " + city.getName());
	}

	@Override
	public void logNewCity(City city) {
		writeToLog("new city " + city.getName());
	}

	@Override
	public void logRankUpgrade(RankDraft rank) {
		writeToLog("rank " + rank.id);
	}

	@Override
	public void logPurchase(FeatureDraft draft) {
		writeToLog("purchase " + draft.id);
	}

	@Override
	public void setConnectedUser(User active) {
		// active must not be null, since its id is read directly.
		writeToLog("user " + active.getFb_id());
	}

	@Override
	public void writeToLog(String message) {
		Gdx.app.log(TAG, message);
	}
}
