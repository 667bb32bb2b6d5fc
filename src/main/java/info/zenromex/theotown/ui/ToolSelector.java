/*
 * Toggle button that opens a floating panel of further buttons, for building nested tool menus.
 * Children added after construction go into an inner FlowPanel parented to the absolute parent
 * rather than to the button. openTo decides both where layout places that panel beside the button
 * and how FlowPanel arranges its children. Nested selectors link upward through selectorParent, so
 * opening one keeps its ancestors open, and resetParent can collapse the whole chain from the top.
 * Each nested selector's visibility is held in visibleState, which is recalculated from
 * examineVisibility whenever the enclosing panel is shown or hidden.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.ToggleButton;

public class ToolSelector extends ToggleButton {

    public static final int OPEN_TO_RIGHT = 0;
    public static final int OPEN_TO_BOTTOM = 1;
    public static final int OPEN_TO_BOTTOM_EXTENDED = 2;
    /**
     * DONT_OPEN makes the selector act as a plain button: isPressed always returns false and its
     * panel is never shown.
     */
    public static final int DONT_OPEN = 4;
    public static final int OPEN_TO_LEFT = 5;
    public static final int OPEN_TO_TOP = 6;

    private FlowPanel panel;
    private int openTo;
    /**
     * The selector whose panel contains this one, set by addChild; null for a top-level selector.
     */
    private ToolSelector selectorParent;
    private boolean activeZebra;
    /**
     * Returned by isVisible and updated by the enclosing FlowPanel from examineVisibility.
     */
    private boolean visibleState = true;

    public ToolSelector(int icon, int openTo, Gadget parent) {
        this(0, 0, icon, openTo, parent);
    }

    public ToolSelector(int x, int y, int icon, int openTo, Gadget parent) {
        super(x, y, 30, 30, parent);
        this.openTo = openTo;
        // panel is still null here, so any child added before it is assigned, whether by the super
        // constructor or by setIcon, goes to the button itself through addChild.
        setIcon(icon);

        // The panel is parented to the absolute parent (see the FlowPanel constructor), not to
        // this button.
        panel = new FlowPanel() {
            @Override
            public void draw(int x, int y) {
                drawNinePatch(x, y, Resources.NP_PANEL_FRAMED);
                drawChildren(x, y);
            }

            @Override
            public boolean isChildOf(Gadget parent) {
                // The panel reports itself as a descendant of this selector and of its ancestors,
                // so hierarchy checks treat it as part of the selector even though it is attached
                // elsewhere.
                if (parent == ToolSelector.this)
                    return true;
                return ToolSelector.this.isChildOf(parent);
            }
        };
        panel.setVisible(false);
        panel.setPadding(2);
        parent.layout();
    }

    @Override
    public Gadget findChildWithId(String id) {
        if (id.equals(getId()))
            return this;
        // Id lookups search the panel, which is where added children live.
        return panel != null ? panel.findChildWithId(id) : null;
    }

    @Override
    public void layout() {
        // The panel is positioned only once it exists; the superclass layout runs either way.
        if (panel != null) {
            Gadget absParent = getAbsoluteParent();
            int maxWidth = absParent.getWidth();
            int maxHeight = absParent.getHeight();

            int x;
            int y;
            switch (openTo) {
                case OPEN_TO_RIGHT:
                    // The panel's top-left sits at the button's right edge, raised by the panel's
                    // top padding so its content starts level with the button. The absolute
                    // parent's padding is subtracted because the panel is placed inside that
                    // parent.
                    panel.setPosition(getAbsoluteX() + getWidth() - absParent.getPaddingLeft(),
                            getAbsoluteY() - panel.getPaddingTop() - absParent.getPaddingTop());
                    break;
                case OPEN_TO_BOTTOM:
                    x = getAbsoluteX() - panel.getPaddingLeft();
                    x = Math.max(0, x);
                    // Clamped to stay within the absolute parent's width: for an absolute x of
                    // 298, a parent width of 320 and a panel width of 60, x becomes min(260, 298)
                    // = 260 before the parent's padding is removed.
                    x = Math.min(maxWidth - panel.getWidth(), x) - absParent.getPaddingLeft();
                    y = getAbsoluteY() + getHeight() - absParent.getPaddingTop();
                    panel.setPosition(x, y);
                    break;
                case OPEN_TO_BOTTOM_EXTENDED:
                    // Same placement as OPEN_TO_BOTTOM but without the clamp to the parent's
                    // width.
                    panel.setPosition(getAbsoluteX() - panel.getPaddingLeft() - absParent.getPaddingLeft(),
                            getAbsoluteY() + getHeight() - absParent.getPaddingTop());
                    break;
                case DONT_OPEN:
                    break;
                case OPEN_TO_LEFT:
                    // The panel ends at the button's left edge; FlowPanel.layout then keeps that
                    // right edge fixed as the panel's width changes.
                    panel.setPosition(getAbsoluteX() - panel.getWidth() - absParent.getPaddingLeft(),
                            getAbsoluteY() - panel.getPaddingTop() - absParent.getPaddingTop());
                    break;
                case OPEN_TO_TOP:
                    break;
            }
        }

        super.layout();
    }

    @Override
    public void addChild(Gadget g) {
        if (panel != null) {
            panel.addChild(g);
            // A nested selector remembers this selector so the chain can be walked upward.
            if (g instanceof ToolSelector)
                ((ToolSelector) g).selectorParent = this;
        } else {
            super.addChild(g);
        }
    }

    @Override
    public boolean isEnabled() {
        // A hidden selector is also disabled.
        return isVisible();
    }

    @Override
    public boolean isVisible() {
        return visibleState;
    }

    /**
     * Override point; by default the selector stays visible.
     */
    protected boolean examineVisibility() {
        return true;
    }

    @Override
    public void onClick() {
        // The containing gadget is reset only when opening; closing skips this.
        if (!isPressed()) {
            parent.reset();
        }

        super.onClick();
        // The panel is reset after every toggle, whether it opened or closed.
        panel.reset();

        // For a nested selector that just opened, selectorParent.reset also resets the parent's
        // panel, clearing its other branches. Pressing the parent and this selector again shows
        // both panels, leaving only this branch open.
        if (openTo != DONT_OPEN && selectorParent != null && isPressed()) {
            selectorParent.reset();
            selectorParent.setPressed(true);
            setPressed(true);
        }
    }

    public void collapse() {
        // Resets this panel, then the topmost selector of the chain, closing the whole menu.
        panel.reset();
        resetParent();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The panel is visible exactly while the selector is pressed, and never for DONT_OPEN;
        // push is called before it is shown.
        boolean v = openTo != DONT_OPEN && isPressed();
        if (v)
            panel.push();
        panel.setVisible(v);
    }

    @Override
    public boolean isPressed() {
        if (openTo == DONT_OPEN)
            return false;
        return super.isPressed();
    }

    @Override
    public void reset() {
        // Also resets the panel, which the button reset alone would leave as it is.
        super.reset();
        panel.reset();
    }

    public void resetParent() {
        ToolSelector s = this;
        // Walks the selectorParent links up to the root of the nested menu.
        while (s.selectorParent != null) {
            s = s.selectorParent;
        }

        s.reset();
    }

    @Override
    public void draw(int x, int y) {
        skin.engine.setColor(Colors.WHITE);
        if (openTo != DONT_OPEN) {
        }

        // The pressed look shows when exactly one of pressed and hovered holds, so hovering a
        // pressed selector shows the released look; a marked selector also uses the pressed look.
        drawNinePatch(x, y,
                (isPressed() ^ isOver()) ? Resources.NP_BLUE_BUTTON_PRESSED
                        : isMarked() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);

        skin.engine.setColor(skin.colorDefault);
        if (openTo != DONT_OPEN) {
        }

        // Children drop 2 px only in the XOR case, not for the marked look.
        drawChildren(x, y + ((isPressed() ^ isOver()) ? 2 : 0));
    }

    public void setActiveZebra(boolean activeZebra) {
        this.activeZebra = activeZebra;
    }

    /**
     * Panel holding the selector's items; its layout arranges them according to the owning
     * selector's openTo and sizes the panel to fit.
     */
    private class FlowPanel extends Panel {
        private FlowPanel() {
            super(0, 0, 0, 0, ToolSelector.this.getAbsoluteParent());
        }

        @Override
        public void layout() {
            // The previous size, which OPEN_TO_LEFT needs to recover the panel's right edge.
            int lastWidth = width;
            int lastHeight = height;
            // The size is rebuilt from zero on every layout, and padding is added at the end.
            width = 0;
            height = 0;
            int x = 0;
            int y = 0;
            int localWidth = 0;
            int localHeight = 0;
            switch (openTo) {
                case OPEN_TO_RIGHT:
                    for (int i = 0; i < children.size(); i++) {
                        Gadget child = children.get(i);
                        if (!child.isVisible())
                            continue;
                        // A new row starts when the next child would reach the absolute parent's
                        // client width; each child is followed by a 1 px gap.
                        if ((x + child.getWidth() + 1) + getAbsoluteX() + getPaddingLeft() >= getAbsoluteParent().getClientWidth()) {
                            x = 0;
                            y += localHeight + 1;
                            localHeight = 0;
                        }
                        child.setPosition(x, y);
                        x = x + child.getWidth() + 1;
                        localHeight = Math.max(localHeight, child.getHeight());
                        width = Math.max(width, x);
                        height = Math.max(height, y + localHeight);
                    }
                    // Drops the last gap: two 30 px children give x = 62 and width 61.
                    width -= 1;
                    break;
                case OPEN_TO_BOTTOM:
                    // A single column in child order; unlike the row modes, this one includes
                    // invisible children.
                    for (int i = 0; i < children.size(); i++) {
                        Gadget child = children.get(i);
                        child.setPosition(0, height);
                        width = Math.max(width, child.getWidth());
                        height += child.getHeight() + 1;
                    }
                    // Removes the trailing gap.
                    height -= 1;
                    break;
                case OPEN_TO_BOTTOM_EXTENDED:
                    int maxWidth = 300;
                    for (int i = 0; i < children.size(); i++) {
                        Gadget child = children.get(i);
                        // Rows wrap at 300 px: with 100 px children, the third gives 202 + 100 =
                        // 302 >= 300 and starts a new row, so two fit per row.
                        if (localWidth + child.getWidth() >= maxWidth) {
                            width = Math.max(width, localWidth);
                            height += localHeight + 1;
                            localWidth = 0;
                            localHeight = 0;
                        }
                        child.setPosition(localWidth, height);
                        localWidth += child.getWidth() + 1;
                        localHeight = Math.max(localHeight, child.getHeight());
                    }
                    width = Math.max(width, localWidth);
                    // The last row is added without a trailing gap.
                    height += localHeight;
                    break;
                case DONT_OPEN:
                    break;
                case OPEN_TO_LEFT:
                    // Restores the right edge: the previous layout moved x left by its total
                    // width, which equals lastWidth once padding was added.
                    this.x += lastWidth;
                    for (int i = 0; i < children.size(); i++) {
                        Gadget child = children.get(i);
                        if (!child.isVisible())
                            continue;
                        // Wraps when a row measured leftward from the panel would pass absolute x
                        // 0.
                        if (-x - child.getWidth() - 1 + getAbsoluteX() - getPaddingRight() < 0) {
                            x = 0;
                            y += localHeight + 1;
                            localHeight = 0;
                        }
                        child.setPosition(x, y);
                        x = x + child.getWidth() + 1;
                        localHeight = Math.max(localHeight, child.getHeight());
                        width = Math.max(width, x);
                        height = Math.max(height, y + localHeight);
                    }
                    width -= 1;
                    // Moves the panel left by its new total width so its right edge stays where it
                    // was.
                    this.x -= width + paddingLeft + paddingRight;
                    break;
                case OPEN_TO_TOP:
                    break;
            }

            width += paddingLeft + paddingRight;
            height += paddingTop + paddingBottom;

            if (parent != null) {
                // Moves the panel up when needed so its bottom stays within the parent's client
                // height.
                this.y = Math.min(this.y, parent.getClientHeight() - height);
            }

            super.layout();
        }

        @Override
        public boolean parentHasToLayout() {
            // Resizing this floating panel does not make its parent lay out again.
            return false;
        }

        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            for (int i = 0; i < children.size(); i++) {
                Gadget child = children.get(i);
                if (child instanceof ToolSelector) {
                    ToolSelector toolChild = (ToolSelector) child;
                    // Each nested selector's visibility is refreshed whenever the panel is shown
                    // or hidden, so examineVisibility overrides are evaluated at that moment.
                    toolChild.visibleState = toolChild.examineVisibility();
                }
            }

            // Laying out on show lets the row modes skip selectors that have just become hidden.
            if (visible)
                layout();
        }
    }
}
