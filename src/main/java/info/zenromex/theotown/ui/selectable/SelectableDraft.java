/*
 * Base class for build-menu entries backed by a Draft. Subclasses supply the draft and its price
 * through getDraft and getPrice, and this class turns that draft into selection UI. build first
 * lets DefaultSelectable lay out the panel. It then adds info labels through buildLabels, an
 * optional debug id label, and requirement labels and unlock buttons through buildLocked. Last
 * comes a diamond purchase button when the diamond price is charged up front. Several labels
 * recompute their colour or text on each draw or update, so they follow budget, diamonds and
 * requirement state without a rebuild.
 */
package info.zenromex.theotown.ui.selectable;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.FeatureDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.ViewportDraft;
import info.zenromex.theotown.draft.requirement.DraftRequirement;
import info.zenromex.theotown.draft.requirement.FeatureRequirement;
import info.zenromex.theotown.draft.requirement.RankRequirement;
import info.zenromex.theotown.draft.requirement.SingleRequirement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.FeaturesStage;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.TextFrame;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.StaticGetter;

import java.util.List;

public abstract class SelectableDraft extends DefaultSelectable {

	/**
	 * Static and shared by every entry; read when a purchase dialog or the features stage is
	 * opened.
	 */
	public static Stapel2DGameContext context;
	public static Setter<Stage> stageSetter;

	protected City city;

	public SelectableDraft(City city) {
		this.city = city;
	}

	public abstract long getPrice();
	/**
	 * Each of these defaults to zero, and buildLabels and build leave out the matching label or
	 * button, so subclasses override only the ones that apply.
	 */
	public long getMonthlyPrice() { return 0; }
	public int getDiamondPrice() { return 0; }
	/**
	 * Only matters with a positive diamond price. When true, build adds a diamond purchase button
	 * in place of the build button. When false, the price is shown as a label and the build button
	 * turns golden.
	 */
	public boolean chargeDiamondsImmediately() { return true; }
	public int getWater() { return 0; }
	public int getPower() { return 0; }
	public int getUpgrades() { return 0; }
	/**
	 * Get how many buildings of this draft may be built.
	 * Return -1 if there is no limit
	 */
	public int getMaxCount() { return -1; }
	/**
	 * Compared with getMaxCount each time the limit label is drawn.
	 */
	public int getActualCount() { return 0; }

	@Override
	public String getId() {
		return getDraft().id;
	}

	public abstract Draft getDraft();

	@Override
	public boolean hasRequirement() {
		return getDraft().hasRequirement();
	}

	@Override
	public boolean isUnlocked() {
		return getDraft().isUnlocked();
	}

	@Override
	public String getTitle() {
		return new DraftLocalizer(city).getTitle(getDraft());
	}
	
	@Override
	public String getText() {
		return new DraftLocalizer(city).getText(getDraft());
	}

	@Override
	public boolean isActive() {
		Draft draft = getDraft();
		// A draft is shown only if it exists and either is not marked dev, runs in a debug build,
		// or the game mode has infinite money.
		if (draft != null && (TheoTown.DEBUG || !draft.dev || city.getGameMode().hasInfinityMoney())) {
			if (draft.hasRequirement()) {
				// Only the first single requirement is checked. If it is a feature requirement,
				// the entry shows only when that feature is buyable or already fulfilled; a
				// missing feature hides it.
				SingleRequirement singleRequirement = draft.getRequirement().getSingleRequirements().get(0);
				if (singleRequirement instanceof FeatureRequirement) {
					FeatureDraft featureDraft = ((FeatureRequirement) singleRequirement).getFeature();
					return featureDraft != null && (featureDraft.buyable || singleRequirement.isFulfilled(city));
				}
			}

			return true;
		} else
			return false;
	}

	@Override
	public boolean isSelectable() {
		// A positive diamond price keeps the entry selectable even when the base rule refuses, so
		// the purchase button can be reached.
		return super.isSelectable() || getDiamondPrice() > 0;
	}

	@Override
	public boolean isMarkable() {
		return true;
	}

	@Override
	public String getSelectText() {
		return city.getTranslator().translate(906);
	}

	@Override
	public int getSelectIcon() {
		return Resources.ICON_BUILD;
	}

	@Override
	public String getSelectId() {
		// Appending the draft id gives each draft its own select id under the shared prefix.
		return super.getSelectId() + getDraft().id;
	}

	protected void buildLabels() {
		Translator translator = city.getTranslator();

		getDraft();

		// Negative means no limit; a limit of exactly 1 uses a different translation than larger
		// limits.
		final int maxCount = getMaxCount();
		if (maxCount >= 0) {
			int locId = maxCount == 1 ? 1268 : 1036;
			String txt = StringFormatter.format(translator.translate(locId), maxCount);
			TextFrame frame = new TextFrame(txt, 0, 0, getLabelList().getClientWidth(), 0, getLabelList()) {
				// Recomputed on every draw: green while fewer than maxCount exist, red once the
				// count reaches it. For example, a limit of 3 with 3 built is red.
				@Override
				public Color getColor() {
					int actualCount = getActualCount();
					return maxCount > actualCount ? Colors.DARK_GREEN : Colors.DARK_RED;
				}
			};
			// The frame is created with zero height, so it is resized to its wrapped text height
			// and the list is laid out again.
			frame.setSize(getLabelList().getClientWidth(), frame.calculateTextHeight());
			getLabelList().layout();
		}

		if (getUpgrades() > 0)
			new Label(StringFormatter.format(city.getTranslator().translate(709), getUpgrades()), 0, 0, 0, getLabelHeight(), getLabelList());
		if (getPower() > 0)
			new Label(StringFormatter.format(city.getTranslator().translate(722), getPower()), 0, 0, 0, getLabelHeight(), getLabelList());
		if (getWater() > 0)
			new Label(StringFormatter.format(city.getTranslator().translate(1382), getWater()), 0, 0, 0, getLabelHeight(), getLabelList());
		// No price label at all under infinite money.
		if (getPrice() > 0 && !city.getGameMode().hasInfinityMoney())
			new Label("", 0, 0, 0, getLabelHeight(), getLabelList()) {
				long price = getPrice();
				// Starting one below the price makes the first onUpdate see a change and set the
				// text, because the label is created empty.
				long lastPrice = price - 1;
				// City component 0 is cast to DefaultBudget so affordability can be tested on each
				// draw.
				DefaultBudget budget = (DefaultBudget) city.getComponent(0);

				@Override
				protected void onUpdate() {
					super.onUpdate();

					// Price is re-read on every update, and the text is only rebuilt when it
					// differs from the last one shown.
					price = getPrice();
					if (lastPrice != price) {
						lastPrice = price;
						setText(StringFormatter.format(translator.translate(1721), Localizer.localizeMoney(price)));
					}
				}

				@Override
				public void draw(int x, int y) {
					// Green when the budget can spend the current price, red otherwise.
					if (budget.canSpend(price)) {
						color.setTo(0, 100, 0, 255);
					} else {
						color.setTo(100, 0, 0, 255);
					}

					super.draw(x, y);
				}
			};
		// Deferred diamond charge: instead of a purchase button, the build button is made golden
		// and the cost appears as a label followed by a diamond icon.
		if (getDiamondPrice() > 0 && !chargeDiamondsImmediately()) {
			cmdBuild.setGolden(true);
			new Label("" + getDiamondPrice(), 0, 0, 0, getLabelHeight(), getLabelList()) {
				@Override
				public void draw(int x, int y) {
					// Green when the player's diamond total is at least the price, checked on each
					// draw.
					color = GameHandler.getInstance().getDiamonds() >= getDiamondPrice() ? Colors.DARK_GREEN : Colors.DARK_RED;
					super.draw(x, y);

					Engine engine = skin.engine;

					engine.setColor(Colors.WHITE);
					int frame = Resources.ICON_DIAMOND_SMALL;
					// The icon starts right after the text, at the text width measured in the
					// skin's small font plus 2 pixels.
					int pw = Math.round(skin.fontSmall.getWidth(text)) + 2;
					engine.drawImage(Resources.IMAGE_WORLD, x + this.x + pw, y + this.y, 0, height, 0, 0.5f, frame);
					engine.setColor(Colors.WHITE);
				}
			};
		}

		if (!city.getGameMode().hasInfinityMoney()) {
			long monthlyPrice = getMonthlyPrice();
			// A positive monthly price uses one text and a negative one uses another with its
			// magnitude. For example, -500 is printed as 500; zero adds no label.
			if (monthlyPrice > 0) {
				new Label(StringFormatter.format(city.getTranslator().translate(224),
						Localizer.localizeMoney(monthlyPrice)), 0, 0, 0, getLabelHeight(), getLabelList());
			} else if (monthlyPrice < 0) {
				new Label(StringFormatter.format(city.getTranslator().translate(222),
						Localizer.localizeMoney(-monthlyPrice)), 0, 0, 0, getLabelHeight(), getLabelList());
			}
		}
	}

	@Override
	public void build(final Panel panel) {
		super.build(panel);

		Translator translator = city.getTranslator();
		Draft draft = getDraft();

		// Order in the label list is fixed here: info labels, then the debug id label, then
		// requirement labels.
		buildLabels();

		// && binds tighter than ||, so TheoTown.DEBUG alone is enough. Otherwise debug mode,
		// experimental features, an unlocked draft and a non-hidden id are all needed.
		if (Settings.debugMode && Settings.experimentalFeatures && isUnlocked() && !draft.hideId || TheoTown.DEBUG) {
			// -1 means the draft is neither building nor road, so the count is left off. For
			// example, ordinal 12, id road01 and 40 roads print "#12:road01 (40)".
			int count = -1;
			if (draft instanceof BuildingDraft) count = city.getBuildings().getBuildingsOfDraft((BuildingDraft) draft).size();
			else if (draft instanceof RoadDraft) count = city.getRoads().getRoadsOfDraft((RoadDraft) draft).size();
			Label lbl = new Label("#" + draft.ordinal + ":" + draft.id + (count >= 0 ? " (" + count + ")" : ""), 0, 0, 0, 6, getLabelList());
			lbl.setColor(Colors.LIGHT_GRAY);
			lbl.setFont(Resources.skin.fontSmall);
		}

		buildLocked(draft, panel, translator);

		// Only an up-front diamond charge gets the purchase button; the deferred case is handled
		// in buildLabels.
		if (getDiamondPrice() > 0 && chargeDiamondsImmediately()) {
			buildBuyWithDiamondsButton(panel, translator);
		}
	}

	/**
	 * Whatever a subclass returns is handed to each single requirement through setContext before
	 * it is localized or checked.
	 */
	protected Object getReqContext() { return null; }

	/**
	 * Lists unmet requirements as live-coloured labels, stopping after the first important one.
	 * For a draft that is still locked, it then offers a rank unlock button and a feature purchase
	 * button.
	 */
	protected void buildLocked(Draft draft, Panel panel, Translator translator) {
		if (draft.hasRequirement()) {
			DraftRequirement requirement = draft.getRequirement();
			List<SingleRequirement> singles = requirement.getSingleRequirements();
			RankRequirement rankRequirement = null;

			Object reqContext = getReqContext();

			for (int i = 0; i < singles.size(); i++) {
				final SingleRequirement singleRequirement = singles.get(i);
				// Set before the fulfilled check below, so the check runs against this entry's
				// context.
				singleRequirement.setContext(reqContext);

				// Sandbox means the game mode has no requirements; requirements that report
				// auto-fulfilment there are skipped.
				boolean sandbox = !city.getGameMode().hasRequirements();
				// Skipped requirements produce no label and take no part in the important stop or
				// the rank button.
				if (
						(singleRequirement instanceof FeatureRequirement &&
						singleRequirement.isFulfilled(city)) ||
						(singleRequirement.autoFulfilledInSandboxMode() && sandbox)
				) {
					// Ignore this requirement
				} else {
					// A leading feature requirement gets no label when a diamond price exists. It
					// still takes part in the break and rank checks below.
					if (!(singleRequirement instanceof FeatureRequirement && i == 0 && getDiamondPrice() > 0)) {
						new Label(singleRequirement.localize(translator, city), 0, 0, 0, getLabelHeight(), getLabelList()) {
							@Override
							public Color getColor() {
								// The context is reapplied on every colour query so the live check
								// always uses this entry's context.
								singleRequirement.setContext(reqContext);
								return singleRequirement.isFulfilled(city) ? Colors.DARK_GREEN : Colors.DARK_RED;
							}
						};
					}

					// An important unmet requirement ends the list: later ones get no label and
					// cannot become the rank requirement.
					if (singleRequirement.isImportant()) break;
					// Keeps the last unfulfilled rank requirement seen before any break, for the
					// rank button.
					if (singleRequirement instanceof RankRequirement && !singleRequirement.isFulfilled(city))
						rankRequirement = (RankRequirement) singleRequirement;
				}
			}

			if (!draft.isUnlocked()) {
				// get rank button
				if (rankRequirement != null && !Settings.hideRankFeature && !TheoTown.PREMIUM) {
					// Final copy so the anonymous button can capture it.
					final RankRequirement r = rankRequirement;
					String rankText = translator.translate(2009);
					new IconButton(Resources.ICON_DIAMOND, rankText, 0, 0, 0, cmdBuild.getHeight(), line.getThirdPart()) {
						@Override
						protected void onClick() {
							if (isVisible()) {
								// The unlock-rank feature for the required rank supplies the
								// diamond price and id for the dialog. On success, city component
								// 11, cast to DefaultRequirement, receives that rank.
								FeatureDraft featureDraft = Features.getInstance().getUnlockRankFeature(city, r.getRank());
								new BuyOrVideoDialog(Resources.ICON_RANK, translator.translate(2009),
										translator.translate(1454), (Master) panel.getAbsoluteParent(),
										featureDraft.priceDiamonds, new Runnable() {
									@Override
									public void run() {
										((DefaultRequirement) city.getComponent(11)).setNewRank(r.getRank());
									}
								}, stageSetter, context, featureDraft.id, "Get_Rank").setVisible(true);
							}
						}

						@Override
						public void draw(int x, int y) {
							super.draw(x, y);
						}

						@Override
						public boolean isVisible() {
							// Visible only while the rank is unmet and Features allows unlocking
							// it; onClick checks this as well, so a hidden button does nothing.
							return !r.isFulfilled(city) && Features.getInstance().canUnlockRank(city, r.getRank());
						}
					}.setId("cmdGetRank");
				}

				// get draft button
				SingleRequirement req = draft.getRequirement().getSingleRequirements().get(0);
				// allow to purchase features directly from their building possiblity list
				if (req instanceof FeatureRequirement) {
					// Only the first single requirement decides whether a feature purchase button
					// is offered.
					FeatureDraft featureDraft = ((FeatureRequirement) req).getFeature();
					buildBuyFeatureButton(featureDraft, panel, translator, true);
				}
			}
		}
	}

	protected void buildBuyWithDiamondsButton(final Panel panel, final Translator translator) {
		// get the feature directly
		line.getThirdPart().removeAllChildren();
		final int price = getDiamondPrice();
		cmdBuild = new GoldButton(Resources.ICON_DIAMOND, Localizer.localizeDiamonds(price), 0, 0, 0, line.getThirdPart().getClientHeight(), line.getThirdPart()) {
			@Override
			protected void onClick() {
				if (isVisible()) {
					super.onClick();

					Draft draft = getDraft();
					DraftLocalizer localizer = new DraftLocalizer(city);
					String title = localizer.getTitle(draft);
					String text = localizer.getText(draft);

					// After a successful purchase the entry is selected and the panel is emptied
					// and rebuilt, so every label and button is recomputed.
					new BuyOrVideoDialog(Resources.ICON_FEATURES, title, text, (Master) panel.getAbsoluteParent(), price, new Runnable() {
						@Override
						public void run() {
							select();

							// Update layout
							panel.removeAllChildren();
							build(panel);
						}
					}, null, SelectableDraft.context, draft.id, null).setVisible(true);
				}
			}
		};
		cmdBuild.setId("cmdGetDraft ");
	}

	protected void buildBuyFeatureButton(final FeatureDraft featureDraft, final Panel panel, final Translator translator, boolean info) {
		// Does nothing unless the feature is still locked and buyable.
		if (!featureDraft.isUnlocked() && featureDraft.buyable) {
			// Without a diamond price the third part is cleared, removing the build button; with
			// one, the diamond button stays.
			if (getDiamondPrice() == 0)
				line.getThirdPart().removeAllChildren();
			if (info && !featureDraft.hidden) {
				addButton(Resources.ICON_FEATURES, "", new Runnable() {
					@Override
					public void run() {
						// Opens the features stage on this feature, then rebuilds the panel so the
						// entry is laid out again.
						stageSetter.set(new FeaturesStage(context, featureDraft, stageSetter));

						// Update layout
						panel.removeAllChildren();
						build(panel);
					}
				}, new StaticGetter<>(true)).setId("cmdGetFeature");
			}
		}
	}

	@Override
	protected int getPreviewFrame() {
		Draft draft = getDraft();
		// First explicit preview frame if set, else the first viewport frame if there is one, else
		// the DefaultSelectable default.
		if (draft.previewFrames != null)
			return draft.previewFrames[0];
		else if (draft instanceof ViewportDraft) {
			ViewportDraft viewportDraft = (ViewportDraft) draft;
			if (viewportDraft.frames != null && viewportDraft.frames.length > 0)
				return viewportDraft.frames[0];
		}
		return super.getPreviewFrame();
	}

}
