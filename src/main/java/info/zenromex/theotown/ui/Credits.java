/*
 * Shows a looping credits scroller whose children are stacked vertically each update. The stack
 * drifts upward over time, or follows the finger while touched. The content is drawn twice, one
 * copy below the other, and shiftY wraps by the content height so that the end flows back into the
 * start. addTopic and addCharacter append clickable rows to the stack.
 */
package info.zenromex.theotown.ui;

import com.badlogic.gdx.utils.TimeUtils;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.gamestack.Stapel2DGameContext;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;
import io.fenvatix.stapel2d.gui.Label;
import io.fenvatix.stapel2d.gui.SensitiveGadget;
import io.fenvatix.stapel2d.gui.TextFrame;

public class Credits extends SensitiveGadget {
	/**
	 * A credits entry: getIcon returns -1 for no icon, and onClick may return null for no action.
	 */
	public interface Character {
		public String getName();
		public int getIcon();
		public Runnable onClick();
	}
	
	private Stapel2DGameContext context;
	/**
	 * Vertical offset of the first row; it is kept wrapped by contentHeight.
	 */
	private float shiftY;
	private int contentHeight;
	
	public Credits(int x, int y, int w, int h, Gadget parent, Stapel2DGameContext context) {
		super(x, y, w, h, parent);
		this.context = context;
		
		setGreedy(true);
	}
	
	protected void onUpdate() {
		super.onUpdate();
		
		// With no touch, content moves up 16 px per unit of delta time plus 8 px per scroll step.
		if (tp == null)
			shiftY -= 16 * context.getDeltaTime() + 8 * context.getTouch().getScrollChange();
		else {
			// While dragging, the offset follows the touch speed scaled by the height ratio.
			shiftY += tp.getYSpeed() * skin.engine.getHeightRatio();
			
			if (TimeUtils.millis() - tp.getTimestamp() > 100 || tp.getYSpeed() > 10)
				for (int i = 0; i < children.size(); i++) {
					children.get(i).flush();
				}
		}
		
		int localShiftY = 0;
		for (Gadget child : children) {
			child.setPosition(0, Math.round(shiftY + localShiftY));
			localShiftY += child.getHeight();
		}
		// 20 px of gap separates the end of the list from its repeated copy.
		contentHeight = localShiftY + 20;
		
		// Wrap example: rows totalling 300 px give a contentHeight of 320. A shiftY of -300 makes
		// the sum 0, so shiftY becomes 20 and the loop continues seamlessly.
		if (shiftY + localShiftY <= 0)
			shiftY += contentHeight;
		else if (shiftY + localShiftY > contentHeight)
			shiftY -= contentHeight;
	}
	
	public void draw(int x, int y) {
		skin.engine.setColor(Colors.BLACK);
		skin.engine.setTransparency(150);
		drawNinePatch(x, y, skin.npPanel);
		skin.engine.setTransparency(255);
		skin.engine.setColor(skin.colorDefault);
		skin.engine.setClipRect(
				getAbsoluteX() + paddingLeft, 
				getAbsoluteY() + paddingTop, 
				getClientWidth(), 
				getClientHeight());
		
		drawChildren(x, y);
		// The second copy fills the space below the first, so the view never shows a gap while
		// scrolling.
		drawChildren(x, y + contentHeight);
		
		skin.engine.resetClipping();
	}

	public void addTopic(int icon, String text, final Runnable onClick) {
		Button cmdItem = new Button(0, 0, getClientWidth(), 0, this) {
			public void draw(int x, int y) {
				drawChildren(x, y);
			}
			
			protected void onClick() {
				if (onClick != null)
					onClick.run();
			}
		};
		cmdItem.setPadding(5, 15, 5, 0);
		int py = 0;
		// An icon of -1 adds no icon; otherwise the icon takes a 40 px band above the text.
		if (icon != -1) {
			Icon ic = new Icon(icon, 0, 0, 0, 0, cmdItem);
			ic.fillParent();
			ic.setAlignment(.5f, 0);
			py += 40;
		}
		
		TextFrame textFrame = new TextFrame(text, 0, py, cmdItem.getClientWidth(), 0, cmdItem);
		textFrame.setAlignment(.5f, .5f);
		textFrame.setColor(Colors.WHITE);
		textFrame.setFont(skin.fontBig);
		textFrame.setSize(textFrame.getWidth(), textFrame.calculateTextHeight());
		py += textFrame.getHeight();
		
		// The row height is set only after the text is measured: the content height plus top and
		// bottom padding.
		cmdItem.setSize(cmdItem.getWidth(), py + cmdItem.getPaddingTop() + cmdItem.getPaddingBottom());
	}
	
	public void addCharacter(final Character character) {
		Button cmdItem = new Button(0, 0, getClientWidth(), 30, this) {
			public void draw(int x, int y) {
				drawChildren(x, y);
			}
			
			protected void onClick() {
				Runnable action = character.onClick();
				if (action != null)
					action.run();
			}
		};
		
		// The name is right-aligned in the left half, and the icon starts 10 px right of the
		// centre, so the two meet at the middle.
		int half = cmdItem.getClientWidth() / 2;
		int space = 10;
		
		Label lbl = new Label(character.getName(), 0, 0, half, cmdItem.getClientHeight(), cmdItem);
		lbl.setColor(Colors.YELLOW);
		lbl.setAlignment(1, .5f);
		
		if (character.getIcon() != -1) {
			Icon ic = new Icon(character.getIcon(), half + space, 0, cmdItem.getClientWidth() - half - space, cmdItem.getClientHeight(), cmdItem);
			ic.setAlignment(0, 0.5f);
		}
	}
}
