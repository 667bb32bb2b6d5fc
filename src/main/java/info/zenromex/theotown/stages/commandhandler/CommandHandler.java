/*
 * Contract for console command handlers: canHandle decides from the command name alone, and handle
 * runs the command and sends output lines through the feedback setter.
 */
package info.zenromex.theotown.stages.commandhandler;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public interface CommandHandler {

	boolean canHandle(String cmd);

	void handle(JSONObject src, String cmd, Setter<String> feedback) throws JSONException;
	
}
