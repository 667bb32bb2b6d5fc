package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.key.KeyMapper;
import io.fenvatix.stapel2d.touch.TouchPoint;
import io.fenvatix.stapel2d.touch.TouchUpdate;
import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.ScreenRect;

import java.util.ArrayList;
import java.util.List;

/** 
 * Gadgets contain positional and size information.
 * All methods that have x and y parameters imply those coordinates are relative to the parent.
 * If class methods talk about "absolute coordinates", they mean coordinates relative to the root
 * element's top left corner. The size of a gadget is defined by its {@code width} and
 * {@code height}, its position by its {@code x} and {@code y} coordinates. The padding defines
 * the space between the {@code x},{@code y} position and the child element.
 *
 */
public abstract class Gadget {
	/** Align to left value, see {@code ALIGN_CENTER} and {@code ALIGN_RIGHT}. */
	public static final float ALIGN_LEFT = 0;
	/** Align to center value, see{@code ALIGN_LEFT} and {@code ALIGN_RIGHT}. */
	public static final float ALIGN_CENTER = 0.5f;
	/** Align to right value, see{@code ALIGN_LEFT} and {@code ALIGN_CENTER}. */
	public static final float ALIGN_RIGHT = 1;
	/** Align to top value, see{@code ALIGN_BOTTOM}. */
	public static final float ALIGN_TOP = 0;
	/** Align to bottom value, see{@code ALIGN_TOP}. */
	public static final float ALIGN_BOTTOM = 1;
	
	/** Alignment Horizontal. */
	public static final int ALIGNMENT_HORIZONTAL = 0;
	/** Alignment Vertical. */
	public static final int ALIGNMENT_VERTICAL = 1;
	
	// Field(s)
	protected Skin skin;
	
	protected int 	x, y, width, height;
	protected Gadget parent;
	protected List<Gadget> children;
	protected TouchPoint tp;
	protected ScreenRect rect;
	protected int minWidth, minHeight, maxWidth, maxHeight;
	protected boolean fillParent;
	protected IntList sensitiveKeys = new IntList(0);
	protected Master master;
	protected GadgetFilter filter;
	
	/** Space between the border of the gadget and its client area. */
	protected int paddingLeft, paddingTop, paddingRight, paddingBottom;
	
	/** Wether the element is visible to the user or not. An element can be visible and not able
	 * to communicate with the user. */
	protected boolean visible;
	
	/** Id to find gadgets on root element. Null if not defined. */
	private String id;
	
	private boolean enabled = true;
	
	/**
	 * Constructor for gadgets that fill their parent.
	 */
	public Gadget(Gadget parent) {
		// The delegated constructor already laid out with fillParent false. This second layout
		// picks up the parent's client size.
		this(0,0,0,0,parent);
		fillParent = true;
		layout();
	}
	
	/**
	 * Constructor. Constructor for all gadgets that are not an absolute parent
	 * (an element of root element or root element itself).
	 * @param x	X position.
	 * @param y	Y position.
	 * @param w Width
	 * @param h Height
	 * @param parent Parent gadget.
	 */
	public Gadget(int x,int y,int w,int h,Gadget parent) {
		// The skin is inherited from the parent, so parent must not be null.
		this(x,y,w,h,parent.skin);
		parent.addChild(this);
		// The root of the hierarchy must be a Master or this cast throws ClassCastException.
		// Master is fixed here and is not updated by later reparenting.
		master = (Master)getAbsoluteParent();
	}
	
	/**
	 * Constructor. Constructor for all gadgets that are an absolute parent (an element of
	 * root element or root element itself).
	 * @param x X position.
	 * @param y Y position.
	 * @param w	Width
	 * @param h	Height
	 * @param skin The skin the gadget is created for.
	 */
	protected Gadget(int x,int y,int w,int h,Skin skin) {
		this.x=x;
		this.y=y;
		this.width=w;
		this.height=h;
		this.skin=skin;
		this.parent=null;
		this.children=new ArrayList<Gadget>();
		this.visible=true;
		this.minWidth=0;
		this.minHeight=0;
		this.maxWidth=Integer.MAX_VALUE;
		this.maxHeight=Integer.MAX_VALUE;
		this.paddingLeft=0;
		this.paddingTop=0;
		this.paddingRight=0;
		this.paddingBottom=0;
		this.fillParent=false;
		
		// This runs before any subclass field initializers or constructor bodies. An overridden
		// layout() therefore sees default values here (for example, LineLayout's space is 0), with
		// no parent and no children.
		layout();
	}
	
	public void fillParent() {
		fillParent = true;
		layout();
	}
	
	/**
	 * Gets the id of the Gadget. See setId(String).
	 * @return The id of the Gadget or null if none set.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id of the Gadget. Id can be used to find gadgets on the root element.
	 * @param id New id of the Gadget.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Finds a child with the given id and returns it. Performs a search of
	 * all children on all levels below this gadget.
	 * @param id Id of the child to find.
	 * @return Gadget with the given id or null if no gadget found.
	 */
	public Gadget findChildWithId(String id) {
		// A null id throws NullPointerException. The search is depth first: this gadget first,
		// then children in list order, and the first match wins.
		if (id.equals(getId()))
			return this;
		
		Gadget gadget = null;
		for (int i=0; i<children.size() && gadget==null; i++) {
			gadget = children.get(i).findChildWithId(id);
		}
		return gadget;
	}

	public GadgetFilter getFilter() {
		GadgetFilter filter = this.filter;
		// The master != this check stops the root from asking itself again and recursing forever.
		if (filter == null && master != this && master != null) {
			filter = master.getFilter();
		}
		return filter;
	}

	public void setFilter(GadgetFilter filter) {
		this.filter = filter;
	}
	
	public void addSensitiveKey(int sensitiveKey) {
		sensitiveKeys.add(sensitiveKey);
	}
	
	/**
	 * Adjustes the Gadget after a change in its size. Should not be called if not necessary.
	 * Will be called by setPosition() and setSize() by default.
	 */
	public void layout() {
		// With fillParent set, the own position and size are discarded. The gadget sits at 0,0 of
		// the parent's client area, since absolute coordinates add the parent's padding.
		if (parent != null && fillParent) {
			x = 0;
			y = 0;
			width = parent.getClientWidth();
			height = parent.getClientHeight();
		}
		
		// Do bounds
		width = Math.max(Math.min(width, maxWidth), minWidth);
		height = Math.max(Math.min(height, maxHeight), minHeight);
		
		// Update ScreenRect
		float rx = skin.engine.getWidthRatio();
		float ry = skin.engine.getHeightRatio();
		// The hit rectangle is in screen units, so the engine ratio is divided out. For example,
		// absolute x 200 at ratio 2 gives 100.
		rect = new ScreenRect(Math.round(getAbsoluteX() / rx), Math.round(getAbsoluteY() / ry),
				Math.round(width / rx), Math.round(height / ry));
		
		// Layout children
		for (int i=0; i<children.size(); i++) {
			children.get(i).layout();
		}
	}
	
	/**
	 * Get fillParent.
	 * @return true if fill parent is active.
	 */
	public boolean isFillParent() {
		return fillParent;
	}
	
	/**
	 * Set fill parent. If fillParent is true, parent's client width and height is directly transfered
	 * to width and height of this Gadget.
	 * @param fillParent true to activate.
	 */
	public void setFillParent(boolean fillParent) {
		// Unlike fillParent(), this does not trigger a layout.
		this.fillParent = fillParent;
	}
	
	/** @return Skin. */
	public Skin getSkin() {
		return skin;
	}
	/** @return X. */
	public final int getX() {
		return x;
	}
	/** @return Y. */
	public final int getY() {
		return y;
	}
	/** @return Width. */
	public int getWidth() {
		return width;
	}
	/** @return Height. */
	public int getHeight() {
		return height;
	}
	
	/**
	 * @return Width of the client area.
	 */
	public int getClientWidth() {
		return width - paddingLeft - paddingRight;
	}
	
	/**
	 * @return Height of the client area.
	 */
	public int getClientHeight() {
		return height - paddingTop - paddingBottom;
	}
	
	/**
	 * @return True if visible.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Sets visibility.
	 * @param visible True to set this gadget to visible.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	/** Sets position and size of the gadget and causes the gadget to {@code layout()}.
	 */
	public void setShape(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		layout();
	}
	
	/** Places the gadget at the new coordinates and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setX(int x) {
		setShape(x, y, width, height);
	}
	
	/** Places the gadget at the new coordinates and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setY(int y) {
		setShape(x, y, width, height);
	}
	
	/** Places the gadget at the new size and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setWidth(int w) {
		setShape(x, y, w, height);
	}
	
	/** Places the gadget at the new size and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setHeight(int h) {
		setShape(x, y, width, h);
	}
	
	/** Places the gadget at the new size and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setSize(int width, int height) {
		setShape(x, y, width, height);
	}
	
	/** Places the gadget at the new coordinates and causes the gadget to {@code layout()}.
	 * That means that the element may resize itself or it may fill its parent (if fillParent is set). */
	public void setPosition(int x, int y) {
		setShape(x, y, width, height);
	}
	
	/**
	 * Sets minimum size for this Gadget. Automatically causes a layout() to be performed.
	 * @param width Minimum width.
	 * @param height Minimum height.
	 */
	public void setMinimumSize(int width, int height) {
		this.minWidth = width;
		this.minHeight = height;
		layout();
	}
	
	/**
	 * Sets maximum size for this Gadget. Automatically causes a layout() to be performed.
	 * @param width Maximum width.
	 * @param height Maximum height.
	 */
	public void setMaximumSize(int width, int height) {
		this.maxWidth = width;
		this.maxHeight = height;
		layout();
	}
	
	/**
	 * @return Absolute X
	 */
	public int getAbsoluteX() {
		// Each ancestor's left padding is added, matching the client-area offset used in
		// drawChildren().
		if (parent == null)
			return x;
		else
			return parent.getAbsoluteX() + parent.getPaddingLeft() + x;
	}
	
	/**
	 * @return Absolute Y
	 */
	public int getAbsoluteY() {
		if (parent == null)
			return y;
		else
			return parent.getAbsoluteY() + parent.getPaddingTop() + y;
	}
	
	/**
	 * Sets all paddings to p. Automatically causes a layout() to be performed.
	 * @param p	Padding for all sides.
	 */
	public void setPadding(int p) {
		setPadding(p, p);
	}
	
	/**
	 * Sets horizontal padding to x and vertical padding to y. Automatically causes a layout() to be performed.
	 * @param x	Horizontal padding.
	 * @param y	Vertical padding.
	 */
	public void setPadding(int x, int y) {
		setPadding(x, y, x, y);
	}
	
	/**
	 * Sets left, top, right and bottom paddings. Automatically causes a layout() to be performed.
	 * @param left	Left pading.
	 * @param top	Top padding.
	 * @param right	Right padding.
	 * @param bottom	Bottom padding.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
		layout();
	}
	
	/**
	 * @return The left padding.
	 */
	public final int getPaddingLeft() {
		return paddingLeft;
	}
	
	/**
	 * @return The top padding.
	 */
	public final int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * @return The right padding.
	 */
	public final int getPaddingRight() {
		return paddingRight;
	}
	
	/**
	 * @return The bottom padding.
	 */
	public final int getPaddingBottom() {
		return paddingBottom;
	}
	
	/** @return Parent gadget. */
	public Gadget getParent() {
		return parent;
	}
	
	/** @return The topmost gadget of the hierarchy this gadget belongs to. */
	public Gadget getAbsoluteParent() {
		if (parent != null) {
			return parent.getAbsoluteParent();
		} else {
			return this;
		}
	}
	
	/**
	 * Adds a children. Will cause a layout() call.
	 * @param g The Gadget to add.
	 */
	public void addChild(Gadget g) {
		// A gadget has one parent. The old parent loses it without re-laying itself out.
		if (g.parent != null) {
			g.parent.children.remove(g);
		}
		children.add(g);
		g.parent=this;
		// Children may override parentHasToLayout() to avoid this layout pass on add.
		if (g.parentHasToLayout())
			layout();
	}
	
	/**
	 * Invoked to find out if the parent of this Gadget has to layout() on add
	 * of this gadget. Defaults to true and can be overriden.
	 * @return true if the parent has to layout.
	 */
	public boolean parentHasToLayout() {
		return true;
	}
	
	/**
	 * Remove a Gadget from this Gadget. Will cause a layout() call.
	 * @param g The Gadget that shall be removed.
	 */
	public void removeChild(Gadget g) {
		children.remove(g);
		g.parent = null;
		// With parent null, fillParent no longer applies and the rectangle is recomputed as if
		// this were a root.
		g.layout();
		layout();
	}
	
	/**
	 * Checks if the Gadget is a child of a given Gadget. The Gadget can
	 * also be a child of a child of parent.
	 * @param parent Parent to check.
	 * @return	true if this is a child of parent.
	 */
	public boolean isChildOf(Gadget parent) {
		if (getParent() == parent) {
			return true;
		} else if (getParent() != null && getParent().isChildOf(parent)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return The number of children the Gadget has.
	 */
	public int countChildren() {
		return children.size();
	}
	
	/**
	 * @param index	Index of the child of the Gadget.
	 * @return The element of children at position index.
	 */
	public Gadget getChild(int index) {
		return children.get(index);
	}
	
	/**
	 * Removes all children. The content of the children will be kept.
	 * Their parent will be set to null.
	 */
	public void removeAllChildren() {
		while (!children.isEmpty()) {
			removeChild(children.get(0));
		}
	}
	
	/**
	 * Pushes a child to the last position in the list of children so it appears on top of
	 * all other children.
	 */
	public void pushChild(Gadget child) {
		// Nothing happens if the gadget is not a child or is already last, which is the topmost
		// when drawing.
		if (children.contains(child) && children.get(children.size()-1)!=child) {
			children.remove(child);
			children.add(child);
		}
	}
	
	/**
	 * Pushes this gadget and its parents recursively upwards to bring them to the top.
	 */
	public void push() {
		if (parent != null) {
			parent.pushChild(this);
			parent.push();
		}
	}
	
	/**
	 * Tells all visible children about touch inputs, topmost first.
	 */
	public void updateTouchInput(TouchUpdate tpUpdate) {
		// The index is clamped to the current size each step. A child that removes siblings while
		// handling touch therefore cannot cause an out-of-range access. For example, at i = 4 with
		// size dropping to 3, the next i is 2.
		for (int i=children.size()-1; i>=0; i=Math.min(i, children.size())-1) {
			Gadget child = children.get(i);
			if (child.isVisible()) child.updateTouchInput(tpUpdate);
		}
	}
	
	/**
	 * Updates key input. Tells all children about keys pressed.
	 */
	public void updateKeyInput(KeyMapper mapper) {
		// Children see keys before their parent does.
		for (int i=0; i<children.size(); i++) {
			Gadget child = children.get(i);
			child.updateKeyInput(mapper);
		}
		
		if (!sensitiveKeys.isEmpty()) {
			
			// Check if any key is pressed
			for (int i=0; i<sensitiveKeys.size(); i++) {
				// Only the first hit key counts, so at most one click fires per update.
				if (mapper.keyHit(sensitiveKeys.get(i))) {
					// Execute action
					performOnClick();
					break;
				}
			}
		}
	}
	
	protected void performOnClick() {
		final GadgetFilter filter = getFilter();
		// The order is: filter.onClick(), then onPress, onClick and onRelease, all in one call.
		// Disabled or filtered gadgets get none of them.
		if (isEnabled() && (filter == null || filter.allowClick(this))) {
			if (filter != null) {
				filter.onClick(this);
			}
			onPress();
			onClick();
			onRelease();
		}
	}
	
	/**
	 * Returns the enabled property.
	 * @return true if it's enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets on disables enabled property. This is a hint for filter and implementations to handle
	 * disabled and enabled state.
	 * @param state State
	 */
	public void setEnabled(boolean state) {
		enabled = state;
	}
	
	/**
	 * Returns if the Gadget may be clicked. Is based on {@code getFilter()}.
	 * @return true if it may be clicked
	 */
	public boolean isClickable() {
		final GadgetFilter filter = getFilter();
		return filter == null || filter.allowClick(this);
	}
	
	/**
	 * Will overwrite all data that has been processed by touch or key input.
	 * Therefore you should make sure to do this only on certain conditions.
	 * Will go through all children and act like they're not clicked.
	 */
	public void flush() {
		for (int i=0; i<children.size(); i++) {
			children.get(i).flush();
		}
	}
	
	/**
	 * Draws the gadget. By default only the children are drawn.
	 * @param x x-position
	 * @param y y-position
	 */
	public void draw(int x,int y) {
		drawChildren(x, y);
	}
	
	protected void drawChildren(int x, int y) {
		// Children are drawn relative to this gadget's client origin. For example, x 10, own x 20
		// and padding 5 give px = 35.
		int 	px = getPaddingLeft()+getX()+x,
				py = getPaddingTop()+getY()+y;
		Engine engine = skin.engine;
		// The engine state is captured once and restored before each child, so colour or alpha
		// changes by one child do not leak into its siblings.
		int trans = engine.getTransparency(), r = engine.getRed(), g = engine.getGreen(), b = engine.getBlue();
		for (int i=0; i<children.size(); i++) {
			Gadget child = children.get(i);
			if (child.isVisible()) {
				GadgetFilter filter = child.getFilter();
				
				// onUpdate() only runs for visible children, and only as part of drawing.
				child.onUpdate();
				engine.setColor(r, g, b);
				engine.setTransparency(trans);
				if (filter != null)
					filter.beforeDrawing(child, px, py);
				child.draw(px,py);
				if (filter != null)
					filter.afterDrawing(child, px, py);
			}
		}
	}
	
	/** Proceeds a full click */
	protected void onPress() { }
	
	/** A full click comes to the end. */
	protected void onRelease() { }
	
	/** Proceeds a full click */
	protected void onClick() { }
	
	/**
	 * Is called before draw() is called.
	 */
	protected void onUpdate() { }
	
	/**
	 * Updates the gadget.
	 */
	public final void update() {
		onUpdate();
	}
	
	/**
	 * Draws a nine patch.
	 * @param x	Absoulte X
	 * @param y Absolute Y
	 * @param frame Frame to draw
	 */
	protected void drawNinePatch( int x, int y, int frame ) {
		drawNinePatch(x, y, width, height, frame);
	}
	/**
	 * Draws a nine patch. If you used absolute position, for example from updateTouchInput, the
	 * {@code x} and {@code y} values have to calculated. The position you want to draw has to
	 * be subtracted by {@code getX()} and {@code getY()}.
	 * @param x	Absoulte X
	 * @param y	Absolute Y
	 * @param w	Width
	 * @param h	Height
	 * @param frame Frame to draw
	 */
	protected void drawNinePatch( int x, int y, int w, int h, int frame ) {
		// The gadget's own x and y are added here, so callers pass the parent's client origin.
		skin.engine.drawNinePatch(skin.img,this.x+x,this.y+y,w,h,frame);
	}
	
	public void reset() {
		resetChildren();
	}
	
	public void resetChildren() {
		for (Gadget child : children) {
			child.reset();
		}
	}
	
	/**
	 * Performs a fit, resizing this gadget to fit its children. Will use children's position
	 * and size to determine new size.
	 */
	public void fitChildren() {
		// Starting at 0 keeps the size non-negative even with no children. For example, a child at
		// 10 with width 30 and padding 5 on each side gives 50. setSize() still applies min and
		// max.
		int maxX = 0, maxY = 0;
		for (Gadget child : children) {
			maxX = Math.max(maxX,child.getX()+child.getWidth());
			maxY = Math.max(maxY,child.getY()+child.getHeight());
		}
		maxX += paddingLeft+paddingRight;
		maxY += paddingTop+paddingBottom;
		setSize(maxX, maxY);
	}
	
	/**
	 * Frees all children. Removes all children.
	 */
	public void free() {
		// Children are freed recursively before the list is cleared. Their parent fields are left
		// as they were.
		for (int i=0; i<children.size(); i++) {
			children.get(i).free();
		}
		children.clear();
	}
}
