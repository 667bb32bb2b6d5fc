/*
 * Shows the saved cities as a selectable list with rendered previews, and lets the player load,
 * copy or delete one, or switch to creating a new city. enter builds the page, list and dialogs
 * fresh from the map directory each time. leave tears them down again but keeps the scroll offset
 * and the selected city for the next enter. Previews are rendered on a shared thread pool and
 * handed to the engine one per frame in onUpdate. Loading and copying run on worker threads inside
 * a waiting stage pushed on top, and a failed load is remembered so the next enter can offer a
 * recovery dialog.
 */
package info.zenromex.theotown.stages;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.cityfile.MapDirectory;
import info.zenromex.theotown.cityfile.MapPreviewRenderer;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.map.MapSize;
import info.zenromex.theotown.maploader.CityKeeper;
import info.zenromex.theotown.maploader.LightCityInfo;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.ExternalStorageDialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.Page;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.ui.listitem.SmoothHeightListItem;
import info.zenromex.theotown.util.Cursor;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadCityStage extends BaseStage {
	
	/**
	 * Saved cities whose stored version is below this value get a confirmation dialog before
	 * loading; see loadCityProtected.
	 */
	private static final int UPTODATE_VERSION_CODE = 251;
 	
	/**
	 * Set in leave from the selected list index and used by the next enter to reselect the same
	 * city.
	 */
	private CityKeeper lastSelectedCity;
	
	// UI stuff
	private float shiftY;
	private ListBox list;
	/**
	 * Item that received the previous click; a click on the item equal to it loads the city, so a
	 * second tap on the same row acts as a confirm.
	 */
	private CityListItem lastItem;
	
	private MapDirectory mapDirectory;
	private Dialog deleteDialog;
	
	/**
	 * Renderers whose preview is not yet uploaded; onUpdate drains this list one entry per frame.
	 * mapPreviewRenderers keeps all of them so leave can release each one.
	 */
	private List<MapPreviewRenderer> waitingForUpload = new ArrayList<MapPreviewRenderer>();
	private List<MapPreviewRenderer> mapPreviewRenderers = new ArrayList<MapPreviewRenderer>();
	/**
	 * Pool with one thread per available processor, passed to every preview renderer.
	 */
	private ExecutorService executor;
	
	/**
	 * Set by loadCity's finished callback when loading produced no city; cleared in leave.
	 */
	private CityKeeper cityLoadingFailed;
	
	public LoadCityStage(Stapel2DGameContext context) {
		super(context);
		
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	}
	
	@Override
	public void prepare() {
		super.prepare();
	}

	@Override
	public void enter() {
		super.enter();
		
		// Waits for pending saves before the map directory is read.
		CityKeeper.waitForSaving();
		
		Page page = new Page(context, context.translate(521), Resources.ICON_LOAD, gui);
		page.setOnBackgroundClick(new Runnable() {
			@Override
			public void run() {
				getGameStack().pop();
			}
		});
		Panel cp = page.getContentPanel();
		list = new ListBox(0, 0, cp.getClientWidth(), cp.getClientHeight(), cp);
		mapDirectory = MapDirectory.getDefault(context);
		mapDirectory.loadMaps();
		// Items are added in the same order as getMaps, and the copy, load and leave code relies
		// on this by using the selected list index directly as an index into getMaps.
		for (CityKeeper city : mapDirectory.getMaps()) {
			MapPreviewRenderer renderer = new MapPreviewRenderer(city, engine, executor);
			mapPreviewRenderers.add(renderer);
			waitingForUpload.add(renderer);
			CityListItem item = new CityListItem(renderer, city);
			list.addItem(item);
			// Reselects the city chosen before the last leave; the item just added is the last one
			// in the list.
			if (city.equals(lastSelectedCity))
				list.selectItemIndex(list.countItems() - 1);
		}
		
		if (mapDirectory.hasNoMemoryAccess() && Settings.showNoMemAccessDialog) {
			showDialog(new ExternalStorageDialog(context, gui));
		}
		
		Dialog errorDialog = new Dialog(Resources.FRAME_PEOPLE + 4, context.translate(1560), context.translate(750), gui);
		// Recovery button is visible only when a failed city is remembered and the directory says
		// its file can be recovered; after a successful recovery the load is retried through the
		// version check.
		new IconButton(Resources.ICON_MEDIC, context.translate(1926), 0, 0, 0,
				errorDialog.getControlLine().getThirdPart().getClientHeight(),
				errorDialog.getControlLine().getThirdPart()) {
			@Override
			public boolean isVisible() {
				return cityLoadingFailed != null && mapDirectory.canRecoverFile(cityLoadingFailed.getFile());
			}

			@Override
			protected void onClick() {
				if (cityLoadingFailed != null) {
					File damagedFile = cityLoadingFailed.getFile();
					if (mapDirectory.canRecoverFile(damagedFile) && mapDirectory.recoverFile(damagedFile)) {
						loadCityProtected(cityLoadingFailed);
					}
				}
			}
		};
		errorDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1701)).setMarked(true);
		errorDialog.setVisible(false);
		// Only reached after a failed load: leave clears cityLoadingFailed when the waiting stage
		// is pushed, the finished callback sets it, and entering this stage again shows the
		// dialog.
		if (cityLoadingFailed != null)
			showDialog(errorDialog);
		
		deleteDialog = new Dialog(Resources.FRAME_PEOPLE + 5, context.translate(536), context.translate(15), gui);
		deleteDialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1740)).setMarked(true);
		deleteDialog.addButton(Resources.ICON_TRASH, context.translate(1224), new Runnable() {
			@Override
			public void run() {
				// Deletes the file of the selected city, logs whether File.delete succeeded, then
				// asks the game stack to refresh the current stage.
				int index = list.getSelectedItemIndex();
				CityListItem item = (CityListItem) list.getItem(index);
				File file = item.city.getFile();
				list.removeItem(item);
				
				Gdx.app.debug("LoadCityStage", "Delete city in " + file.getName() + ": " + file.delete());
				
				getGameStack().refreshCurrentStage();
			}
		}, false);
		deleteDialog.setVisible(false);
		
		final IconButton cmdTrash = page.addButton(Resources.ICON_TRASH, "", false, false, new Runnable() {
			@Override
			public void run() {
				showDialog(deleteDialog);
			}
		});
		// Trash and copy are hidden when there are no cities, since their handlers index into
		// getMaps with the selected index.
		cmdTrash.setVisible(!mapDirectory.getMaps().isEmpty());
		final IconButton cmdCopy = page.addButton(Resources.ICON_COPY, "", false, false, new Runnable() {
			@Override
			public void run() {
				final CityKeeper currentCity = mapDirectory.getMaps().get(list.getSelectedItemIndex());
				
				String newName = currentCity.getInfo().getName();
				// Get free name
				int idx = newName.length();
				// Finds the trailing run of digits. For "Town9", idx stops at 4, so version
				// becomes 10 and base becomes "Town". For "Town" there are no digits, so version
				// stays 2 and the first candidate is "Town2". The loop then counts up until
				// isNameInUse is false, and the result is only the default text of the rename
				// dialog.
				while (idx > 0 && Character.isDigit(newName.charAt(idx - 1)))
					idx--;
				int version = 2;
				String base = newName;
				if (idx < newName.length()) {
					version = Integer.parseInt(newName.substring(idx)) + 1;
					base = newName.substring(0, idx);
				}
				while (mapDirectory.isNameInUse(newName = base + version))
					version++;
				
				RenameDialogBuilder builder = new RenameDialogBuilder(gui, context, context.getKey());
				builder.setFilter(new Predicate<String>() {
					@Override
					public boolean apply(String newValue) {
						// OK is accepted only for names that are valid and not already used by
						// another city.
						return CityKeeper.isCityNameValid(newValue) && !mapDirectory.isNameInUse(newValue);
					}
				}).setOnOk(new RenameDialogBuilder.Consumer<String>() {
					@Override
					public void accept(final String name) {
						File file = mapDirectory.findFileForNewCity(name);
						final CityKeeper keeper = new CityKeeper(file, context);
						list.removeAllItems();
						getGameStack().push(new WaitingStage(context, Resources.ICON_COPY, context.translate(1184), new Thread(new Runnable() {
							@Override
							public void run() {
								// Runs on the waiting stage's thread: the source is loaded, its
								// city object is handed to the new keeper under the new name, and
								// the preview is copied if present. After saving, the city is
								// disposed and detached from the new keeper.
								currentCity.load();
								keeper.setCity(currentCity.getCity());
								keeper.getCity().setName(name);
								if (currentCity.getInfo().hasPreview()) {
									keeper.setPreview(currentCity.getInfo().getPreviewData(),
											currentCity.getInfo().getPreviewWidth(),
											currentCity.getInfo().getPreviewHeight());
								}
								keeper.save();
								keeper.getCity().dispose();
								keeper.setCity(null);
							}
						}), new Runnable() {
							@Override
							public void run() {}
						}, keeper.getProgress()));
					}
				}).setOkText(context.translate(218)).setCancelText(context.translate(177));
				showDialog(builder.build(Resources.ICON_COPY, context.translate(1396),
						context.translate(2017), newName)); 
			}
		});
		cmdCopy.setVisible(!mapDirectory.getMaps().isEmpty());
		// The load button exists only when there is at least one city; lastItem starts as the
		// selected item, so a single tap on that row loads it directly.
		if (list.countItems() > 0) {
			lastItem = (CityListItem) list.getItem(list.getSelectedItemIndex());
			page.addButton(Resources.ICON_FORWARD, context.translate(966), false, true, new Runnable() {
				@Override
				public void run() {
					loadCityProtected(mapDirectory.getMaps().get(list.getSelectedItemIndex()));
				}
			}).setGolden(true).setMarked(false);
		}
		page.addButton(Resources.ICON_CITY, context.translate(320), true, true, new Runnable() {
			@Override
			public void run() {
				getGameStack().pop();
				getGameStack().push(new CreateCityStage(context));
			}
		});
		
		// No Cities?
		if (mapDirectory.getMaps().isEmpty()) {
			// With no saved cities, a dialog offers to create one or to leave this stage.
			Dialog d = new Dialog(Resources.ICON_LOAD, context.translate(1176),
					context.translate(380), gui);
			d.addButton(Resources.ICON_CITY, context.translate(1859), new Runnable() {
				@Override
				public void run() {
					getGameStack().pop();
					getGameStack().push(new CreateCityStage(context));
				}
			}, false).setMarked(true);
			d.addButton(Resources.ICON_CANCEL, context.translate(1526), new Runnable() {
				@Override
				public void run() {
					getGameStack().pop();
				}
			}, true);
			showDialog(d);
		}
		
		// Restore UI
		list.setShiftY(shiftY);
		list.setShiftY(0);
	}
	
	private void loadCityProtected(final CityKeeper keeper) {
		// Cities saved by an older version need confirmation first; OK loads the city, and cancel
		// only closes the dialog.
		if (keeper.getInfo().getVersion() < UPTODATE_VERSION_CODE) {
			Dialog dialog = new Dialog(Resources.FRAME_ZONE_OVERLOADED, context.translate(301),
					context.translate(1427), gui);
			dialog.addButton(Resources.ICON_OK, context.translate(1693), new Runnable() {
				@Override
				public void run() {
					loadCity(keeper);
				}
			}, false).setMarked(true);
			dialog.addCancelButton(Resources.ICON_CANCEL, context.translate(982));
			dialog.setVisible(true);
		} else {
			loadCity(keeper);
		}
	}
	
	private void loadCity(final CityKeeper keeper) {
		// keeper.load runs on this worker inside a LoadWaitingStage; the finished callback then
		// checks whether a city was produced.
		Thread worker = new Thread() {
			@Override
			public void run() {
				keeper.load();
			}
		};
		
		Runnable finished = new Runnable() {
			@Override
			public void run() {
				// On success this stage is replaced by the game stage; on failure the keeper is
				// remembered for the error dialog shown on the next enter.
				if (keeper.getCity() != null) {
					getGameStack().pop();
					getGameStack().push(new GameStage(context, keeper));
				} else {
					cityLoadingFailed = keeper;
				}
			}
		};
		
		WaitingStage stage = new LoadWaitingStage(context, worker, finished, keeper);
		getGameStack().push(stage);
	}
	
	@Override
	public void onUpdate() {
		drawBackground();
		// Upload preview
		if (!waitingForUpload.isEmpty()) {
			// Uploads at most one ready preview per frame; breaking right after remove also keeps
			// the loop from skipping the element that shifted into index i.
			for (int i = 0; i < waitingForUpload.size(); i++) {
				MapPreviewRenderer renderer = waitingForUpload.get(i);
				if (renderer.readyForUpload()) {
					renderer.upload();
					waitingForUpload.remove(i);
					break;
				}
			}
		}
	}
	
	@Override
	public void leave() {
		// The scroll offset and the selected city are kept because enter rebuilds the whole list.
		shiftY = list.getShiftY();
		cityLoadingFailed = null;
		
		if (list.countItems() > 0)
			lastSelectedCity = mapDirectory.getMaps().get(list.getSelectedItemIndex());
		list.removeAllItems();
		mapDirectory = null;
		// Every renderer is released, including those whose upload never happened, and both lists
		// are emptied for the next enter.
		for (int i = 0; i < mapPreviewRenderers.size(); i++)
			mapPreviewRenderers.get(i).release();
		mapPreviewRenderers.clear();
		waitingForUpload.clear();
		
		super.leave();
	}
	
	@Override
	public void drop() {
		super.drop();
	}
	
	@Override
	public String toString() {
		return "LoadCityStage";
	}
	
	/**
	 * List row for one saved city: the preview on the left, then name, author and rank, and below
	 * them a line with size, population and game mode.
	 */
	private class CityListItem extends SmoothHeightListItem {

		private MapPreviewRenderer minimap;
		private CityKeeper city;
		private Cursor cursor = new Cursor();
		
		public CityListItem(MapPreviewRenderer minimap, CityKeeper city) {
			super(city.getInfo().getName());
			this.minimap = minimap;
			this.city = city;
		}
		
		@Override
		public void draw(boolean selected, int idx, int x, int y, int w, int h, Skin skin) {
			drawBackground(selected, idx, x, y, w, h, skin);
			
			Engine engine = skin.engine;
			LightCityInfo info = city.getInfo();
			float tw = w;
			float th = h;
			cursor.resetTo(x + 2, y + 2);
			
			// The preview fades in: transparency is 255 times finishedSince/200, capped at 1, so
			// 100 gives 128 and 200 or more gives full opacity. The image is twice the row height
			// minus 4 wide, e.g. 128 in a 68-high row, and the text moves right by that width plus
			// 4.
			if (minimap.isFinished()) {
				int ms = minimap.finishedSince();
				int minimapSize = h - 4;
				engine.setColor(Colors.WHITE);
				engine.setTransparency(Math.round(255 * Math.min(ms / 200f, 1f)));
				engine.drawImage(minimap.getImage(), x + 2, y + h / 2, 2 * minimapSize, 2 * minimapSize, 0);
				engine.setTransparency(255);
				tw -= 2 * minimapSize + 6;
				cursor.moveX(2 * minimapSize + 4);
				cursor.resetTo();
			}
			
			// tw and th are the space left for the right-aligned debug text.
			tw -= 2;
			th -= 4;
			
			// Draw name
			engine.setColor(selected ? Colors.WHITE : Colors.BLACK);
			engine.drawText(skin.fontBig, text, cursor.getX(), cursor.getY());
			engine.setColor(selected ? Colors.WHITE : Colors.GRAY);
			cursor.moveX(skin.fontBig.getWidth(text) + 1);
			// Author and rank are drawn at the same cursor position, right after the name.
			if (!info.getAuthor().isEmpty()) {
				String author = String.format(context.translate(443), info.getAuthor());
				engine.drawText(skin.fontSmall, author, cursor.getX(), cursor.getY(),
						0, skin.fontBig.getHeight(),
						0, 1);
			}
			if (info.getRank() != null) {
				DraftLocalizer localizer = new DraftLocalizer(context, info.getName());
				String rank = localizer.getTitle(info.getRank());
				engine.drawText(skin.fontSmall, rank, cursor.getX(), cursor.getY());
			}
			cursor.resetX();
			cursor.moveY(skin.fontBig.getHeight() + 2);
			th -= skin.fontBig.getHeight() + 2;
			
			// Draw additional information
			int cityWidth = info.getWidth();
			int cityHeight = info.getHeight();
			String t = context.translate(1962) + " "
					+ context.translate(MapSize.fromSize(cityWidth, cityHeight).getLocalizationId());
			// A negative habitant count leaves the population out of the line.
			if (info.getHabitants() >= 0)
				t += ", " + String.format(context.translate(919), info.getHabitants());
			t += ", " + context.translate(1347) + " "
					+ context.translate(info.getGameMode().getLocalizationId());
			engine.drawText(skin.fontSmall, t, cursor.getX(), cursor.getY());
			// Debug mode adds the file name, the size in KiB (size / 1024) and the saved version;
			// an older version is drawn light orange when selected and black otherwise.
			if (Settings.debugMode) {
				// Debug
				engine.drawText(skin.fontSmall, city.getFile().getName() + " "
						+ String.format(context.translate(1520), info.getSize() / 1024),
						cursor.getX(), cursor.getY(), tw, th, 1, 0);
				int version = info.getVersion();
				boolean premium = info.isPremium();
				if (version < TheoTown.VERSION_CODE)
					engine.setColor(selected ? Colors.LIGHT_ORANGE : Colors.BLACK);
				engine.drawText(skin.fontSmall,
						String.format(context.translate(premium ? 1686 : 2000), version),
						cursor.getX(), cursor.getY() - 12, tw, th, 1, 0);
			}
			engine.setColor(skin.colorDefault);
		}
		
		@Override
		public int getTargetHeight(boolean selected) {
			// Rows are 68 high when selected and 46 otherwise; a row without a renderer is also 46
			// high.
			return minimap != null ? (selected ? 64 : 42) + 4 : 46;
		}

		@Override
		public void onClick(int x, int y) {
			// The first click on a row only marks it; a second click on the same row loads it.
			if (lastItem == this)
				loadCityProtected(city);
			lastItem = this;
		}
		
	}
	
}
