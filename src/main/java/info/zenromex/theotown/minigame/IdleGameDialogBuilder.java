/*
 * Builds the main dialog of an idle mini-game: a header label with the current balance and total
 * income per second, and a list with one row per unlocked stage plus at most one row for getting
 * the next stage. update() clears and refills the list from the game, and is called again after
 * direct stage purchases, lock resumes and unlocks, so the rows match the game state. Stage rows
 * offer each game property's action and an upgrade action that opens the
 * IdleGameStageDialogBuilder dialog. The unlock row either sells the next stage directly or, when
 * the game has a stage lock, offers resuming the timer with coins, skipping it with diamonds, or
 * shortening it with a video ad. The list's scroll offset is kept per game id in a static map, so
 * reopening the dialog returns to the same position.
 */
package info.zenromex.theotown.minigame;

import com.badlogic.gdx.utils.IntIntMap;

import info.zenromex.theotown.GameHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.crossplatform.VideoAdStage;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Constants;
import info.zenromex.theotown.resources.Features;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.ui.BuyOrVideoDialog;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.DiamondShopDialog;
import info.zenromex.theotown.ui.listitem.ActionListItem;
import info.zenromex.theotown.util.Localizer;
import info.zenromex.theotown.util.TimeUnlockable;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.StaticGetter;
import io.fenvatix.stapel2d.util.json.JSONObject;

public class IdleGameDialogBuilder {

	private City city;
	private Stapel2DGameContext context;
	private GameStack gameStack;
	private IdleGame game;
	private Currency currency;
	
	private Dialog dialog;
	private ListBox listBox;
	
	/**
	 * Scroll offset per game id, shared by every builder instance so a new dialog for the same
	 * game can restore it; ids never stored read back as 0.
	 */
	private static IntIntMap gameShifts = new IntIntMap();
	
	public IdleGameDialogBuilder(City city, Stapel2DGameContext context, GameStack gameStack, IdleGame game) {
		this.city = city;
		this.context = context;
		this.gameStack = gameStack;
		this.game = game;
		this.currency = game.getCurrency();
	}
	
	public Dialog build(Master gui) {
		// Fixed width 300, height 320 unless the GUI is shorter, e.g. a 280-high GUI gives a
		// 280-high dialog.
		dialog = new Dialog(game.getIcon(), game.getName(), "", 300, Math.min(gui.getHeight(), 320), gui);
		dialog.setDrawBackground(true);
		dialog.setVisible(true);
		dialog.addHiddenCancelButton();
		
		// The text is built inside draw, so balance and income per second are re-read from the
		// currency and game on every frame instead of being set once.
		Label lblWallet = new Label("", 0, 0, 0, 0, dialog.getControlLine()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				int px = x + this.x;
				int py = y + this.y;
				int pw = getClientWidth();
				int ph = getClientHeight();
				Image font = skin.fontDefault;
				
				engine.setColor(Colors.DARK_GREEN);
				engine.drawText(font, 
						Localizer.localizeBigNumber(currency.getEstate(), false) + currency.getUnit() + "   "
						+ Localizer.localizeBigNumber(game.getOverallIncome(), true) + currency.getUnit() + "/s",
						px, py, pw, ph,
						0f, 0.5f);
				engine.setColor(Colors.WHITE);
			}
		};
		lblWallet.fillParent();
		
		listBox = new ListBox(0, 0, 0, 0, dialog.getContentPane());
		listBox.fillParent();
		
		// Saving the offset on close is what lets build() restore it the next time this game's
		// dialog opens.
		dialog.setOnClose(new Runnable() {
			@Override
			public void run() {
				gameShifts.put(game.getId(), (int)listBox.getShiftY());
			}
		});
		
		// The list is filled before the saved offset is applied, so the offset applies to the
		// rebuilt rows.
		update();
		int gameShift = gameShifts.get(game.getId(), 0);
		listBox.setShiftY(gameShift);
		return dialog;
	}
	
	private void update() {
		dialog.setTitle(game.getName());
		listBox.removeAllItems();
		// Stages 0 to countStages()-1 each get a row; the unlock row, if any, uses index
		// countStages(), which is the next stage.
		for(int i = 0; i < game.countStages(); i++) {
			buildItem(i);
		}
		if(game.countStages() < game.maxStageCount()) {
			buildUnlockItem(game.countStages());
		}
	}
	
	private void buildItem(final int stage) {
		ActionListItem item = new ActionListItem(listBox);
		// Title and subtitle are getters, so they follow level changes made in the stage dialog
		// without rebuilding this row.
		item.setTitle(new Getter<String>() {
			@Override
			public String get() {
				return game.getStageTitle(stage);
			}
		});
		item.setSubTitle(new Getter<String>() {
			@Override
			public String get() {
				return game.getStageSubTitle(stage);
			}
		});
		item.setSubTitleColor(new StaticGetter<Color>(Colors.DARK_GREEN));
		item.setIcon(new ActionListItem.Icon() {
			
			@Override
			public int getWidth() {
				return 64;
			}
			
			@Override
			public int getHeight() {
				return 32;
			}
			
			@Override
			public int draw(Engine engine, int x, int y, int w, int h) {
				game.drawStageIcon(engine, x, y, w, h, stage);
				// Returns w to report that the whole given width was used by the stage icon.
				return w;
			}
		});
		// Handed to each property's click handler so it can hide this dialog and show it again.
		final Setter<Boolean> visibilityOverlay = new Setter<Boolean>() {
			@Override
			public void set(Boolean value) {
				dialog.setVisible(value);
			}
		};
		// One action per game property; its last condition is true while the property is needed
		// for this stage but not yet ready.
		for(int i = 0; i < game.countProperties(); i++) {
			final IdleGame.Property property = game.getProperty(i);
			
			item.addAction(property.getIcon(), property.getName(), new Runnable() {
				@Override
				public void run() {
					property.onClick(stage, visibilityOverlay);
				}
			}, null, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return property.isNeeded(stage) && !property.isReady(stage);
				}
			});
		}		
		// Upgrade action: its first condition requires all properties of the stage to be
		// fulfilled, its last one checks the balance against the price of the next level only.
		item.addAction(Resources.ICON_UPGRADE, game.getUpgradeTitle(stage), new Runnable() {
			@Override
			public void run() {
				IdleGameStageDialogBuilder dialogBuilder = new IdleGameStageDialogBuilder(city, context, game, stage, currency);
				
				// The stage dialog is built on the root Master so it opens on top of this dialog.
				dialogBuilder.build((Master)listBox.getAbsoluteParent()).setVisible(true);
			}
		}, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return game.propertiesFulfilled(stage);
			}
		}, null, new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return currency.canSpend(game.priceOfUpgrade(stage, game.getLevel(stage)));
			}
		});
		listBox.addItem(item);
	}
	
	private void buildUnlockItem(final int stage) {
		JSONObject idleConfig = Resources.getSpecificConfig("idle game");
		final double price = game.priceOfStage(stage);
		// Minutes removed from the lock per watched ad, 30 when the config has no value.
		int minutesSkip = idleConfig.optInt("ad skip min", 30);

		final TimeUnlockable lock = game.getStageLock();
		// Remaining time in whole minutes, rounded down and never negative, e.g. 90,500 ms gives
		// 1.
		final int approxTimeMin = lock != null ? (int)Math.max(lock.getRemainingTimeMS() / 1000 / 60, 0) : 0;
		// Integer division, e.g. 125 minutes with a ratio of 10 costs 12 diamonds; the price is
		// fixed when the row is built.
		final int diamondPrice = lock != null ? approxTimeMin / idleConfig.optInt("min to diamond ratio") : 0;
		// Shared by the enable, colour and highlight conditions of the coin actions.
		final Getter<Boolean> canSpend = new Getter<Boolean>() {
			@Override
			public Boolean get() {
				return currency.canSpend(price);
			}
		};
		
		// Without a lock the next stage is bought directly; with one, the row shows the timer and
		// the ways to get past it.
		if(lock == null) {
			ActionListItem item = new ActionListItem(listBox);
			item.setTitle(game.getUnlockTitle(stage));
			item.setSubTitle(game.getUnlockSubTitle(stage));
			item.addAction(Resources.ICON_UNLOCK, Localizer.localizeBigNumber(price, false) + currency.getUnit(), new Runnable() {
				@Override
				public void run() {
					// Spend first, then add the stage, then rebuild so the new stage row and the
					// following unlock row appear.
					currency.spend(price);
					game.addStage();
					update();
				}
			}, canSpend, null, canSpend);
			listBox.addItem(item);
		}
		else {
			ActionListItem item = new ActionListItem(listBox);
			item.setIcon(Resources.ICON_LOCKED);
			// The title text is built once, but its colour getter turns green or red as the
			// balance crosses the price.
			item.setTitle(new StaticGetter<String>(context.translate(1917) + ": " + Localizer.localizeBigNumber(price, false) + " " + currency.getUnit()));
			item.setTitleColor(new Getter<Color>() {
				@Override
				public Color get() {
					if(canSpend.get()) {
						return Colors.DARK_GREEN;
					}
					else {
						return Colors.DARK_RED;
					}
				}
			});
			item.setSubTitle(new Getter<String>() {
				@Override
				public String get() {
					// Re-read on each draw, so the remaining time counts down without rebuilding
					// the row.
					return context.translate(1186) + ": " + TimeSpan.localize(lock.getRemainingTimeMS());
				}
			});
			
			// Paying coins resumes a paused lock; this action's condition uses isPaused(), while
			// the diamond and ad actions use its negation, so the two sets swap when the timer
			// starts.
			item.addAction(Resources.ICON_CLOCK, Localizer.localizeBigNumber(price, false) + currency.getUnit(), new Runnable() {
				@Override
				public void run() {
					currency.spend(price);
					lock.resume();
					update();
				}
			}, canSpend, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return lock.isPaused();
				}
			}, canSpend);
			item.addAction(Resources.ICON_DIAMOND, "" + diamondPrice, new Runnable() {
				@Override
				public void run() {
					GameHandler handler = GameHandler.getInstance();
					
					// With enough diamonds a confirmation dialog handles the purchase; otherwise
					// the diamond shop opens instead.
					if(handler.getDiamonds() >= diamondPrice) {
						new BuyOrVideoDialog(Resources.ICON_UNLOCK, game.getUnlockImmediatelyTitle(),
								game.getUnlockImmediatelyText(), (Master)listBox.getAbsoluteParent(), diamondPrice,
								new Runnable() {
									@Override
									public void run() {
										// Spend, unlock, then rebuild so the row is replaced by
										// the new stage.
										handler.spendDiamonds(diamondPrice);
										lock.unlockImmediately();
										update();
										
										if(handler.getDiamonds() < 100000 && Constants.VERDÄCHTIG == 0 && !Features.getInstance().isProbablyTestUser()) {
										}
									}
						}, null, context, "unlock idle lane ", null).setVisible(true);
					}
					else {
						// Lets the shop open further screens by pushing them onto this game stack.
						Setter<Stage> stageVisitor = new Setter<Stage>() {
							@Override
							public void set(Stage value) {
								gameStack.push(value);
							}
						};
						TheoTown.analytics.logEvent("Shop", "Open", "IdleGame");
						new DiamondShopDialog((Master)listBox.getAbsoluteParent(), context, stageVisitor).setVisible(true);
					}
				}
			}, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					return !lock.isPaused();
				}
			}, true);
			
			// A new ad stage is created each time the row is built; only result 0 shortens the
			// lock, e.g. 30 minutes removes 1,800,000 ms, which the subtitle getter then shows.
			final VideoAdStage adStage = TheoTown.videoAdStageFactory.create(context, "Idle_Game_Skip_Time", new VideoAdStage.AdResultHandler() {
				@Override
				public void handle(int result) {
					if(result == 0) {
						lock.reduceWaitingTime(minutesSkip * 60 * 1000);
					}
				}
			});
			
			// The label is the skip length as a negative time span.
			item.addAction(Resources.ICON_PLAY_AD_VIDEO, TimeSpan.localize(-minutesSkip * 60 * 1000), new Runnable() {
				@Override
				public void run() {
					gameStack.push(adStage);
				}
			}, null, new Getter<Boolean>() {
				@Override
				public Boolean get() {
					// Offered only while the timer runs and an ad has finished loading.
					return !lock.isPaused() && adStage.isLoaded();
				}
			}, true);
		
			// The visibility getter doubles as a poll: once the lock reports unlocked it adds the
			// stage and rebuilds the list, which replaces this row; the row itself always stays
			// visible.
			item.setVisibility(new Getter<Boolean>() {
				@Override
				public Boolean get() {
					if(lock.isUnlocked()) {
						game.addStage();
						update();
					}
					return true;
				}
			});
			
			listBox.addItem(item);
		}
	}
	
}
