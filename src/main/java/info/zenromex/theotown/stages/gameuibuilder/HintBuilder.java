/*
 * Shows a row of coloured, clickable text hints in the game's area panel. The constructor fills
 * the hint list, and each hint pairs its text and colour with an activity check and a click
 * action. build() creates one outlined-text button per hint inside an ElementLine. On each update
 * that line shows a button only while its hint's check returns true, then lays itself out again.
 * Hints and buttons are matched by index, so build() must run before the line updates.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.components.disaster.FireDisaster;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.stages.GameStage;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Getter;

import java.util.ArrayList;
import java.util.List;

public class HintBuilder extends Builder<GameStage.GameStageContext> {

    /**
     * Holds what one hint needs: the label, the colour to draw it in, the per-frame check that
     * decides whether it is shown, and the click action.
     */
    private class Hint {
        String text;
        Color color;
        Getter<Boolean> isActive;
        Runnable onClick;

        public Hint(String text, Color color, Getter<Boolean> isActive) {
            // Hints built without a click action get a runnable that does nothing, so onClick
            // never has to be null-checked.
            this(text, color, isActive, new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        public Hint(String text, Color color, Getter<Boolean> isActive, Runnable onClick) {
            this.text = text;
            this.color = color;
            this.isActive = isActive;
            this.onClick = onClick;
        }
    }

    private List<Hint> hints;
    private ElementLine line;
    /**
     * Parallel to hints: the button at index i belongs to hints.get(i).
     */
    private List<Button> buttons = new ArrayList<>();

    public HintBuilder(GameStage.GameStageContext context) {
        super(context);

        hints = new ArrayList<>();

        final City city = getBuilderContext().getCity();

        // Component 6 is cast to DefaultCatastrophe and captured by both callbacks of the fire
        // hint.
        final DefaultCatastrophe catastrophe = (DefaultCatastrophe) city.getComponent(6);
        hints.add(new Hint("Fire!", Colors.RED, new Getter<Boolean>() {
            @Override
            public Boolean get() {
                if (catastrophe.getDisaster(FireDisaster.class).isActive()) {

                }
                return false;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The camera moves to the fire only while the fire disaster is active; otherwise
                // the click does nothing.
                FireDisaster fireDisaster = catastrophe.getDisaster(FireDisaster.class);
                if (fireDisaster.isActive()) {
                    int[] xy = fireDisaster.getLocation();
                    city.focus(xy[0], xy[1]);
                }
            }
        }));
    }

    @Override
    public void build() {
        Master gui = getBuilderContext().getGUI();
        Panel area = getBuilderContext().areaPanel;

        // The line covers the area panel's absolute bounds and decides on each update which hint
        // buttons are visible.
        line = new ElementLine(1, 0, area.getAbsoluteX(), area.getAbsoluteY(), area.getWidth(), area.getHeight(), gui) {
            @Override
            protected void onUpdate() {
                super.onUpdate();

                for (int i = 0; i < hints.size(); i++) {
                    Hint hint = hints.get(i);
                    Button cmd = buttons.get(i);

                    cmd.setVisible(hint.isActive.get());
                }

                // Layout runs again after the visibility changes, so shown buttons are packed
                // without gaps.
                line.layout();
            }
        };

        for (int i = 0; i < hints.size(); i++) {
            final Hint hint = hints.get(i);

            final Image font = Resources.skin.fontSmall;
            String s = hint.text;
            // Two pixels are added on each side to match the padding. For example, text 40 by 10
            // gives a 44 by 14 button.
            int w = (int) font.getWidth(s) + 4;
            int h = (int) font.getHeight(s) + 4;
            Button cmd = new Button(0, 0, w, h, line.getThirdPart()) {
                @Override
                public void draw(int x, int y) {
                    Engine engine = skin.engine;
                    int px = this.x + x;
                    int py = this.y + y;
                    int pw = getClientWidth();
                    int ph = getClientHeight();
                    // Four black copies at partial transparency, offset by one pixel, draw an
                    // outline before the coloured text goes on top.
                    engine.setColor(Colors.BLACK);
                    engine.setTransparency(100);
                    engine.drawText(font, hint.text, px + 1, py, pw, ph, 1, 0.5f);
                    engine.drawText(font, hint.text, px, py - 1, pw, ph, 1, 0.5f);
                    engine.drawText(font, hint.text, px - 1, py, pw, ph, 1, 0.5f);
                    engine.drawText(font, hint.text, px, py + 1, pw, ph, 1, 0.5f);
                    engine.setTransparency(255);

                    engine.setColor(hint.color);
                    engine.drawText(font, hint.text, px, py, pw, ph, 1, 0.5f);
                    // The engine colour is set back to white for whatever draws next.
                    engine.setColor(Colors.WHITE);
                }

                @Override
                protected void onClick() {
                    // The normal button click handling runs first, then the hint's own action.
                    super.onClick();
                    hint.onClick.run();
                }
            };
            cmd.setPadding(2, 2, 2, 2);
            buttons.add(cmd);
        }
    }

}
