/*
 * Games service interface for sign-in, leaderboards, achievements, scores and events; a registered
 * StatusListener receives sign-in state changes and event arrays.
 */
package info.zenromex.theotown.crossplatform;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.util.json.JSONArray;

public interface GamesService {

	public interface StatusListener {
		
		void handle(boolean signedIn);
		void handleEvents(JSONArray events);
	}
	
	void setup(boolean allowFreshStart);
	
	boolean isAvailable();
	
	void signIn();
	
	void signOut();
	
	boolean isSignedIn();
	
	void visitStage(Stage stage);
	
	void showLeaderboards();
	
	void showAchievements();
	
	boolean unlockAchievement(String achievementId, boolean force);
	
	boolean submitScore(String leaderboardId, long score);
	
	/**
	 * Uses the parameter name achievementId for the event id, as declared.
	 */
	boolean incrementEvent(String achievementId, int amount);
	
	void registerStatusListener(StatusListener listener);
}
