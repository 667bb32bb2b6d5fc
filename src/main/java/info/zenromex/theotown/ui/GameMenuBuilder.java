/*
 * Builds and shows the in-game menu as one dialog holding a list of section headers, each followed
 * by a group of icon entries. Which entries appear depends on whether a city context is passed,
 * the platform, settings flags, experiment values and JSON config. Each entry wraps a Runnable;
 * most hide the dialog after acting, and those that switch screens hand a new stage to the
 * stageVisitor setter. The screenshot-upload entry may open showGalleryUploadAgreement, whose
 * agree button completes a task so the next upload tap takes the screenshot directly. CategoryItem
 * draws the section headers.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.backend.Backend;
import info.zenromex.theotown.backend.User;
import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.ConsoleStage;
import info.zenromex.theotown.stages.CreditsStage;
import info.zenromex.theotown.stages.GalleryStage;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.SettingsStage;
import info.zenromex.theotown.store.StoreStage;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.listitem.GroupItem;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class GameMenuBuilder {

    /**
     * A null context means no city is open, which drops the save, close-via-city, city screenshot,
     * debug and hide-UI entries; a null regionScreenshot drops the region screenshot entry.
     */
    public static void build(final Master gui, final GameStage.GameStageContext context, final MapDirectory region, final Runnable regionScreenshot, final Stapel2DGameContext gc, final Setter<Stage> stageVisitor) {
        final Dialog dialog = new Dialog(Resources.ICON_MENU, gc.translate(1777), "", 300, 300, gui);
        dialog.removeControlLine();
        ListBox listBox;

        // A missing "game menu" block becomes an empty object so later lookups never dereference
        // null; with it empty, the social-link checks below add no links.
        JSONObject menuConfig = Resources.CONFIG.optJSONObject("game menu");

        if (menuConfig == null) {
            menuConfig = new JSONObject();
        }

        // Added to the content pane ahead of the list box, this gadget paints the pane's tinted
        // background.
        new Gadget(dialog.getContentPane()) {

            @Override
            public void draw(int x, int y) {
                // The incoming x and y are the parent's origin, so this gadget's own offset is
                // added to get its drawing position.
                x += this.x;
                y += this.y;
                Engine engine = skin.engine;
                engine.setColor(0, 87, 122);
                engine.drawImage(Resources.IMAGE_WORLD, x, y, width, height, Resources.FRAME_RECT);
                // Colour is reset to white so drawing after this is not tinted.
                engine.setColor(Colors.WHITE);
            }

        };

        // The zero shape is only a placeholder; fillParent sizes the list to the content pane.
        listBox = new ListBox(0, 0, 0, 0, dialog.getContentPane());
        listBox.fillParent();
        listBox.setShowBorder(false);

        listBox.addItem(new CategoryItem(gc.translate(1537)));

        // The group variable is reassigned each time a new section starts, so every add goes into
        // the most recently appended group.
        GroupItem group = new GroupItem();
        listBox.addItem(group);

        // With a city open, the first entry is "skip tutorial" while the tutorial runs and "save"
        // otherwise.
        if (context != null) {
            if (Tutorial.getInstance().isActive()) {
                group.add(new IconItem(Resources.ICON_PLAYFAST, gc.translate(1325), new Runnable() {

                    @Override
                    public void run() {
                        Tutorial.getInstance().skip();
                        dialog.setVisible(false);
                    }

                }));
            } else {
                group.add(new IconItem(Resources.ICON_SAVE, gc.translate(1636), new Runnable() {

                    @Override
                    public void run() {
                        context.save();
                        dialog.setVisible(false);
                    }

                }));
            }

            // The close entry always appears on desktop; on other platforms only when the
            // showCloseButton setting is on.
            if (Settings.showCloseButton || Gdx.app.getType() == Application.ApplicationType.Desktop) {
                group.add(new IconItem(Resources.ICON_CLOSE, gc.translate(1236), new Runnable() {

                    @Override
                    public void run() {
                        context.closeApp();
                        dialog.setVisible(false);
                    }

                }));
            }
        } else if (Settings.showCloseButton || Gdx.app.getType() == Application.ApplicationType.Desktop) {
            group.add(new IconItem(Resources.ICON_CLOSE, gc.translate(1236), new Runnable() {

                @Override
                public void run() {
                    TheoTown.runtimeFeatures.closeApp();
                    dialog.setVisible(false);
                }

            }));
        } else {
            // Nothing was added to the first section here, so its header and group are the last
            // two list items and removing the last index twice drops both.
            listBox.removeItemIndex(listBox.countItems() - 1); // category Menu
            listBox.removeItemIndex(listBox.countItems() - 1); // group menu items
        }

        // The current tape name is logged before changeMusic, so the event records the tape being
        // left.
        if (Settings.music) {
            group.add(new IconItem(Resources.ICON_MUSIC, gc.translate(744), new Runnable() {

                @Override
                public void run() {
                    MusicBox musicBox = MusicBox.getInstance();
                    TheoTown.analytics.logEvent("GameMenu", "Change music", musicBox.getCurrentTapeName());
                    musicBox.changeMusic();
                    dialog.setVisible(false);
                }

            }));
        }

        JSONObject storeConfig = Resources.getSpecificConfig("store");

        // The store section appears only when the build's version code is at least the configured
        // minimum; inside it the store entry also needs "active gamemenu".
        if (storeConfig.optInt("min version") <= TheoTown.VERSION_CODE) {
            listBox.addItem(new CategoryItem(gc.translate(1468)));

            group = new GroupItem();
            listBox.addItem(group);

            if (storeConfig.optBoolean("active gamemenu")) {
                group.add(new IconItem(StoreStage.getIcon(), gc.translate(1119), new Runnable() {

                    @Override
                    public void run() {
                        TheoTown.analytics.logEvent("Store", "Open", "Gamemmenu");
                        // The store gets the open city, or null when no city is open.
                        stageVisitor.set(new StoreStage(gc, context != null ? context.getCity() : null));
                    }

                }));
            }

            // Only non-premium builds get the features and diamond shops; both hide this dialog
            // before showing their own.
            if (!TheoTown.PREMIUM) {
                group.add(new IconItem(Resources.ICON_FEATURES, gc.translate(1312), new Runnable() {

                    @Override
                    public void run() {
                        dialog.setVisible(false);
                        new FeaturesShopDialog(gc, gui, stageVisitor).setVisible(true);
                    }

                }));

                group.add(new IconItem(Resources.ICON_DIAMOND, gc.translate(1006), new Runnable() {

                    @Override
                    public void run() {
                        dialog.setVisible(false);
                        TheoTown.analytics.logEvent("Shop", "Open", "GameMenu");
                        new DiamondShopDialog(gui, gc, stageVisitor).setVisible(true);
                    }

                }));
            }
        }

        // Each social link is added only when its URL is non-null and non-empty; these entries
        // leave the dialog open.
        final String discordUrl = menuConfig.optString("discord");
        final String facebookUrl = menuConfig.optString("facebook");
        final String twitterUrl = menuConfig.optString("twitter");

        // The social header and group are appended even when no URL is configured, leaving an
        // empty group.
        listBox.addItem(new CategoryItem(gc.translate(366)));

        group = new GroupItem();
        listBox.addItem(group);

        if (discordUrl != null && !discordUrl.isEmpty()) {
            group.add(new IconItem(Resources.LOGO_DISCORD, "Discord", new Runnable() {

                @Override
                public void run() {
                    OSUtil.openUrl(discordUrl);
                }

            }));
        }

        if (facebookUrl != null && !facebookUrl.isEmpty()) {
            group.add(new IconItem(Resources.LOGO_FACEBOOK, "Facebook", new Runnable() {

                @Override
                public void run() {
                    OSUtil.openUrl(facebookUrl);
                }

            }));
        }

        if (twitterUrl != null && !twitterUrl.isEmpty()) {
            group.add(new IconItem(Resources.LOGO_TWITTER, "Twitter", new Runnable() {

                @Override
                public void run() {
                    OSUtil.openUrl(twitterUrl);
                }

            }));
        }

        // The whole gallery and screenshot section is skipped on iOS.
        if (Gdx.app.getType() != Application.ApplicationType.iOS) {
            listBox.addItem(new CategoryItem(gc.translate(930)));
            JSONObject galleryConfig = Resources.getSpecificConfig("gallery");
            // The gallery shows only when the experiment value is 0 and either experimental
            // features are enabled or the gallery is not flagged experimental; for example value
            // 0, "is experimental" true and experimentalFeatures false hides it.
            boolean showGallery = ExperimentManager.getInstance().getValue("gallery") == 0;
            showGallery &= Settings.experimentalFeatures || !galleryConfig.optBoolean("is experimental");

            if (showGallery) {
                listBox.addItem(group = new GroupItem());

                // The upload entry needs the config flag, an open city and an available Facebook
                // manager.
                if (galleryConfig.optBoolean("show upload") && context != null && TheoTown.facebookManager.isAvailable()) {
                    group.add(new IconItem(Resources.ICON_PLUS, gc.translate(1559), new Runnable() {

                        @Override
                        public void run() {
                            // Without upload permission the connection dialog opens; with
                            // permission but no recorded agreement the agreement dialog opens and
                            // this menu stays visible; only with both is the online screenshot
                            // taken.
                            User user = Backend.getInstance().getUser();

                            if (user.hasPermissionToUploadScreenshot()) {
                                if (TaskManager.getInstance().TASK_GALLERY_UPLOAD_AGREEMENT.isCompleted()) {
                                    context.onlineScreenshot.take();
                                    dialog.setVisible(false);
                                } else {
                                    showGalleryUploadAgreement(gc, gui);
                                }
                            } else {
                                TheoTown.facebookManager.showConnectionDialog(gc);
                            }
                        }

                    }));
                }

                if (galleryConfig.optBoolean("show gallery")) {
                    group.add(new IconItem(Resources.ICON_DECORATION, gc.translate(414), new Runnable() {

                        @Override
                        public void run() {
                            stageVisitor.set(new GalleryStage(gc));
                            dialog.setVisible(false);
                        }

                    }));
                }
            }

            // The city and map screenshot entries need an open city, since they call its
            // screenshot helpers.
            if (context != null) {
                listBox.addItem(group = new GroupItem());
                group.add(new IconItem(Resources.ICON_CAMERA, gc.translate(421), new Runnable() {

                    @Override
                    public void run() {
                        context.screenshot.take();
                        dialog.setVisible(false);
                    }

                }));
                group.add(new IconItem(Resources.ICON_MAP_SCREENSHOT, gc.translate(1449), new Runnable() {

                    @Override
                    public void run() {
                        context.mapScreenshot.take();
                        dialog.setVisible(false);
                    }

                }));
            }

            // Region screenshots reuse the map screenshot icon and label but run the caller's
            // runnable.
            if (regionScreenshot != null) {
                listBox.addItem(group = new GroupItem());
                group.add(new IconItem(Resources.ICON_MAP_SCREENSHOT, gc.translate(1449), new Runnable() {

                    @Override
                    public void run() {
                        regionScreenshot.run();
                        dialog.setVisible(false);
                    }

                }));
            }
        }

        listBox.addItem(new CategoryItem(gc.translate(260)));

        group = new GroupItem();
        listBox.addItem(group);

        // Achievements and leaderboards appear only while the games service reports itself
        // available.
        if (TheoTown.gamesService.isAvailable()) {
            group.add(new IconItem(Resources.ICON_ACHIEVEMENTS, gc.translate(435), new Runnable() {

                @Override
                public void run() {
                    TheoTown.gamesService.showAchievements();
                    dialog.setVisible(false);
                }

            }));
            group.add(new IconItem(Resources.ICON_LEADERBOARDS, gc.translate(81), new Runnable() {

                @Override
                public void run() {
                    TheoTown.gamesService.showLeaderboards();
                    dialog.setVisible(false);
                }

            }));
        }

        // Settings and credits are always present and replace the current stage.
        listBox.addItem(group = new GroupItem());
        group.add(new IconItem(Resources.ICON_SETTINGS, gc.translate(1113), new Runnable() {

            @Override
            public void run() {
                stageVisitor.set(new SettingsStage(gc));
                dialog.setVisible(false);
            }

        }));

        group.add(new IconItem(Resources.PEOPLE_OFFICEWORKER, gc.translate(1100), new Runnable() {

            @Override
            public void run() {
                stageVisitor.set(new CreditsStage(gc));
                dialog.setVisible(false);
            }

        }));

        if (context != null) {
            listBox.addItem(group = new GroupItem());

            // The console needs both debug mode and experimental features; unlike most entries it
            // does not hide the dialog.
            if (Settings.debugMode && Settings.experimentalFeatures) {
                group.add(new IconItem(Resources.ICON_WIZARD, gc.translate(837), new Runnable() {

                    @Override
                    public void run() {
                        stageVisitor.set(new ConsoleStage(gc, context != null ? context.getCity() : null, region));
                    }

                }));
            }

            if (Settings.debugMode) {
                group.add(new IconItem(Resources.ICON_DEBUGINFO, "DEBUG", new Runnable() {

                    @Override
                    public void run() {
                        // Toggles the city's debug layer visibility on each tap.
                        context.debugLayer.setVisible(!context.debugLayer.isVisible());
                        dialog.setVisible(false);
                    }

                }));
            }

            group.add(new IconItem(Resources.ICON_EYE, gc.translate(1654), new Runnable() {

                @Override
                public void run() {
                    // Sets the global hideUI flag; restoring the UI is handled outside this menu.
                    Settings.hideUI = true;
                    dialog.setVisible(false);
                }

            }));

        } else if (Settings.debugMode && Settings.experimentalFeatures) {
            listBox.addItem(group = new GroupItem());
            group.add(new IconItem(Resources.ICON_WIZARD, gc.translate(837), new Runnable() {

                @Override
                public void run() {
                    stageVisitor.set(new ConsoleStage(gc, context != null ? context.getCity() : null, region));
                }

            }));
        }

        listBox.addItem(group = new GroupItem());

        // Help gets its own group and opens externally without hiding the dialog.
        group.add(new IconItem(Resources.ICON_HELP, gc.translate(1518), new Runnable() {

            @Override
            public void run() {
                TheoTown.analytics.logEvent("Help", "Open (game menu)", "");
                OSUtil.openHelp();
            }

        }));

        listBox.addItem(group = new GroupItem());

        // The Facebook connection entry is conditional, while the privacy policy entry is always
        // added to the same group.
        if (TheoTown.facebookManager.isAvailable()) {
            group.add(new IconItem(Resources.LOGO_FACEBOOK, gc.translate(1029), new Runnable() {

                @Override
                public void run() {
                    TheoTown.facebookManager.showConnectionDialog(gc);
                    dialog.setVisible(false);
                }

            }));
        }

        group.add(new IconItem(Resources.ICON_PUBLIC, gc.translate(390), new Runnable() {

            @Override
            public void run() {
                TheoTown.analytics.logEvent("Privacy", "Open (game menu)", "");
                OSUtil.openPolicy();
            }

        }));

        // Every item is added before the dialog becomes visible.
        dialog.addHiddenCancelButton();
        dialog.setVisible(true);
    }

    /**
     * Shows the screenshot-upload agreement with three buttons: open the policy page, disagree
     * (which only logs), and agree, which completes the agreement task and logs. Agreeing does not
     * take a screenshot; the user taps upload again and then passes the task check in build.
     */
    private static void showGalleryUploadAgreement(final Stapel2DGameContext context, Master gui) {
        TheoTown.analytics.logEvent("dialog screenshot policy", "show", "");
        final Dialog dialog = new Dialog(Resources.PEOPLE_OFFICER, context.translate(1222), context.translate(1368), gui);

        dialog.addButton(Resources.ICON_NOTIFICATION, context.translate(1138), new Runnable() {

            @Override
            public void run() {
                dialog.setVisible(true);
                OSUtil.openUrl("https://gamemaker.example/privacy/screenshots");
                TheoTown.analytics.logEvent("dialog screenshot policy", "open policy", "");
            }

        }, false);

        dialog.addButton(Resources.ICON_CANCEL, context.translate(1017), new Runnable() {

            @Override
            public void run() {
                TheoTown.analytics.logEvent("dialog screenshot policy", "disagree", "");
            }

        }, true);

        dialog.addButton(Resources.ICON_OK, context.translate(476), new Runnable() {

            @Override
            public void run() {
                TaskManager.getInstance().TASK_GALLERY_UPLOAD_AGREEMENT.complete();
                TheoTown.analytics.logEvent("dialog screenshot policy", "agree", "");
            }

        }, false);

        dialog.setVisible(true);
    }

    /**
     * Section header row with a fixed height of 15, drawn on the same tinted frame as the menu
     * background.
     */
    static class CategoryItem extends ListItem {

        public CategoryItem(String text) {
            super(text);
        }

        @Override
        public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
            Engine engine = skin.engine;
            engine.setColor(0, 87, 122);
            engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h, Resources.FRAME_RECT);
            engine.setColor(Colors.WHITE);

            // Text is anchored at the row's centre point with an outlined small font.
            Drawing.drawOutlinedText(text, x + w / 2, y + h / 2, skin.fontSmall, Colors.BLACK, engine, 0.5f, 0.3f);
        }

        @Override
        public int getHeight(boolean selected) {
            return 15;
        }

    }

}
