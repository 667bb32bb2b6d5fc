/*
 * A toggle button that shows an icon frame to the left of a text label. Layout makes the icon a
 * square as tall as the client area and gives the remaining width to the text. A click first calls
 * reset on the parent, then runs the normal toggle handling.
 */
package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ToggleButton;

public class IconRadioButton extends ToggleButton {

    public IconRadioButton(int icon, String text, Gadget parent) {
        super(0, 0, 0, 0, parent);
        this.icon.setFrame(icon);
        this.icon.setFillParent(false);
        this.text.setText(text);
        this.text.setAlignment(0, 0.5f);
        this.text.setFillParent(false);
    }

    @Override
    public void layout() {
        super.layout();
        if (text != null && icon != null) {
            // Both parts use the client height, so with a client area of 200 by 30 the icon takes
            // 30 by 30 and the text gets the remaining 170 pixels from x 30.
            icon.setShape(0, 0, getClientHeight(), getClientHeight());
            text.setShape(getClientHeight(), 0, getClientWidth() - getClientHeight(), getClientHeight());
        }
    }

    @Override
    public void onClick() {
        getParent().reset();
        super.onClick();
    }

}
