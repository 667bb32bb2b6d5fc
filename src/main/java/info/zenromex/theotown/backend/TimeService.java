/*
 * Asks "time.php" for the server time and gives the "time" field to the receiver as a long. The
 * task clears its secured and user-bound flags.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class TimeService extends Service {

	public TimeService() {
		super("time.php");
	}
	
	public Backend.Task getTime(final Setter<Long> receiver) {
		return buildTask(buildRequest("").build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				long serverTime = answer.optLong("time");
				receiver.set(serverTime);
			}
			
			@Override
			public void onFailure(JSONObject answer) { }
		}).setSecured(false).setUserBound(false);
	}
	
}
