/*
 * Shows the rank-up screen for a city, either after a promotion or for one given rank. The
 * promotion constructor applies the change at once. It reads the new rank from component 11 and
 * sets it. It then walks every rank above the old one, up to and including the new one, summing
 * money awards and granting diamonds, and finally pays, advances the requirement and logs the
 * upgrade. The display-only constructor changes nothing. enter builds a Page with an optional
 * header, award labels and a selector of drafts the listed ranks unlock.
 */
package info.zenromex.theotown.stages;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.components.DefaultBudget;
import info.zenromex.theotown.components.DefaultRequirement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.draft.UpgradeDraft;
import info.zenromex.theotown.draft.ZoneDraft;
import info.zenromex.theotown.draft.requirement.FeatureRequirement;
import info.zenromex.theotown.draft.requirement.RankRequirement;
import info.zenromex.theotown.draft.requirement.SingleRequirement;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.stages.cityinfo.RankCityInfo;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.SuccessOverlay;
import info.zenromex.theotown.ui.TaskCompletionDialogShower;
import info.zenromex.theotown.ui.selectable.SelectableBuildingDraft;
import info.zenromex.theotown.ui.selectable.SelectableRoadDraft;
import info.zenromex.theotown.ui.selectable.SelectableUpgrade;
import info.zenromex.theotown.ui.selectable.SelectableZone;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Localizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.Panel;

import java.util.ArrayList;
import java.util.List;

public class RankStage extends BaseStage {
	private City city;
	private RankDraft oldRank;
	private int award;
	private int awardDiamonds;
	private List<RankDraft> ranks = new ArrayList<RankDraft>();
	private boolean showHeader;
	
	public RankStage(Stapel2DGameContext context, City city) {
		super(context);
		this.city = city;
		
		// Component 11, cast to DefaultRequirement, supplies the rank the city has just reached.
		DefaultRequirement requirement = (DefaultRequirement) city.getComponent(11);
		oldRank = city.getRank();
		RankDraft rank = requirement.getNewRank();
		// The rank is set before any awards, so city.getRank() in enter returns the new rank.
		city.setRank(rank);
		award = 0;
		awardDiamonds = 0;
		
		GameHandler handler = GameHandler.getInstance();
		
		// Walks downward: with old ordinal 2 and new ordinal 5, ranks 5, 4 and 3 are added in that
		// order, and award is the sum of their three awards.
		for (int i = rank.ordinal; i > oldRank.ordinal; i--) {
			RankDraft r = Drafts.RANKS.get(i);
			this.award += r.award;
			ranks.add(r);
			
			// The event name joins the city id and the rank ordinal, so diamonds are checked per
			// city and rank. They are skipped when the handler reports the event redeemed, and
			// skipped for every rank in the premium build.
			String eventName = "rank:" + city.getId() + ":" + r.ordinal;
			if (!handler.isEventRedeemed(eventName) && !TheoTown.PREMIUM) {
				handler.earnDiamonds(r.awardDiamonds, eventName);
				awardDiamonds += r.awardDiamonds;
			}
		}
		
		// The overlay is only shown when at least one diamond was granted.
		if (awardDiamonds > 0)
			SuccessOverlay.getInstance().addEvent(0, awardDiamonds);
		
		showHeader = true;
		((DefaultBudget) city.getComponent(0)).earn(award);
		requirement.nextDay();
		requirement.flushUnlocked();
		
		TheoTown.analytics.logRankUpgrade(rank);
		// Sound and achievement need a rank with an achievement id and a mode without infinite
		// money.
		if (rank.achievementId != null && !city.getGameMode().hasInfinityMoney()) {
			SoundPlayer.getInstance().play(Resources.SOUND_NEWRANK, SoundType.GAME);
			TheoTown.gamesService.unlockAchievement(rank.achievementId, false);
		}
	}
	
	@Override
	protected void bind(GameStack stack) {
		super.bind(stack);
		// In infinite-money mode the stage removes itself as soon as it is bound, so it is never
		// shown, though the constructor's rank change and payments already happened.
		if (city.getGameMode().hasInfinityMoney())
			stack.pop();
	}
	
	/**
	 * Display-only variant: no rank change, payment or diamond grant takes place, and with
	 * showHeader false the page title is the rank's own title.
	 */
	public RankStage(Stapel2DGameContext context, City city, RankDraft rankDraft) {
		super(context);
		this.city = city;
		
		ranks.add(rankDraft);
		award = rankDraft.award;
		awardDiamonds = rankDraft.awardDiamonds;
		showHeader = false;
	}
	
	@Override
	public void prepare() {
		super.prepare();
	}

	@Override
	public void enter() {
		super.enter();
		Translator translator = city.getTranslator();
		final CityInfo rankInfo = new RankCityInfo();
		
		// Rank icon and message
		int y = 0;
		// With the header, the title is generic translated text; otherwise it is the title of the
		// single shown rank.
		Page page = new Page(context, showHeader ? translator.translate(1934) : new DraftLocalizer(city).getTitle(ranks.get(0)), Resources.ICON_RANK, gui);
		page.setOnBackgroundClick(new Runnable() {
			public void run() {
				getGameStack().pop();
			}
		});
		
		if (showHeader) {
			RankDraft rank = city.getRank();
			// The header adds the city name line and a highlighted rank label, then moves y 35
			// pixels down past both.
			new Label(String.format(translator.translate(1875), city.getName()), 0, 0, 0, 15, page.getContentPanel());
			
			Label lblRank = new Label(new DraftLocalizer(city).getTitle(rank), 0, 15, page.getContentPanel().getClientWidth(), 20, page.getContentPanel()) {
				@Override
				public void draw(int x, int y) {
					skin.engine.setColor(Colors.MARINE_BLUE);
					// Fills the label's padded client area in marine blue behind the text, then
					// restores the default colour before drawing the text.
					skin.engine.drawImage(Resources.IMAGE_WORLD, x + this.x + paddingLeft, y + this.y + paddingTop, getClientWidth(), getClientHeight(), Resources.FRAME_RECT);
					skin.engine.setColor(skin.colorDefault);
					super.draw(x, y);
				}
			};
			lblRank.setColor(Colors.WHITE);
			lblRank.setAlignment(0.5f, 0.5f);
			lblRank.setFont(gui.getSkin().fontBig);
			
			y += 35;
			
			TaskCompletionDialogShower.showDialog(795, 1929, context, gui, TaskManager.getInstance().TASK_REACH_RANK);
		}
		
		// Modes without game logic, or with infinite money, show no awards or unlocks, only the
		// buttons.
		if (!city.getGameMode().hasGameLogic() || city.getGameMode().hasInfinityMoney())
			;
		else {
			if (award > 0)
				new Label(String.format(translator.translate(156), Localizer.localizeMoney(award)), 0, y, page.getContentPanel().getClientWidth(), 15, page.getContentPanel()).setAlignment(0.5f, 0.5f);
			
			if (awardDiamonds > 0) {
				Label lbl = new Label("+" + awardDiamonds, 0, y, page.getContentPanel().getClientWidth(), 15, page.getContentPanel()) {
					@Override
					public void draw(int x, int y) {
						super.draw(x, y);
						Engine engine = skin.engine;
						engine.setColor(Colors.WHITE);
						// The icon is drawn with the label's alignment in a box one icon width
						// narrower than the label, so it ends one icon width short of the right
						// edge.
						int pw = Math.round(width - Resources.IMAGE_WORLD.getWidth(Resources.ICON_DIAMOND_SMALL));
						engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, pw, height, alignmentX, alignmentY, Resources.ICON_DIAMOND_SMALL); 
					}
				};
				lbl.setAlignment(1f, 0.5f);
			}
			
			// For each listed rank, every visible draft with a requirement is scanned in order.
			// Its requirements are also checked in order. An unfulfilled FeatureRequirement met
			// before the matching rank requirement stops the scan, so that draft is left out. A
			// matching RankRequirement adds the draft and ends its scan only when the draft is a
			// building, road, zone or upgrade; other draft types keep being scanned and are never
			// added.
			List<Selectable> selectables = new ArrayList<Selectable>();
			for (RankDraft r : ranks) {
				for (Draft draft : Drafts.ALL.values()) {
					if (draft.hasRequirement() && !draft.hidden) {
						List<SingleRequirement> requirements = draft.getRequirement().getSingleRequirements();
						for (int i = 0; i < requirements.size(); i++) {
							SingleRequirement requirement = requirements.get(i);
							
							if (requirement instanceof FeatureRequirement && !requirement.isFulfilled(city))
								break;
							
							if (requirement instanceof RankRequirement) {
								RankRequirement rankRequirement = (RankRequirement) requirement;
								if (rankRequirement.getRank() == r) {
									Selectable selectable = null;
									if (draft instanceof BuildingDraft)
										selectable = new SelectableBuildingDraft(city, (BuildingDraft) draft);
									else if (draft instanceof RoadDraft)
										selectable = new SelectableRoadDraft(city, (RoadDraft) draft);
									else if (draft instanceof ZoneDraft)
										selectable = new SelectableZone(city, (ZoneDraft) draft);
									else if (draft instanceof UpgradeDraft)
										selectable = new SelectableUpgrade(city, (UpgradeDraft) draft, null);
									
									if (selectable != null) {
										selectable.setOnSelect(new Runnable() {
											@Override
											public void run() {
												// Pops stages until a GameStage is on top or the
												// stack is empty, so choosing an unlocked item
												// returns to the city view.
												while (!getGameStack().isEmpty() && !(getGameStack().peek() instanceof GameStage))
													getGameStack().pop();
											}
										});
										
										selectables.add(selectable);
										break;
									}
								}
							}
						}
					}
				}
			}
			
			if (!selectables.isEmpty()) {
				new Label(translator.translate(488), 0, y, 0, 15, page.getContentPanel());
				y += 15;
				
				// The selector panel takes the content height left below the heading.
				Panel selectorPanel = new Panel(0, y, page.getContentPanel().getClientWidth(), page.getContentPanel().getClientHeight() - y, page.getContentPanel());
				new Selector(null, selectorPanel, selectables, true);
			}
		}
		
		// The golden OK button only pops this stage.
		page.addButton(Resources.ICON_OK, city.getTranslator().translate(777), false, true, new Runnable() {
			public void run() {
				getGameStack().pop();
			}
		}).setGolden(true);
		
		if (showHeader)
			page.addButton(rankInfo.getIcon(), city.getTranslator().translate(rankInfo.getTitleId(city)), true, false, new Runnable() {
				public void run() {
					getGameStack().pop();
					
					CityInfoStage cityInfoStage = new CityInfoStage(city, context);
					cityInfoStage.selectCityInfo(rankInfo);
					cityInfoStage.setOwnBackgroundCity(ownBackgroundCity);
					getGameStack().push(cityInfoStage);
				}
			});
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
	}
	
	@Override
	public String toString() {
		return "RankStage";
	}
}
