package info.zenromex.theotown.ui;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;

/**
 * Button with an icon and a text child placed side by side, icon on the left by default or on the
 * right. Its width only grows to fit icon plus text; above maxWidth it is clamped and the text
 * squeezed horizontally. Shape and text changes recompute that width.
 */
public class IconButton extends Button {

    private boolean rightIcon;
    private int maxWidth = 1000;

    public IconButton(int icon, String text, int x, int y, int width, int height, Gadget parent) {
        this(icon, text, x, y, width, height, parent, false);
    }

    public IconButton(int icon, String text, int x, int y, int width, int height, Gadget parent, boolean rightIcon) {
        super(x, y, width, height, parent);
        this.icon.setFrame(icon);
        this.icon.setFillParent(false);
        this.text.setText(text);
        this.text.setAlignment(0, 0.5f);
        this.text.setFillParent(false);
        this.text.setColor(Colors.BLACK);
        this.rightIcon = rightIcon;
        calculateMinWidth();
        // The parent relays out so siblings react to the width calculateMinWidth may have
        // increased.
        getParent().layout();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        parent.layout();
    }

    @Override
    public void draw(int x, int y) {
        drawButton(x, y);
        // Children drop 2 pixels while pressed to suggest depression.
        drawChildren(x, isPressed() ? y + 2 : y);
    }

    @Override
    public void layout() {
        super.layout();

        if (text != null && icon != null) {
            if (text.getText().isEmpty()) {
                // With no text the icon takes the whole client area.
                icon.setShape(0, -1, getClientWidth(), getClientHeight());
            } else if (rightIcon) {
                // The icon is a square the size of the client height, at the right edge or, below,
                // the left edge, with the text taking the remaining width.
                icon.setShape(getClientWidth() - getClientHeight(), -1, getClientHeight(), getClientHeight());
                text.setShape(10, 0, getClientWidth() - getClientHeight(), getClientHeight());
            } else {
                icon.setShape(0, -1, getClientHeight(), getClientHeight());
                text.setShape(getClientHeight(), 0, getClientWidth() - getClientHeight(), getClientHeight());
            }
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        calculateMinWidth();
        layout();
    }

    @Override
    public void setShape(int x, int y, int width, int height) {
        super.setShape(x, y, width, height);
        calculateMinWidth();
    }

    /**
     * Icon width equals client height, text width is font width plus 10; for client height 20 and
     * text width 100 the need is 130, and with maxWidth 100 the text scale is
     * (100-20)/(130-20)≈0.73 and width becomes 100.
     */
    protected void calculateMinWidth() {
        int iconW = icon != null ? getClientHeight() : 0;
        int textW = text != null ?
                !text.getText().isEmpty() ?
                (int) text.getFont().getWidth(text.getText()) + 10 : 0 : 0;
        int w = iconW + textW;
        // Width is never shrunk here, only raised to the needed size.
        width = Math.max(width, w);

        if (text != null) {
            if (width > maxWidth) {
                text.setScale((float) (maxWidth - iconW) / (width - iconW), 1);
                width = maxWidth;
            } else {
                text.setScale(1, 1);
            }
        }
    }

}
