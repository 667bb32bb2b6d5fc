/*
 * Builds a tool from a ToolDraft whose behaviour comes from Lua scripts. On bind, scripts may
 * register toolbar actions through a temporary TheoTown.registerToolAction function. On each
 * click, the script's isBuildable and the city budget are checked first. Only then does the base
 * build click run, followed by the script click handlers and any click transitions from the draft.
 * Drawing also forwards each tile to the draft's draw methods.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.transition.TransitionRunner;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.ToolDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.scripting.ScriptingEnvironment;
import info.zenromex.theotown.util.DraftLocalizer;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

public class GenericTool extends BuildTool {

    /**
     * Fallback icon taken from the first frame of the unknown-logo animation draft. It is used
     * when the tool draft has neither icon frames nor frames.
     */
    private final int UNKNOWN_ICON = Drafts.get("$logo_unknown00", AnimationDraft.class).frames[0];
    private ToolDraft tool;

    public GenericTool(ToolDraft tool) {
        this.tool = tool;
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        // Actions are rebuilt from scratch on each bind, so binding again does not duplicate
        // script-registered buttons.
        actions.clear();
        
        // registerToolAction is exposed to Lua only during this bind. It is set back to NIL after
        // the event call, so scripts can register actions only inside that event. checktable
        // raises a Lua error if the argument is not a table.
        ScriptingEnvironment.getInstance().getGlobals().get("TheoTown").set("registerToolAction", new OneArgFunction() {

            @Override
            public LuaValue call(LuaValue arg) {
                final LuaTable table = arg.checktable();
                actions.add(new ToolAction() {

                    @Override
                    public int getIcon() {
                        // Each getter reads the Lua table on every call, so scripts can change
                        // values later. A field may be a plain value or a function that gets
                        // called. The defaults are icon 0, id "", pressed false and visible true.
                        LuaValue iconVal = table.get("icon");
                        if (iconVal.isfunction())
                            iconVal = iconVal.call();
                        return iconVal.optint(0);
                    }

                    @Override
                    public String getId() {
                        LuaValue idVal = table.get("id");
                        if (idVal.isfunction())
                            idVal = idVal.call();
                        return idVal.optjstring("");
                    }

                    @Override
                    public void onClick() {
                        // onClick has no default: checkfunction raises a Lua error if the table's
                        // onClick is missing or is not a function.
                        LuaValue func = table.get("onClick").checkfunction();
                        func.call();
                    }

                    @Override
                    public boolean isPressed() {
                        LuaValue v = table.get("pressed");
                        if (v.isfunction())
                            v = v.call();
                        return v.optboolean(false);
                    }

                    @Override
                    public boolean isVisible() {
                        LuaValue v = table.get("visible");
                        if (v.isfunction())
                            v = v.call();
                        return v.optboolean(true);
                    }
                });
                return NIL;
            }

        });
        
        ScriptingEnvironment.getInstance().getMethodCluster("event", tool).invoke(0, 0, 0, 5);
        
        ScriptingEnvironment.getInstance().getGlobals().get("TheoTown").set("registerToolAction", LuaValue.NIL);
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // Nothing happens on a click the script or budget rejects. Otherwise the base build runs
        // first, then the script click handlers, then any click transitions from the draft.
        if (isBuildable(x, y)) {
            super.onClick(x, y, t, px, py, mx, my);
            ScriptingEnvironment.getInstance().getMethodCluster("click", tool).invoke(x, y, 0);
            if (tool.onClickTransitions != null) {
                TransitionRunner runner = new TransitionRunner(city);
                runner.setPrivileged(tool.privileged);
                // The transitions run over a single 1x1 area at the clicked tile. The draft's
                // privileged flag is passed on to the runner.
                runner.accept(tool.onClickTransitions, x, y, 1, 1, 0, "");
                runner.run();
            }
        }
    }

    @Override
    public void draw(int x, int y, Tile tile, Drawer d) {
        super.draw(x, y, tile, d);
        if (tool.drawMethods != null)
            tool.drawMethods.invoke(x, y, 0);
    }

    @Override
    public int getIcon() {
        // Icon priority: the draft's iconFrames, then its frames, then the unknown logo. In each
        // case the first frame is used.
        return (tool.iconFrames != null ? tool.iconFrames[0] : (tool.frames != null ? tool.frames[0] : UNKNOWN_ICON));
    }

    @Override
    public String getName() {
        return new DraftLocalizer(city).getTitle(tool);
    }

    private boolean isBuildable(int x, int y) {
        // The script check runs before the budget check. The city's component at index 0 is cast
        // to DefaultBudget, and the draft's price must be affordable.
        if (!ScriptingEnvironment.getInstance().getMethodCluster("isBuildable", tool).invoke(x, y, 0))
            return false;
        DefaultBudget budget = (DefaultBudget) city.getComponent(0);
        return budget.canSpend(tool.price);
    }

}
