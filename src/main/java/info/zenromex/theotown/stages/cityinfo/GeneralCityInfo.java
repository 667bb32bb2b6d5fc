/*
 * Fills the general city info list with rows for the city's name and author (each opens a rename
 * dialog), an optional seed that can be copied, the game mode, XP outside sandbox, and population
 * counts. build lets the superclass create the list box first, then appends rows, so they appear
 * in call order. The game mode row is clickable only when converting to sandbox is allowed, and a
 * click goes through showConvertToSandboxDialog. The static buildCityInfos produces similar text
 * lines from a LightCityInfo without needing a City.
 */
package info.zenromex.theotown.stages.cityinfo;

import info.zenromex.theotown.components.management.DefaultManagement;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.GameMode;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.map.components.People;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.maploader.LightCityInfo;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TimeSpan;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.util.OSUtil;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.GUICache;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.StaticGetter;

import java.util.List;

public class GeneralCityInfo extends ListBasedCityInfo {

	private Dialog sandboxDialog;
	
	@Override
	public int getIcon() {
		return Resources.ICON_CITY;
	}

	@Override
	public int getTitleId(City city) {
		return 563;
	}

	@Override
	public void build(final City city, final Gadget parent, final Stapel2DGameContext context, final GameStack gameStack) {
		// Must run first, because it creates the list box that every add call below writes into.
		super.build(city, parent, context, gameStack);

		DefaultManagement management = (DefaultManagement) city.getComponent(3);
		Demand demand = (Demand) city.getComponent(10);
		People people = (People) city.getComponent(9);
		management.getBuildingSurvey();

		addClickableItem(new Getter<String>() {
			@Override
			public String get() {
				// The getter is evaluated on each draw, so a new name shows without rebuilding the
				// list.
				return String.format(context.translate(1286), city.getName());
			}
		}, null, Colors.BLACK, Resources.ICON_EDIT, new Runnable() {
			
			@Override
			public void run() {
				RenameDialogBuilder renameDialog = new RenameDialogBuilder((Master) parent.getAbsoluteParent(), context, context.getKey());
				
				renameDialog.setFilter(new Predicate<String>() {
					
					@Override
					public boolean apply(String value) {
						return CityKeeper.isCityNameValid(value);
					}

				});
				
				renameDialog.setOnOk(new RenameDialogBuilder.Consumer<String>() {
					
					@Override
					public void accept(String value) {
						city.setName(value);
						
						// Clears every GUI cache after the rename so cached content is redrawn
						// with the new name.
						GUICache.invalidateAllCaches();
					}
					
				});
				
				renameDialog.build(Resources.ICON_CITY, context.translate(922), context.translate(1863), city.getName()).setVisible(true);
			}
		});

		addClickableItem(new Getter<String>() {
			@Override
			public String get() {
				return String.format(context.translate(1266), city.getAuthor());
			}
		}, null, Colors.BLACK, Resources.ICON_EDIT, new Runnable() {
			
			@Override
			public void run() {
				RenameDialogBuilder renameDialog = new RenameDialogBuilder((Master) parent.getAbsoluteParent(), context, context.getKey());
				
				renameDialog.setFilter(new Predicate<String>() {
					
					@Override
					public boolean apply(String value) {
						// Accepts an author only if at least three characters remain after
						// trimming; for example "  ab " trims to "ab" and fails.
						return value.trim().length() >= 3;
					}

				});
				
				renameDialog.setOnOk(new RenameDialogBuilder.Consumer<String>() {
					
					@Override
					public void accept(String value) {
						city.setAuthor(value);

						GUICache.invalidateAllCaches();
					}
					
				});
				
				String name = city.getAuthor();
				if(name.isEmpty())
					name = "";					
				
				renameDialog.build(Resources.PEOPLE_MAYOR, context.translate(791), context.translate(510), name).setVisible(true);
			}
		});
		
		if(city.getSeed() != null) {
			addClickableItem(new StaticGetter<>(String.format(context.translate(1588), city.getSeed())), null, Colors.BLACK, Resources.ICON_COPY, new Runnable() {

				@Override
				public void run() {
					// Copies the seed read at click time to the clipboard, then confirms with a
					// toast.
					OSUtil.pasteIntoClipboard(city.getSeed());
					
					TheoTown.runtimeFeatures.showToast(context.translate(1409));
				}
				
			});
		}
		
		GameMode gameMode = city.getGameMode();
		String line = context.translate(1347) + " " + context.translate(city.getGameMode().getLocalizationId());
		// The mode is plain text when it has no game logic, has infinite money, or when
		// experimental features are off and Settings.firstVersion is above 471; otherwise the row
		// offers conversion to sandbox.
		if(!gameMode.hasGameLogic() || gameMode.hasInfinityMoney() || (!Settings.experimentalFeatures && Settings.firstVersion > 471)) {
			addItem(line);
		} else {
			addClickableItem(new StaticGetter<String>(line), null, null, 0, new Runnable() {
				
				@Override
				public void run() {
					showConvertToSandboxDialog(city, parent, gameStack);
				}
			});
		}
		// "%1$,d" groups digits by the default locale, so 1234567 becomes 1,234,567 in an English
		// locale; sandbox cities get no XP row.
		if(gameMode != GameMode.SANDBOX)
			addItem(String.format(context.translate(1473), String.format("%1$,d", city.getXp())));
		addSpace();
		// Lists the counts for indices 0, 1 and 2, then the total after a separator.
		addItem(String.format(context.translate(1886), people.getPeople(0)));
		addItem(String.format(context.translate(1883), people.getPeople(1)));
		addItem(String.format(context.translate(1880), people.getPeople(2)));
		addSeparator();
		addItem(String.format(context.translate(1426), people.getPeople()));
	}

	private void showConvertToSandboxDialog(final City city, Gadget parent, final GameStack gameStack) {
		// The dialog is built on the first call and reused, so its buttons keep the city and
		// gameStack from that first call.
		if(sandboxDialog == null) {
			Translator translator = city.getTranslator();
			sandboxDialog = new Dialog(Resources.FRAME_ZONE_OVERLOADED, translator.translate(704), translator.translate(1876), (Master) parent.getAbsoluteParent());
			sandboxDialog.addCancelButton(Resources.ICON_CANCEL, translator.translate(1729)).setGolden(true);
			sandboxDialog.addButton(Resources.ICON_GAMEMODE_SANDBOX, translator.translate(451), new Runnable() {

				@Override
				public void run() {
					// Switches the mode, then pops the top stage from the game stack.
					city.setGameMode(GameMode.SANDBOX);
					gameStack.pop();
				}
			}, false);
		}
		sandboxDialog.setVisible(true);
	}
	
	@Override
	public String getTag() {
		return "GeneralCityInfo";
	}

	@Override
	public String toString() {
		return "General";
	}
	
	/**
	 * Appends text lines for a city known only through a LightCityInfo, and adds nothing when
	 * lightInfo is null. The seed line appears only when a seed exists and the city has no trading
	 * relations.
	 */
	public static void buildCityInfos(List<String> infos, Translator translator, LightCityInfo lightInfo) {
		if(lightInfo != null) {
			GameMode gameMode = lightInfo.getGameMode();
			infos.add(String.format(translator.translate(1286), lightInfo.getName()));
			
			infos.add(translator.translate(1347) + " " + translator.translate(gameMode.getLocalizationId()));
			if(lightInfo.getSeed() != null && lightInfo.getTradingRelations().isEmpty())
				infos.add(String.format(translator.translate(1588), lightInfo.getSeed()));
			
			// The 1000L literal makes the seconds-to-milliseconds product use long arithmetic, so
			// playtimes above about 2.1 million seconds do not overflow int.
			infos.add(TimeSpan.localize(lightInfo.getCityInfo().playtimeSeconds * 1000L));
		}
	}
	
}
