/*
 * Builds the in-game side bar: a 31-pixel-wide ElementLine at the left or right edge of the
 * stage's area panel, which is narrowed by the same width. build() fills the line with a region
 * button, a menu button, the build selector, the remove, view and alert collectors and a demand
 * (RCI) button, and finish() then pushes the line, so build() must run first. The build selector
 * either opens nested ToolSelectors generated from the children of the "$cat_root00" category
 * draft, or toggles a ToolBar built from the same drafts; a setting picks the mode and an
 * experiment can override it. The categoryCounter field links buildBuildButton and addCollector so
 * that groups between separators alternate zebra shading.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import info.zenromex.theotown.components.DefaultDate;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.draft.BuildingType;
import info.zenromex.theotown.draft.CategoryDraft;
import info.zenromex.theotown.draft.Draft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.ExperimentManager;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.resources.TaskManager;
import info.zenromex.theotown.stages.BaseStage;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.stages.cityinfo.RCICityInfo;
import info.zenromex.theotown.stages.gameuibuilder.collectors.AlertCollector;
import info.zenromex.theotown.stages.gameuibuilder.collectors.DummyCollector;
import info.zenromex.theotown.stages.gameuibuilder.collectors.RawBuildingCollector;
import info.zenromex.theotown.stages.gameuibuilder.collectors.RemoveCollector;
import info.zenromex.theotown.stages.gameuibuilder.collectors.SelectableCollector;
import info.zenromex.theotown.stages.gameuibuilder.collectors.ViewMarkerCollector;
import info.zenromex.theotown.tools.EyeDropperTool;
import info.zenromex.theotown.tools.MoveBuildingTool;
import info.zenromex.theotown.tutorial.Tutorial;
import info.zenromex.theotown.ui.Dialog;
import info.zenromex.theotown.ui.GameMenuBuilder;
import info.zenromex.theotown.ui.RCIIcon;
import info.zenromex.theotown.ui.Selectable;
import info.zenromex.theotown.ui.Selector;
import info.zenromex.theotown.ui.ToolBar;
import info.zenromex.theotown.ui.ToolSelector;
import info.zenromex.theotown.ui.selectable.SelectableBuildingDraft;
import info.zenromex.theotown.ui.selectable.SelectableCategory;
import info.zenromex.theotown.ui.selectable.SelectableEyedropper;
import info.zenromex.theotown.ui.selectable.SelectableResolver;
import info.zenromex.theotown.ui.selectable.SelectableSign;
import info.zenromex.theotown.ui.selectable.Separator;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Stage;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.ElementLine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.gui.Panel;
import io.fenvatix.stapel2d.util.Builder;
import io.fenvatix.stapel2d.util.Getter;
import io.fenvatix.stapel2d.util.Setter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class SideBarBuilder extends Builder<GameStage.GameStageContext> {

	/**
	 * Copied from the builder context in the constructor; the anonymous gadgets below read city
	 * and gui from these fields.
	 */
	private Stapel2DGameContext context;
	private City city;
	private DefaultDate date;
	private Master gui;
	
	/**
	 * Created in build() and pushed in finish(); the build selector's onClick calls line.reset(),
	 * so it relies on build() having assigned this.
	 */
	private ElementLine line;
	/**
	 * Passed as the open-direction argument to the small tool selectors: 5 when the bar is on the
	 * right, 0 otherwise.
	 */
	private int openToSide;
	/**
	 * Incremented at each separator while the build menu is assembled, and read by addCollector to
	 * choose zebra shading by parity.
	 */
	private int categoryCounter;
	
	/**
	 * Only non-null in toolbar mode; every override in the build selector checks for null and
	 * otherwise falls back to the plain ToolSelector behaviour.
	 */
	private ToolBar toolBar;

	public SideBarBuilder(GameStage.GameStageContext context) {
		super(context);
		this.context = context.getGameContext();
		city = context.getCity();
		date = context.getDate();
		gui = context.getGUI();
	}

	@Override
	public void build() {
		// Create line
		Panel area = getBuilderContext().areaPanel;
		openToSide = Settings.rightSidebar ? 5 : 0;
		
		// With a right sidebar the bar starts 31 pixels before the area's right edge, e.g. area
		// x=0, width 480 gives a bar at x=449. The draw override draws only the children, so the
		// line paints no background of its own.
		line = new ElementLine(1, 1, area.getX() + (Settings.rightSidebar ? area.getWidth() - 31 : 0), area.getY(), 31, area.getHeight(), gui) {

			@Override
			public void draw(int x, int y) {
				drawChildren(x, y);
			}
		};
		line.setPadding(0);
		line.setOmitInvisibleChildren(false);
		// Only a left bar shifts the area right, but both sides lose 31 pixels of width, e.g. 480
		// becomes 449, so the area no longer covers the bar's strip.
		if (!Settings.rightSidebar)
			area.setX(area.getX() + 31);
		area.setWidth(area.getWidth() - 31);
		
		// An experiment value of 1 swaps which end of the line holds the build tools and which
		// holds the menu buttons.
		boolean reversedSidebar = ExperimentManager.getInstance().getValue("reversed sidebar") == 1;
		
		Gadget buildPart = line.getFirstPart();
		Gadget menuPart = line.getThirdPart();
		
		if (reversedSidebar) {
			buildPart = line.getThirdPart();
			menuPart = line.getFirstPart();
		}
		
		int buttonSize = 30;
		int smallButtonSize = 22;
		
		Button cmdRegion;
		
		// Clicking closes the builder context. The icon is drawn at 75% scale, and the scale is
		// set back to 1 so later drawing is not shrunk. An arrow appears while the open-world task
		// is incomplete or the tutorial marks the region flag.
		cmdRegion = new Button(0, 0, buttonSize, buttonSize, menuPart) {

			@Override
			protected void onClick() {
				super.onClick();
				getBuilderContext().close();
			}

			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				int px = x + this.x;
				int py = y + this.y + (isPressed() ? 2 : 0);
				
				drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);
				
				engine.setScale(0.75f, 0.75f);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, width, height, 0.5f, 0.5f, Resources.ICON_REGION);
				engine.setScale(1, 1);
				
				if (!TaskManager.getInstance().TASK_OPEN_WORLD.isCompleted())
					Drawing.drawArrow(x, y, this, 0);
				if (Tutorial.isMarked(Tutorial.FLAG_REGION))
					Drawing.drawArrow(x, y, this, 0);
			}
			
			@Override
			public boolean isVisible() {
				return Tutorial.isVisible(Tutorial.FLAG_REGION) && !Settings.hideUI;
			}
		};
		cmdRegion.setId("cmdRegion");
		
		// Menu button
		buildMenuButton(menuPart).setSize(buttonSize, buttonSize);
		
		// Build button
		buildBuildButton(buildPart, reversedSidebar).setSize(buttonSize, buttonSize);
		
		// More tools
		addCollector(new RemoveCollector(city), openToSide, Tutorial.FLAG_REMOVE, buildPart).setSize(smallButtonSize, smallButtonSize);
		addCollector(new ViewMarkerCollector(city), openToSide, Tutorial.FLAG_VIEW, buildPart).setSize(smallButtonSize, smallButtonSize);
		addCollector(new AlertCollector(city), openToSide, Tutorial.FLAG_ALERT, buildPart).setSize(smallButtonSize, smallButtonSize);
		
		// The RCI button always goes into the first part, so in reversed mode it sits next to the
		// menu button rather than the build tools.
		buildRCIButton(line.getFirstPart()).setSize(smallButtonSize, smallButtonSize);
		
		if (reversedSidebar) {
			// Runs after all build-part children, including the three collectors, have been added,
			// so the reordering covers the whole group before the part is laid out again.
			for (int i = buildPart.countChildren() - 1; i >= 0; i--)
				buildPart.pushChild(buildPart.getChild(i));
			buildPart.layout();
		}
		
		if (Settings.rightSidebar)
			line.setFloating(1);
	}
	
	/**
	 * Unlike the other buttons it has no isVisible override tied to Settings.hideUI; instead it is
	 * drawn faded while the UI is hidden, and clicking it turns hideUI off.
	 */
	private Button buildMenuButton(Gadget parent) {
		Button menuSelector = new Button(0, 0, 24, 24, parent) {

			@Override
			public void onClick() {
				super.onClick();
				
				Settings.hideUI = false;
				
				Gadget master = getAbsoluteParent();
				
				// If the topmost child of the root gadget is a visible dialog background, a menu
				// is already open and the click returns instead of building a second one.
				Gadget child = master.getChild(master.countChildren() - 1);
				if (child instanceof Dialog.Background)
					if (child.isVisible()) // Menu is already open
						return;
				
				// The callback receives the stage chosen in the game menu; a BaseStage is first
				// given this city as its background city, then the context visits it.
				GameMenuBuilder.build((Master)getAbsoluteParent(), getBuilderContext(), null, null, getBuilderContext().getGameContext(), new Setter<Stage>() {

					@Override
					public void set(Stage i) {
						if (i instanceof BaseStage)
							((BaseStage) i).setOwnBackgroundCity(city);
						getBuilderContext().visitStage(i);
					}
				});
			}
			
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				// Transparency is restored to 255 after drawing so gadgets drawn afterwards are
				// not faded too.
				engine.setTransparency(Settings.hideUI ? 100 : 255);
				drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);
				drawChildren(x, y + (isPressed() ? 2 : 0));
				engine.setTransparency(255);
			}
		};
		menuSelector.setIcon(Resources.ICON_MENU);
		menuSelector.setId("cmdMenu");
		// Hardware menu key
		menuSelector.addSensitiveKey(82);
		
		return menuSelector;
	}
	
	/**
	 * Takes the name, icon, items and tag from the collector. collect() is called once here, so
	 * the item list is fixed at build time, while visibility is asked of the collector each time
	 * it is queried. The frame is always drawn.
	 */
	private ToolSelector addCollector(final SelectableCollector collector, int openTo, int tutFlag, Gadget parent) {
		return addCollector(collector.getName(), collector.getIconId(), openTo, collector.collect(), parent, "cmd" + collector.getTag(), new Getter<Boolean>() {

			@Override
			public Boolean get() {
				return collector.isVisible();
			}
		}, true, tutFlag);
	}
	
	/**
	 * Splits a collector's items into three level subcategories, "$cat_level00" to "$cat_level02":
	 * a building draft of level L goes into subcategory L-1, e.g. level 2 goes into
	 * "$cat_level01". Any other selectable goes only into level 0, and a building draft whose
	 * level is outside 1 to 3 is placed in no subcategory.
	 */
	private SelectableCategory extractCategory(String categoryId, SelectableCollector collector, boolean markNewChildren) {
		SelectableCategory category = new SelectableCategory(city, (CategoryDraft) Drafts.ALL.get(categoryId));
		category.setMarkNewChildren(markNewChildren);
		
		List<Selectable> selectables = collector.collect();

		for (int level = 0; level < 3; level++) {

			String levelId = "$cat_level0" + level;

			SelectableCategory levelCategory = new SelectableCategory(city, (CategoryDraft) Drafts.ALL.get(levelId));
			levelCategory.setMarkNewChildren(markNewChildren);

			for (int i = 0; i < selectables.size(); i++) {
				Selectable selectable = selectables.get(i);

				if ((selectable instanceof SelectableBuildingDraft && ((SelectableBuildingDraft)selectable).getDraft().level - 1 == level) || !(selectable instanceof SelectableBuildingDraft) && level == 0)
					levelCategory.addChild(selectable);
			}
			category.addChild(levelCategory);
		}
		
		return category;
	}
	
	private ToolSelector buildBuildButton(Gadget parent, boolean reversedSidebar) {
		// For experiment participants the experiment value replaces the setting: a value of 0
		// selects toolbar mode.
		boolean useToolbar = Settings.useToolbarBuildtool;
		
		if (ExperimentManager.getInstance().isParticipant("toolbar"))
			useToolbar = ExperimentManager.getInstance().getValue("toolbar") == 0;
		
		ToolSelector buildSelector = new ToolSelector(Resources.ICON_BUILD, useToolbar ? 4 : openToSide, parent) {

			@Override
			public void onClick() {
				// While a non-default tool is active, the click first switches back to the default
				// tool, and if the button is not yet pressed the line is reset first. In toolbar
				// mode the pressed state mirrors the toolbar's visibility and each click flips it.
				if (isMarked())
					city.applyComponent(city.getDefaultTool());
				if (!isPressed())
					line.reset();
				super.onClick();
				
				if (toolBar == null)
					return;
				
				boolean newState = !isPressed();
				setPressed(newState);
				toolBar.setVisible(newState);
			}
			
			@Override
			public void reset() {
				super.reset();
				
				if (toolBar == null)
					return;
				
				toolBar.setVisible(false);
			}
			
			@Override
			public boolean isPressed() {
				return toolBar != null ? toolBar.isVisible() : super.isPressed();
			}
			
			@Override
			public boolean isMarked() {
				return city.getComponent(13) != city.getDefaultTool();
			}
			
			// The icon follows the city's current tool component, so the button shows whichever
			// tool is active.
			@Override
			protected void onUpdate() {
				super.onUpdate();
				Tool tool = (Tool)city.getComponent(13);
				setIcon(tool.getIcon());
			}
			
			@Override
			public void draw(int x, int y) {
				super.draw(x, y);
				if (Tutorial.isMarked(Tutorial.FLAG_BUILD))
					Drawing.drawArrow(x, y, this, 1);
			}
			
			@Override
			public boolean isVisible() {
				return Tutorial.isVisible(Tutorial.FLAG_BUILD) && !Settings.hideUI;
			}
		};
		buildSelector.setId("cmdBuild");
		
		// Used only as a marker: it is compared by identity in the loop further down to insert a
		// separator instead of a tool button.
		final SelectableCollector separator = new DummyCollector(city);
		final List<SelectableCollector> collectors = new ArrayList<SelectableCollector>();
		
		CategoryDraft rootCategory = (CategoryDraft) Drafts.ALL.get("$cat_root00");
		SelectableResolver selectableResolver = new SelectableResolver(city);
		List<Selectable> selectables = new ArrayList<Selectable>();
		
		for (Draft draft : ((CategoryDraft)Drafts.ALL.get("$cat_root00")).children) {
			// The separator marker is added before the hidden and dev checks, so a skipped draft
			// that carries the separator flag still produces a separator.
			if (draft.separator)
				collectors.add(separator);
			
			if (draft.hidden || (!TheoTown.DEBUG && draft.dev))
				continue;
			
			// In toolbar mode each root category becomes a SelectableCategory holding those
			// resolved children that are active. A root draft that is not a category is added
			// whenever it resolves, without the isActive check.
			if (useToolbar) {
				if (draft instanceof CategoryDraft) {
					CategoryDraft categoryDraft = (CategoryDraft)draft;
					SelectableCategory category = new SelectableCategory(city, categoryDraft);
					selectables.add(category);
					for (Draft d : categoryDraft.children) {
						Selectable selectable = selectableResolver.resolve(d);
						if (selectable != null && selectable.isActive())
							category.addChild(selectable);
					}
					
					// Add special zone tools
					if (categoryDraft.id.equals("$cat_zone00") && (city.getGameMode().hasInfinityMoney() || Settings.debugMode)) {
						// The extra zone categories are only added when the game mode has infinite
						// money or debug mode is on.
						category.addChild(extractCategory("$cat_residential00", new RawBuildingCollector(city, 2066, BuildingType.RESIDENTIAL, Resources.ICON_RESIDENTIAL), false));
						category.addChild(extractCategory("$cat_commercial00", new RawBuildingCollector(city, 2035, BuildingType.COMMERCIAL, Resources.ICON_COMMERCIAL), false));
						category.addChild(extractCategory("$cat_industrial00", new RawBuildingCollector(city, 283, BuildingType.INDUSTRIAL, Resources.ICON_INDUSTRIAL), false));
						
						collectors.add(new RawBuildingCollector(city, 2035, BuildingType.COMMERCIAL, Resources.ICON_COMMERCIAL));
						collectors.add(new RawBuildingCollector(city, 283, BuildingType.INDUSTRIAL, Resources.ICON_INDUSTRIAL));
					}
				} else {
					Selectable selectable = selectableResolver.resolve(draft);
					if (selectable != null)
						selectables.add(selectable);
				}
			}
			
			// Toolbar mode stops here. The collectors list it fills is consumed only when
			// useToolbar is false.
			if (useToolbar)
				continue;
			
			// Walks the category and its non-hidden subcategories breadth-first. Each category
			// with at least one resolvable non-category child gets its own collector, so a
			// category holding only subcategories gets no button of its own.
			if (draft instanceof CategoryDraft) {
				CategoryDraft cd = (CategoryDraft)draft;
				ArrayDeque<CategoryDraft> q = new ArrayDeque<CategoryDraft>();
				q.addLast(cd);
				
				while (!q.isEmpty()) {
					final CategoryDraft categoryDraft = q.removeFirst();
					
					boolean catNeeded = false;
					
					for (int i = 0; i < categoryDraft.children.size(); i++) {
						
						Draft d = categoryDraft.children.get(i);
						if (d instanceof CategoryDraft) {
							CategoryDraft c = (CategoryDraft)d;
							if (!c.hidden)
								q.add(c);
						} else {
							Selectable selectable = selectableResolver.resolve(d);
							if (selectable != null)
								catNeeded = true;
						}
					}
					
					if (catNeeded) {
						// The tag is the category id, so the button id becomes "cmd" followed by
						// that id.
						collectors.add(new SelectableCollector(city) {

							@Override
							public String getTag() {
								return categoryDraft.id;
							}

							@Override
							public String getName() {
								return new DraftLocalizer(city).getTitle(categoryDraft);
							}

							@Override
							public int getIconId() {
								return categoryDraft.frames[0];
							}

							@Override
							public void collect(List<Selectable> list) {
								// The decoration category gets a sign item placed before its
								// drafts.
								if (categoryDraft.id.equals("$cat_decoration00"))
									list.add(new SelectableSign(city));
								ArrayDeque<Draft> drafts = new ArrayDeque<Draft>(categoryDraft.children);

								// Only the category's direct children are read, and nested
								// categories are skipped. A Separator goes before an item only
								// when that item is also active and therefore added.
								while (!drafts.isEmpty()) {
									Draft draft = drafts.removeFirst();

									if (draft instanceof CategoryDraft)
										continue;
									Selectable selectable = selectableResolver.resolve(draft);
									if (selectable != null && selectable.isActive()) {
										if (draft.separator)
											list.add(new Separator());
										list.add(selectable);
									}
								}
							}
						});
					}
					
					// Add special zone tools
					if (categoryDraft.id.equals("$cat_zone00") && (city.getGameMode().hasInfinityMoney() || Settings.debugMode)) {
						// Menu mode adds all three raw zone collectors; they become separate
						// buttons after the zone category.
						collectors.add(new RawBuildingCollector(city, 2066, BuildingType.RESIDENTIAL, Resources.ICON_RESIDENTIAL));
						collectors.add(new RawBuildingCollector(city, 2035, BuildingType.COMMERCIAL, Resources.ICON_COMMERCIAL));
						collectors.add(new RawBuildingCollector(city, 283, BuildingType.INDUSTRIAL, Resources.ICON_INDUSTRIAL));
					}
						
				}
			}
		}
		
		// Counting starts at 0 for each build and is reset afterwards, so the remove, view and
		// alert selectors added later in build() always get the even, non-zebra shading.
		categoryCounter = 0;
		
		if (!useToolbar)
			for (final SelectableCollector collector : collectors) {
				
				if (collector == separator) {
					addSeparator(buildSelector);
					categoryCounter++;
					continue;
				}

				List<Selectable> collectedSelectables = collector.collect();
				// A collector whose item list is empty gets no button, and its list is collected
				// once and reused as the button's items.
				if (!collectedSelectables.isEmpty())
					addCollector(collector.getName(), collector.getIconId(), 1, collectedSelectables, buildSelector, "cmd" + collector.getTag(), new Getter<Boolean>() {

						@Override
						public Boolean get() {
							return collector.isVisible();
						}
						
					}, true, 0);
			}
		categoryCounter = 0;

		// Debug tools
		if (Settings.debugMode) {
			if (!useToolbar) {
				new ToolSelector(Resources.ICON_EYE_DROPPER, 4, buildSelector) {

					@Override
					public void onClick() {
						super.onClick();
						buildSelector.collapse();

						city.applyComponent(new EyeDropperTool());
					}

				}.setId("cmdEyeDropper");

				new ToolSelector(Resources.ICON_MOVE_BUILDING, 4, buildSelector) {

					@Override
					public void onClick() {
						super.onClick();
						buildSelector.collapse();
						
						city.applyComponent(new MoveBuildingTool());
					}

				}.setId("cmdMoveBuilding");
			} else
				selectables.add(new SelectableEyedropper(city));
		}
		
		if (useToolbar) {
			// Created after every selectable has been gathered and kept hidden until the build
			// button toggles it.
			toolBar = new ToolBar(city, selectables, reversedSidebar, context, gui);
			toolBar.setVisible(false);
		}
		
		return buildSelector;
	}
	
	private void addSeparator(ToolSelector parent) {
		// A 3x30 panel drawing a 1-pixel line centred horizontally, offset (3 - 1) / 2 = 1, and
		// inset 2 pixels at top and bottom, so it is 26 pixels tall. The color is restored to the
		// skin default afterwards.
		new Panel(0, 0, 3, 30, parent) {

			@Override
			public void draw(int x, int y) {
				int lineWidth = 1;
				skin.engine.setColor(Colors.LIGHT_GRAY);
				skin.engine.drawImage(Resources.IMAGE_WORLD, getX() + x + (getWidth() - lineWidth) / 2, getY() + y + 2, lineWidth, getHeight() - 4, Resources.FRAME_RECT);
				skin.engine.setColor(skin.colorDefault);
			}
		};
	}
	
	private Button buildRCIButton(Gadget parent) {		
		Button cmdRCI = new Button(0, 0, 30, 30, parent) {

			@Override
			protected void onClick() {
				super.onClick();
				// Clicking opens the demand city info; the RCIIcon below fills the button and
				// shows the city's demand component.
				getBuilderContext().visitCityInfo(new RCICityInfo());
			}

			@Override
			public void draw(int x, int y) {
				drawNinePatch(x, y, isPressed() ? Resources.NP_BLUE_BUTTON_PRESSED : Resources.NP_BLUE_BUTTON);
				drawChildren(x, y + (isPressed() ? 2 : 0));
				if (Tutorial.isMarked(Tutorial.FLAG_DEMAND))
					Drawing.drawArrow(x, y, this, 1);
			}
			
			@Override
			public boolean isVisible() {
				return Tutorial.isVisible(Tutorial.FLAG_DEMAND) && !Settings.hideUI;
			}
		};
		
		new RCIIcon((Demand)getBuilderContext().getCity().getComponent(10), cmdRCI).fillParent();
		cmdRCI.setId("cmdRCI");
		return cmdRCI;
	}
	
	/**
	 * Given to every item of a selector so that choosing an item collapses that selector.
	 */
	private Runnable generateOnClickRunnable(final ToolSelector selector) {
		return new Runnable() {

			@Override
			public void run() {
				selector.collapse();
			}
		};
	}
	
	/**
	 * examineVisibility delegates to the supplied getter. isVisible additionally needs the
	 * tutorial flag to be visible (0 means no tutorial gate), the base visibility and hideUI to be
	 * off. Without a frame only the children are drawn and the selector is sized 26x26.
	 */
	private ToolSelector addCollector(String title, int icon, int openTo, final List<Selectable> selectables, Gadget parent, String id, final Getter<Boolean> visibilityQuery, final boolean drawFrame, final int tutFlag) {
		ToolSelector selector = new ToolSelector(icon, openTo, parent) {

			@Override
			public boolean examineVisibility() {
				return visibilityQuery.get();
			}
			
			@Override
			public void draw(int x, int y) {
				if (drawFrame)
					super.draw(x, y);
				else
					drawChildren(x, y);
				
				if (tutFlag != 0 && Tutorial.isMarked(tutFlag))
					Drawing.drawArrow(x, y, this, 1);
			}
			
			@Override
			public void onClick() {
				super.onClick();
				
			}
			
			@Override
			public boolean isVisible() {
				return (tutFlag == 0 || Tutorial.isVisible(tutFlag)) && super.isVisible() && !Settings.hideUI;
			}
			
		};
		selector.setId(id);
		// An odd counter, i.e. a group after an odd number of separators, turns on the zebra
		// shading.
		selector.setActiveZebra(categoryCounter % 2 == 1);
		if (!drawFrame)
			selector.setSize(26, 26);
		
		final Runnable onClick = generateOnClickRunnable(selector);
		// Each item's select handler is set before the Selector is constructed over the selector
		// and its items.
		for (Selectable selectable : selectables)
			selectable.setOnSelect(onClick);
		new Selector(title, selector, selectables);
		return selector;
	}
	
	@Override
	public void finish() {
		// Pushes the line assembled in build(); calling this before build() would find line still
		// null.
		line.push();
	}

}
