/*
 * Builds the game stage's dialogs and connects them to the city. build() creates an invisible
 * zero-size gadget whose per-frame update calls update(). update() registers the question,
 * money-needed and diamond-needed listeners on city component 13, shows the rating prompt once its
 * conditions hold, and offers a single consumable-purchase dialog. A second zero-size gadget
 * measures each frame how much wall-clock time passed since the city's stored simulation
 * timestamp. It shortens idle construction and upgrades, and in non-premium play offers the idle
 * cash that built up. The listeners and rateDialog are created in build(), so build() must run
 * before the first update().
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.InAppHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.components.DefaultIdleGame;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.map.components.QuestionListener;
import info.zenromex.theotown.map.components.ResourceNeededListener;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.minigame.Currency;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconLabel;
import info.zenromex.theotown.ui.PlayVideoAdButton;
import info.zenromex.theotown.ui.SpendDiamondsButton;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.OSUtil;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder context supplies the GUI root, the game context used for translation and stage
 * visits, and the city whose components the dialogs read and change.
 */
public class DialogBuilder extends Builder<GameStage.GameStageContext> {

    private Master gui;
    private Stapel2DGameContext context;
    private City city;
    /**
     * A zero-size gadget created in build(). It only exists to call update() on every GUI update,
     * and its absolute parent is the Master that listener dialogs attach to.
     */
    private Gadget hidden;
    /**
     * Set to true once a consumable dialog has been shown. Nothing in this class clears it, so
     * afterwards update() returns before the consumable scan.
     */
    private boolean isOpen;

    private QuestionListener questionListener;
    private ResourceNeededListener moneyNeededListener;
    private ResourceNeededListener diamondNeededListener;

    private Dialog rateDialog;


    /**
     * Only the GUI and game context are cached here; the city is fetched in build(), which is also
     * where every dialog and listener is created.
     */
    public DialogBuilder(GameStage.GameStageContext context) {
        super(context);

        gui = getBuilderContext().getGUI();
        this.context = getBuilderContext().getGameContext();
    }

    /**
     * Depends on hidden, so it works only after build() has run; the listeners below call it when
     * they open a dialog.
     */
    private Master getMaster() {
        return (Master) hidden.getAbsoluteParent();
    }

    @Override
    public void build() {
        // The game context serves as the translator; every dialog text below is looked up through
        // it by numeric id.
        final Translator translator = context;

        hidden = new Gadget(0, 0, 0, 0, gui) {
            @Override
            protected void onUpdate() {
                DialogBuilder.this.update();
            };
        };

        city = getBuilderContext().getCity();

        // Passed to the diamond and video-ad buttons so they can visit another stage through the
        // builder context.
        final Setter<Stage> stageVisitor = new Setter<Stage>() {
            @Override
            public void set(Stage value) {
                getBuilderContext().visitStage(value);
            }
        };

        // Opens a two-button confirmation with cancel first and a golden OK; the int overload
        // translates the title and text ids and then delegates to the String overload.
        questionListener = new QuestionListener() {

            @Override
            public void ask(final int icon, final String title, final String text, final Runnable onOk, final Runnable onCancel) {
                Dialog dialog = new Dialog(icon, title, text, getMaster());
                dialog.addButton(Resources.ICON_CANCEL, translator.translate(1729), onCancel, true);
                dialog.addButton(Resources.ICON_OK, translator.translate(777), onOk, false).setGolden(true);
                dialog.setVisible(true);
            }

            @Override
            public void ask(int icon, int title, int text, Runnable onOk, Runnable onCancel) {
                ask(icon, translator.translate(title), translator.translate(text), onOk, onCancel);
            }

        };

        // Outside premium mode, opens a buy-or-video dialog priced at amount cast to int, and runs
        // onSuccess when it succeeds. In premium mode only a debug toast appears and onSuccess is
        // not run.
        diamondNeededListener = new ResourceNeededListener() {

            @Override
            public void beg(long amount, final Runnable onSuccess, String id) {
                if (!TheoTown.PREMIUM) {
                    new BuyOrVideoDialog(Resources.ICON_DIAMOND,
                            translator.translate(492), translator.translate(860), getMaster(), (int) amount, new Runnable() {
                        @Override
                        public void run() {
                            onSuccess.run();
                        }
                    }, null, getBuilderContext().getGameContext(), "Diamonds needed", null).setVisible(true);
                } else if (TheoTown.DEBUG) {
                    TheoTown.runtimeFeatures.showToast("Beg for diamonds");
                }
            }

        };

        // Handles a shortfall of money: non-premium players can obtain it for diamonds or an ad,
        // while premium players only get an informational dialog.
        moneyNeededListener = new ResourceNeededListener() {

            @Override
            public void beg(long amount, final Runnable onSuccess, String id) {
                DefaultBudget budget = (DefaultBudget) city.getComponent(0);
                // The diamond price is derived from the requested money amount by the same budget
                // component, component 0.
                int diamonds = ((DefaultBudget) city.getComponent(0)).getDiamondPriceForMoney(amount);
                // The target is fixed when asking, so success tops the balance up to it. For
                // example, estate 1000 and amount 500 give a target of 1500; if the estate is 1200
                // when the purchase succeeds, 300 is earned.
                final long targetEstate = budget.getEstate() + amount;

                if (!TheoTown.PREMIUM) {
                    new BuyOrVideoDialog(Resources.ICON_MONEY,
                            translator.translate(1121),
                            StringFormatter.format(translator.translate(238),
                                    Localizer.localizeMoney(amount)),
                            getMaster(),
                            (int) diamonds,
                            new Runnable() {
                                @Override
                                public void run() {
                                    budget.earn(targetEstate - budget.getEstate());
                                    onSuccess.run();
                                }
                            }, null, getBuilderContext().getGameContext(), "Need " + amount + "T to build " + id, null).setVisible(true);

                } else {
                    // Premium path: one OK button with no action, and onSuccess is not called
                    // here.
                    Dialog dialog = new Dialog(Resources.ICON_MONEY, translator.translate(51), StringFormatter.format(translator.translate(1996), Localizer.localizeMoney(amount)), getMaster());
                    dialog.addButton(Resources.ICON_OK, context.translate(127), null, true);
                    dialog.setVisible(true);
                }

                // With premium and debug both set, the money is granted and onSuccess runs right
                // away, while the informational dialog above is still open.
                if (TheoTown.PREMIUM && TheoTown.DEBUG) {
                    TheoTown.runtimeFeatures.showToast("Beg for money");
                    budget.earn(targetEstate - budget.getEstate());
                    onSuccess.run();
                }
            }
        };

        // Opened only from the rating dialog's first button; both of its buttons merely log their
        // choice, and the golden one also opens a mail link.
        final Dialog feedbackDialog = new Dialog(Resources.PEOPLE_OFFICEWORKER,
                translator.translate(1216),
                translator.translate(701),
                gui) {

            {
                addButton(Resources.ICON_CANCEL, translator.translate(759), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("RateDialog", "No feedback", "");
                    }
                }, false);
                addButton(Resources.ICON_EDIT, translator.translate(2030), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("RateDialog", "Write feedback", "");
                        OSUtil.openUrl("mailto:feedback@mail.example");
                    }
                }, false).setGolden(true);
            }
        };

        // Shown by update() while the rating conditions hold. Each of its three buttons completes
        // TASK_RATE, which stops update() from showing it again.
        rateDialog = new Dialog(Resources.PEOPLE_SERVANT, translator.translate(608),
                translator.translate(595),
                gui) {
            {
                addButton(Resources.ICON_CANCEL, translator.translate(1994), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("RateDialog", "Don't like it", "");
                        TaskManager.getInstance().TASK_RATE.complete();
                        // A negative answer leads on to the feedback request instead of closing
                        // the flow.
                        feedbackDialog.setVisible(true);
                    }
                }, false);
                addButton(Resources.ICON_CLOCK, translator.translate(803), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("RateDialog", "Later", "");
                        TaskManager.getInstance().TASK_RATE.complete();
                    }
                }, false);
                addButton(Resources.ICON_OK, translator.translate(1469), new Runnable() {
                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("RateDialog", "Like", "");
                        TaskManager.getInstance().TASK_RATE.complete();
                        OSUtil.openUrl("https://play.google.com/store/apps/details?id=YOUR_APP_ID");
                    }
                }, false).setMarked(true);
            }
        };

        // idle
        new Gadget(0, 0, 0, 0, gui) {

            // Component 0 is cast to DefaultBudget, the same budget the money listener uses.
            DefaultBudget budget = (DefaultBudget) city.getComponent(0);
            // Shadows the outer isOpen and only guards against a second idle-cash dialog while one
            // is showing.
            private boolean isOpen;

            @Override
            protected void onUpdate() {
                if (TheoTown.PREMIUM) {
                    return;
                }

                long lastMs = city.getLastSimulationTimestamp();
                long currentMs = System.currentTimeMillis();
                // The timestamp is overwritten on every frame, so during play delta covers roughly
                // one frame; a large delta appears only when the stored timestamp is old.
                city.setLastSimulationTimestamp(currentMs);

                long delta = currentMs - lastMs;

                // Idle days that passed while the game was not running
                int idleDays = (int) Math.max(delta / Constants.MS_PER_IDLE_DAY(), 0);
                JSONObject idleCashConfig = Resources.CONFIG.optJSONObject("idlecash");
                if (idleCashConfig == null) {
                    idleCashConfig = new JSONObject();
                }
                int finishedBuildings = 0;
                int finishedUpgrades = 0;

                // Construction is shortened only after at least one minute of absence, and only
                // for buildings whose draft allows idle build time.
                if (delta >= 60000) {
                    long day = ((DefaultDate) city.getComponent(1)).getAbsoluteDay();
                    for (Building building : city.getBuildings()) {
                        if (building.getDraft().idleBuildTime) {
                            if (building.inConstruction()) {
                                // Moving the build day earlier by idleDays counts those days as
                                // already built. getDaysBuilt reaching 0 or more marks the
                                // building finished.
                                building.setBuildDay(building.getBuildDay() - idleDays);
                                if (building.getDaysBuilt(day) >= 0) {
                                    finishedBuildings++;
                                }

                            } else if (building.hasPendingUpgrades()) {
                                // Upgrades are shortened the same way; a building with zero or
                                // fewer upgrade days left counts as a finished upgrade.
                                building.skipPendingUpgradeDays(idleDays);
                                if (building.getPendingUpgradeDaysLeft(day) <= 0) {
                                    finishedUpgrades++;
                                }
                            }

                        }
                    }
                }

                // Idle cash requires at least ten minutes away and a timestamp that was set before
                // (non-zero), and is skipped in game modes with infinite money.
                if (delta >= 600000 && lastMs != 0 && !city.getGameMode().hasInfinityMoney()) {

                    // Each two real seconds count as one day. For example, 20 minutes gives delta
                    // 1,200,000 ms and 600 days.
                    int days = Math.max((int) (delta / 1000 / 2), 0);
                    float c = 10000f;
                    // The log curve flattens large amounts. With 600 days and monthly income 3000:
                    // 600*3000/30/20 = 3000, and 10000*log1p(0.3) is about 2624.
                    long money = Math.round(c * Math.log1p(days * budget.getMonthlyIncome() / 30 / 20 / c));
                    boolean hasIncome = money > 0;

                    DefaultIdleGame idleGame = (DefaultIdleGame) city.getComponent(20);
                    final List<Currency> currencies = idleGame.getCurrencies();
                    final List<Double> incomes = new ArrayList<>();

                    for (int i = 0; i < currencies.size(); i++) {
                        double income = idleGame.getIncome(currencies.get(i));
                        // Each currency's income is scaled by a tenth of the day count, so 600
                        // days multiply it by 60.
                        income *= days * 0.1;
                        incomes.add(income);
                        hasIncome |= income > 0;
                    }

                    // The offer needs some positive income and a visible idle-cash tutorial flag;
                    // otherwise the timestamp is reset and the idle time is dropped.
                    if (hasIncome && Tutorial.isVisible(Tutorial.FLAG_IDLE_CASH)) {

                        if (!isOpen) {

                            String text = StringFormatter.format(translator.translate(1458), city.getName(), Localizer.localizeMoney(money, true));

                            text += "\n";
                            for (int i = 0; i < currencies.size(); i++) {
                                if (incomes.get(i) > 0) {
                                    text += Localizer.localizeBigNumber(incomes.get(i), true) + " " + currencies.get(i).getUnit() + "\n";
                                }
                            }

                            // The count of finished buildings and upgrades goes in front of the
                            // money text, but only when at least one building finished.
                            if (finishedBuildings > 0) {
                                text = StringFormatter.format(translator.translate(2003), finishedBuildings, finishedUpgrades) + " " + text;
                            }

                            final Dialog dialog = new Dialog(Resources.ICON_MONEY, translator.translate(1033), text,
                                    300, 180, (Master) getAbsoluteParent()) {
                                @Override
                                public void onCleanup() {
                                    super.free();
                                    isOpen = false;
                                }

                            };

                            // Shared by every button: taking credits the money and currencies,
                            // plays a sound and shows the success overlay. Either way it resets
                            // the timestamp, clears isOpen, hides the dialog and logs the choice.
                            final Setter<Boolean> action = new Setter<Boolean>() {

                                @Override
                                public void set(Boolean takeIt) {
                                    if (takeIt) {
                                        budget.earn(money);

                                        for (int i = 0; i < currencies.size(); i++) {
                                            // Spending a negative amount adds the idle income to
                                            // the currency.
                                            currencies.get(i).spend(-incomes.get(i));
                                        }
                                        SoundPlayer.getInstance().play(Resources.SOUND_MONEY, SoundType.UI);
                                        SuccessOverlay.getInstance().addEvent(1, money);
                                    }
                                    city.setLastSimulationTimestamp(System.currentTimeMillis());
                                    isOpen = false;
                                    dialog.setVisible(false);

                                    TheoTown.analytics.logEvent("Take idle cash", takeIt ? "take" : "not take", "" + money);
                                }
                            };

                            // The idlecash config decides which buttons appear; if the config is
                            // missing, an empty object turns every option off.
                            if (idleCashConfig.optBoolean("hidden cancel button")) {
                                dialog.addHiddenCancelButton(new Runnable() {
                                    @Override
                                    public void run() {
                                        action.set(false);
                                    }
                                });
                            }
                            if (idleCashConfig.optBoolean("show forfait")) {
                                dialog.addButton(Resources.ICON_TRASH, translator.translate(1831), new Runnable() {
                                    @Override
                                    public void run() {
                                        action.set(false);
                                    }
                                }, false);
                            }

                            // A diamond button appears only for a positive configured price, and
                            // its width is capped at a third of the control line.
                            int diamondPrice = idleCashConfig.optInt("diamond price");
                            if (diamondPrice > 0) {
                                new SpendDiamondsButton(0, 0, dialog.getControlLine().getThirdPart(), context, new Runnable() {
                                    @Override
                                    public void run() {
                                        action.set(true);
                                    }
                                }, diamondPrice, stageVisitor, "idle cash").setMaxWidth(dialog.getControlLine().getClientWidth() / 3);
                            }


                            if (idleCashConfig.optBoolean("show ad")) {
                                // The first runnable hides the dialog; the second, which runs when
                                // the reward is granted, takes the cash.
                                new PlayVideoAdButton(translator.translate(1543), dialog.getControlLine().getThirdPart(), new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.setVisible(false);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        action.set(true);
                                    }
                                }, stageVisitor, "Idle_Cash_Collect", context).setGolden(true);
                            }

                            // Marked open before showing, so later frames skip building another
                            // dialog.
                            isOpen = true;
                            dialog.setVisible(true);
                        }

                    } else {
                        city.setLastSimulationTimestamp(currentMs);
                    }

                } else {
                    city.setLastSimulationTimestamp(currentMs);
                }

                super.onUpdate();
            };
        };
    }

    /**
     * Runs on every GUI update through hidden. Listeners are re-set each time, so they stay
     * attached to tool component 13 whatever else replaced them.
     */
    private void update() {
        // Questions
        ((Tool) city.getComponent(13)).setQuestionListener(questionListener);
        // Money needed
        ((Tool) city.getComponent(13)).setMoneyNeededListener(moneyNeededListener);
        // Diamond needed
        ((Tool) city.getComponent(13)).setDiamondNeededListener(diamondNeededListener);

        // ask for play rating
        if (!TaskManager.getInstance().TASK_RATE.isCompleted()
                && !TheoTown.PREMIUM
                && ((People) city.getComponent(9)).getPeople() > 500
                && !city.getNeighbors().isEmpty()
                && Settings.playTimeSeconds >= 60 * Resources.getSpecificConfig("beginner").optInt("ask for rating minutes", 30)) {
            rateDialog.setVisible(true);
        }

        // Consumable offers are skipped in premium mode and once one has been shown.
        if (isOpen || TheoTown.PREMIUM) {
            return;
        }

        // consumable
        for (int i = 0; i < Drafts.FEATURES.size(); i++) {
            final FeatureDraft featureDraft = Drafts.FEATURES.get(i);
            // Only purchased consumable features worth diamonds qualify; the first match gets a
            // dialog.
            if (featureDraft.consumable && featureDraft.isPurchased() && featureDraft.diamonds > 0) {
                final Dialog dialog = new Dialog(Resources.PEOPLE_MANAGER, context.translate(1436), context.translate(954), gui);
                new IconLabel(Resources.ICON_DIAMOND, Localizer.localizeDiamonds(featureDraft.diamonds), 0, 0,
                        dialog.getControlLine().getFirstPart());
                dialog.addButton(Resources.ICON_OK, context.translate(1844), new Runnable() {
                    @Override
                    public void run() {
                        // Diamonds are granted only when consuming the purchase reports success;
                        // the dialog closes either way.
                        if (InAppHandler.getInstance().consume(featureDraft)) {
                            GameHandler.getInstance().earnDiamonds(featureDraft.diamonds, true);
                        }

                        dialog.setVisible(false);
                    }
                }, false);
                dialog.setVisible(true);
                isOpen = true;
                // Stops at one dialog per scan; isOpen then blocks later scans.
                break;
            }
        }
    }
}
