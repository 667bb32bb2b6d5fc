/*
 * Shows the plugin store as a stage with a fixed tab header over a scrolling list of plugin and
 * category entries. Mode changes, searches, category and author visits each update the
 * current-state fields and call fetch, which asks the plugins controller for data and routes the
 * response to one of the fetchResult methods. Those parse the JSON and call rebuild, which only
 * queues a task; onUpdate runs queued tasks and then expandList adds plugin entries lazily as the
 * user scrolls near the end. Preview images are decoded on demand by getImage and kept in a small
 * least-recently-used texture cache that is emptied when the stage is left.
 */
package info.zenromex.theotown.store;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.backend.ResponseHandler;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.GlobalTransitionVariables;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.BaseStage;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.IconButton;
import info.zenromex.theotown.ui.RenameDialogBuilder;
import info.zenromex.theotown.ui.listitem.GadgetListItem;
import info.zenromex.theotown.ui.listitem.SmoothHeightListItem;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.OSUtil;
import info.zenromex.theotown.util.OnlineFileStore;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.drawing.StaticBitmapTextureSource;
import io.fenvatix.stapel2d.drawing.Texture;
import io.fenvatix.stapel2d.gamestack.GameStack;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.ListBox;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.gui.Skin;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Setter;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class StoreStage extends BaseStage {
	/**
	 * Frame indices are looked up once per stage instance; the restart frame serves both the
	 * header button and the restart dialog.
	 */
	private final int RESTART_FRAME = Drafts.get("$anim_store_restart00", AnimationDraft.class).frames[0];
	private final int DOWNLOAD_FRAME = Drafts.get("$anim_store_download00", AnimationDraft.class).frames[0];
	/**
	 * Height of the header in pixels; the list is padded and offset by the same amount so no entry
	 * is hidden under the header.
	 */
	private final int HEADER_HEIGHT = 30;

	private Panel header;
	private ListBox listBox;
	/**
	 * Both collections index the same cached textures: the list is scanned for eviction and the
	 * map gives lookup by plugin id and image name.
	 */
	private List<CachedTexture> cachedTextures = new ArrayList<>();
	private Map<String, CachedTexture> textureMap = new HashMap<>();
	private OnlineFileStore ofs;
	private ManagedPluginsController mpc;
	private City city;

	private JSONObject config = Resources.getSpecificConfig("store");

	//current state
	private StoreMode currentMode = StoreMode.EXPLORE;
	private StoreCategory currentCategory;
	private int currentCategoryId = 0;
	private StorePlugin currentAuthor;
	/**
	 * Starts from the last saved search term so the search dialog is prefilled with it.
	 */
	private String currentSearch = Settings.storeSearchTerm;
	/**
	 * Set by fetch and cleared by every result or error handler; while true a rotating arc is
	 * drawn over the list.
	 */
	private boolean isFetching;

	//staging
	private List<StorePlugin> remainingPlugins = new ArrayList<>();
	/**
	 * Work queued by rebuild and run in order at the start of onUpdate, so the list is changed
	 * only during the stage update.
	 */
	private List<Runnable> postponedTasks = new ArrayList<>();

	public StoreStage(Stapel2DGameContext context, City city) {
		super(context);

		mpc = ManagedPluginsController.getInstance();
		this.city = city;
		TaskManager.getInstance().TASK_OPEN_STORE.complete();
	}

	@Override
	protected void bind(GameStack stack) {
		super.bind(stack);
		ofs = new OnlineFileStore();
	}

	@Override
	public synchronized void prepare() {
		super.prepare();

		// When the boolean stored in the Lua storage under this key is true (false if absent), the
		// stage removes itself at once.
		if (GlobalTransitionVariables.getInstance().getLuaStorage().get("dOrFeEgVFK71f54k").optboolean(false))
			getGameStack().pop();
	}

	@Override
	public synchronized void enter() {
		super.enter();

		// Content is kept at most 600 pixels wide and centered; for a 1000 pixel client width the
		// side padding is (1000 - 600) / 2 = 200, and below 600 it is 0.
		int saneWidth = Math.min(600, gui.getClientWidth());
		int sidePadding = (gui.getClientWidth() - saneWidth) / 2;

		//create listbox
		listBox = new ListBox(0, 0, gui.getClientWidth(), gui.getClientHeight(), gui);
		listBox.setShowBorder(false);
		listBox.setPadding(sidePadding, HEADER_HEIGHT, sidePadding, 0);
		listBox.setVisibilityOffset(HEADER_HEIGHT);

		header = new Panel(0, 0, gui.getClientWidth(), HEADER_HEIGHT, gui) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;

				engine.setTransparency(200);
				engine.setColor(Colors.MARINE_BLUE);
				drawNinePatch(x, y, skin.npPanel);
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);

				drawChildren(x, y);
			}
		};
		header.setPadding(2, 0, 2, 2);

		//Header buttons
		ElementLine line = new ElementLine(0, 2, 0, 0, header.getClientWidth(), header.getClientHeight(), header);

		new Button(0, 0, HEADER_HEIGHT, HEADER_HEIGHT, line.getThirdPart()) {
			@Override
			protected void onClick() {
				// The dialog opens only if a restart is still pending at click time, matching the
				// visibility rule below.
				if (mpc.requiresRestart()) {
					super.onClick();
					showRestartDialog();
				}
			}

			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				// The icon is drawn at half scale, unlike the other header buttons.
				engine.setScale(0.5f, 0.5f);
				engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, 0.5f, 0.5f, RESTART_FRAME);
				engine.setScale(1, 1);
			}

			@Override
			public boolean isVisible() {
				return super.isVisible() && mpc.requiresRestart();
			}
		};
		new Button(0, 0, HEADER_HEIGHT, HEADER_HEIGHT, line.getThirdPart()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, 0.5f, 0.5f, Resources.FRAME_SEARCH_BUTTON);
			}

			@Override
			protected void onClick() {
				super.onClick();
				showSearchDialog();
			}
		};

		new Button(0, 0, HEADER_HEIGHT, HEADER_HEIGHT, line.getThirdPart()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, 0.5f, 0.5f, Resources.ICON_HELP);
			}

			@Override
			protected void onClick() {
				super.onClick();
				TheoTown.analytics.logEvent("Help", "Open (Plugin Store)", "");
				OSUtil.openHelp();
			}
		};

		new Button(0, 0, HEADER_HEIGHT, HEADER_HEIGHT, line.getThirdPart()) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, 0.5f, 0.5f, Resources.FRAME_CLOSE_BUTTON);
			}

			@Override
			protected void onClick() {
				super.onClick();
				getGameStack().pop();
			}
		};

		addTabButton(Resources.ICON_REGION, context.translate(1360), line.getFirstPart(), StoreMode.EXPLORE);
		addTabButton(Resources.ICON_RANK, context.translate(1384), line.getFirstPart(), StoreMode.FEATURED);
		addTabButton(Drafts.get("$anim_ui_new00", AnimationDraft.class).frames[0], context.translate(1782), line.getFirstPart(), StoreMode.NEW);
		addTabButton(Resources.ICON_DECORATION, context.translate(1314), line.getFirstPart(), StoreMode.CATEGORY);
		// A 2 pixel wide empty gadget spaces the browse tabs apart from the installed and
		// previously installed tabs.
		new Gadget(0, 0, 2, 0, line.getFirstPart()) {};
		addTabButton(DOWNLOAD_FRAME, context.translate(606), line.getFirstPart(), StoreMode.INSTALLED);
		addTabButton(Drafts.get("$cat_wastedisposal00", CategoryDraft.class).frames[0], context.translate(614), line.getFirstPart(), StoreMode.PREV_INSTALLED);

		new Gadget(0, HEADER_HEIGHT, gui.getClientWidth(), gui.getClientHeight() - HEADER_HEIGHT, gui) {
			@Override
			public void draw(int x, int y) {
				if (isFetching) {
					int px = x + this.x;
					int py = y + this.y;
					Engine engine = skin.engine;

					// One full turn per second: at 250 ms into a second the arc starts at PI / 2
					// and always spans a quarter circle.
					float angle = TimeUtils.millis() % 1000 / 1000f * 2f * MathUtils.PI;
					float endAngle = angle + MathUtils.PI / 2f;
					Drawing.drawCircle(px + width / 2, py + height / 2, 50f, 55f, angle, endAngle, engine);
				}
			}
		};

		// clear only queues an empty rebuild, so the old list is wiped on the next update before
		// results arrive.
		clear();
		fetch();

	}

	private List<StorePlugin> collectDownloadedPlugins() {
		List<ManagedPluginFile> mpfs = mpc.getDownloadedPlugins();
		final IntMap<ManagedPluginFile> managedFilesMap = new IntMap<>();
		List<StorePlugin> plugins = new ArrayList<>();
		for (int i = 0; i < mpfs.size(); i++) {
			ManagedPluginFile mpf = mpfs.get(i);
			StorePlugin plugin = new StorePlugin(mpf);
			plugins.add(plugin);
			managedFilesMap.put(plugin.getPluginId(), mpf);
		}

		Collections.sort(plugins, new Comparator<StorePlugin>() {
			@Override
			public int compare(StorePlugin o1, StorePlugin o2) {
				// Sorts by first download time, newest first; comparing o2 minus o1 puts the later
				// time earlier, and signum turns the long difference into -1, 0 or 1 so the int
				// cast cannot overflow.
				return (int)Math.signum(managedFilesMap.get(o2.getPluginId()).getFirstDownloaded() - managedFilesMap.get(o1.getPluginId()).getFirstDownloaded());
			}
		});
		return plugins;
	}

	private void showSearchDialog() {
		RenameDialogBuilder rdb = new RenameDialogBuilder(gui, context, context.getKey());
		rdb.setOkText(context.translate(525));
		rdb.setOnOk(new RenameDialogBuilder.Consumer<String>() {
			@Override
			public void accept(String s) {
				visitSearch(s);
			}
		});
		rdb.setFilter(new Predicate<String>() {
			@Override
			public boolean apply(String value) {
				// Accepts only terms with at least three characters after trimming; the dialog
				// uses this to decide whether the entry is acceptable.
				return value != null && value.trim().length() >= 3;
			}
		});
		rdb.build(Resources.FRAME_SEARCH_BUTTON, context.translate(1353), context.translate(1615), currentSearch).setVisible(true);
	}

	private void showRestartDialog() {
		Dialog dialog = new Dialog(RESTART_FRAME, context.translate(1048), context.translate(1018), gui);
		dialog.addButton(RESTART_FRAME, context.translate(75), new Runnable() {
			@Override
			public void run() {
				restart();
			}
		}, false);
		dialog.addCancelButton(Resources.ICON_CANCEL, context.translate(1729));
		dialog.setVisible(true);
	}

	private void restart() {
		// Saves the open city first, if the store was opened from one, so its state is kept across
		// the app restart.
		if (city != null)
			city.getController().save();
		TheoTown.runtimeFeatures.restartApp();
	}

	private void addTabButton(final int icon, final String tabText, Gadget parent, final StoreMode mode) {
		new IconButton(icon, "", 0, 0, 0, parent.getClientHeight(), parent) {
			private boolean doLayout;

			@Override
			protected void onClick() {
				super.onClick();
				changeMode(mode);
				this.parent.layout();
			}

			@Override
			protected boolean isPressed() {
				// XOR shows the tab of the current mode as pressed while idle, and inverts that
				// while the finger is down.
				return super.isPressed() ^ currentMode == mode;
			}

			@Override
			public void layout() {
				// The flag makes any layout call that happens while the text is being changed run
				// the normal layout instead of re-entering this branch.
				if (doLayout) {
					super.layout();
				} else {
					if (text != null && text.getText() != null) {
						doLayout = true;
						// Only the active tab shows its label; other tabs shrink to their icon by
						// dropping width and text.
						if (currentMode == mode)
							setText(tabText);
						else {
							setWidth(0);
							setText("");
						}
						doLayout = false;
					}
				}
			}
		};
	}

	@Override
	public synchronized void onUpdate() {
		drawBackground();

		engine.setTransparency(100);
		engine.setColor(40, 40, 40);
		engine.drawImage(Resources.IMAGE_WORLD, 0f, 0f, engine.getVirtualWidth(), engine.getVirtualHeight(), Resources.FRAME_RECT);
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);

		// Tasks are removed before they run, so each runs once; a task that queues another is
		// picked up in the same loop.
		while (!postponedTasks.isEmpty())
			postponedTasks.remove(0).run();

		expandList();

		header.layout();
	}

	private synchronized void expandList() {
		while (true) {
			// Adds one entry at a time while the visible bottom edge is within 200 pixels of the
			// content end; with shiftY -1000, client height 500 and content height 1650, 1500 >=
			// 1450 adds an entry and the check repeats with the new height.
			if (!remainingPlugins.isEmpty() && (-listBox.getShiftY() + listBox.getClientHeight() >= listBox.getContentHeight() - 200))
				buildPluginEntry(remainingPlugins.remove(0));
			else
				break;
		}
	}

	@Override
	public synchronized void leave() {
		super.leave();

		// Cached textures are released on leave, and getImage fills the cache again on demand.
		clearTextureCache();
	}

	@Override
	public synchronized void drop() {
		super.drop();

		// The online file store is created in bind and shut down here.
		ofs.shutdown();
	}

	@Override
	public String toString() {
		return "Store";
	}

	private synchronized void clear() {
		rebuild(Collections.<StorePlugin>emptyList(), null);
	}

	private synchronized void rebuild(final List<StorePlugin> plugins, final List<StoreCategory> categories) {
		// Deferred so the list is changed only from onUpdate; several rebuilds queued before one
		// update run in order and the last one wins.
		postponedTasks.add(new Runnable() {
			@Override
			public void run() {
				remainingPlugins.clear();
				listBox.removeAllItems();

				// Category entries are listed only in category mode at the top level (id 0), above
				// any plugins; with the config flag set, categories with a count of zero or less
				// are skipped.
				if (categories != null && (currentMode == StoreMode.CATEGORY && currentCategoryId == 0)) {
					boolean hideEmptyCategories = config.optBoolean("hide empty categories");
					for (int i = 0; i < categories.size(); i++) {
						StoreCategory category = categories.get(i);
						if (!(category.getCount() <= 0 && hideEmptyCategories)) {
							CategoryEntry categoryEntry = new CategoryEntry(listBox, category, context, categoryVisitor);
							listBox.addItem(new GadgetListItem(categoryEntry));
						}
					}
				}

				// Plugins are not turned into entries here; expandList builds them as the user
				// scrolls.
				remainingPlugins.addAll(plugins);
				expandList();
			}
		});
	}

	private void buildPluginEntry(final StorePlugin plugin) {
		PluginEntry.ImageProvider imageProvider = new PluginEntry.ImageProvider() {
			@Override
			public Image get(StorePlugin storePlugin) {
				return StoreStage.this.getImage(storePlugin);
			}
		};
		final PluginEntry pluginEntry = new PluginEntry(listBox, plugin, imageProvider, context, stageVisitor, updateRunner, authorVisitor);
		final GadgetListItem gli = new GadgetListItem(pluginEntry) {
			@Override
			public int getHeight(boolean selected) {
				// Passes the list's selection state to the entry before measuring, so the entry's
				// height reflects whether it is selected.
				pluginEntry.setSelected(selected);
				return super.getHeight(selected);
			}
		};
		gli.setDrawBackground(false);
		// Wraps the item so height changes are animated by the smooth height item while drawing,
		// clicks and visibility go to the wrapped item.
		listBox.addItem(new SmoothHeightListItem("") {
			@Override
			protected int getTargetHeight(boolean selected) {
				return gli.getHeight(selected);
			}

			@Override
			public void draw(boolean selected, int index, int x, int y, int w, int h, Skin skin) {
				gli.draw(selected, index, x, y, w, h, skin);
			}

			@Override
			public void onClick(int x, int y) {
				gli.onClick(x, y);
			}

			@Override
			public boolean isVisible() {
				return gli.isVisible();
			}

			@Override
			public void setVisible(boolean visible) {
				gli.setVisible(visible);
			}
		});
	}

	@Override
	public void onBack() {
		// Back first leaves a category to the top level of the same mode, then leaves an author
		// view for explore, and only then closes the stage.
		if (currentCategoryId != 0)
			changeMode(currentMode);
		else if (currentAuthor != null)
			changeMode(StoreMode.EXPLORE);
		else
			super.onBack();
	}

	private synchronized void visitSearch(String term) {
		Settings.storeSearchTerm = term;
		Settings.save();
		currentMode = StoreMode.SEARCH;
		// Repeating the same search keeps the current list until the new results replace it.
		if (!term.equals(currentSearch))
			clear();
		currentSearch = term;
		fetch();
	}

	private synchronized void visitCategory(StoreCategory category) {
		// A null category means the category overview, id 0.
		int newCategoryId = category != null ? category.getCategoryId() : 0;
		if (newCategoryId != currentCategoryId)
			clear();
		currentMode = StoreMode.CATEGORY;
		currentCategory = category;
		currentCategoryId = newCategoryId;
		fetch();
	}

	private synchronized void visitAuthor(StorePlugin plugin) {
		// Visiting the same author again keeps the current list; another author or the first visit
		// clears it.
		if (currentAuthor == null || currentAuthor.getAuthorId() != plugin.getAuthorId())
			clear();
		currentMode = StoreMode.USER;
		currentAuthor = plugin;
		fetch();
	}

	private synchronized void changeMode(StoreMode mode) {
		// The list is cleared only when leaving a category or author view or switching to another
		// mode; category and author are reset in every case.
		if (currentCategoryId != 0 || mode != currentMode || currentAuthor != null) {
			clear();
			currentMode = mode;
		}
		currentCategoryId = 0;
		currentCategory = null;
		currentAuthor = null;
		fetch();
	}

	private void fetch() {
		// Downloaded plugins are collected on every fetch, although only the installed mode uses
		// them.
		final List<StorePlugin> plugins = collectDownloadedPlugins();
		IntList pluginIds = new IntList();
		for (int i = 0; i < plugins.size(); i++)
			pluginIds.add(plugins.get(i).getPluginId());

		isFetching = true;

		mpc.fetchRatings();

		switch (currentMode) {
			case EXPLORE:
			case FEATURED:
			case NEW:
				// These modes send the acquired plugin ids with an empty search term; category and
				// user modes send a single category or author id instead.
				mpc.fetchStore(JSON_HANDLER, currentMode, mpc.getAcquiredPluginIds(), "");
				break;
			case CATEGORY:
				IntList categoryId = new IntList();
				categoryId.add(currentCategoryId);
				mpc.fetchStore(JSON_HANDLER, currentMode, categoryId, "");
				break;
			case USER:
				IntList authorList = new IntList();
				// Falls back to id 0 when no author is set.
				authorList.add(currentAuthor != null ? currentAuthor.getAuthorId() : 0);
				mpc.fetchStore(JSON_HANDLER, currentMode, authorList, "");
				break;
			case SEARCH:
				mpc.fetchStore(JSON_HANDLER, currentMode, mpc.getAcquiredPluginIds(), currentSearch);
				break;
			case INSTALLED:
				// Installed plugins are listed at once from local data, then replaced by store
				// data when the response arrives.
				rebuild(plugins, null);
				mpc.fetchStore(new ResponseHandler<JSONObject>() {
					@Override
					public void handle(JSONObject response) {
						fetchResultMerge(response, plugins);
					}

					@Override
					public void error(Exception e) {
						fetchError(e);
					}
				}, currentMode, pluginIds, "");
				break;
			case PREV_INSTALLED:
				final IntList prevInstalled = mpc.getAcquiredPluginIds();
				for (int i = 0; i < prevInstalled.size(); i++) {
					int id = prevInstalled.get(i);
					// Keeps only acquired plugins that are neither downloaded nor downloading;
					// stepping i back after removeAt stops the next id from being skipped.
					if (mpc.isDownloading(id) || mpc.isDownloaded(id)) {
						prevInstalled.removeAt(i);
						i--;
					}
				}
				// Reversed so the result lists the ids in the opposite order; acquired [3, 5, 7]
				// with 5 downloaded becomes [7, 3].
				prevInstalled.reverse();

				mpc.fetchStore(new ResponseHandler<JSONObject>() {
					@Override
					public void handle(JSONObject response) {
						fetchResultMerge(response, prevInstalled);
					}

					@Override
					public void error(Exception e) {
						fetchError(e);
					}
				}, currentMode, prevInstalled, "");
				break;
		}
	}

	/**
	 * Shared handler for the modes whose result replaces the list directly.
	 */
	private final ResponseHandler<JSONObject> JSON_HANDLER = new ResponseHandler<JSONObject>() {
		@Override
		public void handle(JSONObject response) {
			fetchResult(response);
		}

		@Override
		public void error(Exception e) {
			fetchError(e);
		}
	};

	private synchronized void fetchResult(JSONObject result) {
		isFetching = false;

		try {
			List<StorePlugin> plugins = new ArrayList<>();
			List<StoreCategory> categories = new ArrayList<>();

			// A missing plugins or categories array just leaves that list empty; a malformed
			// element raises JSONException and is reported as a fetch error.
			JSONArray arr = result.optJSONArray("plugins");

			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject pobj = arr.getJSONObject(i);
					StorePlugin plugin = new StorePlugin(pobj);
					plugins.add(plugin);
				}
			}

			arr = result.optJSONArray("categories");

			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject cobj = arr.getJSONObject(i);
					categories.add(new StoreCategory(cobj));
				}
			}

			rebuild(plugins, categories);
		} catch (JSONException e) {
			fetchError(e);
		}
	}

	/**
	 * Orders the response by the given ids instead of the server order; ids the response lacks are
	 * left out, so [7, 3] with only 3 returned yields one entry.
	 */
	private synchronized void fetchResultMerge(JSONObject result, IntList ids) {
		isFetching = false;

		try {
			IntMap<StorePlugin> pluginMap = new IntMap<>();

			JSONArray arr = result.optJSONArray("plugins");

			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject pobj = arr.getJSONObject(i);
					StorePlugin plugin = new StorePlugin(pobj);
					pluginMap.put(plugin.getPluginId(), plugin);
				}
			}

			List<StorePlugin> plugins = new ArrayList<>();
			for (int i = 0; i < ids.size(); i++) {
				int id = ids.get(i);
				StorePlugin plugin = pluginMap.get(id);
				if (plugin != null)
					plugins.add(plugin);

			}

			rebuild(plugins, null);
		} catch (JSONException e) {
			fetchError(e);
		}
	}

	/**
	 * Swaps each local plugin for the store version with the same id, keeping local order; local
	 * plugins missing from the response stay, and response plugins not in the list are ignored.
	 */
	private synchronized void fetchResultMerge(JSONObject result, List<StorePlugin> plugins) {
		isFetching = false;

		try {
			JSONArray arr = result.optJSONArray("plugins");

			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					JSONObject pobj = arr.getJSONObject(i);
					StorePlugin plugin = new StorePlugin(pobj);

					for (int j = 0; j < plugins.size(); j++) {
						if (plugins.get(j).getPluginId() == plugin.getPluginId()) {
							plugins.set(j, plugin);
							break;
						}
					}
				}
			}

			rebuild(plugins, null);
		} catch (JSONException e) {
			fetchError(e);
		}
	}

	private synchronized void fetchError(Exception e) {
		isFetching = false;

		TheoTown.analytics.logException(e);

		// An interrupted request is logged but shows no toast; other errors show the exception
		// text in debug builds and a translated message otherwise.
		if (!(e instanceof InterruptedException))
			TheoTown.runtimeFeatures.showToast(TheoTown.DEBUG ? e.toString() : context.translate(915));

	}

	private synchronized void clearTextureCache() {
		for (int i = 0; i < cachedTextures.size(); i++) {
			CachedTexture ct = cachedTextures.get(i);
			engine.releaseTexture(ct.texture);
		}
		cachedTextures.clear();
		textureMap.clear();
	}

	private synchronized Image getImage(StorePlugin plugin) {
		// Names are tried in order: the empty name means the image stored in the managed plugin
		// file, the other two are fetched by URL with their index passed to the file store.
		final String[] names = new String[]{"", plugin.getImg() + "", plugin.getImgThumb() + ""};
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// Cache entries are keyed by plugin id and image name, so each source of one plugin is
			// cached separately.
			final String key = plugin.getPluginId() + ":" + name;
			byte[] data = null;
			CachedTexture ct = textureMap.get(key);
			// The first cached name wins and its timestamp is refreshed for the eviction order.
			if (ct != null) {
				ct.lastUsed = TimeUtils.millis();
				return ct.imgage;
			} else if (!name.isEmpty())
				data = ofs.request(mpc.getFileUrl(name), i);
			else {
				ManagedPluginFile mpf = ManagedPluginsController.getInstance().getManagedPluginFile(plugin.getPluginId());
				if (mpf != null)
					data = mpf.getImageData();
			}

			if (data != null) {
				// Room is made before decoding so the cache never grows past its limit.
				tidyUpImageCache();
				Pixmap bmp = getBitmap(data, name);

				ct = new CachedTexture();
				ct.texture = new Texture(new StaticBitmapTextureSource(bmp));
				ct.imgage = new Image(ct.texture);
				// One frame covering the whole bitmap, with its anchor at the center.
				ct.imgage.addFrame(0, 0, bmp.getWidth(), bmp.getHeight(), bmp.getWidth() / 2, bmp.getHeight() / 2);
				ct.name = key;
				ct.lastUsed = TimeUtils.millis();
				cachedTextures.add(ct);
				textureMap.put(key, ct);

				return ct.imgage;
			}
		}
		// Returns null when no source gave data.
		return null;
	}

	private Pixmap getBitmap(byte[] data, String name) {
		try {
			return new Pixmap(new Gdx2DPixmap(data, 0, data.length, Gdx2DPixmap.GDX2D_FORMAT_RGBA8888));
		} catch (Exception e) {
			TheoTown.analytics.logEvent("Store", "Corrupted image " + name, e.toString());
			// A corrupt image is logged and replaced with a 1 by 1 pixmap, so the caller still
			// gets a texture.
			return new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		}
	}

	private synchronized void tidyUpImageCache() {
		final int maxSize = 20;
		// When 20 entries are cached, the least recently used is released and removed from both
		// collections; with equal times the earlier entry in the list goes first because the test
		// uses strict greater-than.
		if (cachedTextures.size() >= maxSize) {
			CachedTexture lct = null;
			for (int i = 0; i < cachedTextures.size(); i++) {
				CachedTexture ct = cachedTextures.get(i);
				if (lct == null || lct.lastUsed > ct.lastUsed)
					lct = ct;
			}

			engine.releaseTexture(lct.texture);
			cachedTextures.remove(lct);
			textureMap.remove(lct.name);
		}
	}

	/**
	 * One decoded preview image; name is the cache key and lastUsed drives eviction.
	 */
	private class CachedTexture {
		String name;
		Texture texture;
		Image imgage;
		long lastUsed;
	}

	public static int getIcon() {
		// Same frame as DOWNLOAD_FRAME, available without an instance.
		return Drafts.get("$anim_store_download00", AnimationDraft.class).frames[0];
	}

	/**
	 * Handed to plugin entries; clears the list and fetches the current mode again.
	 */
	private Runnable updateRunner = new Runnable() {
		@Override
		public void run() {
			clear();
			fetch();
		}
	};

	/**
	 * Lets entries open another stage on top of the store.
	 */
	private Setter<Stage> stageVisitor = new Setter<Stage>() {
		@Override
		public void set(Stage value) {
			getGameStack().push(value);
		}
	};

	private Setter<StoreCategory> categoryVisitor = new Setter<StoreCategory>() {
		@Override
		public void set(StoreCategory value) {
			visitCategory(value);
		}
	};

	private Setter<StorePlugin> authorVisitor = new Setter<StorePlugin>() {
		@Override
		public void set(StorePlugin value) {
			visitAuthor(value);
		}
	};
}
