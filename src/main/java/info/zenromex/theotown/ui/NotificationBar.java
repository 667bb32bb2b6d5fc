/*
 * Holds the content of a notification (icon, text, action buttons, importance) and turns it into a
 * panel along the bottom of a parent gadget. The setters only store values; build clears the panel
 * and rebuilds its children from them, then restarts a slide-in animation. The panel's draw uses
 * the time since build to fade the bar in and slide it up into place.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.map.components.NotificationAction;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.Panel;

import java.util.List;

public class NotificationBar {

    public static final int NOTIFICATION_BAR_HEIGHT = 36;

    private final int NOTIFICATION_CMD_WIDTH = 30;
    private final int NOTIFICATION_CMD_HEIGHT = 30;
    private final int NOTIFICATION_ANIMATION_TIME = 300;

    private Gadget parent;
    private Panel panel;
    private boolean important;
    private int icon;
    private String text;
    private List<NotificationAction> actions;
    private long buildTime;

    public NotificationBar(Gadget parent) {
        this.parent = parent;
        // The panel spans the parent's full client width and sits at the bottom of its client
        // area.
        panel = new Panel(0, parent.getClientHeight() - NOTIFICATION_BAR_HEIGHT, parent.getClientWidth(),
                NOTIFICATION_BAR_HEIGHT, parent) {

            @Override
            public void draw(int x, int y) {
                Engine engine = skin.engine;
                // p goes from 0 to 1 over 300 ms since build, then is eased as 3p² - 2p³; 75 ms
                // gives 0.25, eased to about 0.156, so the bar is about 16% opaque and 50 pixels
                // below its place.
                float p = Math.min((TimeUtils.millis() - buildTime) / (float) NOTIFICATION_ANIMATION_TIME, 1);
                p = -2 * p * p * p + 3 * p * p;
                int offsetY = (int) ((1 - p) * 60);

                engine.setTransparency(Math.round(255 * p));
                if (important)
                    engine.setColor(Colors.LIGHT_ORANGE);
                // The background starts 36 pixels in, leaving the left part for the icon.
                engine.drawNinePatch(Resources.IMAGE_WORLD, x + this.x + 36, y + this.y + offsetY, width - 36, height,
                        Resources.NP_NOTIFICATION_BAR);
                engine.setColor(Colors.WHITE);
                // Children get the same vertical offset so they slide in with the background.
                drawChildren(x, y + offsetY);
                engine.setTransparency(255);
            }

            @Override
            protected void onUpdate() {
                super.onUpdate();
            }

        };
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setActions(List<NotificationAction> actions) {
        this.actions = actions;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    /**
     * Must be called after the setters for changes to appear; each call discards and recreates
     * every child.
     */
    public void build() {
        panel.removeAllChildren();

        // Action buttons are placed from the right edge leftward, 31 pixels apart; with client
        // width 300 and two actions, cx ends at 298 - 31 - 31 = 236.
        int cx = panel.getClientWidth() - 2;
        // Commands
        if (actions != null)
            for (final NotificationAction action : actions) {
                cx -= NOTIFICATION_CMD_WIDTH + 1;
                // Each button is 30 by 30 and centered vertically in the panel.
                Button cmd = new IconButton(action.getIconId(), "", cx, (panel.getClientHeight() - 30) / 2, 30, 30,
                        panel) {

                    @Override
                    protected void onClick() {
                        super.onClick();
                        // The action receives its button before its runnable runs, so the runnable
                        // can reach the button.
                        action.setButton(this);
                        action.getAction().run();
                    }
                };
                cmd.setId(action.getId());
            }

        // The icon is drawn with a black outline: four black copies shifted by one pixel left,
        // right, up and down, then the white icon on top.
        new Icon(icon, 0, 0, 30, 32, panel) {

            @Override
            public void draw(int x, int y) {
                Image img = skin.img;
                float w = img.getWidth(frame);
                float h = img.getHeight(frame);
                float imgX = this.x + x + Math.round(alignmentX * (width - w));
                float imgY = this.y + y + Math.round(alignmentY * (height - h));
                Engine engine = skin.engine;
                engine.setColor(Colors.BLACK);
                drawIcon(skin.img, imgX + img.getHandleX(frame) + 1, imgY + img.getHandleY(frame), frame);
                drawIcon(skin.img, imgX + img.getHandleX(frame) - 1, imgY + img.getHandleY(frame), frame);
                drawIcon(skin.img, imgX + img.getHandleX(frame), imgY + img.getHandleY(frame) + 1, frame);
                drawIcon(skin.img, imgX + img.getHandleX(frame), imgY + img.getHandleY(frame) - 1, frame);

                engine.setColor(Colors.WHITE);
                drawIcon(skin.img, imgX + img.getHandleX(frame), imgY + img.getHandleY(frame), frame);
            }
        };
        // The text runs from x 42 and its width is derived from cx, so it shrinks as buttons are
        // added; cx 236 gives a width of 196.
        ScrollableTextFrame textFrame = new ScrollableTextFrame(text, 30 + 6 + 6, 0, cx - 30 - 8 - 2,
                panel.getClientHeight(), panel);
        textFrame.setAlignment(0, 0.5f);
        textFrame.setFont(Resources.skin.fontSmall);
        textFrame.setShowBorder(false);

        // Restarts the slide-in animation, which is timed from this moment.
        buildTime = TimeUtils.millis();
    }

    /**
     * Detaches the panel from its parent before freeing it.
     */
    public void free() {
        panel.getParent().removeChild(panel);
        panel.free();
    }

}
