/*
 * Builds and runs the game's settings screen as a stage on the game stack: a scrollable list of
 * collapsible categories whose rows read and write static settings fields by reflection. Each row
 * remembers its index into a small array of allowed values; a click writes the chosen value back
 * to the field, logs it, and for some rows rebuilds the stage so dependent rows appear or
 * disappear. A rebuild pops this stage and pushes a fresh one that is handed the scroll offset and
 * the open state of each category, so the list looks unchanged to the user. Leaving the stage
 * saves the settings.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.Pathfinding;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.MusicBox;
import info.zenromex.theotown.resources.ResolutionManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.ShaderConfig;
import info.zenromex.theotown.resources.ShaderRepository;
import info.zenromex.theotown.resources.WinterManager;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.util.OSUtil;
import info.zenromex.theotown.util.ScreenRecorder;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.GUICache;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.ListItem;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Value;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsStage extends BaseStage {

    /**
     * locales for the language selection in settings
     *
     * @return list of locales
     */
    private static List<Locale> getAvailableLocales() {
        // A new list is built on each call. The order here is the order the language rows appear
        // in. It holds 22 entries, including a plain Chinese locale and a Chinese one with the
        // region "tw".
        List<Locale> locales = new ArrayList<>();
        locales.add(new Locale("ca"));
        locales.add(new Locale("cs"));
        locales.add(new Locale("en"));
        locales.add(new Locale("de"));
        locales.add(new Locale("fr"));
        locales.add(new Locale("id"));
        locales.add(new Locale("it"));
        locales.add(new Locale("ja"));
        locales.add(new Locale("ko"));
        locales.add(new Locale("ms"));
        locales.add(new Locale("nl"));
        locales.add(new Locale("pl"));
        locales.add(new Locale("pr"));
        locales.add(new Locale("pt"));
        locales.add(new Locale("ru"));
        locales.add(new Locale("sr"));
        locales.add(new Locale("th"));
        locales.add(new Locale("tr"));
        locales.add(new Locale("uk"));
        locales.add(new Locale("vi"));
        locales.add(new Locale("zh"));
        locales.add(new Locale("zh", "tw"));

        return locales;
    }

    /**
     * Created in enter and read by rebuild, buildOpenCats and every row class, so these must only
     * run after enter.
     */
    private ListBox listBox;

    /**
     * Scroll offset restored into the list in enter. It comes from the constructor after a
     * rebuild, or from leave when this same instance is pushed again, as reset does.
     */
    private float shiftY = 0;
    /**
     * One flag per category header, in list order. When null, every category starts collapsed.
     */
    private boolean[] openCats;

    /**
     * Fresh settings screen: no scroll offset, and every category collapsed.
     */
    public SettingsStage(Stapel2DGameContext context) {
        super(context);
    }

    /**
     * Used by rebuild and the ad dialog to recreate the screen with the previous scroll position
     * and expanded categories.
     */
    public SettingsStage(Stapel2DGameContext context, float shiftY, boolean[] openCats) {
        super(context);
        this.shiftY = shiftY;
        this.openCats = openCats;
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    @Override
    public void enter() {
        super.enter();
        // Tapping outside the page closes the screen by popping this stage.
        Page page = new Page(context, context.translate(1113), Resources.ICON_SETTINGS, gui);
        page.setOnBackgroundClick(new Runnable() {
            @Override
            public void run() {
                getGameStack().pop();
            }
        });

        // Built hidden. Its confirm button turns ads off and then recreates the stage by hand, the
        // same way rebuild does but without copying the background city or clearing GUI caches.
        Dialog adDialog = new Dialog(Resources.FRAME_PEOPLE + 8, context.translate(39), context.translate(306), gui);
        adDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(227)).setGolden(true);
        adDialog.addButton(Resources.FRAME_ZONE_UNHAPPY, context.translate(125), new Runnable() {
            @Override
            public void run() {
                Settings.showAds = false;
                getGameStack().pop();
                getGameStack().push(new SettingsStage(context, listBox.getShiftY(), buildOpenCats()));
            }
        }, false);
        adDialog.setVisible(false);

        // Hidden until the page's reset button shows it. Confirming calls reset.
        final Dialog resetDialog = new Dialog(Resources.FRAME_ZONE_OVERLOADED, context.translate(225), context.translate(1441), gui);
        resetDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1729)).setGolden(true);
        resetDialog.addButton(Resources.ICON_RESET, context.translate(428), new Runnable() {
            @Override
            public void run() {
                reset();
            }
        }, false);
        resetDialog.setVisible(false);

        // The list fills the page's content panel. The saved offset is applied before any rows are
        // added.
        listBox = new ListBox(0, 0, page.getContentPanel().getClientWidth(), page.getContentPanel().getClientHeight(), page.getContentPanel());
        listBox.setShiftY(shiftY);

        // Every getDeclaredField call below can throw. If a field name does not exist, the rows
        // after it are never added, the trace is printed, and the visibility pass below still runs
        // over the rows already added.
        try {
            addCategory(context.translate(1596));

            if (TheoTown.runtimeFeatures.supportsOrientation()) {
                // The field stores 0, 1 or 2. The orientation is applied only after super.onClick
                // has written the new value into Settings.screenOrientation.
                Integer[] orientations = {0, 1, 2};
                String[] orientationNames = {context.translate(959), context.translate(904), context.translate(158)};
                listBox.addItem(new ValueSettingsItem<Integer>(context.translate(2059), orientationNames, orientations, Settings.class.getDeclaredField("screenOrientation"), true) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);

                        TheoTown.runtimeFeatures.applyOrientation(Settings.screenOrientation);
                    }
                });
            }

            if (TheoTown.runtimeFeatures.supportsFullscreen()) {
                // Only offered where the platform supports it. The new value is pushed to the
                // platform after the field has been written.
                listBox.addItem(new BinarySettingsItem(context.translate(1869), Settings.class.getDeclaredField("fullscreen"), false) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);

                        TheoTown.runtimeFeatures.setFullscreen(Settings.fullscreen);
                    }
                });
            }

            // Five resolution steps are shown at most, centred on the device's best one and
            // clipped to the valid range. Values are stored as offsets from that best step.
            // Example: best = 1 and count = 4 give min 0 and max 3, so four values -1, 0, 1, 2 use
            // name ids at indexes 1 through 4.
            ResolutionManager resManager = new ResolutionManager(engine.getWidth(), engine.getHeight());
            int perfectResolution = resManager.getPerfectResolution();
            int resolutionCount = resManager.countResolutions();
            int minShownResolution = Math.max(perfectResolution - 2, 0);
            int maxShownResolution = Math.min(perfectResolution + 2, resolutionCount - 1);
            int[] resolutionNameIds = {2006, 1687, 1172, 690, 1967};
            Integer[] resolutionValues = new Integer[maxShownResolution - minShownResolution + 1];
            String[] resolutionNames = new String[resolutionValues.length];
            for (int i = 0; i < resolutionValues.length; i++) {
                resolutionValues[i] = i + minShownResolution - perfectResolution;
                // The offset plus 2 maps the range -2..2 onto the five name ids.
                resolutionNames[i] = context.translate(resolutionNameIds[i + minShownResolution - resManager.getPerfectResolution() + 2]);
            }
            listBox.addItem(new ValueSettingsItem<Integer>(context.translate(924), resolutionNames, resolutionValues, Settings.class.getDeclaredField("displayResolution"), true));
            if (Resources.SINGLE_TEXTURE_MODE) {
                ShaderRepository shaderRep = ShaderRepository.getInstance();

                // One row value per repository shader, using its index as the value.
                Integer[] shaderTypeValues = new Integer[shaderRep.countShaders()];
                String[] shaderTypeNames = new String[shaderRep.countShaders()];
                for (int i = 0; i < shaderTypeValues.length; i++) {
                    shaderTypeValues[i] = i;
                    shaderTypeNames[i] = context.translate(shaderRep.getName(i));
                }
                listBox.addItem(new ValueSettingsItem<Integer>(context.translate(1413), shaderTypeNames, shaderTypeValues, Settings.class.getDeclaredField("shader"), true) {
                    @Override
                    public void onClick(int x, int y) {
                        // The default blitting shader is released and cleared before super.onClick
                        // writes the new shader index and rebuilds the stage.
                        if (Resources.SHADER_BLITTING_DEFAULT != null) {
                            engine.releaseShader(Resources.SHADER_BLITTING_DEFAULT);
                            Resources.SHADER_BLITTING_DEFAULT = null;
                        }

                        super.onClick(x, y);
                    }
                });
            }
            // Options come from ShaderConfig.cachedValues(), so the field holds a ShaderConfig
            // object. The constructor finds the current choice with equals.
            String[] shaderConfigNames = new String[ShaderConfig.cachedValues().length];

            for (int i = 0; i < shaderConfigNames.length; i++) {
                shaderConfigNames[i] = context.translate(ShaderConfig.cachedValues()[i].getNameId());
            }

            listBox.addItem(new ValueSettingsItem<ShaderConfig>(context.translate(1787), shaderConfigNames, ShaderConfig.cachedValues(), Settings.class
                    .getDeclaredField("shaderConfig"), true) {
                @Override
                public void onClick(int x, int y) {
                    super.onClick(x, y);
                    // Applies the newly chosen configuration to the engine's current shader at
                    // once.
                    Settings.shaderConfig.apply(engine.getShader());
                }
            });

            // Three font scaling steps, -1, 0 and 1, applied right away without rebuilding the
            // stage.
            listBox.addItem(new ValueSettingsItem<Integer>(context.translate(1584), new String[] { context.translate(1761), context.translate(1355), context.translate(798) }, new Integer[] { -1, 0, 1 }, Settings.class.getDeclaredField("fontScaling"), false) {
                @Override
                public void onClick(int x, int y) {
                    super.onClick(x, y);
                    Resources.applyFontScaling(Settings.fontScaling);
                }
            });

            // Extra rendering toggles are listed only while experimental features are on. Because
            // the experimental row rebuilds the stage, they appear or vanish as soon as it is
            // toggled.
            if (Settings.experimentalFeatures) {
                listBox.addItem(new BinarySettingsItem(context.translate(91), Settings.class.getDeclaredField("transparencyInBuildMode"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1663), Settings.class.getDeclaredField("gridInBuildMode"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(900), Settings.class.getDeclaredField("drawCars"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1957), Settings.class.getDeclaredField("smoothCarMovement"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1370), Settings.class.getDeclaredField("drawWaterSparkle"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(920), Settings.class.getDeclaredField("drawSmoke"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(223), Settings.class.getDeclaredField("drawMapEdges"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1012), Settings.class.getDeclaredField("weather"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(96), Settings.class.getDeclaredField("ringBuildIndicator"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1982), Settings.class.getDeclaredField("showRoadLength"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(233), Settings.class.getDeclaredField("renderPollution"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(580), Settings.class.getDeclaredField("cloudShadows"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1743), Settings.class.getDeclaredField("drawZones"), false));
            }

            addCategory(context.translate(842));

            // This row appears only while the toolbar build tool is on. The toolbar row below
            // rebuilds the stage, so the list updates when it changes.
            if (Settings.useToolbarBuildtool) {
                listBox.addItem(new BinarySettingsItem(context.translate(975), Settings.class.getDeclaredField("handInToolbar"), false));
            }

            listBox.addItem(new BinarySettingsItem(context.translate(1833), Settings.class.getDeclaredField("leftMinimap"), true));
            listBox.addItem(new BinarySettingsItem(context.translate(118), Settings.class.getDeclaredField("showTouchPoints"), true));

            // The toolbar toggle is hidden for users in the "toolbar" experiment. When shown, each
            // change is also sent to analytics as 0 or 1.
            if (!ExperimentManager.getInstance().isParticipant("toolbar")) {
                listBox.addItem(new BinarySettingsItem(context.translate(819), Settings.class.getDeclaredField("useToolbarBuildtool"), true) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);
                        TheoTown.analytics.logEvent("Settings", "new toolbar for buildtool", selectedValue + "");
                    }
                });
            }
            if (Settings.useToolbarBuildtool) {
                listBox.addItem(new BinarySettingsItem(context.translate(144), Settings.class.getDeclaredField("newIndicator"), false));
            }
            if (Settings.experimentalFeatures) {
                listBox.addItem(new BinarySettingsItem(context.translate(551), Settings.class.getDeclaredField("rightSidebar"), true));

            }

            addCategory(context.translate(617));
            // Disaster toggles are listed only when Settings.catastrophes is on.
            if (Settings.catastrophes) {
                listBox.addItem(new BinarySettingsItem(context.translate(1071), Settings.class.getDeclaredField("disasterMeteorite"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1016), Settings.class.getDeclaredField("disasterEarthquake"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(74), Settings.class.getDeclaredField("disasterFlooding"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1455), Settings.class.getDeclaredField("disasterNuke"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1309), Settings.class.getDeclaredField("disasterTornado"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1178), Settings.class.getDeclaredField("disasterUfo"), false));
            }
            addCategory(context.translate(1202));
            listBox.addItem(new BinarySettingsItem(context.translate(582), Settings.class.getDeclaredField("music"), false) {
                @Override
                public void onClick(int x, int y) {
                    super.onClick(x, y);
                    // GUI caches are invalidated and the music box is told to react to the new
                    // music flag.
                    GUICache.invalidateAllCaches();
                    MusicBox.getInstance().update();
                }

            });
            listBox.addItem(new BinarySettingsItem(context.translate(950), Settings.class.getDeclaredField("soundUI"), false));
            listBox.addItem(new BinarySettingsItem(context.translate(881), Settings.class.getDeclaredField("soundGame"), false));
            listBox.addItem(new BinarySettingsItem(context.translate(1040), Settings.class.getDeclaredField("soundWeather"), false));

            addCategory(context.translate(806));
            // Rebuilding on change makes the dependent row below appear or disappear right away.
            listBox.addItem(new BinarySettingsItem(context.translate(1670), Settings.class.getDeclaredField("energySaving"), true));
            if (Settings.energySaving) {
                listBox.addItem(new BinarySettingsItem(context.translate(1342), Settings.class.getDeclaredField("energySavingPlus"), false));
            }
            // The field takes 0, 1 or 2. After the write, the global winter state is recomputed
            // from the new value. For any value other than 1, the background city, if there is
            // one, also has its winter flag cleared.
            listBox.addItem(new ValueSettingsItem<Integer>(context.translate(1703), new String[] { context.translate(1599), context.translate(248), context.translate(288) }, new Integer[] { 0, 1, 2 }, Settings.class.getDeclaredField("winter"), true) {
                @Override
                public void onClick(int x, int y) {
                    super.onClick(x, y);

                    WinterManager.setWinter(WinterManager.shouldItBeWinter(Settings.winter));

                    if (ownBackgroundCity != null && Settings.winter != 1) {
                        ownBackgroundCity.getCityInfo().winter = false;
                    }
                }

            });
            // Car density is stored as a percentage, so 100 is shown as "1x" and 6400 as "64x".
            listBox.addItem(new ValueSettingsItem<Integer>(context.translate(899), new String[] { "25%", "50%", "75%", "1x", "2x", "4x", "8x", "16x", "32x", "64x" }, new Integer[] { 25, 50, 75, 100, 200, 400, 800, 1600, 3200, 6400 }, Settings.class.getDeclaredField("carRatio"), true));
            listBox.addItem(new BinarySettingsItem(context.translate(570), Settings.class.getDeclaredField("leftSideTraffic"), true) {
                @Override
                public void onClick(int x, int y) {
                    super.onClick(x, y);
                    // Every road draft gets the new driving side and has its pathfinding markers
                    // recomputed, because the markers depend on the side set just before.
                    for (RoadDraft roadDraft : Drafts.ROADS) {
                        roadDraft.setLeftSideTraffic(Settings.leftSideTraffic);
                        roadDraft.pathfindingMarkers = Pathfinding.calculateMarkers(roadDraft);
                    }
                }
            });
            if (TheoTown.gamesService.isAvailable()) {
                // This row writes GameHandler.useServices rather than a Settings field, and game
                // data is saved right after the change.
                listBox.addItem(new BinarySettingsItem(context.translate(10), GameHandler.class.getDeclaredField("useServices"), false) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);
                        GameHandler.getInstance().saveData();
                    }
                });
            }

            // Edge scrolling is offered only when the game currently runs fullscreen.
            if (TheoTown.runtimeFeatures.isFullscreen()) {
                listBox.addItem(new BinarySettingsItem(context.translate(547), Settings.class.getDeclaredField("scrollEdges"), false));
            }

            if (Settings.experimentalFeatures) {
                listBox.addItem(new BinarySettingsItem(context.translate(1447), Settings.class.getDeclaredField("maxZoomOut"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(718), Settings.class.getDeclaredField("useZoneRadius"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(226), Settings.class.getDeclaredField("reversedBuildTool"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1242), Settings.class.getDeclaredField("shortMoney"), true));
                listBox.addItem(new BinarySettingsItem(context.translate(1271), Settings.class.getDeclaredField("showTrafficMarkerInRoadTool"), true));
                listBox.addItem(new BinarySettingsItem(context.translate(1954), Settings.class.getDeclaredField("smoothScrolling"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(508), Settings.class.getDeclaredField("touchRotate"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1581), Settings.class.getDeclaredField("buildingToolOld"), true));
                listBox.addItem(new BinarySettingsItem(context.translate(947), Settings.class.getDeclaredField("roadAutoJoin"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(575), Settings.class.getDeclaredField("pushNotifications"), false) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);

                        // The platform notification subscription follows the flag after the field
                        // has been written.
                        TheoTown.notifications.setSubscription(Settings.pushNotifications);
                    }
                });
                listBox.addItem(new BinarySettingsItem(context.translate(775), Settings.class.getDeclaredField("autoRoadForZones"), false));
                // The same size arrays feed both the width row and the height row. Their names are
                // just the numbers as text.
                Integer[] roadZoneSizes = { 2, 3, 4, 5, 6, 7, 8 };
                String[] roadZoneSizeNames = new String[roadZoneSizes.length];
                for (int i = 0; i < roadZoneSizes.length; i++) {
                    roadZoneSizeNames[i] = String.valueOf(roadZoneSizes[i]);
                }
                listBox.addItem(new ValueSettingsItem<Integer>(context.translate(122), roadZoneSizeNames, roadZoneSizes, Settings.class
                        .getDeclaredField("roadZoneWidth"), false));
                listBox.addItem(new ValueSettingsItem<Integer>(context.translate(231), roadZoneSizeNames, roadZoneSizes, Settings.class
                        .getDeclaredField("roadZoneHeight"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(352), Settings.class.getDeclaredField("autoLoading"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(150), Settings.class.getDeclaredField("autoSave"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(548), Settings.class.getDeclaredField("saveOnAppSwitch"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(977), Settings.class.getDeclaredField("saveForScreenshot"), false));
                // Zero uses its own translated label. Every other entry puts the minute count into
                // a translated format string, so 5 is formatted with that pattern and the value 5.
                Integer[] autoSaveMinutes = { 0, 5, 10, 15 };
                String[] autoSaveNames = new String[autoSaveMinutes.length];
                autoSaveNames[0] = context.translate(1561);
                for (int i = 1; i < autoSaveMinutes.length; i++) {
                    autoSaveNames[i] = String.format(context.translate(1194), autoSaveMinutes[i]);
                }
                listBox.addItem(new ValueSettingsItem<Integer>(context.translate(1301), autoSaveNames, autoSaveMinutes, Settings.class
                        .getDeclaredField("autoSaveMinutes"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(397), Settings.class.getDeclaredField("downloadStaticFiles"), false));
            }

            // Rebuilding on change lets the experimental toggle below appear as soon as debug mode
            // is turned on.
            listBox.addItem(new BinarySettingsItem(context.translate(46), Settings.class.getDeclaredField("debugMode"), true));

            if (Settings.debugMode || Settings.experimentalFeatures) {
                listBox.addItem(new BinarySettingsItem(context.translate(273), Settings.class.getDeclaredField("experimentalFeatures"), true));
            }

            if (Settings.experimentalFeatures) {
                addCategory(context.translate(273));
                listBox.addItem(new BinarySettingsItem(context.translate(519), Settings.class.getDeclaredField("autoUntouchable"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1169), Settings.class.getDeclaredField("lowResMapScreenshot"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(364), Settings.class.getDeclaredField("hideRankFeature"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(639), Settings.class.getDeclaredField("saveMinimap"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(110), Settings.class.getDeclaredField("useBlur"), true));
                listBox.addItem(new BinarySettingsItem(context.translate(2004), Settings.class.getDeclaredField("useLowColorDepth"), true) {
                    @Override
                    public void onClick(int x, int y) {
                        super.onClick(x, y);
                        // The world texture is released after the colour depth flag changes.
                        engine.releaseTexture(Resources.TEXTURE_WORLD);
                    }
                });
                listBox.addItem(new BinarySettingsItem(context.translate(1645), Settings.class.getDeclaredField("terrainShading"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1548), Settings.class.getDeclaredField("cityTasks"), false));
                listBox.addItem(new BinarySettingsItem(context.translate(1517), Settings.class.getDeclaredField("realMinimapResolution"), true));
                listBox.addItem(new BinarySettingsItem(context.translate(663), Settings.class.getDeclaredField("showCloseButton"), true));
                if (Resources.HUGE_TEXTURE_MODE) {
                    listBox.addItem(new SettingsInfoItem(context.translate(1398)));
                }
                if (ScreenRecorder.getInstance().isSuitable()) {
                    // The label includes the analytics numeric id. After the field flips,
                    // changeGameplayUpload decides whether to show the consent dialog or just
                    // rebuild.
                    listBox.addItem(new BinarySettingsItem(String.format(context.translate(748), TheoTown.analytics.getNumId() + ""), Settings.class.getDeclaredField("screenRecording"), false) {
                        @Override
                        public void onClick(int x, int y) {
                            super.onClick(x, y);
                            changeGameplayUpload();
                        }
                    });
                    // The recording detail rows show only while recording is on. Whenever they
                    // appear, they come after the recording toggle inside the experimental
                    // category.
                    if (Settings.screenRecording) {
                        listBox.addItem(new BinarySettingsItem(context.translate(73), Settings.class.getDeclaredField("screenRecordingMobile"), false));
                        listBox.addItem(new ValueSettingsItem<Integer>(context.translate(623), new String[] { context.translate(1637), context.translate(1097), context.translate(1165) }, new Integer[] { 0, 1, 2 }, Settings.class.getDeclaredField("screenRecordingQuality"), true));

                    }
                }
            }

            Locale defaultLocale = context.getTranslationManager().getDefaultLocale();
            Locale effectiveLocale = context.getTranslationManager().getEffectiveLocale();
            // For the language code "pr", the default locale is used to render display names
            // instead.
            if (effectiveLocale.getLanguage().equals("pr")) {
                effectiveLocale = defaultLocale;
            }
            // Captured once here. The language rows rebuild on click, so the next stage captures
            // the new choice.
            final Locale selectedLocale = context.getTranslationManager().getSelectedLocale();
            addCategory(context.translate(1155));
            listBox.addItem(new SettingsInfoItem(context.translate(292)));
            // The default-language row counts as selected when no locale has been chosen. Picking
            // it clears the choice by passing null.
            listBox.addItem(new ChoiceSettingsItem(String.format(context.translate(176), defaultLocale.getDisplayName(effectiveLocale)), new Value<Boolean>() {
                @Override
                public Boolean get() {
                    return context.getTranslationManager().getSelectedLocale() == null;
                }

                @Override
                public void set(Boolean v) {
                    changeLanguage(null);
                }
            }, true));
            final List<Locale> locales = getAvailableLocales();
            for (final Locale locale : locales) {
                String name = locale.getDisplayName(effectiveLocale);

                // The "pr" entry gets a translated label instead of the name Locale would return.
                if (locale.getLanguage().equals("pr")) {
                    name = context.translate(1850);
                }

                listBox.addItem(new ChoiceSettingsItem(name, new Value<Boolean>() {
                    @Override
                    public Boolean get() {
                        return locale.equals(selectedLocale);
                    }

                    @Override
                    public void set(Boolean v) {
                        changeLanguage(locale);
                    }
                }, true));
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // On a fresh screen only the rows are hidden. The headers stay visible and were created
        // closed, so every category appears collapsed.
        if (openCats == null) {
            for (int i = 0; i < listBox.countItems(); i++) {
                ListItem item = listBox.getItem(i);
                if (item instanceof SettingsItem) {
                    item.setVisible(false);
                }
            }
        }
        else {
            // Starts at -1 and steps to 0 at the first header, which works because addCategory is
            // the first call in the try block. The spacer after each header is a plain ListItem,
            // so neither branch touches it.
            int currentCat = -1;
            for (int i = 0; i < listBox.countItems(); i++) {
                ListItem item = listBox.getItem(i);
                if (item instanceof SettingsItem) {
                    item.setVisible(openCats[currentCat]);
                }
                else if (item instanceof CategoryItem) {
                    currentCat++;
                    ((CategoryItem) item).open = openCats[currentCat];
                }
            }
        }

        // The reset button only opens the confirmation dialog. The reset itself happens in reset.
        page.addButton(Resources.ICON_RESET, context.translate(428), false, false, new Runnable() {
            @Override
            public void run() {
                showDialog(resetDialog);
            }
        });
        page.addButton(Resources.ICON_OK, context.translate(742), true, true, new Runnable() {
            @Override
            public void run() {
                getGameStack().pop();
            }
        }).setGolden(true);
    }

    /**
     * Logs the old and new locale, switches the translation manager together with the localization
     * patches, and stores the locale, or null for the default, in Settings.locale.
     */
    private void changeLanguage(Locale locale) {
        TheoTown.analytics.logEvent("Settings", "Change language", Settings.locale + " -> " + locale);
        context.getTranslationManager().setLanguage(locale, Resources.getEffectiveLocalizationPatches());
        Settings.locale = locale;
    }

    /**
     * Runs after the row has already flipped Settings.screenRecording. Turning it on is held back
     * by setting it to false again until the user confirms in the dialog. Turning it off just
     * rebuilds the stage.
     */
    private void changeGameplayUpload() {
        if (Settings.screenRecording) {
            Settings.screenRecording = false;
            Dialog dialog = new Dialog(Resources.ICON_CAMERA, context.translate(685), context.translate(2038), gui);
            // Opens the gameplay privacy page in the system browser.
            dialog.addButton(Resources.ICON_REGION, context.translate(327), new Runnable() {
                @Override
                public void run() {
                    OSUtil.openUrl("https://studio.example/privacy/gameplay");
                }
            }, false);
            // Declining rebuilds the stage with recording still off, so the row shows unchecked.
            dialog.addButton(Resources.ICON_CANCEL, context.translate(1729), new Runnable() {
                @Override
                public void run() {
                    rebuild();
                }
            }, true);
            // Accepting turns recording on and rebuilds the stage. It then copies the numeric
            // analytics id to the clipboard and shows a toast.
            dialog.addButton(Resources.ICON_OK, context.translate(1058), new Runnable() {
                @Override
                public void run() {
                    Settings.screenRecording = true;
                    rebuild();
                    OSUtil.pasteIntoClipboard(TheoTown.analytics.getNumId() + "");
                    TheoTown.runtimeFeatures.showToast(context.translate(1870));
                }
            }, false);
            dialog.setVisible(true);
        } else {
            rebuild();
        }
    }

    /**
     * The shader is released first so that, once the settings are reset, the default blitting
     * shader is created again. Pop and push re-enter this same instance, which rebuilds its rows
     * from the reset values using the scroll offset saved in leave. The language is applied again
     * last from the reset Settings.locale.
     */
    private void reset() {
        engine.releaseShader(Resources.SHADER_BLITTING_DEFAULT);
        Resources.SHADER_BLITTING_DEFAULT = null;
        Settings.reset();
        TheoTown.runtimeFeatures.applyOrientation(Settings.screenOrientation);
        getGameStack().pop();
        getGameStack().push(this);
        GUICache.invalidateAllCaches();
        changeLanguage(Settings.locale);
    }

    @Override
    public void onUpdate() {
        drawBackground();
    }

    @Override
    public void leave() {
        // The scroll offset is kept so that this instance can be entered again at the same
        // position, and the settings are written on every exit.
        shiftY = listBox.getShiftY();
        super.leave();
        Settings.save();
    }

    @Override
    public void drop() {
        super.drop();
    }

    @Override
    public String toString() {
        return "SettingsStage";
    }

    /**
     * Every category is a collapsed header followed by one zero-height spacer.
     * CategoryItem.onClick and the visibility pass in enter both depend on this header-then-spacer
     * layout.
     */
    private void addCategory(String name) {
        listBox.addItem(new CategoryItem(name, false));
        // invisible spacer item directly after each category header
        listBox.addItem(new ListItem("") {
            @Override
            protected void drawBackground(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
            }

            @Override
            public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
            }

            @Override
            public int getHeight(boolean selected) {
                return 0;
            }
        });
    }

    /**
     * A collapsible header. Clicking it shows or hides the rows up to the next header.
     */
    private class CategoryItem extends ListItem {
        private boolean open = false;

        public CategoryItem(String text, boolean open) {
            super(text);
            this.open = open;
        }

        /**
         * Read by buildOpenCats to carry the expanded state across rebuilds.
         */
        public boolean isOpen() {
            return this.open;
        }

        @Override
        public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
            drawBackground(false, 0, x, y, w, h, skin);
            Image font = skin.fontBig;
            Engine engine = skin.engine;
            // Open headers draw in marine blue with a "-" prefix. Closed ones draw in light gray
            // with "+".
            engine.setColor(open ? Colors.MARINE_BLUE : Colors.LIGHT_GRAY);
            engine.drawText(font, (open ? "-" : "+") + " " + text, x, y, w, h, 0.5f, 0.5f);
            engine.setColor(skin.colorDefault);
        }

        @Override
        public int getHeight(boolean selected) {
            return 30;
        }

        @Override
        public void onClick(int x, int y) {
            // Scans from the top. After this header is found, the spacer is skipped by the extra
            // i++. Each following SettingsItem is then set to the new state until the first other
            // item, normally the next header, ends the loop. Without the skip, the spacer itself
            // would stop the loop at once.
            open = !open;
            boolean active = false;
            for (int i = 0; i < listBox.countItems(); i++) {
                ListItem item = listBox.getItem(i);
                if (active) {
                    if (item instanceof SettingsItem) {
                        item.setVisible(open);
                    }
                    else {
                        break;
                    }
                }
                if (item == this) {
                    active = true;
                    // skip the spacer item that follows the header
                    i++;
                }
            }
        }
    }

    /**
     * A row whose options are laid out side by side at its right edge. The user picks one by
     * tapping it.
     */
    private class ValueSettingsItem<T> extends SettingsItem<T> {
        private String[] names;
        /**
         * Left edge of each option's tap area, relative to the row. It is filled only by draw, so
         * clicks rely on the row having been drawn.
         */
        private int[] startX;

        public ValueSettingsItem(String text, String[] names, T[] values, Field attribute, boolean needsRebuild) {
            super(text, values, attribute, needsRebuild);
            this.names = names;
            this.startX = new int[values.length];
        }

        @Override
        public void draw(boolean selectd, int idx, int x, int y, int w, int h, Skin skin) {
            super.draw(selectd, idx, x, y, w, h, skin);
            Image font = skin.fontDefault;
            int th = Math.round(font.getHeight(""));
            int textWidth = 0;
            int spacing = 8;
            int tx, ty;
            for (int i = 0; i < values.length; i++) {
                textWidth += font.getWidth(names[i]);
            }
            // Each option has one spacing before and after it, minus one spacing at the end.
            // Example: widths 20, 30 and 40 with spacing 8 give 90 + 8 × 5 = 130.
            textWidth += spacing * (2 * values.length - 1);
            // Right-aligns the block with a 5-pixel margin. With w = 300 and x = 0, tx starts at
            // 165.
            tx = x + w - textWidth - 5;
            ty = y + (h - th) / 2;
            for (int i = 0; i < values.length; i++) {
                // Each tap area starts at the leading spacing. With the example widths, the starts
                // are 165, 201 and 247.
                startX[i] = tx - x;
                tx += spacing;
                skin.engine.setColor(i == selectedValue ? Colors.MARINE_BLUE : Colors.LIGHT_GRAY);
                skin.engine.drawText(skin.fontDefault, names[i], tx, ty);
                tx += font.getWidth(names[i]) + spacing;
            }
            skin.engine.setColor(skin.colorDefault);
        }

        @Override
        public void onClick(int x, int y) {
            selectedValue = 0;
            // Picks the last option whose start is at or left of the tap. With starts 165, 201 and
            // 247, a tap at 220 selects index 1. A tap left of 165 keeps index 0. super.onClick
            // then writes the value.
            for (int i = 0; i < values.length && startX[i] <= x; i++) {
                selectedValue = i;
            }
            super.onClick(x, y);
        }
    }

    /**
     * A checkbox row with values false at index 0 and true at index 1.
     */
    private class BinarySettingsItem extends SettingsItem<Boolean> {
        public BinarySettingsItem(String text, Field attribute, boolean needsRebuild) {
            super(text, new Boolean[] { false, true }, attribute, needsRebuild);
        }

        @Override
        public void draw(boolean selected, int idx, int x, int y, int w, int h, Skin skin) {
            super.draw(selected, idx, x, y, w, h, skin);
            int frame = selectedValue > 0 ? Resources.FRAME_CHECKBOX_ON : Resources.FRAME_CHECKBOX_OFF;
            int tw = Math.round(Resources.IMAGE_WORLD.getWidth(frame));
            int th = Math.round(Resources.IMAGE_WORLD.getHeight(frame));
            skin.engine.drawImage(skin.img, x + w - tw - 5, y + (h - th) / 2, frame);
            skin.engine.setColor(skin.colorDefault);
        }

        @Override
        public void onClick(int x, int y) {
            // Flips between 0 and 1 before super.onClick writes the value.
            selectedValue = 1 - selectedValue;
            super.onClick(x, y);
        }
    }

    /**
     * A read-only line of black text. It has no values and no field, and its empty onClick means
     * the base class never touches the null field.
     */
    private class SettingsInfoItem extends SettingsItem {
        public SettingsInfoItem(String text) {
            super(text, new Object[0], null, false);
        }

        @Override
        public void draw(boolean selectd, int idx, int x, int y, int w, int h, Skin skin) {
            drawBackground(false, idx, x, y, w, h, skin);
            Engine engine = skin.engine;
            Image font = skin.fontSmall;
            int tw;
            int th = Math.round(font.getHeight(' '));
            int tx, ty;
            tw = 5 + Math.round(font.getWidth(' '));
            tx = 5 + x;
            ty = y + (h - th) / 2;
            engine.setColor(Colors.BLACK);
            engine.drawText(font, text, tx, ty);
            engine.setColor(skin.colorDefault);
        }

        @Override
        public void onClick(int x, int y) {
        }
    }

    private class ChoiceSettingsItem extends SettingsItem {
        /**
         * Reports whether this choice is the current one, and makes it current when set.
         */
        private Value<Boolean> isSelected;

        public ChoiceSettingsItem(String text, Value<Boolean> isSelected, boolean needsRebuild) {
            super(text, new Object[0], null, needsRebuild);
            this.isSelected = isSelected;
        }

        @Override
        public void draw(boolean selected, int idx, int x, int y, int w, int h, Skin skin) {
            drawBackground(false, idx, x, y, w, h, skin);
            Engine engine = skin.engine;
            // Selection comes from isSelected rather than from the list's own selected flag. Only
            // the chosen row draws a checkbox.
            selected = isSelected.get();
            int tw;
            int th = Math.round(skin.fontDefault.getHeight(' '));
            int tx, ty;
            tx = 5 + x;
            ty = y + (h - th) / 2;
            engine.setColor(selected ? Colors.MARINE_BLUE : Colors.LIGHT_GRAY);
            engine.drawText(skin.fontDefault, text, tx, ty);
            if (selected) {
                int frame = Resources.FRAME_CHECKBOX_ON;
                tw = Math.round(Resources.IMAGE_WORLD.getWidth(frame));
                th = Math.round(Resources.IMAGE_WORLD.getHeight(frame));
                engine.setColor(Colors.WHITE);
                engine.drawImage(skin.img, x + w - tw - 5, y + (h - th) / 2, frame);
            }
            engine.setColor(skin.colorDefault);
        }

        @Override
        public void onClick(int x, int y) {
            // Does not call super.onClick, so no field is written, nothing is logged and the
            // master is not notified. The Value's set does the work, and then the stage may
            // rebuild.
            isSelected.set(true);
            if (needsRebuild) {
                rebuild();
            }
        }
    }

    /**
     * Base for every row. It maps a static field onto an index into values. The constructor reads
     * the field's current value, and onClick writes values[selectedValue] back.
     */
    private abstract class SettingsItem<T> extends ListItem {
        protected int lastSelectedValue;
        protected int selectedValue = 0;
        protected T[] values;
        protected Field attribute;
        protected boolean needsRebuild;

        public SettingsItem(String text, T[] values, Field attribute, boolean needsRebuild) {
            super(text);

            try {
                // attribute.get(null) reads a static field and is compared with each value using
                // equals. The last match wins, and with no match index 0 stays selected. An empty
                // values array skips the loop, so a null attribute is never read.
                for (int i = 0; i < values.length; i++) {
                    if (attribute.get(null).equals(values[i])) {
                        selectedValue = i;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            lastSelectedValue = selectedValue;

            this.values = values;
            this.attribute = attribute;
            this.needsRebuild = needsRebuild;
        }

        @SuppressWarnings("all")
        @Override
        public void draw(boolean selected, int idx, int x, int y, int w, int h, Skin skin) {
            drawBackground(false, idx, x, y, w, h, skin);
            int th = Math.round(skin.fontDefault.getHeight());
            int tx, ty;
            tx = 5 + x;
            ty = y + (h - th) / 2;
            skin.engine.setColor(skin.colorFontDefault);
            skin.engine.drawText(skin.fontDefault, text, tx, ty);
            skin.engine.setColor(skin.colorDefault);
        }

        @Override
        public int getHeight(boolean selected) {
            return 30;
        }

        @SuppressWarnings("all")
        @Override
        public void onClick(int x, int y) {
            // Subclasses set selectedValue before calling this. The write, the analytics log and
            // the optional rebuild all use that new index.
            super.onClick(x, y);
            lastSelectedValue = selectedValue;
            // notify the master about the click on the list box
            ((Master) listBox.getAbsoluteParent()).informAboutClickOn(listBox);
            try {
                // A null instance is used because every field here is static.
                attribute.set(null, values[selectedValue]);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            TheoTown.analytics.logEvent("Settings", attribute.getName(), selectedValue + "");

            if (needsRebuild) {
                rebuild();
            }
        }
    }

    /**
     * Replaces this stage with a new one that keeps the scroll offset, the expanded categories and
     * the background city. GUI caches are then cleared so the new values are drawn.
     */
    protected void rebuild() {
        getGameStack().pop();
        BaseStage stage = new SettingsStage(context, listBox.getShiftY(), buildOpenCats());
        stage.setOwnBackgroundCity(ownBackgroundCity);
        getGameStack().push(stage);
        GUICache.invalidateAllCaches();
    }

    private boolean[] buildOpenCats() {
        // Flags are stored in header order. The 32 slots exceed the seven headers enter can
        // create, and enter reads the array in the same order.
        boolean[] openCats = new boolean[32];
        int currentCat = 0;
        for (int i = 0; i < listBox.countItems(); i++) {
            if (listBox.getItem(i) instanceof CategoryItem) {
                openCats[currentCat] = ((CategoryItem) listBox.getItem(i)).isOpen();
                currentCat++;
            }
        }
        return openCats;
    }
}
