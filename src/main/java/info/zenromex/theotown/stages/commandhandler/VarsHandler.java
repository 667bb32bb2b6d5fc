/*
 * Prints city or global transition variables as "name = value" lines, followed by a count line.
 * "vars" and "gvars" hide names marked as internal, while "vlol" and "gvlol" behave like them but
 * show every name.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.GlobalTransitionVariables;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.List;
import java.util.Map;

public class VarsHandler implements CommandHandler {

    private City city;

    public VarsHandler(City city) {
        this.city = city;
    }

    @Override
    public boolean canHandle(String cmd) {
        return cmd.equals("vars") || cmd.equals("gvars") || cmd.equals("vlol") || cmd.equals("gvlol");
    }

    @Override
    public void handle(JSONObject src, String cmd, Setter<String> feedback) {
        boolean showAll = cmd.equals("vlol") || cmd.equals("gvlol");

        // The aliases are rewritten only after showAll has been taken from the original name, so
        // the branches below test just the two base names.
        if (cmd.equals("vlol")) {
            cmd = "vars";
        } else if (cmd.equals("gvlol")) {
            cmd = "gvars";
        }

        if (cmd.equals("vars")) {
            // Without a city only an error line is sent, while gvars works either way.
            if (city == null)
                feedback.set("No city context available");
            else {
                Map<String, Long> vars = city.getTransitionVars();
                int ctr = 0;
                for (String name : vars.keySet()) {
                    if (!showVar(name) && !showAll) continue;
                    long value = vars.get(name);
                    feedback.set(name + " = " + value);
                    // The counter counts printed variables only, so hidden ones are left out of
                    // "Found n".
                    ctr++;
                }
                feedback.set("Found " + ctr + " variable(s)");
            }
        } else if (cmd.equals("gvars")) {
            GlobalTransitionVariables gVariables = GlobalTransitionVariables.getInstance();
            List<String> names = gVariables.getNames();
            int ctr = 0;
            for (String name : names) {
                if (!showVar(name) && !showAll) continue;
                long value = gVariables.get(name, 0L);
                feedback.set(name + " = " + value);
                ctr++;
            }
            feedback.set("Found " + ctr + " global variable(s)");
        }
    }

    /**
     * Hides null names and names starting with "_" or "!_". For example "_tmp" and "!_x" are
     * hidden, while "!x" and "x_" are shown.
     */
    private boolean showVar(String name) {
        return name != null && !(name.length() >= 1 && name.charAt(0) == '_') && !(name.length() >= 2 && name.charAt(0) == '!' && name.charAt(1) == '_');
    }
}
