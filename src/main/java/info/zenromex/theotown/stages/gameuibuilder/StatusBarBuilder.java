/*
 * Builds the game screen's bottom status bar and a minimap toggle button inside the builder
 * context's area panel. build() first places the minimap button in the area's bottom corner. It
 * then lays a 20-pixel ElementLine along the same bottom edge and shrinks the area by that height.
 * Finally it fills the bar with date, diamond and budget indicators whose clicks open city info
 * views or the diamond shop. finish() pushes the bar afterwards, so build() must run first, and
 * both bar and button hide whenever Settings.hideUI is set at the moment visibility is queried.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.cityinfo.BudgetCityInfo;
import info.zenromex.theotown.stages.cityinfo.StatisticsCityInfo;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.BudgetIndicator;
import info.zenromex.theotown.ui.DateIndicator;
import info.zenromex.theotown.ui.DiamondIndicator;
import info.zenromex.theotown.ui.DiamondShopDialog;
import info.zenromex.theotown.ui.Minimap;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.ToggleButton;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Setter;

public class StatusBarBuilder extends Builder<GameStage.GameStageContext> {
    private static final int BUTTON_WIDTH = 24;

    /**
     * Game context taken from the stage context; it is handed to the date indicator and the
     * diamond shop dialog.
     */
    private Stapel2DGameContext context;
    private City city;
    private Master gui;
    private ElementLine pnlStatusbar;

    public StatusBarBuilder(GameStage.GameStageContext context) {
        super(context);
        this.context = context.getGameContext();
        city = getBuilderContext().getCity();
        gui = getBuilderContext().getGUI();
    }

    @Override
    public void build() {
        // Bar height in pixels. For example, with a 400x300 area at the origin and leftMinimap
        // set, the bar sits at x 49, y 280 with width 351, leaving 48 px plus a 1 px gap for the
        // minimap button. Without leftMinimap the bar starts at x 0 and the button takes the right
        // corner at x 352.
        int statusHeight = 20;
        int inset = 0;
        // Forwards a stage to the builder context so the diamond shop dialog can open other
        // stages; it is final so the anonymous indicator below can capture it.
        final Setter<Stage> stageVisitor = new Setter<Stage>() {
            @Override
            public void set(Stage value) {
                getBuilderContext().visitStage(value);
            }
        };

        // Fill in area
        Panel area = getBuilderContext().areaPanel;
        // Create buttons
        buildOtherButtons(area);
        // Create a bar at the bottom
        pnlStatusbar = new ElementLine(inset, 1, area.getX() + (Settings.leftMinimap ? 48 + 1 : 0), area.getY() + area.getHeight() - statusHeight,
                area.getWidth() - 48 - 1, statusHeight, gui) {
            // Draws only the child indicators, with no background of its own.
            @Override
            public void draw(int x, int y) {
                drawChildren(x, y);
            }

            @Override
            public boolean isVisible() {
                // Checked on every query, so toggling hideUI hides the bar without rebuilding it.
                return !Settings.hideUI;
            }
        };
        // Correct the other area
        area.setHeight(area.getHeight() - statusHeight);

        // Date indicator in the first part; a click runs the indicator's own handling first, then
        // opens the statistics city info view.
        new DateIndicator(0, 0, pnlStatusbar.getFirstPart(), city, context, new Setter<Stage>() {
            @Override
            public void set(Stage value) {
                getBuilderContext().visitStage(value);
            }
        }) {
            @Override
            protected void onClick() {
                super.onClick();
                getBuilderContext().visitCityInfo(new StatisticsCityInfo());
            }
        }.setId("cmdDate");
        // Diamond indicator in the third part, 30 px wide (statusHeight + 10); a click logs a
        // shop-open analytics event and opens the diamond shop dialog on the indicator's top-level
        // Master.
        new DiamondIndicator(0, 0, statusHeight + 10, pnlStatusbar.getThirdPart()) {
            @Override
            protected void onClick() {
                super.onClick();
                TheoTown.analytics.logEvent("Shop", "Open", "Statusbar");
                // Open diamond shop
                new DiamondShopDialog((Master) getAbsoluteParent(), context, stageVisitor).setVisible(true);
            }
        }.setId("cmdDiamondShop");
        // Budget indicator, 60 px wide (statusHeight * 3), also in the third part; a click opens
        // the budget city info view.
        new BudgetIndicator(0, 0, statusHeight * 3, pnlStatusbar.getThirdPart(), city) {
            @Override
            protected void onClick() {
                super.onClick();
                getBuilderContext().visitCityInfo(new BudgetCityInfo());
            }
        }.setId("cmdBudget");
    }

    /**
     * Adds the 48-px square minimap toggle, anchored to the bottom-left corner of the area when
     * Settings.leftMinimap is set and to the bottom-right otherwise. It must run before build()
     * shrinks the area, so that its bottom edge lines up with the status bar's.
     */
    private void buildOtherButtons(Panel area) {
        final int SIZE = 48;

        // "Mini map"
        ToggleButton cmdMinimapOn = new ToggleButton(area.getX() + (Settings.leftMinimap ? 0 : area.getWidth() - SIZE),
                area.getY() + area.getHeight() - SIZE, SIZE, SIZE, gui) {
            @Override
            public void onClick() {
                super.onClick();
                // A click flips the global showMinimap setting, while the pressed state is read
                // back from the minimap panel's visibility rather than from this flag.
                Settings.showMinimap = !Settings.showMinimap;
            }

            @Override
            public boolean isPressed() {
                return getBuilderContext().minimapPanel.isVisible();
            }

            @Override
            public void draw(int x, int y) {
                // Without a minimap, only the tutorial arrow may be drawn.
                Minimap minimap = getBuilderContext().getMinimap();
                if (minimap != null) {
                    Engine engine = skin.engine;

                    // Absolute button coordinates, for the engine calls that take no parent
                    // offset, unlike drawNinePatch.
                    int ax = x + this.getX();
                    int ay = y + this.getY();

                    engine.setColor(Colors.BLACK);
                    engine.setTransparency(180);
                    engine.setTransparency(255);

                    engine.setColor(Colors.WHITE);
                    drawNinePatch(x, y, Resources.NP_INDICATOR);

                    try {
                        // The minimap is rendered 2 px inside the frame on every side, e.g. 44x44
                        // for the 48-px button.
                        minimap.draw(ax + 2, ay + 2, getWidth() - 4, getHeight() - 4);
                        engine.flush();
                    } catch (RuntimeException e) {
                        TheoTown.analytics.logException("Flush", e);
                        engine.removeFramebuffer();
                    }

                    // While the map is shown, a translucent frame is laid over the preview and a
                    // cancel icon is drawn in the lower half at half scale. Scale and color are
                    // reset afterwards so later draws are unaffected.
                    if (Settings.showMinimap) {
                        engine.setColor(Colors.WHITE);
                        engine.setTransparency(180);
                        engine.drawImage(Resources.IMAGE_WORLD, ax + 2, ay + 2, getWidth() - 4, getHeight() - 4, Resources.FRAME_RECT);

                        engine.setColor(Colors.WHITE);
                        engine.setTransparency(255);
                        engine.setScale(0.5f, 0.5f);
                        engine.drawImage(Resources.IMAGE_WORLD, ax, ay + getHeight() / 2, getWidth(), getHeight() / 2, 0.5f, 0.5f, Resources.ICON_CANCEL);
                        engine.setScale(1, 1);
                        engine.setColor(Colors.WHITE);
                    }
                }

                if (Tutorial.isMarked(Tutorial.FLAG_MAP))
                    Drawing.drawArrow(x, y, this, 0);
            }

            @Override
            public boolean isVisible() {
                // Hidden until the tutorial reveals the map button, and also whenever the UI is
                // hidden.
                return Tutorial.isVisible(Tutorial.FLAG_MAP) && !Settings.hideUI;
            }
        };
        cmdMinimapOn.addSensitiveKey(41);
        cmdMinimapOn.setId("cmdMinimap");
    }

    @Override
    public void finish() {
        // Pushes the bar only after build() has added every child to it; finish() must not run
        // before build(), or pnlStatusbar is still null.
        pnlStatusbar.push();
    }
}
