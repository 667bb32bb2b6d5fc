/*
 * Platform analytics hooks: a numeric install id, exception and event logging, game events for
 * stages, cities, ranks and purchases, and linking the signed-in user.
 */
package info.zenromex.theotown.crossplatform;

import info.zenromex.theotown.backend.User;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.gamestack.Stage;

public interface Analytics {
	
	/**
	 * CustomAnalytics supplies this as a twelve-digit id that is created lazily and persisted.
	 */
	long getNumId();
	
	void logException(Exception exception);
	
	void logException(String comment, Exception exception);
	
	void logEvent(String category, String action, String detail);

	void logSettings();

	void logStage(Stage stage);

	void logLoadCity(City city);

	void logSaveCity(City city);
	
	void logNewCity(City city);

	void logRankUpgrade(RankDraft rank);

	void logPurchase(FeatureDraft draft);

	void setConnectedUser(User active);
	
	void writeToLog(String message);
}
