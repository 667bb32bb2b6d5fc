package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Label;

/**
 * Framed panel whose name label spans the whole box, aligned to the top centre; the 15-pixel top
 * padding keeps content below the title.
 */
public class GroupBox extends Gadget {

    private Label lbl;

    public GroupBox(String name, int x, int y, int width, int height, Gadget parent) {
        super(x, y, width, height, parent);
        lbl = new Label(name, 0, 0, width, height, this);
        lbl.setAlignment(0.5f, 0f);
        setPadding(5, 15, 5, 5);
    }

    @Override
    public void layout() {
        super.layout();

        // Guards against layout being called before lbl is assigned in the constructor.
        if (lbl != null) {
            // Negative padding offsets place the label at the box's outer corner rather than
            // inside the padding.
            lbl.setShape(-getPaddingLeft(), -getPaddingTop(), getWidth(), getHeight());
        }
    }

    @Override
    public void draw(int x, int y) {
        drawNinePatch(x, y, Resources.NP_GROUPBOX);
        super.draw(x, y);
    }

    public String getText() {
        return lbl.getText();
    }

    public void setText(String txt) {
        lbl.setText(txt);
    }

}
