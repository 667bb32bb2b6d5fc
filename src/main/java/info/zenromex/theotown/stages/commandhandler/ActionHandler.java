/*
 * Runs one transition action or condition, parsed from the JSON object stored under the command
 * name, against the handler's city. It reports "Executed", "No city context" or the caught error's
 * message through the feedback setter.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.Transition;
import info.zenromex.theotown.draftloader.TransitionLoader;
import info.zenromex.theotown.map.City;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class ActionHandler implements CommandHandler {
    private City city;

    public ActionHandler(City city) {
        this.city = city;
    }

    @Override
    public boolean canHandle(String cmd) {
        return cmd.equals("action") || cmd.equals("condition");
    }

    @Override
    public void handle(JSONObject src, String cmd, Setter<String> feedback) throws JSONException {
        if (city == null)
            feedback.set("No city context");
        else {
            // Failures while loading or running, including a missing JSON object under the command
            // key, are caught below and turned into feedback instead of leaving this method.
            try {
                TransitionLoader loader = new TransitionLoader();
                TransitionRunner runner = new TransitionRunner(city);
                runner.setPrivileged(false);
                if (cmd.equals("action")) {
                    Transition.Action action = loader.loadAction(src.getJSONObject(cmd));
                    runner.doAction(action, 0, 0, 1, 1, -1, false);
                } else if (cmd.equals("condition")) {
                    Transition.Condition condition = loader.loadCondition(src.getJSONObject(cmd));
                    // The condition's result is not used, so the feedback is "Executed" whether or
                    // not the condition holds.
                    runner.checkCondition(condition, 0, 0, 1, 1, -1, "");
                }
                feedback.set("Executed");
            } catch (Exception e) {
                feedback.set(e.getMessage());
            }
        }
    }
}
