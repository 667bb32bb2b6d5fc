// Stands in for the social login (crossplatform FacebookManager, an Android SDK service).
package info.zenromex.theotown.desktop.stub;

import info.zenromex.theotown.crossplatform.FacebookManager;
import info.zenromex.theotown.crossplatform.TheoTown;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sign-in with one local identity: the connection dialog connects it at once and tells the
 * listeners, so the backend runs its user-bound tasks for it. Not connected until then.
 */
public class LocalSignIn implements FacebookManager {

	private final List<StateListener> listeners = new ArrayList<>();

	/**
	 * null while not connected.
	 */
	private State state;

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void showConnectionDialog(Stapel2DGameContext context) {
		if (state == null) {
			final String id = "local-" + System.getProperty("user.name");
			final String token = UUID.randomUUID().toString();
			state = new State() {
				@Override
				public boolean isConnected() {
					return true;
				}

				@Override
				public String getUserId() {
					return id;
				}

				@Override
				public String getUserToken() {
					return token;
				}
			};
		}
		for (StateListener listener : listeners) {
			listener.changed(state);
		}
		TheoTown.runtimeFeatures.showToast("Connected as " + state.getUserId());
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void registerStateListener(StateListener listener) {
		listeners.add(listener);
	}
}
