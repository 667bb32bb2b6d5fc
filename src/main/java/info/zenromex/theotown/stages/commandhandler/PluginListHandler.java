/*
 * Lists every loaded draft flagged as coming from a plugin, sending one feedback line per draft
 * with its id and plugin file.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class PluginListHandler implements CommandHandler {

    @Override
    public boolean canHandle(String cmd) {
        return cmd.equals("plugins");
    }

    @Override
    public void handle(JSONObject src, String cmd, Setter<String> feedback) throws JSONException {

        // When no plugin drafts exist nothing is sent, not even a count.
        for (Draft draft : Drafts.ALL.values()) {
            if (draft.plugin) {
                feedback.set(draft.id + " (" + draft.pluginFile + ")");
            }
        }


    }
}
