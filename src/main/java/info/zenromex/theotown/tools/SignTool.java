/*
 * Places and edits signs. A map click passes either the sign under the pointer or the clicked tile
 * position to the SignEditor, which does the editing. The next and previous actions cycle a focus
 * index through the signs component and move the camera to the focused sign. bind must run first,
 * because it fetches that component.
 */
package info.zenromex.theotown.tools;

import info.zenromex.theotown.components.DefaultSigns;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.map.objects.Sign;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Engine;

public class SignTool extends BuildTool {

    public interface SignEditor {

        void newSign(float x, float y);

        void editSign(Sign sign);
    }

    private DefaultSigns signs;
    private SignEditor signEditor;
    /**
     * Starting at -1 makes the first "next" focus index 0 and the first "previous" wrap to the
     * last sign.
     */
    private int focusSignIndex = -1;

    public SignTool(SignEditor signEditor) {
        super();
        this.signEditor = signEditor;

        actions.add(new ToolAction() {

            @Override
            public int getIcon() {
                return Resources.ICON_NEXT;
            }

            @Override
            public String getId() {
                return "cmdNext";
            }

            @Override
            public void onClick() {
                focusSign(1);
            }
        });
        actions.add(new ToolAction() {

            @Override
            public int getIcon() {
                return Resources.ICON_PREVIOUS;
            }

            @Override
            public String getId() {
                return "cmdPrev";
            }

            @Override
            public void onClick() {
                focusSign(-1);
            }
        });
    }

    @Override
    public void bind(City city) {
        super.bind(city);
        signs = (DefaultSigns) city.getComponent(18);
    }

    /**
     * The index wraps at both ends. With 3 signs, index 2 plus 1 becomes 0. An index left too high
     * after signs were removed also resets to 0. The zoom is capped at 1 but kept if it is already
     * lower, so 2 becomes 1 and 0.5 stays.
     */
    private void focusSign(int dir) {
        if (signs.countSigns() > 0) {
            focusSignIndex += dir;
            if (focusSignIndex < 0)
                focusSignIndex = signs.countSigns() - 1;
            if (focusSignIndex >= signs.countSigns())
                focusSignIndex = 0;
            Sign sign = signs.getSign(focusSignIndex);
            city.focus(sign.getX(), sign.getY(), Math.min(city.getScale(), 1f));
        }
    }

    @Override
    public void onClick(int x, int y, Tile t, float px, float py, int mx, int my) {
        // The hit test uses the screen coordinates mx and my, while a new sign receives the tile
        // coordinates x and y.
        Sign sign = signs.getSignAt(mx, my);
        if (sign == null)
            signEditor.newSign(x, y);
        else
            signEditor.editSign(sign);
    }

    @Override
    public void drawAfter(Engine engine) {
        signs.drawSigns(engine, true);
    }

    @Override
    public String getName() {
        return city.getTranslator().translate(47);
    }

    @Override
    public int getIcon() {
        return Resources.ICON_SIGN;
    }
}
