package info.zenromex.theotown.crossplatform;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;

/**
 * Optional Facebook login; check isAvailable before use.
 */
public interface FacebookManager {

	/**
	 * Snapshot of the connection, with the user id and token.
	 */
	public interface State {
		boolean isConnected();
		
		String getUserId();
		
		String getUserToken();
	}
	
	public interface StateListener {
		void changed(State state);
	}
	
	boolean isAvailable();
	
	void showConnectionDialog(Stapel2DGameContext context);
	
	State getState();
	
	/**
	 * The provided listener will not be removed and will persist during the *entire execution*.
	 */
	void registerStateListener(StateListener listener);
}
