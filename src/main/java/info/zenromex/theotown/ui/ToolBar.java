/*
 * Shows a build menu as a scrolling strip of selectable items grouped into categories, with one
 * level of the tree on screen at a time. Opening a category pushes the previous list, its
 * breadcrumb category and its scroll offset onto three stacks, and back or top pops them. The
 * constructor must build the id and parent maps before it loads the recent history and the plugin
 * category, because both look items up by id. Items are chosen by click, through an info dialog,
 * or by dragging them off the bar; each path records the item as recently used, and that list is
 * saved to preferences. While a tutorial filter is active, only marked items and their ancestor
 * categories react to input.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.BuildingDraft;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.NewContentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.store.ManagedPluginFile;
import info.zenromex.theotown.store.ManagedPluginsController;
import info.zenromex.theotown.tutorial.TutorialButtonFilter;
import info.zenromex.theotown.ui.selectable.SelectableBuildingDraft;
import info.zenromex.theotown.ui.selectable.SelectableCategory;
import info.zenromex.theotown.ui.selectable.SelectableDraft;
import info.zenromex.theotown.ui.selectable.SelectableRawBuildingDraft;
import info.zenromex.theotown.ui.selectable.Separator;
import info.zenromex.theotown.util.Drawing;
import info.zenromex.theotown.util.SafeListAccessor;
import info.zenromex.theotown.util.StringFormatter;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.GadgetFilter;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.util.AnimationTimer;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.Predicate;
import io.fenvatix.stapel2d.util.Tuple;
import io.fenvatix.stapel2d.util.json.JSONArray;
import io.fenvatix.stapel2d.util.json.JSONException;
import io.fenvatix.stapel2d.util.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ToolBar extends Panel {

	/**
	 * Preferences file that holds the "history" and "search" keys, read by loadHistory and written
	 * by saveHistory.
	 */
	private String PREF_NAME = "info.zenromex.theotown.theotown.toolbar";

	private static final AnimationDraft IS_NEW_MARKER = Drafts.get("$anim_ui_new00", AnimationDraft.class);
	private static final AnimationDraft SHOW_INFO = Drafts.get("$anim_toolbar_showinfo00", AnimationDraft.class);

	/**
	 * Layout sizes in pixels; they are not final because the constructor may override each one
	 * from the "toolbar" config object.
	 */
	private int BAR_HEIGHT = 80;
	private int TEXT_LINE_HEIGHT = 20;
	private int WIDTH_PER_ITEM = 80;
	private int BREADCRUMB_HEIGHT = 10;
	/**
	 * Caps both the children of the recent category and the stored id list in registerForUse and
	 * loadHistory.
	 */
	private int HISTORY_LENGTH = 10;

	private Stapel2DGameContext context;
	private List<Selectable> root;
	/**
	 * Stack of previously shown lists; select pushes one entry here and one in categoryHistory and
	 * moveHistory, and back pops one from each, so the three sizes stay equal.
	 */
	private List<List<Selectable>> history = new ArrayList<List<Selectable>>();
	private List<SelectableCategory> categoryHistory = new ArrayList<SelectableCategory>();
	private SelectableCategory recentCategory;
	private SelectableCategory pluginCategory;
	/**
	 * Scroll offset of the parent list at the moment a category was opened, restored by back.
	 */
	private IntList moveHistory = new IntList();
	private List<Selectable> current;
	/**
	 * Horizontal scroll offset of the strip in pixels: 0 puts the first item at the left edge and
	 * negative values scroll toward later items; moveXSpeed is the offset change per update.
	 */
	private float moveX;
	private float moveXSpeed;
	/**
	 * Drives the slide-in of the bar; it is reset each time the toolbar goes from hidden to
	 * visible.
	 */
	private AnimationTimer animationTimer = new AnimationTimer(60L);
	/**
	 * Ids of recently used items, newest first, kept in step with recentCategory's children and
	 * persisted as JSON.
	 */
	private List<String> historyIds = new ArrayList<String>();
	/**
	 * Maps the id of each non-category selectable found by buildIdMapping to that selectable;
	 * categories are not entered.
	 */
	private Map<String, Selectable> idMapping = new HashMap<String, Selectable>();
	/**
	 * Child to containing category; items in the root list have no entry, so walks up this map end
	 * at null.
	 */
	private Map<Selectable, SelectableCategory> selectableToParentMapping = new HashMap<Selectable, SelectableCategory>();
	/**
	 * Every non-category selectable with an id, in breadth-first order; search scores each one.
	 */
	private List<Selectable> flatSelectableList = new ArrayList<Selectable>();
	/**
	 * For each category that marks new children, the leaf items below it, used by isNew to show a
	 * marker on the category.
	 */
	private Map<Selectable, List<Selectable>> childrenSelectables = new HashMap<Selectable, List<Selectable>>();
	/**
	 * Zero-sized target for selectable.build in selectViaDragging, so building has a parent
	 * without showing anything.
	 */
	private Panel hiddenPanel;

	// Tutorial
	private Set<Selectable> markedSelectables;
	private TaskManager.Task slideTask = TaskManager.getInstance().TASK_TOOL_SLIDE;
	/**
	 * Item whose info dialog was closed while the slide task was still open; draw points the
	 * tutorial hand at it.
	 */
	private Selectable slideTaskSelectable;
	private boolean atBottom;
	private City city;
	private String searchTerm;

	/**
	 * Set by checkForTutorial so onUpdate knows to hide the bar once the tutorial filter is
	 * removed.
	 */
	private boolean inTutorial;

	public ToolBar(City city, List<Selectable> selectables, boolean atBottom, Stapel2DGameContext context, final Master gui) {
		// Negative padding offsets make this panel cover the whole GUI area including padding; it
		// is touch-through, so only its child panels take input.
		super(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(), gui.getHeight(), gui);
		this.context = context;
		this.atBottom = atBottom;
		this.city = city;
		setId("roottoolbar");

		JSONObject toolbarConfig = Resources.CONFIG.optJSONObject("toolbar");
		if(toolbarConfig != null) {
			BAR_HEIGHT = toolbarConfig.optInt("bar height", BAR_HEIGHT);
			TEXT_LINE_HEIGHT = toolbarConfig.optInt("text line height", TEXT_LINE_HEIGHT);
			WIDTH_PER_ITEM = toolbarConfig.optInt("width per item", WIDTH_PER_ITEM);
			BREADCRUMB_HEIGHT = toolbarConfig.optInt("breadcrumb height", BREADCRUMB_HEIGHT);
			HISTORY_LENGTH = toolbarConfig.optInt("history length", HISTORY_LENGTH);

			slideTask.vanishAfter(toolbarConfig.optInt("vanish slide task minutes") * 60);
		}

		// The caller's list itself becomes root, and the constructor inserts the recent and plugin
		// categories into it at indexes 0 and 1.
		root = selectables;
		current = root;

		// Recent category
		recentCategory = new SelectableCategory(city, Drafts.get("$cat_recent00", CategoryDraft.class)) {
			@Override
			public boolean isActive() {
				// Hides the recent category from the strip while it has no children.
				return super.isActive() && !getChildren().isEmpty();
			}
		};
		// Runs before either special category is in root, so plugin items keep their home category
		// as parent and neither special category is traversed.
		buildIdMapping();
		loadHistory();
		// Inserted after loadHistory filled it from idMapping.
		selectables.add(0, recentCategory);

		// Plugin category
		pluginCategory = new SelectableCategory(city, Drafts.get("$cat_plugins00", CategoryDraft.class)) {
			@Override
			public boolean isActive() {
				// Hides the plugin category while no active plugin contributed items.
				return super.isActive() && !getChildren().isEmpty();
			}
		};
		loadPlugins();
		selectables.add(1, pluginCategory);

		setTouchthrough(true);
		// The toolbar content
		int x = gui.getPaddingLeft();
		// The bar sits flush with the bottom or the top edge of the GUI.
		final int y = atBottom ? gui.getHeight() - BAR_HEIGHT : 0;
		final Panel panel = new Panel(0, y, getWidth(), BAR_HEIGHT, this) {
			@Override
			public void draw(int x, int y) {
				// Shifts the bar by height times the remaining animation, toward the edge it is
				// docked to; with height 80 and progress 0.25 it is drawn 60 pixels off its final
				// place.
				y -= (int) (height * (1.0f - animationTimer.getProgress())) * (atBottom ? -1 : 1);

				Engine engine = skin.engine;
				engine.setTransparency(240);
				drawNinePatch(x, y, width, height, skin.npPanel);
				engine.setTransparency(255);
				drawChildren(x, y);
			}
		};
		// Breadcrumbs
		new Panel(x + 30, 0, panel.getClientWidth() - 30, BREADCRUMB_HEIGHT, panel) {
			@Override
			public void draw(int x, int y) {
				if(BREADCRUMB_HEIGHT == 0) {
					return;
				}

				Engine engine = skin.engine;
				// Builds the path as the translated root label followed by " > title" for each
				// opened category, with draft ids added in debug mode.
				StringBuilder b = new StringBuilder(context.translate(1217));
				for(int i = 0; i < categoryHistory.size(); i++) {
					SelectableCategory category = categoryHistory.get(i);
					b.append(" > ");
					b.append(category.getTitle());
					if(Settings.debugMode) {
						b.append(" (");
						b.append(category.getDraft().id);
						b.append(")");
					}
				}
				String text = b.toString();
				Image font = skin.fontSmall;
				engine.setColor(Colors.BLACK);
				engine.drawText(font, text, x + this.x + 2, y + this.y, 0, height, 0, 0.5f);

				engine.setColor(Colors.WHITE);
			}
		};
		// Items
		new SlidePanel(30 + x, 1 + BREADCRUMB_HEIGHT, panel.getClientWidth() - 31, panel.getClientHeight() - 2 - BREADCRUMB_HEIGHT, panel);
		// Left decoration
		new Panel(0, 0, x + 30, panel.getClientHeight(), panel) {
			@Override
			public void draw(int x, int y) {
				skin.engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, Resources.FRAME_GRADIENT_X);
			}
		}.setTouchthrough(true);
		// Back/go up button
		new Button(x, 31, 30, 30, panel) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setTransparency(240);
				drawNinePatch(x, y, width, width, isPressed() ? skin.npButtonDown : skin.npButtonDefault);
				engine.setTransparency(255);
				skin.engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y + (isPressed() ? 2 : 0), width, width, 0.5f, 0.5f,
						history.isEmpty() ? Resources.ICON_CANCEL : Resources.ICON_BACKWARD);
			}

			@Override
			protected void onClick() {
				super.onClick();
				back();
			}

			@Override
			public boolean isVisible() {
				// Shown only while a category is open.
				return isBackAvailable();
			}
		};
		// Top/Close button
		new Button(x, 0, 30, 30, panel) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setTransparency(240);
				drawNinePatch(x, y, width, width, isPressed() ? skin.npButtonDown : skin.npButtonDefault);
				engine.setTransparency(255);
				skin.engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y + (isPressed() ? 2 : 0), width, width, 0.5f, 0.5f,
						history.isEmpty() && Math.abs(moveX) < 1.0f ? Resources.ICON_CANCEL : Resources.ICON_LEVEL_UP);

				// In a tutorial, highlights this button when none of the marked items are in the
				// current list, guiding the user upward.
				if(markBackButton()) {
					drawNinePatch(x, y, Resources.NP_TUTORIAL_MARK);
					Drawing.drawArrow(x, y, this, 2);
				}
			}

			@Override
			protected void onClick() {
				super.onClick();
				top();
			}
		};
		// Right decoration
		new Panel(panel.getClientWidth() - 30 - gui.getPaddingRight(), 0, 30 + gui.getPaddingRight(), panel.getClientHeight(), panel) {
			@Override
			public void draw(int x, int y) {
				skin.engine.drawImage(Resources.IMAGE_WORLD, x + this.x, y + this.y, width, height, Resources.FRAME_GRADIENT_MX);
			}
		}.setTouchthrough(true);
		// Close button
		new Button(panel.getClientWidth() - 20 - gui.getPaddingRight(), 0, 20, 20, panel) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setColor(Colors.DARK_GRAY);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y + (isPressed() ? 2 : 0), width, height, 0.5f, 0.5f, Resources.FRAME_CLOSE_BUTTON);
				engine.setColor(Colors.WHITE);
			}

			@Override
			protected void onClick() {
				super.onClick();
				ToolBar.this.close();
			}
		};
		// Search button
		new Button(panel.getClientWidth() - 40 - gui.getPaddingRight(), 0, 20, 20, panel) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setColor(Colors.DARK_GRAY);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y + (isPressed() ? 2 : 0), width, height, 0.5f, 0.5f, Resources.FRAME_SEARCH_BUTTON);
				engine.setColor(Colors.WHITE);
			}

			@Override
			protected void onClick() {
				super.onClick();
				showSearchDialog();
			}
		};
		hiddenPanel = new Panel(0, 0, 0, 0, this) {
			@Override
			public void draw(int x, int y) {
			}
		};
		// Starts hidden; the first setVisible(true) then plays the slide-in and checks for a
		// tutorial.
		setVisible(false);
	}

	private void showSearchDialog() {
		// The dialog is prefilled with the last search term, and its filter rejects null or empty
		// input before search runs.
		new RenameDialogBuilder((Master) getAbsoluteParent(), context, context.getKey()).setOkText(context.translate(918)).setCancelText(context.translate(1589))
				.setFilter(new Predicate<String>() {
					@Override
					public boolean apply(String s) {
						return s != null && !s.isEmpty();
					}
				}).setOnOk(new RenameDialogBuilder.Consumer<String>() {
					@Override
					public void accept(String s) {
						search(s);
					}
				}).build(Resources.FRAME_SEARCH_BUTTON, context.translate(1340), context.translate(90), searchTerm).setVisible(true);
	}

	private void search(String term) {
		// Stores the term before searching, so it is persisted even when nothing matches.
		searchTerm = term;
		saveHistory();

		String unifiedTerm = unifyString(term);
		TheoTown.analytics.logEvent("Toolbar", "Search", unifiedTerm);
		// Returns to the root first, so the result category is pushed onto the root list and back
		// leads there.
		if(!history.isEmpty()) {
			top();
		}

		// The result category uses a fresh draft that is never added to root; it is reachable only
		// through the history stacks.
		CategoryDraft searchDraft = new CategoryDraft();
		searchDraft.id = "$cat_search00";
		final String draftTitle = StringFormatter.format(context.translate(1410), term);
		SelectableCategory category = new SelectableCategory(city, searchDraft) {
			@Override
			public String getTitle() {
				return draftTitle;
			}

			@Override
			protected int getPreviewFrame() {
				return 0;
			}

			@Override
			public String getText() {
				return "";
			}
		};

		List<Tuple<Selectable, Integer>> searchResults = new ArrayList<Tuple<Selectable, Integer>>();
		for(Selectable selectable : flatSelectableList) {
			int score = getSearchScore(selectable, unifiedTerm);
			if(score > 0) {
				searchResults.add(new Tuple<Selectable, Integer>(selectable, score));
			}
		}

		// Sorts by descending score; Collections.sort is stable, so equal scores keep their order
		// from flatSelectableList.
		Collections.sort(searchResults, new Comparator<Tuple<Selectable, Integer>>() {
			@Override
			public int compare(Tuple<Selectable, Integer> o1, Tuple<Selectable, Integer> o2) {
				return o2.getSecond() - o1.getSecond();
			}
		});
		for(Tuple<Selectable, Integer> result : searchResults) {
			category.addChild(result.getFirst());
		}

		select(category);
	}

	/**
	 * Adds one point per matching field: id, title, text (not for raw building drafts), at most
	 * one search tag, and author, plus one for the term "untouchable" when any building of this
	 * draft in the city is untouchable. A term found in both id and title scores 2.
	 */
	private int getSearchScore(Selectable selectable, String term) {
		String id = unifyString(selectable.getId());
		String title = unifyString(selectable.getTitle());
		String text = selectable instanceof SelectableDraft ? unifyString(((SelectableDraft) selectable).getText()) : "";
		int score = 0;
		Draft draft = selectable instanceof SelectableDraft ? ((SelectableDraft) selectable).getDraft() : null;

		if(term.equals("untouchable") && selectable instanceof SelectableBuildingDraft) {
			BuildingDraft buildingDraft = ((SelectableBuildingDraft) selectable).getDraft();
			for(Building b : new SafeListAccessor<Building>(city.getBuildings().getBuildingsOfDraft(buildingDraft))) {
				if(b.isUntouchable()) {
					score++;
					break;
				}
			}
		}
		if(id.contains(term)) {
			score++;
		}
		if(title.contains(term)) {
			score++;
		}
		if(!(selectable instanceof SelectableRawBuildingDraft) && text.contains(term)) {
			score++;
		}
		if(draft != null && draft.meta != null) {
			JSONArray tags = draft.meta.optJSONArray("search tags");
			if(tags != null) {
				for(int i = 0; i < tags.length(); i++) {
					String tag = tags.optString(i);
					if(tag != null && unifyString(tag).contains(term)) {
						score++;
						break;
					}
				}
			}
		}
		if(draft != null && draft.author != null) {
			if(unifyString(draft.author).contains(term)) {
				score++;
			}
		}

		return score;
	}

	private String unifyString(String str) {
		// Uses a fixed English locale so lowercasing gives the same result on every device locale,
		// for example for the dotted capital I.
		return str.toLowerCase(Locale.ENGLISH).trim();
	}

	private void buildIdMapping() {
		// Two parallel queues: each list taken from q is paired with the category taken from p
		// that owns it.
		Queue<List<Selectable>> q = new ArrayDeque<List<Selectable>>();
		Queue<SelectableCategory> p = new ArrayDeque<SelectableCategory>();
		q.add(root);
		// recentCategory stands in for the root's missing parent because ArrayDeque rejects null;
		// it is turned back into null below.
		p.add(recentCategory);
		while(!q.isEmpty()) {
			List<Selectable> list = q.poll();
			SelectableCategory parent = p.poll();
			if(parent == recentCategory) {
				parent = null;
			}
			for(int i = 0; i < list.size(); i++) {
				Selectable selectable = list.get(i);
				if(parent != null) {
					selectableToParentMapping.put(selectable, parent);
				}

				if(selectable instanceof SelectableCategory) {
					// The recent category's children are never traversed, so history items are not
					// given it as a parent.
					if(selectable != recentCategory) {
						SelectableCategory c = (SelectableCategory) selectable;
						q.add(c.getChildren());
						p.add(c);
					}
				} else {
					String id = selectable.getId();
					if(id != null) {
						idMapping.put(id, selectable);
						flatSelectableList.add(selectable);
					}
				}
			}
		}

		for(int i = 0; i < flatSelectableList.size(); i++) {
			Selectable selectable = flatSelectableList.get(i);
			SelectableCategory parent = selectableToParentMapping.get(selectable);
			// Adds the leaf to each ancestor that marks new children, walking upward until an
			// ancestor does not, the root is reached, or the map points back at the item itself.
			while(parent != null && parent != selectable && parent.markNewChildren()) {
				List<Selectable> children = childrenSelectables.get(parent);
				if(children == null) {
					children = new ArrayList<Selectable>();
					childrenSelectables.put(parent, children);
				}
				children.add(selectable);
				parent = selectableToParentMapping.get(parent);
			}
			// Registers only items that are active and selectable; endRegister is called once
			// after all of them.
			if(selectable.isActive() && selectable.isSelectable()) {
				NewContentManager.getInstance().register(selectable.getId());
			}
		}
		NewContentManager.getInstance().endRegister();
	}

	private void loadPlugins() {
		// Clears first, so a second call rebuilds the category instead of appending.
		pluginCategory.getChildren().clear();

		IntMap<List<Selectable>> pluginMap = new IntMap<List<Selectable>>();
		// Groups selectables by plugin id; a plugin whose drafts have no selectable gets an empty
		// list and is skipped later.
		for(Draft draft : Drafts.ALL.values()) {
			if(draft.pluginId > 0) {
				List<Selectable> list = pluginMap.get(draft.pluginId);
				if(list == null) {
					list = new ArrayList<Selectable>();
					pluginMap.put(draft.pluginId, list);
				}
				Selectable selectable = idMapping.get(draft.id);
				if(selectable != null) {
					list.add(selectable);
				}
			}
		}

		List<ManagedPluginFile> downloadedPlugins = ManagedPluginsController.getInstance().getDownloadedPlugins();
		Collections.sort(downloadedPlugins, new Comparator<ManagedPluginFile>() {
			@Override
			public int compare(ManagedPluginFile o1, ManagedPluginFile o2) {
				// Newest first download comes first; signum turns the long difference into -1, 0
				// or 1 so the int cast cannot overflow.
				return (int) Math.signum(o2.getFirstDownloaded() - o1.getFirstDownloaded());
			}
		});

		for(ManagedPluginFile mpf : downloadedPlugins) {
			if(mpf.isActive()) {
				List<Selectable> list = pluginMap.get(mpf.getPluginId());
				if(list != null && !list.isEmpty()) {
					SelectableCategory selectableCategory = pluginCategory;
					// A category draft is looked up per plugin and revision, for example
					// "$mpf_cat_12:3" for plugin 12 revision 3; without one, the items go straight
					// into pluginCategory.
					String id = "$mpf_cat_" + mpf.getPluginId() + ":" + mpf.getRevisionId();
					CategoryDraft categoryDraft = Drafts.get(id, CategoryDraft.class);
					if(categoryDraft != null) {
						selectableCategory = new SelectableCategory(city, categoryDraft);
						pluginCategory.addChild(selectableCategory);
					}
					for(int i = 0; i < list.size(); i++) {
						selectableCategory.addChild(list.get(i));
					}
				}
			}
		}
	}

	private void loadHistory() {
		historyIds.clear();
		recentCategory.getChildren().clear();

		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		{
			String history = pref.getString("history", null);
			if(history != null) {
				try {
					JSONArray arr = new JSONArray(history);
					for(int i = 0; i < arr.length(); i++) {
						String id = arr.optString(i);
						if(id != null) {
							historyIds.add(id);
						}
					}
				} catch(JSONException e) {
					// A parse failure is logged and loading goes on with the ids collected so far.
					TheoTown.analytics.logException("History", e);
				}
			}
		}
		searchTerm = pref.getString("search", "");

		if(!historyIds.isEmpty()) {
			for(int i = 0; i < historyIds.size(); i++) {
				// Drops entries past HISTORY_LENGTH and ids with no selectable anymore; i-- keeps
				// the index on the element that moved into the freed slot. With a length of 10 and
				// 12 stored ids, the last two are removed.
				if(i >= HISTORY_LENGTH) {
					historyIds.remove(i);
					i--;
					continue;
				}
				String id = historyIds.get(i);
				if(id != null) {
					Selectable selectable = idMapping.get(id);
					if(selectable != null) {
						recentCategory.addChild(selectable);
					} else {
						historyIds.remove(i);
						i--;
					}
				}
			}

			// Writes the pruned list back so dropped entries do not return on the next load.
			saveHistory();
		}
	}

	private boolean isNew(Selectable selectable) {
		// Non-selectable items are never new, and neither are drafts whose showNewMarker is false.
		if(selectable.isSelectable()) {
			if(selectable instanceof SelectableDraft) {
				Draft draft = ((SelectableDraft) selectable).getDraft();
				if(draft != null && !draft.showNewMarker) {
					return false;
				}
			}

			if(!(selectable instanceof SelectableCategory)) {
				return NewContentManager.getInstance().isNew(selectable.getId());
			} else {
				// A category counts as new when any active, selectable leaf collected for it in
				// buildIdMapping is still new.
				List<Selectable> children = childrenSelectables.get(selectable);
				if(children != null) {
					for(int i = 0; i < children.size(); i++) {
						Selectable child = children.get(i);
						if(child.isActive() && child.isSelectable() && NewContentManager.getInstance().isNew(child.getId())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void saveHistory() {
		Preferences pref = Gdx.app.getPreferences(PREF_NAME);
		JSONArray arr = new JSONArray(historyIds);
		pref.putString("history", arr.toString());
		pref.putString("search", searchTerm);
		// Commits both keys to storage.
		pref.flush();
	}

	/**
	 * True only in a tutorial when no item of the current list is marked, meaning the marked path
	 * lies above this level.
	 */
	private boolean markBackButton() {
		if(markedSelectables != null) {
			for(int i = 0; i < current.size(); i++) {
				if(markedSelectables.contains(current.get(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void setVisible(boolean visible) {
		// Momentum is stopped on every call, but the animation and tutorial check run only on a
		// hidden-to-visible change.
		moveXSpeed = 0.0f;
		if(!isVisible() && visible) {
			animationTimer.reset();
			checkForTutorial();
		}
		super.setVisible(visible);
	}

	private void checkForTutorial() {
		resetMarks();
		Master gui = (Master) getAbsoluteParent();
		GadgetFilter filter = gui.getFilter();
		inTutorial = false;
		if(filter != null && filter instanceof TutorialButtonFilter) {
			TutorialButtonFilter tutorialFilter = (TutorialButtonFilter) filter;
			Set<String> ids = tutorialFilter.getClickableButtonIds();
			for(String id : ids) {
				// A clickable id such as "selectable:X" marks the item whose id is X; other ids
				// are ignored here.
				if(id.startsWith("selectable:")) {
					id = id.substring("selectable:".length());
					Selectable selectable = idMapping.get(id);
					if(selectable != null) {
						markSelectable(selectable);
					}
				}
			}

			inTutorial = true;
		}
	}

	private void resetMarks() {
		markedSelectables = null;
	}

	private void markSelectable(Selectable selectable) {
		if(markedSelectables == null) {
			markedSelectables = new HashSet<Selectable>();
		}
		Selectable parent = selectable;
		// Marks the item and every category above it, so the user can click down to it from the
		// root.
		while(parent != null) {
			markedSelectables.add(parent);
			parent = selectableToParentMapping.get(parent);
		}
	}

	private void top() {
		// Closes only at the root with the strip nearly unscrolled; otherwise the first press
		// returns to the root.
		if(history.isEmpty() && Math.abs(moveX) < 1.0f) {
			close();
		} else {
			history.clear();
			categoryHistory.clear();
			moveHistory.clear();
			current = root;
		}
		moveXSpeed = 0.0f;
		moveX = 0.0f;
	}

	private boolean isBackAvailable() {
		return !history.isEmpty();
	}

	private void back() {
		if(history.isEmpty()) {
			moveXSpeed = 0.0f;
			moveX = 0.0f;
			close();
		} else {
			current = history.remove(history.size() - 1);
			categoryHistory.remove(categoryHistory.size() - 1);
			// Restores the scroll position the parent list had when the category was opened.
			moveX = moveHistory.removeAt(moveHistory.size() - 1);
			moveXSpeed = 0.0f;
		}
	}

	private void showInfo(final Selectable selectable) {
		if(selectable instanceof Separator) {
			return;
		}

		if(selectable.isSelectable()) {
			NewContentManager.getInstance().markAsNotNew(selectable.getId());
		}
		final Dialog dialog = new Dialog(Resources.ICON_CANCEL, selectable.getTitle(), "", (Master) getAbsoluteParent()) {
			@Override
			public Button addHiddenCancelButton(Runnable runnable) {
				icon.setVisible(false);
				icon = new Icon(0, icon.getX(), icon.getY(), icon.getWidth(), icon.getHeight(), icon.getParent()) {
					@Override
					public void draw(int x, int y) {
						Engine engine = skin.engine;
						float spw = selectable.getPreviewWidth();
						float sph = selectable.getPreviewHeight();
						float hf = spw / width;
						float vf = sph / height;
						// Fits the preview into the icon without enlarging it: a 160x40 preview in
						// an 80x80 icon gives factors 2 and 0.5, scale 0.5, and is drawn 80x20
						// centred.
						float scale = 1.0f / Math.max(Math.max(hf, vf), 1.0f);
						spw *= scale;
						sph *= scale;
						engine.setScale(scale, scale);
						selectable.drawPreview(engine, x + (int) ((width - spw) / 2.0f), y + (int) ((height - sph) / 2.0f));
						engine.setScale(1.0f, 1.0f);
					}
				};
				return super.addHiddenCancelButton(runnable);
			}
		};
		dialog.removeControlLine();

		selectable.build(dialog.getContentPane());
		selectable.setOnSelect(new Runnable() {
			@Override
			public void run() {
				// Choosing from the dialog records the use, hides the dialog and the bar, and
				// clears the callback so a later select does not run it again.
				registerForUse(selectable);
				dialog.setVisible(false);
				close();
				selectable.setOnSelect(null);
			}
		});
		dialog.setDrawBackground(true);
		dialog.addHiddenCancelButton(new Runnable() {
			@Override
			public void run() {
				// Closing the info dialog of a selectable item while the slide task is open makes
				// the strip show the dragging hint over it.
				if(!(selectable instanceof SelectableCategory) && !slideTask.isCompleted() && selectable.isSelectable()) {
					slideTaskSelectable = selectable;
				}
			}
		});
		dialog.setVisible(true);
	}

	public void registerForUse(Selectable selectable) {
		NewContentManager.getInstance().markAsNotNew(selectable.getId());
		List<Selectable> children = recentCategory.getChildren();
		children.remove(selectable);
		children.add(0, selectable);
		// Moves the item to the front and trims the tail; reselecting an item already in the list
		// only reorders it.
		if(children.size() > HISTORY_LENGTH) {
			children.remove(children.size() - 1);
		}

		String id = selectable.getId();
		// The id list and the save are skipped for items without an id, while the item still goes
		// into the recent category.
		if(id != null) {
			historyIds.remove(id);
			historyIds.add(0, id);
			if(historyIds.size() > HISTORY_LENGTH) {
				historyIds.remove(historyIds.size() - 1);
			}

			saveHistory();
		}
	}

	private void select(Selectable selectable) {
		if(selectable instanceof SelectableCategory) {
			SelectableCategory category = (SelectableCategory) selectable;
			history.add(current);
			current = category.getChildren();
			categoryHistory.add(category);
			moveHistory.add((int) moveX);
			// The new list starts 100 pixels to the right, and the overscroll rule in
			// SlidePanel.onUpdate pulls it back by 40 percent per update (100, 60, 36, ...), which
			// gives a slide-in.
			moveX = 100;
			moveXSpeed = 0;
		} else {
			selectViaDragging(selectable);
		}
	}

	private void close() {
		setVisible(false);
	}

	private boolean isDragable(Selectable selectable) {
		// Only leaf items that are selectable may be dragged, and in a tutorial only marked ones.
		return !(selectable instanceof SelectableCategory) && selectable.isSelectable() && (markedSelectables == null || markedSelectables.contains(selectable));
	}

	@Override
	public void draw(int x, int y) {
		drawChildren(x, y);
	}

	@Override
	protected void onUpdate() {
		// Move on top
		if(parent.countChildren() > 1) {
			Gadget child = parent.getChild(parent.countChildren() - 1);
			if(child != this) {
				// Moves itself to the end of the parent's children unless a visible dialog
				// background is already last, so dialogs opened from the bar stay above it.
				if(!(child instanceof Dialog.Background) || !child.isVisible()) {
					parent.pushChild(this);
				}
			}
		}

		// Hide when the tutorial filter is gone
		if(inTutorial) {
			Master gui = (Master) getAbsoluteParent();
			GadgetFilter filter = gui.getFilter();
			// Hides the bar once the tutorial that opened it no longer filters the GUI.
			if(filter == null || !(filter instanceof TutorialButtonFilter)) {
				setVisible(false);
			}
		}
	}

	private void selectViaDragging(Selectable selectable) {
		slideTask.complete();
		slideTaskSelectable = null;
		// Clears widgets from any earlier selection before building the new one.
		hiddenPanel.removeAllChildren();
		selectable.build(hiddenPanel);

		registerForUse(selectable);
		selectable.select();
		close();
	}

	private boolean isMarked(Selectable selectable) {
		return markedSelectables != null && markedSelectables.contains(selectable);
	}

	private class SlidePanel extends Panel {

		private TouchPane touchPane;
		private Selectable hoveredSelectable;
		private Selectable draggedSelectable;
		private float draggedTX, draggedTY;
		private float draggedDX, draggedDY;

		public SlidePanel(int x, int y, int width, int height, Gadget parent) {
			super(x, y, width, height, parent);

			touchPane = new TouchPane(this) {
				@Override
				protected void clickAt(int x, int y, TouchPoint tp) {
					// Any click stops momentum scrolling.
					moveXSpeed = 0.0f;
					Selectable selectable = getSelectableAt(x);
					if(selectable != null) {
						// In a tutorial, clicks on unmarked items are ignored.
						if(markedSelectables != null && !markedSelectables.contains(selectable)) {
							return;
						}

						if(selectable instanceof SelectableCategory) {
							if(((SelectableCategory) selectable).isUnlocked()) {
								select(selectable);
							} else { // Show info
								showInfo(selectable);
							}
						} else {
							// Passes coordinates relative to the item's left edge.
							SlidePanel.this.clickAt(selectable, x - getXOfSelectable(selectable), y);
						}
					}
				}
			};
		}

		private void clickAt(Selectable selectable, int x, int y) {
			int pw = WIDTH_PER_ITEM;
			int ph = height - TEXT_LINE_HEIGHT;

			if(selectable.hasFrames() && selectable.isSelectable()) {
				// The frame arrows sit in a band 10 pixels above and below the line between
				// preview and text, in the outer 20 pixels on each side.
				if(y >= ph - 10 && y <= ph + 10) {
					if(x <= 20) {
						selectable.prevFrame();
						return;
					} else if(x >= pw - 20) {
						selectable.nextFrame();
						return;
					}
				}
			}

			// The top-right corner (18 pixels wide, 20 high) is the info icon; with 80-pixel
			// items, a click at (70, 5) opens info and (70, 30) selects. Non-selectable items
			// always open info.
			if(selectable.isSelectable() && (x < pw - 18 || y > 20)) {
				select(selectable);
			} else {
				showInfo(selectable);
			}
		}

		@Override
		protected void onUpdate() {
			super.onUpdate();
			List<TouchPoint> tps = touchPane.getTouchPoints();
			Engine engine = skin.engine;
			float widthRatio = engine.getWidthRatio();
			float heightRatio = engine.getHeightRatio();
			// Lowest allowed offset: width minus 60 minus one item width per active item, capped
			// at 0. With width 500 and 10 active 80-pixel items it is 440 - 800 = -360; with few
			// items it is 0 and the strip cannot scroll.
			float minMoveX = width - 60;
			for(int i = 0; i < current.size(); i++) {
				Selectable selectable = current.get(i);
				if(selectable.isActive()) {
					minMoveX -= WIDTH_PER_ITEM;
				}
			}
			minMoveX = Math.min(minMoveX, 0.0f);

			if(tps.size() == 1) {
				TouchPoint tp = tps.get(0);
				if(draggedSelectable == null) {
					hoveredSelectable = getSelectableAt((int) (tp.getX() * widthRatio - getAbsoluteX()));

					draggedTX = tp.getFirstX() * widthRatio;
					draggedTY = tp.getFirstY() * heightRatio;
					// A drag starts when the finger moves more than 10 pixels away from the bar
					// toward the map (down when the bar is at the top, up when at the bottom)
					// while staying within 10 pixels horizontally.
					if(hoveredSelectable != null
							&& (tp.getY() * heightRatio > draggedTY + 10 && !atBottom || tp.getY() * heightRatio < draggedTY - 10 && atBottom)
							&& Math.abs(tp.getX() * widthRatio - draggedTX) < 10 && isDragable(hoveredSelectable)) {
						draggedSelectable = hoveredSelectable;
						// Offsets from the touch point to the item's corner, so the dragged
						// preview keeps its position under the finger.
						draggedDX = getAbsoluteX() + getXOfSelectable(draggedSelectable) - draggedTX;
						draggedDY = getAbsoluteY() - draggedTY;
					}

					moveXSpeed = tp.getXSpeed() * widthRatio;
					moveX += moveXSpeed;
				} else {
					// While dragging, only the finger position is tracked and the strip does not
					// scroll.
					draggedTX = tp.getX() * widthRatio;
					draggedTY = tp.getY() * heightRatio;
				}
			} else if(tps.isEmpty()) {
				hoveredSelectable = null;
				if(draggedSelectable != null) {
					// Dropping outside the strip's vertical range selects the item; dropping back
					// on the strip cancels.
					if(draggedTY > getAbsoluteY() + height || draggedTY < getAbsoluteY()) {
						selectViaDragging(draggedSelectable);
					}
					draggedSelectable = null;
					moveXSpeed = 0.0f;
				}

				// Momentum decays by 10 percent per update after release.
				moveXSpeed *= 0.9f;
				moveX += moveXSpeed;

				// Prevent overscrolling
				float hardness = 0.4f;
				// Past either end, the offset springs back by 40 percent of the excess per update
				// instead of stopping hard.
				if(moveX > 0.0f) {
					moveX *= 1.0f - hardness;
				}
				if(moveX < minMoveX) {
					moveX += hardness * (minMoveX - moveX);
				}

				if(context.getTouch().isMouse() && tps.isEmpty()) {
					int x = context.getTouch().getMouseX();
					int y = context.getTouch().getMouseY();
					// The check uses the rect's own x, so only the mouse's vertical position
					// decides whether edge scrolling applies.
					if(rect.contains(rect.getX(), y)) {
						float mx = x * skin.engine.getWidthRatio() - getAbsoluteX();
						float my = y * skin.engine.getHeightRatio() - getAbsoluteY();

						final float speed = 2.0f;

						// left is positive when the mouse is left of the strip, right when it is
						// within 20 pixels of the right edge; each pixel scrolls 2 pixels per
						// update, clamped to the range [minMoveX, 0].
						float left = -mx;
						float right = mx - getWidth() + 20;
						if(left > 0.0f) {
							moveX = Math.min(moveX + left * speed, 0.0f);
						}
						if(right > 0.0f) {
							moveX = Math.max(moveX - right * speed, minMoveX);
						}
					}
				}
			}
		}

		private Selectable getSelectableAt(int x) {
			// Inactive items take no slot. With moveX -100 and 80-pixel items, slots span [-100,
			// -20) and [-20, 60), so x = 10 hits the second active item.
			int px = (int) (moveX);
			for(int i = 0; i < current.size(); i++) {
				Selectable s = current.get(i);
				if(s.isActive()) {
					if(px <= x && x < px + WIDTH_PER_ITEM)
						return s;
					px += WIDTH_PER_ITEM;
				}
			}
			return null;
		}

		/**
		 * Uses the same slot layout as getSelectableAt, and returns 0 for an item that is not
		 * among the active items of the current list.
		 */
		private int getXOfSelectable(Selectable selectable) {
			int x = (int) (moveX);
			for(int i = 0; i < current.size(); i++) {
				Selectable s = current.get(i);
				if(s.isActive()) {
					if(s == selectable) {
						return x;
					}
					x += WIDTH_PER_ITEM;
				}
			}
			return 0;
		}

		@Override
		public void draw(int x, int y) {
			Engine engine = skin.engine;
			int px = x + this.x + Math.round(moveX);
			int py = y + this.y;
			int pw = WIDTH_PER_ITEM;
			int ph = height - TEXT_LINE_HEIGHT;

			Selectable marked = null;

			for(int i = 0; i < current.size(); i++) {
				Selectable selectable = current.get(i);
				if(!selectable.isActive()) {
					continue;
				}

				// Out of right bound
				if(px > parent.getWidth()) {
					break;
				}

				// Bounds OK: Draw
				if(px + pw >= 0) {
					String name = selectable.getTitle();
					float spw = selectable.getPreviewWidth();
					float sph = selectable.getPreviewHeight();
					float scale = getScaleForSelectable(selectable);
					spw *= scale;
					sph *= scale;

					// Draw hovered effect
					if(hoveredSelectable == selectable) {
						engine.setScale(1.0f, 1.0f);
						engine.setColor(Colors.LIGHT_GRAY);
						engine.drawImage(Resources.IMAGE_WORLD, px, py, WIDTH_PER_ITEM, height, Resources.FRAME_RECT);
						engine.setColor(Colors.WHITE);
					}

					// Draw preview
					engine.setScale(scale, scale);
					selectable.drawPreview(engine, (int) (px + (WIDTH_PER_ITEM - spw) / 2.0f), (int) (py + (height - TEXT_LINE_HEIGHT - sph) / 2.0f));
					engine.setScale(1.0f, 1.0f);

					// Draw text
					if(name != null) {
						Image font = skin.fontSmall;
						float tw = font.getWidth(name);
						// Names may use up to 1.5 item widths: characters and then trailing spaces
						// are removed until name plus "..." fits, and the text is squeezed
						// horizontally to one item width. With 80-pixel items, text 100 pixels
						// wide is drawn at scale 0.8.
						int maxWidth = 3 * WIDTH_PER_ITEM / 2;
						if(tw > maxWidth) {
							while(font.getWidth(name + "...") > maxWidth) {
								name = name.substring(0, name.length() - 1);
								while(!name.isEmpty() && Character.isWhitespace(name.charAt(name.length() - 1))) {
									name = name.substring(0, name.length() - 1);
								}
							}
							name += "...";
						}
						engine.setScale(1.0f / Math.max(font.getWidth(name) / WIDTH_PER_ITEM, 1.0f), 1.0f);
						engine.setColor(Colors.BLACK);
						if(selectable instanceof SelectableCategory) {
							engine.setTransparency(120);
						}
						engine.drawText(font, name, px, py + height - TEXT_LINE_HEIGHT, WIDTH_PER_ITEM, 0, 0.5f, 0);
						engine.setTransparency(255);
						engine.setColor(Colors.WHITE);
						engine.setScale(1.0f, 1.0f);
					}

					// Draw frame arrows
					if(selectable.hasFrames() && selectable.isSelectable()) {
						engine.setScale(0.5f, 0.5f);
						engine.drawImage(Resources.IMAGE_WORLD, px, py, pw, ph, 0, 1, Resources.ICON_PREVIOUS);
						engine.drawImage(Resources.IMAGE_WORLD, px, py, pw, ph, 1, 1, Resources.ICON_NEXT);
						engine.setScale(1.0f, 1.0f);
					}

					// Draw new icon
					if(isNew(selectable) && Settings.newIndicator) {
						// Bounces up to 3 pixels upward once per second; the negative half of the
						// sine is clamped to 0, so the marker rests for half of each cycle.
						float offsetY = -Math.max(3.0f * (float) Math.sin((TimeUtils.millis() % 1000L) / 1000.0f * 2.0f * Math.PI), 0.0f);
						engine.drawImage(Resources.IMAGE_WORLD, px, py + offsetY, pw, ph, 0.1f, 0.1f, IS_NEW_MARKER.frames[0]);
					}

					// Draw show info icon
					if(!(selectable instanceof SelectableCategory) && selectable.isSelectable()) {
						engine.drawImage(Resources.IMAGE_WORLD, px + pw - 14, py + 2, SHOW_INFO.frames[0]);
					}

					// Draw tutorial mark
					if(isMarked(selectable)) {
						TutorialButtonFilter.drawMarked(engine, px, py, pw, ph + TEXT_LINE_HEIGHT);
						if(selectable instanceof SelectableCategory) {
							Drawing.drawArrow(px, py, pw, ph + TEXT_LINE_HEIGHT, 2, engine);
						}

						// The last marked or hinted item drawn receives the tutorial hand below.
						marked = selectable;
					} else if(slideTaskSelectable == selectable && selectable.isSelectable()) {
						marked = selectable;
					}
				}

				px += WIDTH_PER_ITEM;
			}

			// Draw dragged item
			if(draggedSelectable != null) {
				// The dragged preview is drawn twice as large; the subtracted terms keep the
				// centre of the enlarged image where the centre of the normal-size one would be.
				float extraScale = 2.0f;
				float scale = getScaleForSelectable(draggedSelectable);
				engine.setScale(extraScale * scale, extraScale * scale);
				float spw = draggedSelectable.getPreviewWidth() * scale;
				float sph = draggedSelectable.getPreviewHeight() * scale;
				draggedSelectable.drawPreview(engine, (int) (draggedTX + draggedDX + (WIDTH_PER_ITEM - spw) / 2.0f - (extraScale - 1.0f) / 2.0f * spw), (int) (draggedTY + draggedDY
						+ (height - TEXT_LINE_HEIGHT - sph) / 2.0f - (extraScale - 1.0f) / 2.0f * sph));
				engine.setScale(1.0f, 1.0f);
			}

			// Hand in tutorial
			if(marked != null && Settings.handInToolbar && !(marked instanceof SelectableCategory)) {
				px = getXOfSelectable(marked) + x + this.x;
				AnimationDraft hand = (AnimationDraft) Drafts.ALL.get("$anim_hand00");
				float p = TimeUtils.millis() % 2000L / 2000.0f;
				// Eases a 2-second cycle with a squared cosine curve from 0 to 1, moving the hand
				// up to 50 pixels, toward the map at either edge.
				p = (float) Math.pow(0.5f - 0.5f * (float) Math.cos(p * Math.PI), 2.0);
				if(atBottom)
					p *= -1.0f;
				engine.drawImage(Resources.IMAGE_WORLD, px + pw / 2, py + ph / 2 + TEXT_LINE_HEIGHT + p * 50.0f, hand.frames[0]);
			}
		}

		private float getScaleForSelectable(Selectable selectable) {
			float spw = selectable.getPreviewWidth();
			float sph = selectable.getPreviewHeight();
			float hf = spw / WIDTH_PER_ITEM;
			float vf = sph / (height - TEXT_LINE_HEIGHT);
			// Same fit rule as the info dialog, against one item width and the preview area above
			// the text: in a 60-pixel-high area with 80-pixel items, a 160x30 preview gives
			// factors 2 and 0.5 and scale 0.5.
			return 1.0f / Math.max(Math.max(hf, vf), 1.0f);
		}
	}
}
