/*
 * Dispatches console commands to Lua functions registered by scripts, either under an exact name
 * or through condition/exec pairs whose condition is asked with the command name. Registrations
 * sit in static collections shared by every instance. Each instance only holds its own city.
 * Handling converts the JSON source to a Lua table and calls the chosen function with the command
 * and that table, and a string result becomes the feedback.
 */
package info.zenromex.theotown.stages.commandhandler;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.scripting.Script;
import info.zenromex.theotown.scripting.ScriptMethod;

import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class LuaHandler implements CommandHandler {

    private static Map<String, ScriptMethod> luaFunctions = new HashMap<>();
    private static List<Tuple<ScriptMethod, ScriptMethod>> generalFunctions = new ArrayList<>();
    private City city;

    public static void registerLuaCommand(String name, LuaFunction function, Script script) {
        // Registering an existing name again replaces the earlier function.
        luaFunctions.put(name, new ScriptMethod(script, function));
    }

    public static void registerLuaCommand(LuaFunction condition, LuaFunction exec, Script script) {
        generalFunctions.add(new Tuple<>(new ScriptMethod(script, condition), new ScriptMethod(script, exec)));
    }

    public LuaHandler(City city) {
        this.city = city;
    }

    @Override
    public boolean canHandle(String cmd) {
        return getMethodForCmd(cmd) != null;
    }

    private ScriptMethod getMethodForCmd(String cmd) {
        ScriptMethod method = luaFunctions.get(cmd);

        // An exact name wins. Otherwise pairs are tried in registration order, and the first
        // condition returning true supplies its exec function.
        for (int i = 0; i < generalFunctions.size() && method == null; i++) {
            ScriptMethod condition = generalFunctions.get(i).getFirst();
            ScriptMethod exec = generalFunctions.get(i).getSecond();

            if (condition.call(LuaValue.valueOf(cmd)).toboolean()) {
                method = exec;
            }
        }

        return method;
    }

    @Override
    public void handle(JSONObject src, String cmd, Setter<String> feedback) throws JSONException {
        // The lookup is repeated here, so pair conditions run once in canHandle and again when the
        // command is handled.
        ScriptMethod method = getMethodForCmd(cmd);
        if (method != null) {
            LuaTable arg = LuaTableSerializer.deserialize(src);
            LuaValue result = method.call(LuaValue.valueOf(cmd), arg);
            if (result.isstring())
                feedback.set(result.tojstring());
        }
    }
}
