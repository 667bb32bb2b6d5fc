/*
 * General tool whose name, icon and click handling are all configurable. Clicks go to a listener
 * set with setAction, or, if none is set, to the city's default tool. The icon comes from the
 * marker when one is set. The name is produced by a Getter each time it is asked for, so a caller
 * can supply a value that changes.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.tools.marker.BuildToolMarker;

import io.fenvatix.stapel2d.util.Getter;

public class MarkTool extends BuildTool {

    /**
     * Default name is the fixed text "Marker"; setName replaces the Getter.
     */
    protected Getter<String> name = new Getter<String>() {
        public String get() {
            return "Marker";
        }
    };

    protected Tool.ClickListener action;

    public MarkTool() {
    }

    public MarkTool(BuildToolMarker marker) {
        this();
        setMarker(marker);
    }

    public void setAction(Tool.ClickListener action) {
        this.action = action;
    }

    @Override
    public int getIcon() {
        if (marker != null)
            return marker.getIcon();
        return Resources.ICON_EYE;
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // Without an action, the click is passed to the city's default tool unchanged. This makes
        // the tool behave like normal selection while still showing its marker.
        if (action == null)
            city.getDefaultTool().click(x, y, t, px, py, mx, my);
        else
            action.onClick(this, x, y, t);
    }

    public void setName(Getter<String> name) {
        this.name = name;
    }

    public String getName() {
        return name.get();
    }

}
