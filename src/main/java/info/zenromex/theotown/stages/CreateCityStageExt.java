/*
 * Edits the seed, map size and the tree, decoration and terrain toggles on a private copy of a
 * caller's CityGenerator. The forward button copies the edits back into the caller's generator and
 * pops this stage, while a background click pops twice without copying. Every change triggers
 * generateMinimap, which re-renders the preview only when the settings differ from the last
 * rendered ones.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.GoldButton;
import info.zenromex.theotown.ui.IconRadioButton;
import info.zenromex.theotown.ui.MapPreview;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.TextField;
import info.zenromex.theotown.util.CityGenerator;
import info.zenromex.theotown.util.LineLayoutFiller;

import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Getter;

public class CreateCityStageExt extends BaseStage {
	/**
	 * Generator owned by the calling stage; it is written only by the forward button.
	 */
	private CityGenerator origin;
	/**
	 * Working copy that all controls edit, so leaving without forward leaves origin unchanged.
	 */
	private CityGenerator generator;
	
	private MapPreview mapPreview;
	private TextField tfSeed;
	
	/**
	 * Copy of the settings last sent to the preview, used to skip re-rendering identical settings.
	 */
	private CityGenerator lastGenerated;
	
	public CreateCityStageExt(CityGenerator cityGenerator, Stapel2DGameContext context) {
		super(context);
		origin = cityGenerator;
		generator = new CityGenerator(context);
		generator.setTo(origin);
	}
	
	@Override
	public void enter() {
		super.enter();
		Page page = new Page(context, context.translate(320), Resources.ICON_CITY, gui);
		Panel panel = page.getContentPanel();
		
		// Every line here is 30 high with a gap of 1.
		LineLayoutFiller filler = new LineLayoutFiller(30, 1, panel);
		
		filler.setTargetSize(0, 80); // First widget will be the label
		
		// Cleared on each enter, so the first render request goes to the newly created preview.
		lastGenerated = null;
		mapPreview = new MapPreview(panel.getClientWidth() - 130, 0, 130, 130, panel);
		
		// The upper lines stop short of the 130 wide preview plus a 2 pixel gap.
		filler.setLineWidth(panel.getClientWidth() - mapPreview.getWidth() - 2);
		filler.setTargetSize(2, 30);
		filler.addLabel(context.translate(1534));
		tfSeed = new TextField(0, 0, 0, 0, panel, context.getKey()) {
            @Override
            public void onTextChange() {
                // Each keystroke updates the seed and requests a new preview.
                generator.setSeed(getText());
                generateMinimap();
            }
        };
		tfSeed.setText(generator.getSeed());
		tfSeed.setActive();
		filler.addGadget(tfSeed);
		filler.addButton(Resources.ICON_RANDOM, "", new Runnable() {
            @Override
            public void run() {
                generator.setRandomSeed();
                tfSeed.setText(generator.getSeed());
                generateMinimap();
            }
        });
		filler.finalizeLine();
		
		// The random button's fixed width is cleared so size buttons are laid out without it.
		filler.setTargetSize(2, 0);
		filler.addLabel(context.translate(1962));
		filler.addGadget(new MapSizeButton(MapSize.SMALL, panel));
		filler.addGadget(new MapSizeButton(MapSize.MIDDLE, panel));
		filler.finalizeLine();
		filler.addLabel("");
		filler.addGadget(new MapSizeButton(MapSize.BIG, panel));
		filler.addGadget(new MapSizeButton(MapSize.BIGBIG, panel));
		filler.finalizeLine();
		
		// The two largest sizes are offered only on desktop or with experimental features enabled.
		if (Settings.experimentalFeatures || Gdx.app.getType() == Application.ApplicationType.Desktop) {
			filler.addLabel("");
			filler.addGadget(new MapSizeButton(MapSize.BIGBIGEXTRA, panel));
			filler.addGadget(new MapSizeButton(MapSize.BIGBIGBIG, panel));
			filler.finalizeLine();
		}
		
		// If the size lines end above the preview's bottom, the next line starts below the
		// preview; e.g. preview at y 0 with height 130 and filler at y 93 moves the start to y
		// 130.
		if (filler.getY() < mapPreview.getY() + mapPreview.getHeight()) {
			filler.setStart(filler.getX(), mapPreview.getY() + mapPreview.getHeight());
		}
		
		filler.setLineWidth(panel.getClientWidth());
		filler.setTargetSize(0, 0);
		// Each toggle flips its generator flag and re-renders; pressed state is read back from the
		// generator.
		filler.addGadget(new IconRadioButton(Resources.ICON_TREE, context.translate(1647), panel) {
			@Override
			public void onClick() {
				super.onClick();
				generator.setTrees(!generator.isTrees());
				generateMinimap();
			}
			
			@Override
			public boolean isPressed() {
				return generator.isTrees();
			}
		});
		filler.addGadget(new IconRadioButton(Resources.ICON_DECORATION, context.translate(839), panel) {
            @Override
            public void onClick() {
                super.onClick();
                generator.setDecos(!generator.isDecos());
                generateMinimap();
            }

            @Override
            public boolean isPressed() {
                return generator.isDecos();
            }
        });
		filler.addGadget(new IconRadioButton(Resources.ICON_HILLS, context.translate(1357), panel) {
            @Override
            public void onClick() {
                super.onClick();
                generator.setTerrain(!generator.isTerrain());
                generateMinimap();
            }

            @Override
            public boolean isPressed() {
                return generator.isTerrain();
            }
        });
		filler.finalizeLine();
        // Two pops remove this stage and the stage beneath it without copying settings back.
        page.setOnBackgroundClick(new Runnable() {
            @Override
            public void run() {
                getGameStack().pop();
                getGameStack().pop();
            }
        });
		GoldButton cmdForward = page.addButton(Resources.ICON_FORWARD, context.translate(33), false, true, new Runnable() {
            @Override
            public void run() {
                // Copies the working settings into the caller's generator before returning to it.
                origin.setTo(generator);
                getGameStack().pop();
            }
        });
		cmdForward.setGolden(true);
		cmdForward.addSensitiveKey(66);
		
		generateMinimap();
	}
	
	private void generateMinimap() {
		final CityGenerator generatorCopy = new CityGenerator(generator);
		// A render is issued only when the copied settings differ from the last rendered copy.
		if (!generatorCopy.equals(lastGenerated)) {
			lastGenerated = generatorCopy;
			mapPreview.issueMinimapRendering(new Getter<City>() {
				@Override
				public City get() {
					return generatorCopy.generate(mapPreview.getProgress());
				}
			}, generatorCopy.getSize());
		}
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
	}
	
	private class MapSizeButton extends IconRadioButton {
		private MapSize size;

		public MapSizeButton(MapSize size, Gadget parent) {
			super(size.getIcon(), context.translate(size.getLocalizationId()), parent);
			this.size = size;
		}
		
		@Override
		public void onClick() {
			// Stores the size and re-renders; isPressed reads the size back from the generator.
			super.onClick();
			generator.setSize(size);
			generateMinimap();
		}

		@Override
		public boolean isPressed() {
			return generator.getSize() == size;
		}
	}

	@Override
	public void drop() {
		if (mapPreview != null) mapPreview.stopRendering();
		super.drop();
	}
	
	@Override
	public void onBack() {
		// After the base handling, the stage pops itself only when no dialog is open.
		super.onBack();
		if (!isDialogOpen()) getGameStack().pop();
	}
	
	@Override
	public String toString() {
		return "CreateCityStageExt";
	}

}
