/*
 * Builds the city-creation page where the user sets the name, author and game mode, all written
 * straight into one shared CityGenerator. During prepare the extended seed and size stage is
 * pushed on top of this one; its forward button copies its settings back into the same generator.
 * On forward, the name is validated and free mode may first go through the FreeModeManager dialog.
 * Then createCity swaps this stage for a WaitingStage that generates and prepares the city on a
 * worker thread and finally pushes a GameStage. Generator settings are saved whenever the stage is
 * left.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.creation.CityCreator;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.resources.FreeModeManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconRadioButton;
import info.zenromex.theotown.ui.MapPreview;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.ScrollableTextFrame;
import info.zenromex.theotown.ui.TextField;
import info.zenromex.theotown.util.CityGenerator;
import info.zenromex.theotown.util.LineLayoutFiller;

import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.SimpleValue;
import io.fenvatix.stapel2d.util.Value;

import java.io.File;

public class CreateCityStage extends BaseStage {
	/**
	 * Shared settings object: the text fields and mode buttons write into it, CreateCityStageExt
	 * receives it by reference and copies its edits back into it, and leave persists it.
	 */
	private CityGenerator generator;
	
	
	private TextField tfName;
	private TextField tfAuthor;
	private Dialog hugeDialog;
	
	private MapPreview mapPreview;
	private ScrollableTextFrame gameModeDescription;
	
	public CreateCityStage(Stapel2DGameContext context) {
		super(context);
		generator = new CityGenerator(context);
	}

	@Override
	public void prepare() {
		super.prepare();
		// Pushing the extended stage during prepare places the seed and size page above this one
		// on the stack.
		getGameStack().push(new CreateCityStageExt(generator, context));
	}
	
	@Override
	public void enter() {
		super.enter();
		Page page = new Page(context, context.translate(320), Resources.ICON_CITY, gui);
        // A click outside the page pops this stage.
        page.setOnBackgroundClick(new Runnable() {
            @Override
            public void run() {
                getGameStack().pop();
            }
        });

		Gadget panel = page.getContentPanel();
		
		/* Layout for panel:
		 * (Map prev)(Label-CityName-Button)
		 *           (Label-Author)
		 * (Gamemode    -Gamemode button)
		 *             (Gamemode button)
		 * (Game Mode Description text) */

		int gap = 1;
		int x = 0;
		int y = 0;
		
		// Weigh remaining space
		int lineCount = 4;
		// Splits the client height, minus the gaps between four lines, evenly and caps each line
		// at 30; e.g. height 100 gives (100 - 3) / 4 = 24, while height 200 gives 49 and is capped
		// to 30.
		int rest = panel.getClientHeight() - (lineCount - 1) * gap;
		int lineHeight = rest / lineCount;
		lineHeight = Math.min(lineHeight, 30);
		
		// Map preview
		mapPreview = new MapPreview(panel.getClientWidth() - 60, y, 60, 60, panel);
		
		// Name
		LineLayoutFiller filler = new LineLayoutFiller(lineHeight, gap, panel);
		filler.setTargetSize(0, 80);
		filler.setTargetSize(1, 0);
		filler.setTargetSize(2, 30);
		filler.setLineWidth(panel.getClientWidth() - 60 - 2);
		filler.addLabel(context.translate(1524));
		// Every text change is pushed into the generator at once, so no separate commit of the
		// name is needed before creation.
		tfName = new TextField(x, y, 0, 0, panel, context.getKey()) {
            @Override
            public void onTextChange() {
                generator.setName(getText());
            }
        };
		// The field starts from the generator's current name, so returning to this page keeps
		// earlier input.
		tfName.setText(generator.getName());
		tfName.setActive();
		filler.addGadget(tfName);
		// The random button asks the generator for a new name and mirrors it into the field.
		filler.addButton(Resources.ICON_RANDOM, "", new Runnable() {
            @Override
            public void run() {
                generator.setRandomName();
                tfName.setText(generator.getName());
            }
        });
		filler.finalizeLine();
		
		// Author
		filler.addLabel(context.translate(430));
		tfAuthor = new TextField(x, y, 0, 0, panel, context.getKey()) {
            @Override
            public void onTextChange() {
                generator.setAuthor(getText());
            }
        };
		tfAuthor.setText(generator.getAuthor());
		filler.addGadget(tfAuthor);
		filler.finalizeLine();
		
		// Game Modes
		filler.setLineWidth(panel.getClientWidth());
		filler.setTargetSize(1, 0);
		filler.setTargetSize(2, 0);
		filler.setTargetSize(3, 0);
		filler.setTargetSize(4, 0);
		filler.setTargetSize(5, 0);
		filler.addLabel(context.translate(1347));
		filler.addGadget(new GameModeButton(GameMode.EASY, panel));
		filler.addGadget(new GameModeButton(GameMode.MIDDLE, panel));
		filler.addGadget(new GameModeButton(GameMode.HARD, panel));
		filler.finalizeLine();
		
		// Sandbox and free mode buttons appear only when FreeModeManager reports them as
		// available.
		if (FreeModeManager.getInstance().isAvailable()) {
			filler.addLabel("");
			filler.addGadget(new GameModeButton(GameMode.SANDBOX, panel));
			filler.addGadget(new GameModeButton(GameMode.FREE, panel));
		}
		filler.finalizeLine();
		// The description line takes all vertical space the filler has left.
		filler.setLineHeight(filler.getVerticalSpace()); // Fill remaining space
		gameModeDescription = new ScrollableTextFrame("", 0, 0, 0, 0, panel);
		gameModeDescription.setShowBorder(false);
		
		filler.addLabel("");
		filler.addGadget(gameModeDescription);
		filler.finalizeLine();
		// Fills the description for the preselected mode, since the mode buttons update it only
		// when clicked.
		updateGameModeDescription();
		
		prepareInvalidNameDialog();
		
		GoldButton cmdForward = page.addButton(Resources.ICON_OK, context.translate(464), false, true, new Runnable() {
            @Override
            public void run() {
                // An invalid name makes the forward button do nothing here.
                if (CityKeeper.isCityNameValid(generator.getName())) {
                    // Free mode without premium goes through the FreeModeManager dialog first, and
                    // city creation runs only from its callback.
                    if (generator.getGameMode() == GameMode.FREE && !TheoTown.PREMIUM) {
                        FreeModeManager.getInstance().showDialog(generator.getSize().getWidth(), context, gui, getGameStack(), new Runnable() {
                            @Override
                            public void run() {
                                createCity(new Setter<Boolean>() {
                                    @Override
                                    public void set(Boolean value) {
                                        // If creation reports failure, the free mode grant is
                                        // rolled back.
                                        if (!value) FreeModeManager.getInstance().rollback();
                                    }
                                });
                            }
                        }, null);
                    } else {
                        createCity(null);
                    }
                }
            }
        });
		cmdForward.setGolden(true);
		cmdForward.addSensitiveKey(66);
		
		page.addButton(Resources.ICON_BACKWARD, context.translate(742), true, false, new Runnable() {
            @Override
            public void run() {
                getGameStack().push(new CreateCityStageExt(generator, context));
            }
        });
        page.setOnBackgroundClick(new Runnable() {
            @Override
            public void run() {
                getGameStack().pop();
            }
        });
		
		prepareHugeDialog();
		generateMinimap();
	}

	/**
	 * Picks a file for the city name, then replaces this stage with a WaitingStage. Its thread
	 * generates the city and prepares it. Its completion runnable hands the city to the keeper and
	 * starts the game, then reports success to the optional handler.
	 */
	private void createCity(Setter<Boolean> successHandler) {
		File file = MapDirectory.getDefault(context).findFileForNewCity(generator.getName());
        final CityKeeper keeper = new CityKeeper(file, context);
        Gdx.app.debug("CityCreation", "Use file " + keeper.getFile().getAbsolutePath() + " for city " + generator.getName());
		
		// progress is read by the WaitingStage. The one-slot array carries the city from the
		// worker thread to the completion runnable, because anonymous classes can only capture
		// final references.
		final Value<Float> progress = new SimpleValue<Float>(0f);
		final City[] cityHolder = new City[1];
		// The stack is captured before this stage is popped, so the completion runnable can still
		// push onto it.
		final GameStack stack = getGameStack();
		stack.pop();
		stack.push(new WaitingStage(context, Resources.ICON_CITY, context.translate(855), new Thread() {
			@Override
			public void run() {
				City city = generator.generate(new Setter<Float>() {
					@Override
					public void set(Float value) {
						// Generation fills the first half of the bar: 0..1 maps to 0..0.5.
						progress.set(value * 0.5f);
					}
				});
				prepareCity(city, new Setter<Float>() {
					@Override
					public void set(Float value) {
						// Preparation fills the second half; e.g. a preparation value of 0.4 shows
						// as 0.4 * 0.5 + 0.5 = 0.7.
						progress.set(value * 0.5f + 0.5f);
					}
				});
				cityHolder[0] = city;
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Reads the city the worker stored as its last step.
				City city = cityHolder[0];
				keeper.setCity(city);
				TheoTown.analytics.logNewCity(city);
				TheoTown.gamesService.unlockAchievement(context.translate(956), true);
				stack.push(new GameStage(context, keeper));
				if (successHandler != null) successHandler.set(true);
			}
		}, progress));
	}

	private void updateGameModeDescription() {
		String text = context.translate(generator.getGameMode().getDescriptionId());
		gameModeDescription.setText(text);
	}

	@Override
	public void onBack() {
		// Back without an open dialog reopens the extended settings stage instead of leaving; with
		// a dialog open the base handling applies.
		if (!isDialogOpen()) {
			getGameStack().push(new CreateCityStageExt(generator, context));
        } else {
            super.onBack();
        }
    }
	
	private void prepareInvalidNameDialog() {
		Dialog invalidNameDialog = new Dialog(Resources.FRAME_PEOPLE + 8, context.translate(1899), context.translate(2045), gui);
		invalidNameDialog.addCancelButton(Resources.ICON_OK, context.translate(1265));
		invalidNameDialog.setVisible(false);
	}

	private void prepareHugeDialog() {
		hugeDialog = new Dialog(Resources.FRAME_PEOPLE, context.translate(760), context.translate(290), gui);
        hugeDialog.addButton(Resources.ICON_OK, context.translate(247), new Runnable() {
            @Override
            public void run() {
                // Confirming the dialog switches to the BIGBIG size and re-renders the preview.
                generator.setSize(MapSize.BIGBIG);
                generateMinimap();
            }
        }, false);
        hugeDialog.addButton(Resources.ICON_CANCEL, context.translate(631), null, true);
		hugeDialog.setVisible(false);
	}
	
	private void generateMinimap() {
		// The preview renders from a copy, so edits made while it renders do not change the
		// settings it uses.
		final CityGenerator generatorCopy = new CityGenerator(generator);
		mapPreview.issueMinimapRendering(new Getter<City>() {
			@Override
			public City get() {
				return generatorCopy.generate(mapPreview.getProgress());
			}
		}, generatorCopy.getSize());
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
	    // Text fields are hidden while a dialog is open.
	    tfName.setVisible(!isDialogOpen());
	    tfAuthor.setVisible(!isDialogOpen());
	}
	
	/**
	 * Radio button for one game mode; its pressed state is read from the generator rather than
	 * stored in the button.
	 */
	private class GameModeButton extends IconRadioButton {
		private GameMode mode;

		GameModeButton(GameMode mode, Gadget parent) {
			super(mode.getIcon(), context.translate(mode.getLocalizationId()), parent);
			this.mode = mode;
		}
		
		@Override
		public void onClick() {
			// The parent is reset before the click is handled, then the mode is stored and the
			// description refreshed.
			getParent().reset();
			super.onClick();
			generator.setGameMode(mode);
			updateGameModeDescription();
		}

		@Override
		public boolean isPressed() {
			return mode == generator.getGameMode();
		}
	}
	
	@Override
	public void leave() {
		// Generator settings and global settings are written on every leave.
		generator.saveSettings();
		Settings.save();
		super.leave();
	}
	
	@Override
	public void drop() {
		// Stops any preview rendering still running when the stage is dropped.
		if (mapPreview != null) mapPreview.stopRendering();
		super.drop();
	}

	@Override
	public String toString() {
		return "CreateCityStage";
	}

	private void prepareCity(City city, Setter<Float> progress) {
		CityCreator creator = new CityCreator(context);
		// Whether decorations are placed during preparation follows the generator's decos flag.
		creator.prepareCity(city, progress, generator.isDecos());
	}
	
}
