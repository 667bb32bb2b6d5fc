package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Skin;

/**
 * List entry showing an icon and label on a tinted frame, 36 pixels tall, running its Runnable
 * after the base click handling. Horizontal mode puts the icon in a left square and text beside
 * it; vertical mode centres the icon at one third of the height and the text at two thirds. Each
 * icon and text is drawn twice: black at transparency 100 offset by one pixel as a shadow, then
 * opaque white.
 */
public class IconItem extends ListItem {

    private int icon;
    private Runnable onClick;
    private boolean vertical;

    public IconItem(int icon, String text, Runnable onClick) {
        this(icon, text, onClick, false);
    }

    public IconItem(int icon, String text, Runnable onClick, boolean vertical) {
        super(text);
        this.icon = icon;
        this.onClick = onClick;
        this.vertical = vertical;
    }

    @Override
    public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
        Engine engine = skin.engine;
        engine.setColor(Colors.MARINE_BLUE);
        // Height minus one leaves a one-pixel gap between stacked items; vertical items use the
        // shop-item frame.
        engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h - 1, vertical ? Resources.FRAME_SHOPITEM_BACKGROUND : Resources.FRAME_RECT);
        Image font = skin.fontDefault;

        if (vertical) {
            int px = x + w / 2;
            int py = y + h / 3;
            engine.setColor(Colors.BLACK);
            engine.setTransparency(100);
            engine.drawImage(Resources.IMAGE_WORLD, px + 1, py + 1, 0, 0, 0.5f, 0.5f, icon);
            engine.setColor(Colors.WHITE);
            engine.setTransparency(255);
            engine.drawImage(Resources.IMAGE_WORLD, px, py, 0, 0, 0.5f, 0.5f, icon);
            // Centres the text: with w 100 and text width 41, 50 - 20.5 = 29.5 rounds to 30.
            px = x + Math.round(w / 2 - font.getWidth(text) / 2f);
            py = y + 2 * h / 3;
            engine.setColor(Colors.BLACK);
            engine.setTransparency(100);
            engine.drawText(font, text, px + 1, py + 1, 0, 0, 0, 0.5f);
            engine.setColor(Colors.WHITE);
            engine.setTransparency(255);
            engine.drawText(font, text, px, py, 0, 0, 0, 0.5f);
        } else {
            engine.setColor(Colors.BLACK);
            engine.setTransparency(100);
            // The icon is centred in an h-by-h square at the left, so for h 36 its centre is 18
            // pixels in.
            engine.drawImage(Resources.IMAGE_WORLD, x + h / 2 + 1, y + h / 2 + 1, 0, 0, 0.5f, 0.5f, icon);
            engine.setColor(Colors.WHITE);
            engine.setTransparency(255);
            engine.drawImage(Resources.IMAGE_WORLD, x + h / 2, y + h / 2, 0, 0, 0.5f, 0.5f, icon);
            engine.setColor(Colors.BLACK);
            engine.setTransparency(100);
            // Text starts right after that square and is vertically centred within the row height.
            engine.drawText(font, text, x + h + 1, y + 1, 0, h, 0, 0.5f);
            engine.setColor(Colors.WHITE);
            engine.setTransparency(255);
            engine.drawText(font, text, x + h, y, 0, h, 0, 0.5f);
        }
    }

    @Override
    public int getHeight(boolean selected) {
        return 36;
    }

    @Override
    public void onClick(int x, int y) {
        // The base handler runs first, then the entry's action.
        super.onClick(x, y);
        onClick.run();
    }

}
