/*
 * Builds a centered dialog page over a full-screen background panel: a title bar with icon and
 * label, a content panel, and a control line of buttons at the bottom. The page is at most 600 by
 * 500 pixels. One optional runnable handles both a click on the background and the close button,
 * and the close button is shown only while that runnable is set. Callers fill the page through the
 * content panel, control line and addButton, and remove it with free.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;

public class Page {

    private Master gui;
    private Panel panelTitle;
    private Panel panelContent;
    private ElementLine lineControl;
    private Runnable onBackgroundClick;
    private Panel panelBackground;

    public Page(Stapel2DGameContext context, String title, int icon, Master gui) {
        this.gui = gui;
        // The page is capped in size; a 800 by 480 client area gives a 600 by 480 page.
        int width = Math.min(gui.getClientWidth(), 600);
        int height = Math.min(gui.getClientHeight(), 500);
        // Offsetting by the negative padding makes the background cover the whole root, padding
        // included, so clicks anywhere outside the page reach it.
        panelBackground = new Panel(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(), gui.getHeight(), gui) {
            @Override
            public void draw(int x, int y) {
                drawChildren(x, y);
            }

            @Override
            protected void onClick() {
                super.onClick();
                if (onBackgroundClick != null)
                    onBackgroundClick.run();
            }
        };

        // Centered in the root's client area, with the padding added back because the background
        // panel's origin was moved by it.
        Gadget master = new Gadget((gui.getClientWidth() - width) / 2 + gui.getPaddingLeft(), (gui.getClientHeight()
                - height)
                / 2 + gui.getPaddingTop(), width, height, panelBackground) {

        };
        panelTitle = new Panel(0, 0, width, 34, master) {

            @Override
            public void draw(int x, int y) {
                drawChildren(x, y);
            }
        };
        // Close button in the top right corner, as tall as the title bar.
        new Button(master.getClientWidth() - 30, 0, 30, 34, master) {

            @Override
            public void draw(int x, int y) {
                Engine engine = skin.engine;
                engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, 0.5f, 0.5f,
                        Resources.FRAME_CLOSE_BUTTON);
            }

            @Override
            protected void onClick() {
                super.onClick();
                if (onBackgroundClick != null)
                    onBackgroundClick.run();
            }

            // Hidden when no handler is set, so the page cannot be closed that way.
            @Override
            public boolean isVisible() {
                return super.isVisible() && onBackgroundClick != null;
            }

        };

        // Below the 34-pixel title; inside it, the content takes the upper part and the control
        // line the bottom 34 pixels.
        Panel panel = new Panel(0, 34, width, height - 34, master);
        panelContent = new Panel(0, 0, width, height - 34 - 34, panel) {
            @Override
            public void draw(int x, int y) {
                drawChildren(x, y);
            }
        };
        lineControl = new ElementLine(0, 1, 0, height - 34 - 34, width, 34, panel) {
            @Override
            public void draw(int x, int y) {
                drawChildren(x, y);
            }
        };

        panelTitle.setPadding(2);
        panelContent.setPadding(2);
        lineControl.setPadding(2, 0, 2, 2);

        new ShadowedIcon(icon, 0, 0, panelTitle.getClientHeight(), panelTitle.getClientHeight(), panelTitle);
        // The title label starts after the square icon and gets the remaining title width.
        Label lblTitle = new ShadowedLabel(title, 34, 0, panelTitle.getClientWidth() - panelTitle.getClientHeight(),
                panelTitle.getClientHeight(), panelTitle);
        lblTitle.setAlignment(0, 0.5f);
        lblTitle.setFont(Resources.skin.fontBig);
        lblTitle.setColor(Colors.WHITE);
    }

    public void free() {
        // Freeing the background panel is enough because every other gadget of the page is built
        // beneath it.
        panelBackground.free();
    }

    public Panel getTitlePanel() {
        return panelTitle;
    }

    public Panel getContentPanel() {
        return panelContent;
    }

    public ElementLine getControlLine() {
        return lineControl;
    }

    public int getButtonWidth(boolean primary) {
        // Button width scales with the square root of the root width; a width of 900 gives 30, so
        // primary buttons are 150 pixels wide and others 90.
        int sqr = Math.round((float) Math.sqrt(gui.getWidth()));
        return primary ? sqr * 5 : sqr * 3;
    }

    public void setOnBackgroundClick(Runnable onBackgroundClick) {
        this.onBackgroundClick = onBackgroundClick;
    }

    /**
     * Left buttons go into the line's first part and others into its third part; an empty title
     * gives a button of width 0. The golden and green styles are switched off.
     */
    public GoldButton addButton(int icon, String title, boolean left, boolean big, final Runnable onClick) {
        final GoldButton cmd = new GoldButton(icon, title, 0, 0,
                title.isEmpty() ? 0 : getButtonWidth(big), lineControl.getClientHeight(), left ? lineControl
                .getFirstPart() : lineControl.getThirdPart()) {

            @Override
            protected void onClick() {
                super.onClick();
                onClick.run();
            }
        };
        cmd.setGolden(false);
        cmd.setGreen(false);
        return cmd;
    }

}
