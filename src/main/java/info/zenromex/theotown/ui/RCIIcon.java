/*
 * An icon that draws residential, commercial and industrial demand as three bars around a
 * horizontal centre line. Positive demand rises above the line and negative demand drops below it.
 * Each demand passes through a saturating curve first, so bars stay within about 90% of half the
 * inner height. drawRect adds the shaded outline.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.map.components.Demand;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.gui.Gadget;
import io.fenvatix.stapel2d.gui.Icon;

public class RCIIcon extends Icon {
	public static final Color
		COLOR_RESIDENTIAL = new Color(0, 220, 0),
		COLOR_COMMERCIAL = new Color(0, 100, 220),
		COLOR_INDUSTRIAL = new Color(220, 220, 0);
	private Demand demand;

	public RCIIcon(Demand demand, Gadget parent) {
		super(0, 0, 0, 0, 0, parent);
		this.demand = demand;
	}

	@Override
	public void draw(int x, int y) {
		int cx = getX() + x + 1;
		int cy = getY() + y + 1;
		int cw = getWidth() - 2;
		int ch = getHeight() - 2;
		// Three bars with two 1-pixel gaps are centred in the inner width. For cw 30, barWidth is
		// 9, the total is 29 and the left offset is (30 - 29) / 2 = 0.
		int barWidth = cw / 3 - 1;
		int barSpacing = 1;
		int barX = cx + (cw - 3 * barWidth - 2 * barSpacing) / 2;

		float[] interest = new float[] { demand.getResidential(), demand.getCommercial(), demand.getIndustrial() };
		// Maps each demand onto a saturating curve sign(x) * (1 - e^{ -fac * |x| })
		// and scales it to bar heights.
		float fac = 0.025f;
		float s = 0.9f;
		for (int i = 0; i < 3; i++) {
			interest[i] = Math.signum(interest[i]) * (1 - (float) Math.exp(-fac * Math.abs(interest[i])));
			// For ch 40 and demand 40: 1 - e^-1 = 0.632, then 0.9 * 0.632 * 20 - 1 + 1 = 11.4,
			// which rounds to 11 pixels. Zero demand gives round(-1) = -1, a 1-pixel bar below the
			// line.
			interest[i] = Math.round(s * interest[i] * ch / 2 - 1 + Math.signum(interest[i]));
		}
		
		Engine engine = skin.engine;
	   
		// Heights are negated because drawRect flips a negative height upward from y. Positive
		// demand therefore grows up from the centre line at cy + ch / 2.
		drawRect(barX, cy + ch / 2, barWidth, -Math.round(interest[0]), COLOR_RESIDENTIAL); // Residential
		barX += barWidth + barSpacing;
		drawRect(barX, cy + ch / 2, barWidth, -Math.round(interest[1]), COLOR_COMMERCIAL); // Commercial
		barX += barWidth + barSpacing;
		drawRect(barX, cy + ch / 2, barWidth, -Math.round(interest[2]), COLOR_INDUSTRIAL); // Industrial
		engine.setColor(Colors.BLACK);
		// The 1-pixel black baseline across the full inner width is drawn after the bars, so it
		// lies on top of them.
		engine.drawImage(Resources.IMAGE_WORLD, cx, cy + ch / 2, cw, 1.0f, Resources.FRAME_RECT);
		engine.setColor(Colors.WHITE);
	}
	
	/**
	 * A negative h becomes a rectangle of height |h| that ends at y. The bar gets a translucent
	 * black border one pixel outside it, then a solid fill. Faint dark right and bottom edges and
	 * light top and left edges give a bevel.
	 */
	private void drawRect(int x, int y, int w, int h, Color color) {
		Engine engine = skin.engine;
		
		if (h < 0) {
			h = -h;
			y -= h;
		}
		
		engine.setColor(Colors.BLACK);
		engine.setTransparency(160);
		engine.drawImage(Resources.IMAGE_WORLD, x - 1, y - 1, w + 2, h + 2, Resources.FRAME_RECT);

		engine.setTransparency(255);
		engine.setColor(color);
		engine.drawImage(Resources.IMAGE_WORLD, x, y, w, h, Resources.FRAME_RECT);
		
		engine.setTransparency(50);
		engine.setColor(Colors.BLACK);
		engine.drawImage(Resources.IMAGE_WORLD, x + w - 1, y, 1.0f, h, Resources.FRAME_RECT);
		engine.drawImage(Resources.IMAGE_WORLD, x, y + h - 1, w, 1.0f, Resources.FRAME_RECT);
		engine.setColor(Colors.WHITE);
		engine.drawImage(Resources.IMAGE_WORLD, x, y, w - 1, 1.0f, Resources.FRAME_RECT);
		engine.drawImage(Resources.IMAGE_WORLD, x, y, 1.0f, h - 1, Resources.FRAME_RECT);
		engine.setTransparency(255);
	}
}
