/*
 * Adds three overlay gadgets to the game GUI. Two of them are dark gradient strips along the
 * bottom and left screen edges, and they are hidden while Settings.hideUI is set. The third covers
 * the whole screen and, on each draw, outlines it in yellow when the city date speed equals 2, in
 * pulsing red while the catastrophe component reports itself active, or in both. The negative
 * padding offsets shift every gadget out to the real screen edge.
 */
package info.zenromex.theotown.stages.gameuibuilder;

import com.badlogic.gdx.utils.TimeUtils;

import info.zenromex.theotown.components.DefaultCatastrophe;
import info.zenromex.theotown.crossplatform.TheoTown;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.Settings;
import info.zenromex.theotown.stages.GameStage;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gamestack.Translator;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Master;
import io.fenvatix.stapel2d.util.Builder;

public class BorderBuilder extends Builder<GameStage.GameStageContext> {

	private Master gui;
	private Translator translator;
	
	public BorderBuilder(GameStage.GameStageContext context) {
		super(context);
		
		this.gui = context.getGUI();
		this.translator = context.getGameContext();
	}

	@Override
	public void build() {
		// Bottom strip, 20 units tall and as wide as the GUI, with its top at GUI height minus 20
		// minus the top padding.
		new Gadget(-gui.getPaddingLeft(), gui.getHeight() - 20 - gui.getPaddingTop(), gui.getWidth(), 20, gui) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setColor(Colors.BLACK);
				engine.setTransparency(160);
				// Color and transparency are engine-wide state, so they are reset to white and 255
				// afterwards; otherwise later drawing would come out tinted and translucent.
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, width, height, Resources.FRAME_GRADIENT_Y);
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);
			}
			
			@Override
			public boolean isVisible() {
				return !Settings.hideUI;
			}
		};
		
		// Left strip, 20 units plus the left padding wide, so it still reaches 20 units into the
		// padded area.
		new Gadget(-gui.getPaddingLeft(), -gui.getPaddingTop(), 20 + gui.getPaddingLeft(), gui.getHeight(), gui) {
			@Override
			public void draw(int x, int y) {
				Engine engine = skin.engine;
				engine.setColor(Colors.BLACK);
				engine.setTransparency(160);
				engine.drawImage(Resources.IMAGE_WORLD, this.x + x, this.y + y, width, height, Resources.FRAME_GRADIENT_X);
				engine.setColor(Colors.WHITE);
				engine.setTransparency(255);
			}
			
			@Override
			public boolean isVisible() {
				return !Settings.hideUI;
			}
		};
		
		new Gadget(-gui.getPaddingLeft(), -gui.getPaddingTop(), gui.getWidth(), gui.getHeight(), gui) {
			@Override
			public void draw(int x, int y) {
				boolean highlightPause = getBuilderContext().getDate().getSpeed() == 2;
				boolean disaster = ((DefaultCatastrophe) getBuilderContext().getCity().getComponent(6)).isActive();
				if (highlightPause || disaster) {
					Engine engine = skin.engine;
					if (highlightPause) {
						engine.setColor(Colors.YELLOW);
						drawBorder(x, y);
					}
					if (disaster) {
						// The cosine term makes a two-second cycle from 0 up to 1 and back.
						// Shifting it down by one, cubing it and shifting it back keeps the value
						// high for most of the cycle. At 500 ms, for example, the base is 0.5,
						// (0.5-1)^3+1 = 0.875, and the transparency is 223.
						float alpha = -0.5f * (float) Math.cos((TimeUtils.millis() % 2000) * Math.PI * 2f / 2000) + 0.5f;
						alpha -= 1f;
						alpha *= alpha * alpha;
						alpha += 1f;
						engine.setTransparency((int) (255f * alpha));
						engine.setColor(Colors.RED);
						drawBorder(x, y);
						engine.setTransparency(255);
					}
					engine.setColor(Colors.WHITE);
				}
				super.draw(x, y);
			}
			
			// Draws the pause nine-patch in the current color. When the device corner radius,
			// scaled by the engine's width ratio, is at least one unit, it also draws four quarter
			// rings, one per corner. Each ring runs from r-2 out to r+100 around that corner's
			// centre, so color fills the area outside a rounded screen corner and leaves a 2-unit
			// band inside it.
			private void drawBorder(int x, int y) {
				drawNinePatch(x, y, Resources.NP_UI_PAUSE);
				final float r = TheoTown.runtimeFeatures.getCornerRadius() * skin.engine.getWidthRatio();
				if (r >= 1f) {
					final float W = 2f;
					Drawing.drawCircle(r, r, r - W, r + 100f, (float) -Math.PI, (float) -Math.PI / 2f, skin.engine);
					Drawing.drawCircle(width - r, r, r - W, r + 100f, (float) -Math.PI / 2f, 0, skin.engine);
					Drawing.drawCircle(r, height - r, r - W, r + 100f, (float) Math.PI / 2f, (float) Math.PI, skin.engine);
					Drawing.drawCircle(width - r, height - r, r - W, r + 100f, 0, (float) Math.PI / 2f, skin.engine);
				}
			}
		};
	}
}
