/*
 * Builds the popup dialog for a tapped map tile by polling a fixed, ordered set of tile
 * information providers. Each provider is bound to the tile through setContext and asked
 * canHandle. The providers that accept together supply the title, sound, city-info shortcuts,
 * summed influence values, action buttons and the live icon and text of one Dialog. A mutually
 * exclusive provider drops the ones accepted before it. A provider may instead return an immediate
 * action, which is run in place of showing a dialog. Once the dialog is assembled, finish is
 * called on every accepted provider so it can add its own widgets.
 */
package info.zenromex.theotown.stages.tiledialog;

import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SoundPlayer;
import info.zenromex.theotown.resources.SoundType;
import info.zenromex.theotown.stages.cityinfo.CityInfo;
import info.zenromex.theotown.tools.ToolResolver;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.selectable.SelectableInfluence;

import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayList;
import java.util.List;

public class TileInfoDialogBuilder {
	protected City city;
	protected Translator translator;
	/**
	 * The order of this list matters: for title, sound and icon a later provider overrides an
	 * earlier one, and a mutually exclusive provider clears everything accepted before it.
	 */
	private List<TileInformationProvider> informationProviders;
	
	/**
	 * The same provider instances are reused for every build call, so their per-tile state is
	 * overwritten by setContext each time.
	 */
	public TileInfoDialogBuilder(City city) {
		informationProviders = new ArrayList<TileInformationProvider>();
		this.city = city;
		translator = city.getTranslator();
		informationProviders.add(new ToolActionProvider());
		informationProviders.add(new WasteBuildingInformation());
		informationProviders.add(new BodyDisposalBuildingInformation());
		informationProviders.add(new BuildingInformation());
		informationProviders.add(new EnergyInformation());
		informationProviders.add(new WaterInformation());
		informationProviders.add(new RailwayInformation());
		informationProviders.add(new RoadInformation());
		informationProviders.add(new BusStopInformation());
		informationProviders.add(new BridgeInformation());
		informationProviders.add(new WeatherMachineInformation());
		informationProviders.add(new MilitaryInformation());
		informationProviders.add(new AirportInformation());
		informationProviders.add(new PerformanceInformation());
		informationProviders.add(new ConstructionBuildingInformation());
	}

	/**
	 * Returns null when no provider accepts the tile or when an immediate action was run; x and y
	 * are passed to each provider as the tile coordinates.
	 */
	public Dialog build(int x, int y, Tile tile, Master gui, final Setter<CityInfo> cityInfoTrigger, final Setter<Stage> stageVisitor, final Stapel2DGameContext context) {
		List<TileInformationProvider> providers = new ArrayList<TileInformationProvider>();
		Runnable immediateAction = null;
		for (int i = 0; i < informationProviders.size(); i++) {
			final TileInformationProvider provider = informationProviders.get(i);
			provider.setContext(city, tile, x, y);
			if (provider.canHandle()) {
				providers.add(provider);
				// Example: if A and B accepted and then C is exclusive, the list holds only C, but
				// a D accepted after C is still appended.
				if (provider.isMutualExclusive()) {
					providers.clear();
					providers.add(provider);
				}
				// This is asked of each accepting provider in turn, and the last one's return
				// value is kept, including a null that replaces an earlier runnable.
				immediateAction = provider.finishImmediately(context, stageVisitor);
			}
		}
		
		// Running the action and returning here means no dialog is built and no provider's finish
		// is called.
		if (immediateAction != null) {
			immediateAction.run();
			return null;
		}
		if (!providers.isEmpty()) {
			int sound = -1;
			List<CityInfo> cityInfos = new ArrayList<CityInfo>();
			// Indexed in the order of InfluenceType.cachedValues(), which the selector below reads
			// back through ordinal(); the vectors of all providers are summed, e.g. 2 and 3 at one
			// index give 5.
			int[] influences = new int[InfluenceType.cachedValues().length];
			List<Action> actions = new ArrayList<Action>();
			String title = "";
			for (int i = 0; i < providers.size(); i++) {
				final TileInformationProvider provider = providers.get(i);

				// The base class returns an empty title, so an empty string means keep the
				// previous title.
				String newTitle = provider.getTitle();
				if (!newTitle.isEmpty())
					title = newTitle;

				// The last non-negative sound wins; -1, the base default, leaves the choice
				// unchanged.
				int newSound = provider.getSound();
				if (newSound >= 0)
					sound = newSound;
				
				CityInfo[] infos = provider.getCityInfos();
				if (infos != null)
					for (int j = 0; j < infos.length; j++) {
						CityInfo cityInfo = infos[j];
						// The same CityInfo offered by several providers yields only one button.
						if (!cityInfos.contains(cityInfo))
							cityInfos.add(cityInfo);
					}
				
				int[] inf = provider.getInfluenceVector();
				if (inf != null)
					for (int j = 0; j < influences.length; j++)
						influences[j] += inf[j];
				
				Action[] actionArr = provider.getActions();
				if (actionArr != null)
					for (int j = 0; j < actionArr.length; j++)
						actions.add(actionArr[j]);
			}
			
			// A one-element array lets the cancel callback read the stream, which is only set when
			// a sound is played.
			final SoundPlayer.SoundStream[] soundStream = new SoundPlayer.SoundStream[1];
			if (sound >= 0)
				soundStream[0] = SoundPlayer.getInstance().play(sound, SoundType.UI);
			
			// The text starts empty; the invisible panel below fills in the text and icon on each
			// update.
			final Dialog dialog = new Dialog(Resources.ICON_OK, title, "", 300, 182, gui);
			
			// Draws nothing; its onUpdate re-polls the providers so the icon and text follow state
			// that changes while the dialog is open.
			new Panel(0, 0, 0, 0, dialog.getContentPane()) { // invisible panel that keeps icon and text up to date

				@Override
				public void draw(int x, int y) {
					
				}

				@Override
				protected void onUpdate() {
					StringBuilder text = new StringBuilder();
					int icon = 0;
					// The last non-zero icon wins, and each non-empty text is followed by a
					// newline.
					for (int i = 0; i < providers.size(); i++) {
						TileInformationProvider provider = providers.get(i);
						int newIcon = provider.getIcon();
						if (newIcon != 0)
							icon = newIcon;
						String newText = provider.getText();
						if (newText != null && !newText.isEmpty()) {
							text.append(newText).append('\n');
						}
					}
					dialog.setIcon(icon);
					dialog.setText(text.toString());
				}

			};
			
			// Closing the dialog through the hidden cancel button stops the sound started above,
			// if one was played.
			dialog.addHiddenCancelButton(new Runnable() {
				
				@Override
				public void run() {
					if (soundStream[0] != null)
						soundStream[0].stop();
				}
			});
			// Action buttons show only the icon with an empty label; a click runs the action and
			// then hides the dialog.
			for (int i = 0; i < actions.size(); i++) {
				final Action action = actions.get(i);
				int aIcon = action.getIcon();
				action.getText();
				dialog.addButton(aIcon, "",new Runnable() {

					@Override
					public void run() {
						action.onClick();
						dialog.setVisible(false);
					}
				}, false);
			}
			// City-info buttons hand the chosen CityInfo to the trigger and leave the dialog open.
			for (int i = 0; i < cityInfos.size(); i++) {
				final CityInfo cityInfo = cityInfos.get(i);
				dialog.addButton(cityInfo.getIcon(), translator.translate(cityInfo.getTitleId(city)), new Runnable() {

					@Override
					public void run() {
						cityInfoTrigger.set(cityInfo);
					}
				}, false);
			}
			
			// Only non-hidden influence types with a positive sum count here.
			IntList visibleInfluences = new IntList();
			for (int i = 0; i < influences.length; i++) {
				InfluenceType influenceType = InfluenceType.cachedValues()[i];
				if (!influenceType.isHidden() && influences[i] > 0) {
					visibleInfluences.add(i);
				}
			}
			// With exactly one visible influence, its resolved tool is applied at once and a
			// non-clickable labelled icon is added that draws only its children.
			if (visibleInfluences.size() == 1) {
				final InfluenceType influenceType = InfluenceType.cachedValues()[visibleInfluences.get(0)];
				city.applyComponent(new ToolResolver(city).resolve(influenceType));
				new IconButton(influenceType.getIconId(), translator.translate(influenceType.getNameId()), 0, 0, 0, dialog.getControlLine().getFirstPart().getHeight(), dialog.getControlLine().getFirstPart()) {
					@Override
					protected void onClick() {

					}
					@Override
					public void draw(int x, int y) {
						drawChildren(x, y);
					}
				};
			} else if (visibleInfluences.size() > 1) {
				new IconButton(Resources.ICON_INFO,
						translator.translate(30), 0, 0, 0, dialog
								.getControlLine().getFirstPart().getHeight(),
						dialog.getControlLine().getFirstPart()) {
					@Override
					protected void onClick() {
						super.onClick();
						dialog.clearButtons();
						dialog.getContentPane().removeAllChildren();
						List<Selectable> selectables = new ArrayList<Selectable>();
						for (final InfluenceType type : InfluenceType.cachedValues()) {
							final int value = influences[type.ordinal()];
							if (value != 0 && !type.isHidden()) {
								Selectable selectable = new SelectableInfluence(city, type) {
									@Override
									public void build(Panel panel) {
										// Building a selected entry applies that influence's tool,
										// then hides and reshows the dialog.
										super.build(panel);
										city.applyComponent(new ToolResolver(
												city).resolve(type));
										dialog.setVisible(false);
										dialog.setVisible(true);
									}
									
									@Override
									public String getTitle() {
										return super.getTitle() + " (" + value + ")";
									}
								};
								selectables.add(selectable);
								// Choosing an entry hides the dialog.
								selectable.setOnSelect(new Runnable() {
									
									@Override
									public void run() {
										dialog.setVisible(false);
									}
								});
							}
						}
						dialog.abuseFor(new Selector(translator.translate(30), dialog.getContentPane(), selectables));
						dialog.addHiddenCancelButton();
					}
				};
			}
			
			// Runs after all shared content exists, so providers can reshape the content pane and
			// the control line.
			for (int i = 0; i < providers.size(); i++) {
				final TileInformationProvider provider = providers.get(i);
				provider.finish(dialog, context, stageVisitor);
			}
			
			return dialog;
		}
		return null;
	}
	
}
