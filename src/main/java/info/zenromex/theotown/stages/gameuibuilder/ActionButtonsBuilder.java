/*
 * Builds the column of round action buttons at the right edge of the game area, in non-premium
 * builds only: daily present, ad reward, starter pack offer and current special offer. Each button
 * is an anonymous Button that draws its own icon and re-evaluates its visibility on every query
 * from reward timing, tutorial flags, play time and whether the default tool is active. Offers are
 * picked from the "special offer" config, and building may immediately visit the special offer
 * stage.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import static info.zenromex.theotown.resources.Resources.ICON_DAILY_AWARD;
import static info.zenromex.theotown.resources.Resources.ICON_GOLDEN_PRESENT;
import static info.zenromex.theotown.resources.Resources.IMAGE_WORLD;
import static info.zenromex.theotown.util.Drawing.drawAnimatedGadgetCircle;
import static info.zenromex.theotown.util.Drawing.drawGadgetCircle;
import static info.zenromex.theotown.util.Drawing.drawHalo;
import static info.zenromex.theotown.util.Drawing.drawOutlinedText;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.AdReward;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.InternetTime;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.FullPageOfferStage;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.SpecialOfferStage;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.AdRewardDialog;
import info.zenromex.theotown.ui.DailyPresentDialog;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class ActionButtonsBuilder extends Builder<GameStage.GameStageContext> {

    private Master gui;
    private Translator translator;
    /**
     * Both config objects are fetched once, when the builder is created.
     */
    private JSONObject config = Resources.getSpecificConfig("action buttons builder");
    private JSONObject beginnerConfig = Resources.getSpecificConfig("beginner");

    public ActionButtonsBuilder(GameStage.GameStageContext context) {
        super(context);
        gui = ((GameStage.GameStageContext) getBuilderContext()).getGUI();
        translator = context.getGameContext();
    }

    @Override
    public void build() {
        final Panel area = ((GameStage.GameStageContext) getBuilderContext()).areaPanel;
        // Lets dialogs opened by the buttons push a new stage through the builder context.
        final Setter<Stage> stageVisitor = new Setter<Stage>() {
            @Override
            public void set(Stage value) {
                ((GameStage.GameStageContext) getBuilderContext()).visitStage(value);
            }
        };
        final City city = getBuilderContext().getCity();
        // The column starts 80 units below the area's top, and each placed slot moves y down by
        // size.
        int y = area.getY() + 80;
        int size = config.optInt("size");
        float scale = (float) config.optDouble("scale");
        // A configured scale outside 0.5 to 2.0 falls back to 1. For example 3.0 becomes 1, while
        // 1.5 is kept.
        if (scale < 0.5f || scale > 2.0f) {
            scale = 1;
        }
        // Copied into a final local so the anonymous draw methods can capture it.
        final float finalScale = scale;

        if (!TheoTown.PREMIUM) {
            // The present and ad reward buttons share one slot. The present needs isTimeForReward
            // to be true and the ad button needs it false, so they never show together.
            Button cmdPresent = new Button(area.getX() + area.getWidth() - size, y, size, size, gui) {
                @Override
                protected void onClick() {
                    super.onClick();
                    new DailyPresentDialog(GameHandler.getInstance().getRewardDay(), (Master) getAbsoluteParent(), ((GameStage.GameStageContext) getBuilderContext()).getGameContext(), stageVisitor, ((GameStage.GameStageContext) getBuilderContext()).getGameContext()).setVisible(true);
                }

                @Override
                public void draw(int x, int y) {
                    Engine engine = skin.engine;

                    drawGadgetCircle(this, x, y);
                    // Pulses on a 1600 ms cycle between 0.8 and 1.0 times the configured scale. At
                    // 0 ms cos gives 1, so 0.9 + 0.1 = 1.0; at 800 ms cos gives -1, so 0.8.
                    float scale = 0.9f + 0.1f * (float) Math.cos(2 * Math.PI * (TimeUtils.millis() % 1600) / 1600);
                    scale *= finalScale;
                    engine.setScale(scale, scale);
                    engine.drawImage(IMAGE_WORLD, this.x + x, this.y + y, width, height, 0.5f, 0.5f, ICON_DAILY_AWARD);
                    drawHalo(this.x + x + width / 2, this.y + y + height / 2, engine);
                    // Scale is reset so the animated circle and later drawing use normal size.
                    engine.setScale(1, 1);
                    drawAnimatedGadgetCircle(this, x, y);

                    if (Tutorial.isMarked(Tutorial.FLAG_PRESENT)) {
                        Drawing.drawArrow(x, y, this, 3);
                    }
                }

                @Override
                public boolean isVisible() {
                    // Visible only when a reward is due, diamonds can be earned, the action list
                    // shows and the tutorial allows it. Also either "hide present minutes" of play
                    // have passed or the player holds at least 50 diamonds. For example, with 5
                    // configured minutes the button appears at 300 seconds of play.
                    return GameHandler.getInstance().isTimeForReward() && GameHandler.getInstance().canEarnDiamonds() && isActionlistVisible() && Tutorial.isVisible(Tutorial.FLAG_PRESENT) && (beginnerConfig.optInt("hide present minutes") * 60 <= Settings.playTimeSeconds || GameHandler.getInstance().getDiamonds() >= 50);
                }

                @Override
                public boolean isEnabled() {
                    // Enabled exactly when visible, so a hidden present can't be clicked.
                    return isVisible();
                }
            };
            cmdPresent.setId("cmdPresent");

            // A single AdReward shared by this button's drawing and its visibility check.
            final AdReward adReward = new AdReward();
            Button cmdAdReward = new Button(area.getX() + area.getWidth() - size, y, size, size, gui) {
                @Override
                protected void onClick() {
                    super.onClick();
                    new AdRewardDialog(stageVisitor, (Master) getAbsoluteParent(), ((GameStage.GameStageContext) getBuilderContext()).getGameContext()).setVisible(true);
                }

                @Override
                public void draw(int x, int y) {
                    Engine engine = skin.engine;
                    drawGadgetCircle(this, x, y);
                    // Same 1600 ms cycle but from 0.9 to 1.1, so this icon swells above its base
                    // size.
                    float scale = 1f + 0.1f * (float) Math.cos(2 * Math.PI * (TimeUtils.millis() % 1600) / 1600);
                    scale *= finalScale;
                    engine.setScale(scale, scale);
                    engine.drawImage(IMAGE_WORLD, this.x + x, this.y + y, width, height, 0.5f, 0.5f, ICON_GOLDEN_PRESENT);
                    engine.setScale(scale, scale);
                    drawHalo(this.x + x + width / 2, this.y + y + height / 2, engine);
                    engine.setScale(1, 1);
                    // The number of available ad rewards is drawn at the button's top-right
                    // corner.
                    drawOutlinedText("" + adReward.getAvailableCount(), this.x + x + width, this.y + y, skin.fontSmall, Colors.BLACK, engine, 1.2f, -0.2f);
                }

                @Override
                public boolean isVisible() {
                    // Same gating as the present, except that no reward may be due and an ad
                    // reward must be available.
                    return !GameHandler.getInstance().isTimeForReward() && GameHandler.getInstance().canEarnDiamonds() && adReward.isAvailable() && isActionlistVisible() && Tutorial.isVisible(Tutorial.FLAG_PRESENT) && (beginnerConfig.optInt("hide present minutes") * 60 <= Settings.playTimeSeconds || GameHandler.getInstance().getDiamonds() >= 50);
                }
            };
            cmdAdReward.setId("cmdAdReward");

            // Advances once for the shared present/ad slot.
            y += size;

            // The starter pack button exists only if a locked, purchasable pack is found at build
            // time. Unlocking later hides it through isVisible.
            final FeatureDraft offerFeature = getStarterPack();
            if (offerFeature != null && !offerFeature.isUnlocked()) {
                Button cmdOffer = new Button(area.getX() + area.getWidth() - size, y, size, size, gui) {

                    // Holds the InternetTime value of the last click, and stays 0 until the first
                    // click.
                    private long lastClick = 0;

                    @Override
                    protected void onClick() {
                        super.onClick();
                        ((GameStage.GameStageContext) getBuilderContext()).visitStage(new FullPageOfferStage(offerFeature.frames[0], city, offerFeature, ((GameStage.GameStageContext) getBuilderContext()).getGameContext()));
                        lastClick = InternetTime.getInstance().getTime();
                    }

                    @Override
                    public void draw(int x, int y) {
                        Engine engine = skin.engine;

                        drawGadgetCircle(this, x, y);
                        float scale = finalScale;
                        engine.setScale(scale, scale);
                        engine.drawImage(IMAGE_WORLD, this.x + x, this.y + y, width, height, 0.5f, 0.5f, offerFeature.frames[0]);
                        engine.setScale(1, 1);

                        // The halo returns once more than 600000 (10 × 60 × 1000) has passed on
                        // the InternetTime clock since the last click.
                        if (InternetTime.getInstance().getTime() - lastClick > 10 * 60 * 1000) {
                            drawHalo(this.x + x + width / 2, this.y + y + height / 2, engine);
                        }
                        if (Tutorial.isMarked(Tutorial.FLAG_OFFER)) {
                            Drawing.drawArrow(x, y, this, 3);
                        }
                    }

                    @Override
                    public boolean isVisible() {
                        // Unlike the present, there is no diamond shortcut: play time must reach
                        // "hide starter pack minutes".
                        return !offerFeature.isUnlocked() && isActionlistVisible() && Tutorial.isVisible(Tutorial.FLAG_OFFER) && (beginnerConfig.optInt("hide starter pack minutes") * 60 <= Settings.playTimeSeconds);
                    }

                    @Override
                    public boolean isEnabled() {
                        return isVisible();
                    }
                };
                cmdOffer.setId("cmdOffer");
                y += size;
            }

            final FeatureDraft currentSpecialOffer = getCurrentSpecialOffer();
            if (currentSpecialOffer != null) {
                // This is non-null here, because getCurrentSpecialOffer reads the same object and
                // returns null without it.
                final JSONObject specialOfferConfig = Resources.CONFIG.optJSONObject("special offer");
                final int currentSpecialOfferIcon = currentSpecialOffer.frames[0];

                // The configured vanish minutes are multiplied by 60 before being passed to the
                // task.
                final TaskManager.Task currentSpecialOfferTask = TaskManager.getInstance().TASK_SPECIAL_OFFER.vanishAfter(specialOfferConfig.optInt("task vanish time minutes") * 60);
                // Built once and shared by the automatic visit below and by the button's click.
                final SpecialOfferStage specialOfferStage = new SpecialOfferStage(currentSpecialOfferIcon, currentSpecialOffer, currentSpecialOfferTask, getBuilderContext().getGameContext());
                specialOfferStage.setOwnBackgroundCity(city);

                // Auto-visits at build time when play time reaches "min play minutes", the task
                // isn't completed, the offer is still purchasable and "auto stage visit" is true.
                // For example, 30 minutes needs 1800 seconds of play.
                if (Settings.playTimeSeconds >= specialOfferConfig.optInt("min play minutes") * 60 && !currentSpecialOfferTask.isCompleted() && canBeOffered(currentSpecialOffer) && specialOfferConfig.optBoolean("auto stage visit")) {
                    getBuilderContext().visitStage(specialOfferStage);
                }

                Button cmdOffer = new Button(area.getX() + area.getWidth() - size, y, size, size, gui) {

                    private long lastClick = 0;

                    @Override
                    protected void onClick() {
                        super.onClick();
                        ((GameStage.GameStageContext) getBuilderContext()).visitStage(specialOfferStage);
                        lastClick = InternetTime.getInstance().getTime();
                    }

                    @Override
                    public void draw(int x, int y) {
                        Engine engine = skin.engine;

                        drawGadgetCircle(this, x, y);
                        float scale = finalScale;
                        engine.setScale(scale, scale);
                        engine.drawImage(IMAGE_WORLD, this.x + x, this.y + y, width, height, 0.5f, 0.5f, currentSpecialOfferIcon);
                        engine.setScale(1, 1);

                        // Here the halo waits for 3600000 (1 × 60 × 60 × 1000) on the InternetTime
                        // clock since the last click.
                        if (InternetTime.getInstance().getTime() - lastClick > 1 * 60 * 60 * 1000) {
                            drawHalo(this.x + x + width / 2, this.y + y + height / 2, engine);
                        }
                        if (Tutorial.isMarked(Tutorial.FLAG_OFFER)) {
                            Drawing.drawArrow(x, y, this, 3);
                        }
                    }

                    @Override
                    public boolean isVisible() {
                        // Visibility uses FLAG_SPECIAL_OFFER while the arrow above uses
                        // FLAG_OFFER. Unlike the other gated buttons, this one doesn't override
                        // isEnabled.
                        return canBeOffered(currentSpecialOffer) && isActionlistVisible() && Tutorial.isVisible(Tutorial.FLAG_SPECIAL_OFFER) && (beginnerConfig.optInt("hide special offer minutes") * 60 <= Settings.playTimeSeconds);
                    }
                };
                cmdOffer.setId("cmdSpecialOffer");
                y += size;
            }
        }
    }

    private boolean isActionlistVisible() {
        City city = getBuilderContext().getCity();
        // The list shows only while the object fetched with id 13 is the city's default tool and
        // the hideUI setting is off.
        return city.getComponent(13) == city.getDefaultTool() && !Settings.hideUI;
    }

    private boolean canBeOffered(FeatureDraft draft) {
        // Null-safe, so ids that resolve to no draft are never offered.
        return draft != null && !draft.isUnlocked() && draft.availableForPurchase();
    }

    /**
     * Returns the first id in "offers" whose draft can be offered, or null when the config is
     * absent or none qualifies. Entries are cast to FeatureDraft directly.
     */
    private FeatureDraft getCurrentSpecialOffer() {
        JSONObject offerConfig = Resources.CONFIG.optJSONObject("special offer");
        if (offerConfig != null) {
            JSONArray arr = offerConfig.optJSONArray("offers");
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i);
                if (id != null) {
                    FeatureDraft draft = (FeatureDraft) Drafts.ALL.get(id);
                    if (canBeOffered(draft))
                        return draft;
                }
            }
        }
        return null;
    }

    /**
     * Same first-match rule over "starter packs", fetched by type. A missing array yields null.
     */
    private FeatureDraft getStarterPack() {
        JSONObject offerConfig = Resources.getSpecificConfig("special offer");
        JSONArray arr = offerConfig.optJSONArray("starter packs");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i);
                if (id != null) {
                    FeatureDraft draft = Drafts.get(id, FeatureDraft.class);
                    if (canBeOffered(draft))
                        return draft;
                }
            }
        }
        return null;
    }

}
