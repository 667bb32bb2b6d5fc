package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.Label;

/**
 * Row gadget with an icon at its natural image size and a label placed to its right, both
 * positioned relative to this gadget.
 */
public class IconLabel extends Gadget {

    private Icon icon;
    private Label label;

    public IconLabel(int icon, String text, int x, int y, Gadget parent) {
        super(x, y, 0, 26, parent);
        int w = Math.round(Resources.IMAGE_WORLD.getWidth(icon));
        int h = Math.round(Resources.IMAGE_WORLD.getHeight(icon));
        this.icon = new Icon(icon, 0, 0, w, h, this);
        // The label starts at h rather than w, so it assumes a square icon; a wider icon
        // would overlap the text.
        label = new Label(text, h, 0, 0, h, this);
        label.setAlignment(0f, 0.5f);
        label.setFont(skin.fontBig);
    }

    public Icon getIcon() {
        return icon;
    }

    public Label getLabel() {
        return label;
    }
}
