// Stands in for the platform games service (crossplatform GamesService: achievements, leaderboards,
// event counters).
package info.zenromex.theotown.desktop.stub;

import info.zenromex.theotown.crossplatform.GamesService;
import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.gamestack.Stage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps achievements, best scores and event counters in memory while signed in. It grants
 * nothing: the listeners only ever hear the sign-in state, never events.
 */
public class LocalGamesService implements GamesService {

	private final Set<String> achievements = new LinkedHashSet<>();
	private final Map<String, Long> scores = new LinkedHashMap<>();
	private final Map<String, Integer> events = new LinkedHashMap<>();
	private final List<StatusListener> listeners = new ArrayList<>();
	private boolean signedIn;

	@Override
	public void setup(boolean allowFreshStart) {
		signedIn = allowFreshStart;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void signIn() {
		setSignedIn(true);
	}

	@Override
	public void signOut() {
		setSignedIn(false);
	}

	private void setSignedIn(boolean f) {
		signedIn = f;
		for (StatusListener listener : listeners) {
			listener.handle(f);
		}
	}

	@Override
	public boolean isSignedIn() {
		return signedIn;
	}

	@Override
	public void visitStage(Stage stage) {
	}

	@Override
	public void showLeaderboards() {
		TheoTown.runtimeFeatures.showToast("Leaderboards: " + scores);
	}

	@Override
	public void showAchievements() {
		TheoTown.runtimeFeatures.showToast("Achievements: " + achievements);
	}

	@Override
	public boolean unlockAchievement(String achievementId, boolean force) {
		return signedIn && (achievements.add(achievementId) || force);
	}

	@Override
	public boolean submitScore(String leaderboardId, long score) {
		if (!signedIn) return false;
		Long best = scores.get(leaderboardId);
		scores.put(leaderboardId, best == null ? score : Math.max(best, score));
		return true;
	}

	@Override
	public boolean incrementEvent(String achievementId, int amount) {
		if (!signedIn) return false;
		Integer count = events.get(achievementId);
		events.put(achievementId, (count == null ? 0 : count) + amount);
		return true;
	}

	/**
	 * The listener hears the current sign-in state at once, as after a platform sign-in.
	 */
	@Override
	public void registerStatusListener(StatusListener listener) {
		listeners.add(listener);
		listener.handle(signedIn);
	}
}
