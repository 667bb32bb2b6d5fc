/*
 * Fetches the "static_files.php" answer with an empty command and gives the whole answer object to
 * the receiver. The task clears its secured and user-bound flags and sets a 30000 timeout value.
 */
package info.zenromex.theotown.backend;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class StaticFilesService extends Service {
	
	public StaticFilesService() {
		super("static_files.php");
	}
	
	public Backend.Task getFiles(final Setter<JSONObject> receiver) {
		return buildTask(buildRequest("").build(), new Handler() {
			@Override
			public void onSuccess(JSONObject answer) {
				receiver.set(answer);
			}
			
			@Override
			public void onFailure(JSONObject answer) { }
		}).setSecured(false).setUserBound(false).setTimeout(30000L);
	}

}
