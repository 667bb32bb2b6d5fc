/*
 * Builds the in-game overlay of a city view: a close button and up to eight action buttons for the
 * tool held as city component 13, that tool's name, a panel of coloured status lines, a row of
 * icon buttons, and a task indicator. All widgets are created once in build() and given their
 * parent (the gui or a part of an ElementLine) in their constructors, and none is stored in a
 * field. Each frame they decide their own visibility and content by asking the city, Settings,
 * Tutorial, the beginner config and GameHandler. The info-line panel reads the infoLines list,
 * which build() fills only after creating that panel, so the panel shows nothing until build() has
 * returned.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.components.ToolAction;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.cityinfo.GeneralCityInfo;
import info.zenromex.theotown.stages.cityinfo.RankCityInfo;
import info.zenromex.theotown.stages.cityinfo.RatingCityInfo;
import info.zenromex.theotown.store.StoreStage;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.CityNameIndicator;
import info.zenromex.theotown.ui.FeaturesShopDialog;
import info.zenromex.theotown.ui.FollowCarToolUI;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.RankIndicator;
import info.zenromex.theotown.ui.RatingIndicator;
import info.zenromex.theotown.ui.ShadowedLabel;
import info.zenromex.theotown.ui.TaskIndicator;
import info.zenromex.theotown.ui.ToolSelector;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.JSONUtil;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OverlayBuilder extends Builder<GameStage.GameStageContext> {
    /**
     * Looked up once when the class loads; the draft must be an AnimationDraft or the cast fails.
     * Only its first frame is drawn, as the marker on the store button.
     */
    private static final AnimationDraft IS_NEW_MARKER = (AnimationDraft) Drafts.ALL.get("$anim_ui_new00");

    private Master gui;
    private Translator translator;
    /**
     * Holds the play-time thresholds (in minutes) that keep the boost, store and features buttons
     * hidden for new players; read here once and checked on each isVisible call.
     */
    private JSONObject beginnerConfig;
    /**
     * The order of adding is the drawing order from top to bottom; each active line takes 10 px
     * and inactive lines take no space.
     */
    private List<InfoLine> infoLines = new ArrayList<>();

    /**
     * The game context doubles as the translator, so text ids used below are resolved through it.
     */
    public OverlayBuilder(GameStage.GameStageContext builderContext) {
        super(builderContext);
        beginnerConfig = Resources.getSpecificConfig("beginner");
        this.gui = getBuilderContext().getGUI();
        this.translator = builderContext.getGameContext();
    }

    @Override
    public void build() {
        // The area panel's x, y and width anchor the tool row, the info panel, the icon row and
        // the task indicator.
        final Panel area = getBuilderContext().areaPanel;
        int x, y;

        // Read once per build; the halo, circle and uber price options below are taken from this
        // object.
        JSONObject overlayConfig = JSONUtil.optObject(Resources.getSpecificConfig("ui"), "overlay");

        final City city = getBuilderContext().getCity();

        y = area.getY();

        // ***********************
        //   Tool buttons
        // ***********************
        ToolSelector cmdClose = new ToolSelector(Resources.ICON_CANCEL, 4, gui) {
            @Override
            public void onClick() {
                super.onClick();
                city.applyComponent(city.getDefaultTool());
            }

            @Override
            public boolean isVisible() {
                // Shown whenever a tool other than the default is selected; clicking applies the
                // default tool, which makes this check false and hides the button.
                return city.getComponent(13) != city.getDefaultTool();
            }

        };
        // Buttons are laid out from the right edge leftwards: if the area started at 0, were 400
        // wide and the button 26 wide, the close button sits at x 374 and the next slot starts at
        // 347, leaving a 1 px gap.
        x = area.getX() + area.getWidth() - cmdClose.getWidth();
        cmdClose.setPosition(x, y);
        cmdClose.setId("cmdCloseTool");

        x -=  cmdClose.getWidth() + 1;

        // ***********************
        //   Follow mode
        // ***********************
        new FollowCarToolUI(city, 0, 0, gui.getClientWidth(), gui.getClientHeight(), gui);

        // ***********************
        //   More tools
        // ***********************
        for (int i = 0; i < 8; i++) {
            // A final copy of the loop index so each anonymous selector keeps its own slot number.
            final int myIndex = i;
            ToolSelector s = new ToolSelector(0, 4, gui) {
                private ToolAction getAction() {
                    // The action list is fetched again on every call, so the eight slots follow
                    // whatever tool is current; a slot past the end of the list gets null and
                    // stays hidden.
                    List<ToolAction> actions = ((Tool) city.getComponent(13)).getActions();
                    if (actions.size() > myIndex)
                        return actions.get(myIndex);
                    else
                        return null;
                }

                @Override
                public void onClick() {
                    ToolAction action = getAction();
                    // Visibility is checked again on click, so a slot whose action vanished or
                    // turned invisible ignores the click and skips the inherited click handling
                    // too.
                    if (action != null && action.isVisible()) {
                        super.onClick();
                        action.onClick();
                    }
                }

                @Override
                public boolean isVisible() {
                    ToolAction action = getAction();
                    return action != null && action.isVisible();
                }

                @Override
                protected void onUpdate() {
                    super.onUpdate();

                    ToolAction action = getAction();
                    // Icon, id and pressed state are copied from the action on each update; with
                    // no action the selector keeps its last values but is hidden anyway.
                    if (action != null) {
                        setIcon(action.getIcon());
                        setId(action.getId());
                        setPressed(action.isPressed());
                    }
                }

                @Override
                public void draw(int x, int y) {
                    Engine engine = skin.engine;
                    engine.setColor(Colors.WHITE);
                    // The XOR means pressed and hovered cancel out: the down patch is drawn when
                    // exactly one of them holds, otherwise the marked or default patch.
                    drawNinePatch(x, y, isPressed() ^ isOver() ? skin.npButtonDown : isMarked() ? skin.npButtonMarked : skin.npButtonDefault);
                    engine.setColor(skin.colorDefault);
                    // The children are shifted down 2 px under the same condition as the down
                    // patch, giving the pushed-in look.
                    drawChildren(x, y + (isPressed() ^ isOver() ? 2 : 0));
                }
            };
            s.setPosition(x, y);
            // Each selector moves the cursor left by its width plus 1, so slot 0 sits next to the
            // close button and slot 7 is furthest left.
            x -= s.getWidth() + 1;
        }

        // Tool name
        Label lblToolName = new ShadowedLabel("", area.getX() + 2, y + 2, 0, 0, gui) {
            @Override
            public String getText() {
                return ((Tool) city.getComponent(13)).getName();
            }

            @Override
            public boolean isVisible() {
                // The name shows only while a non-default tool is active and the UI is not hidden,
                // the same time the close button shows.
                return city.getComponent(13) != city.getDefaultTool() && !Settings.hideUI;
            }
        };
        lblToolName.setColor(Colors.WHITE);
        lblToolName.setFont(Resources.skin.fontBig);
        lblToolName.setAlignment(0, 0);


        // ***********************
        //   Info lines
        // ***********************
        new Panel(area.getX(), y + 20, 0, 0, gui) {
            @Override
            public void draw(int x, int y) {
                Engine engine = skin.engine;
                Image font = skin.fontSmall;

                // A 2 px margin inside the panel; py advances by 10 only for active lines, so
                // inactive lines leave no gaps.
                int px = x + this.x + 2;
                int py = y + this.y + 2;
                for (int i = 0; i < infoLines.size(); i++) {
                    InfoLine infoLine = infoLines.get(i);
                    if (infoLine.isActive()) {
                        String text = infoLine.getText();

                        engine.setColor(infoLine.getColor());
                        Drawing.drawOutlinedText(text, px, py,
                                font, Colors.BLACK, engine);
                        py += 10;
                    }
                }

                // The colour is reset to white so later drawing is not tinted by the last info
                // line's colour.
                engine.setColor(Colors.WHITE);
            }

            @Override
            public boolean isVisible() {
                // The info lines appear only while no tool other than the default is active, which
                // keeps them out of the tool name's space.
                return super.isVisible() && city.getComponent(13) == city.getDefaultTool() && !Settings.hideUI;
            }
        };

        // ***********************
        //   Right aligned icons
        // ***********************
        ElementLine line = new ElementLine(0, 1,
                area.getX(), area.getY(), area.getWidth(), 20, gui) {
            @Override
            public boolean isVisible() {
                // The whole icon row hides while a tool is selected or the UI is hidden; this
                // check covers all buttons placed in its parts.
                return city.getComponent(13) == city.getDefaultTool() && !Settings.hideUI;
            }

            @Override
            protected void onUpdate() {
                // layout() runs on every update, ahead of the inherited update, so the row is
                // arranged afresh as its buttons' visibility changes.
                layout();
                super.onUpdate();
            }
        };

        if (!TheoTown.PREMIUM) {
            // The button is created only in the non-premium build; duration minutes become
            // milliseconds here, e.g. 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms.
            final int shortBuildingTimeMinutes = Resources.getSpecificConfig("build time boost").optInt("duration minutes");
            final int shortBuildingTimeMS = shortBuildingTimeMinutes * 60 * 1000;
            new IconButton(Resources.ICON_SHORT_BUILD_TIME, "",
                    0, 0, 26, 26, line.getThirdPart()) {

                // Both effects default to off and are read once, when the button is created.
                boolean halo = overlayConfig.optBoolean("build time boost halo", false);
                boolean circle = overlayConfig.optBoolean("build time boost circle", false);

                @Override
                public void draw(int x, int y) {
                    drawChildren(x, y);
                    if (circle)
                        Drawing.drawAnimatedGadgetCircle(this, x, y);
                    if (halo)
                        Drawing.drawHalo(x + this.x + width / 2, y + this.y + height / 2, skin.engine, 2);
                    if (Tutorial.isMarked(Tutorial.FLAG_SHORT_BUILD_TIME))
                        Drawing.drawArrow(x, y, this, 2);
                }

                @Override
                protected void onClick() {
                    super.onClick();

                    // A price of -1 is passed here, while the uber dialog passes a configured
                    // price; the Runnable grants the boost time and the Setter sends any stage the
                    // dialog opens through the builder context.
                    new BuyOrVideoDialog(Resources.ICON_SHORT_BUILD_TIME, translator.translate(137),
                            StringFormatter.format(
                                    translator.translate(1698),
                                    TimeSpan.localize(shortBuildingTimeMS)),
                            (Master) getAbsoluteParent(),
                            -1,
                            new Runnable() {
                                @Override
                                public void run() {
                                    GameHandler.getInstance().addShortBuildTime(shortBuildingTimeMS);
                                }
                            }, new Setter<Stage>() {
                        @Override
                        public void set(Stage stage) {
                            getBuilderContext().visitStage(stage);
                        }
                    }, getBuilderContext().getGameContext(), "short building time button", "Build_Time_Boost").setVisible(true);
                }

                @Override
                public boolean isVisible() {
                    // Three conditions: the tutorial allows it, play time has passed the beginner
                    // threshold (10 minutes means 600 s), and the remaining boost time is below
                    // minus the cooldown. With a 60 minute cooldown the remaining time must be
                    // under -3,600,000 ms, so the button returns only that long after the last
                    // boost ended.
                    return super.isVisible() && Tutorial.isVisible(Tutorial.FLAG_SHORT_BUILD_TIME)
                            && beginnerConfig.optInt("hide build time boost minutes") * 60 <= Settings.playTimeSeconds
                            && GameHandler.getInstance().getRemainingShortBuildTimeMS() < -Resources.getSpecificConfig("build time boost").optInt("cooldown minutes") * 60 * 1000;
                }
            }.setId("cmdBuildTimeBoost");

            // Created only for a city that is not yet uber and whose game mode has infinite money;
            // isVisible checks isUber again so the button disappears right after a purchase in the
            // same session.
            if (!city.isUber() && city.getGameMode().hasInfinityMoney()) {
                new IconButton(Resources.ICON_UBER, "",
                        0, 0, 26, 26, line.getThirdPart()) {

                    boolean halo = overlayConfig.optBoolean("uber halo", false);
                    boolean circle = overlayConfig.optBoolean("uber circle", false);

                    @Override
                    public void draw(int x, int y) {
                        drawChildren(x, y);
                        if (circle)
                            Drawing.drawAnimatedGadgetCircle(this, x, y);
                        if (halo)
                            Drawing.drawHalo(x + this.x + width / 2, y + this.y + height / 2, skin.engine, 2);
                        // The arrow uses the same tutorial flag as the build time boost button.
                        if (Tutorial.isMarked(Tutorial.FLAG_SHORT_BUILD_TIME))
                            Drawing.drawArrow(x, y, this, 2);
                    }

                    @Override
                    protected void onClick() {
                        super.onClick();

                        new BuyOrVideoDialog(Resources.ICON_UBER, translator.translate(2049),
                                translator.translate(377),
                                (Master) getAbsoluteParent(),
                                overlayConfig.optInt("uber price", 100),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // The city is saved straight after the flag is set, so the
                                        // purchase is written to storage at once.
                                        city.setUber(true);
                                        getBuilderContext().save();
                                    }
                                }, new Setter<Stage>() {
                            @Override
                            public void set(Stage stage) {
                                getBuilderContext().visitStage(stage);
                            }
                        }, getBuilderContext().getGameContext(), "uber mode", "Build_Time_Boost").setVisible(true);
                    }

                    @Override
                    public boolean isVisible() {
                        return super.isVisible() && !city.isUber();
                    }
                }.setId("cmdUber");
            }
        }

        JSONObject storeConfig = Resources.getSpecificConfig("store");
        // The store button needs the overlay switch on in the store config, a minimum version not
        // above this build's version code, and the non-premium build.
        if (storeConfig.optBoolean("active overlay")
                && storeConfig.optInt("min version") <= TheoTown.VERSION_CODE && !TheoTown.PREMIUM) {
            new IconButton(StoreStage.getIcon(), "",
                    0, 0, 26, 26, line.getThirdPart()) {
                @Override
                protected void onClick() {
                    super.onClick();
                    TheoTown.analytics.logEvent("Store", "Open", "Overlay");
                    getBuilderContext().visitStage(new StoreStage(getBuilderContext().getGameContext(), getBuilderContext().getCity()));
                }

                @Override
                public boolean isVisible() {
                    // Beyond the inherited check it needs the plugin-store tutorial flag and
                    // either premium or enough play time.
                    return super.isVisible() && Tutorial.isVisible(Tutorial.FLAG_PLUGIN_STORE)
                            && (TheoTown.PREMIUM || beginnerConfig.optInt("hide store minutes") * 60 <= Settings.playTimeSeconds);
                }

                @Override
                public void draw(int x, int y) {
                    super.drawChildren(x, y);

                    // The bouncing marker is drawn until the open-store task is completed.
                    if (!TaskManager.getInstance().TASK_OPEN_STORE.isCompleted()) {
                        Engine engine = skin.engine;
                        // A one-second sine cycle scaled to 3 px and clamped at 0, then negated:
                        // at 250 ms sin is 1 so the marker rises 3 px, and during the second half
                        // of each second it rests at 0.
                        float offsetY = -Math.max(3 * (float) Math.sin(TimeUtils.millis() % 1000L / 1000f * 2f * Math.PI), 0);
                        engine.drawImage(Resources.IMAGE_WORLD, x + this.x + 12, y + this.y + offsetY, IS_NEW_MARKER.frames[0]);
                    }
                }
            }.setId("cmdPluginStore");
        }

        if (!TheoTown.PREMIUM) {
            new IconButton(Resources.ICON_FEATURES, "",
                    0, 0, 26, 26, line.getThirdPart()) {
                @Override
                public void draw(int x, int y) {
                    drawChildren(x, y);
                    if (Tutorial.isMarked(Tutorial.FLAG_FEATURES))
                        Drawing.drawArrow(x, y, this, 2);
                }

                @Override
                protected void onClick() {
                    super.onClick();

                    new FeaturesShopDialog(getBuilderContext().getGameContext(), (Master) getAbsoluteParent(), new Setter<Stage>() {
                        @Override
                        public void set(Stage stage) {
                            getBuilderContext().visitStage(stage);
                        }
                    }).setVisible(true);
                }

                @Override
                public boolean isVisible() {
                    // Hidden until the features tutorial flag allows it and the beginner play-time
                    // threshold has passed.
                    return super.isVisible() && Tutorial.isVisible(Tutorial.FLAG_FEATURES)
                            && beginnerConfig.optInt("hide features minutes") * 60 <= Settings.playTimeSeconds;
                }
            }.setId("cmdFeatures");
        }

        // Shown only when the game mode has requirements; clicking opens the rank page of the city
        // info.
        new RankIndicator(0, 0, line.getThirdPart(), city) {
            @Override
            protected void onClick() {
                super.onClick();

                getBuilderContext().visitCityInfo(new RankCityInfo());
            }

            @Override
            public boolean isVisible() {
                return city.getGameMode().hasRequirements() && super.isVisible();
            }
        }.setId("cmdRank");

        // Unlike the row icons it is placed at a fixed spot, 60 px left of the right edge and 40
        // px below the top, directly on the gui.
        new TaskIndicator(area.getX() + area.getWidth() - 60, area.getY() + 40, gui, city).setId("cmdTask");

        // ***********************
        //   Left aligned icons
        // ***********************
        new CityNameIndicator(0, 0, 100, line.getFirstPart(), city) {
            @Override
            protected void onClick() {
                super.onClick();

                getBuilderContext().visitCityInfo(new GeneralCityInfo());
            }
        }.setId("cmdCityName");

        new RatingIndicator(0, 0, 40, line.getFirstPart(), city) {
            @Override
            protected void onClick() {
                super.onClick();

                getBuilderContext().visitCityInfo(new RatingCityInfo());
            }
        }.setId("cmdRating");

        // Six status lines follow: fast-forward time, double income days, build boost time,
        // doubled income time, half tunnel price time and free tunnels.
        infoLines.add(new InfoLine() {
            TimeSpan timeSpan = new TimeSpan(0);

            @Override
            public boolean isActive() {
                // Shown only while fast-forward days remain, the date speed is 3, and the free
                // fast speed feature is not unlocked.
                return GameHandler.getInstance().getFastForwardDays() > 0 &&
                        ((DefaultDate) city.getComponent(1)).getSpeed() == 3 &&
                        !Features.getInstance().FEATURE_FREEFASTSPEED00.get().isUnlocked();
            }

            @Override
            public Color getColor() {
                return Colors.YELLOW;
            }

            @Override
            public String getText() {
                // Each fast-forward day counts as 500 ms of displayed time, e.g. 4 days shows as
                // 2000 ms; the one TimeSpan is reused on each call.
                timeSpan.setMs(GameHandler.getInstance().getFastForwardDays() * 500);

                return translator.translate(1485) + " " + timeSpan.getLocalization();
            }
        });

        infoLines.add(new InfoLine() {
            @Override
            public boolean isActive() {
                return GameHandler.getInstance().getDoubleIncomeDays() > 0;
            }

            @Override
            public Color getColor() {
                return Colors.YELLOW;
            }

            @Override
            public String getText() {
                // The translated text is used as a String.format pattern with the day count as its
                // argument.
                return String.format(getBuilderContext().getGameContext().translate(660),
                        GameHandler.getInstance().getDoubleIncomeDays());
            }
        });

        infoLines.add(new InfoLine() {
            @Override
            public boolean isActive() {
                // GameHandler's remaining time can go below zero, so only a positive value shows
                // the line.
                return GameHandler.getInstance().getRemainingShortBuildTimeMS() > 0;
            }

            @Override
            public Color getColor() {
                return Colors.CYAN;
            }

            @Override
            public String getText() {
                return String.format(getBuilderContext().getGameContext().translate(69),
                        TimeSpan.localize(GameHandler.getInstance().getRemainingShortBuildTimeMS()));
            }
        });

        infoLines.add(new InfoLine() {
            @Override
            public boolean isActive() {
                return GameHandler.getInstance().getRemainingDoubledIncomeMS() > 0;
            }

            @Override
            public Color getColor() {
                return Colors.ORANGE;
            }

            @Override
            public String getText() {
                return String.format(getBuilderContext().getGameContext().translate(1652),
                        TimeSpan.localize(GameHandler.getInstance().getRemainingDoubledIncomeMS()));
            }
        });

        infoLines.add(new InfoLine() {
            @Override
            public boolean isActive() {
                return GameHandler.getInstance().getRemainingHalfTunnelPriceMS() > 0;
            }

            @Override
            public Color getColor() {
                return Colors.GREEN;
            }

            @Override
            public String getText() {
                // These last two lines use StringFormatter rather than String.format to fill the
                // translated text.
                return StringFormatter.format(getBuilderContext().getGameContext().translate(980),
                        TimeSpan.localize(GameHandler.getInstance().getRemainingHalfTunnelPriceMS()));
            }
        });

        infoLines.add(new InfoLine() {
            @Override
            public boolean isActive() {
                return GameHandler.getInstance().getFreeTunnels() > 0;
            }

            @Override
            public Color getColor() {
                return Colors.TURQUOISE;
            }

            @Override
            public String getText() {
                return StringFormatter.format(getBuilderContext().getGameContext().translate(219),
                        GameHandler.getInstance().getFreeTunnels());
            }
        });
    }

    /**
     * Contract for one status line: the panel calls isActive on each draw, and only for active
     * lines calls getColor for the text colour and getText for the content.
     */
    interface InfoLine {
        boolean isActive();

        Color getColor();

        String getText();
    }
}
