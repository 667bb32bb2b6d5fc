/*
 * A button that shows the city's rank number centred over a dark disc, with the rank title along
 * the bottom edge. Below the last rank it also draws an arc that fills as XP moves from the
 * current rank's threshold toward the next one. Its width is 60, or 0 in game modes with infinite
 * money.
 */
package info.zenromex.theotown.ui;

import info.zenromex.theotown.draft.RankDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.gui.Button;
import io.fenvatix.stapel2d.gui.Gadget;

public class RankIndicator extends Button {

	private City city;

	public RankIndicator(int x, int y, Gadget parent, City city) {
		super(x, y, !city.getGameMode().hasInfinityMoney() ? 60 : 0, 40,
				parent);
		this.city = city;
	}

	@Override
	public void draw(int x, int y) {
		int px = x + this.x;
		int py = y + this.y;
		Engine engine = skin.engine;
		
		float pi = (float) Math.PI;
		int xp = city.getXp();
		RankDraft currentRank = city.getRank();
		// The next rank index is capped at the last entry. At the top rank nextRank equals
		// currentRank, so needBar is false and the XP span below is never divided at that rank.
		RankDraft nextRank = Drafts.RANKS.get(Math.min(city.getRank().ordinal + 1, Drafts.RANKS.size() - 1));
		int lastNeededXP = currentRank.xp;
		int nextNeededXP = nextRank.xp;
		boolean needBar = currentRank != nextRank;
		DraftLocalizer draftLocalizer = new DraftLocalizer(city);
		String rankName = draftLocalizer.getTitle(currentRank);
		Image font = Resources.skin.fontSmall;

		engine.setTransparency(50);
		engine.setColor(Colors.BLACK);
		Drawing.drawCircle(px + width / 2, py + height / 2, 0, 14, 0, 2 * pi, engine);

		engine.setTransparency(150);
		if (needBar) {
			// The fraction of progress within the current rank. With thresholds 100 and 300 and
			// 200 XP it is 100 / 200 = 0.5. It is then clamped into 0..1.
			float p = (float) (xp - lastNeededXP) / (nextNeededXP - lastNeededXP);
			p = Math.min(Math.max(p, 0), 1);
			// The arc sweeps 1.3π radians, leaving a gap. The dark ring behind it extends 0.05 rad
			// past each end as an outline. A white track sits one pixel inside, and the yellow
			// fill ends at minAngle + p * 1.3π, so p = 0.5 reaches 1.5π.
			float minAngle = 0.85f * pi;
			float maxAngle = 2.15f * pi;
			float outerRadius = height / 2;
			float innerRadius = outerRadius - 4;
			Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius, outerRadius, minAngle - 0.05f, maxAngle + 0.05f, engine);
			engine.setTransparency(50);
			engine.setColor(Colors.WHITE);
			Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius + 1, outerRadius - 1, minAngle, maxAngle, engine);
			engine.setTransparency(200);
			engine.setColor(Colors.YELLOW);
			Drawing.drawCircle(px + width / 2, py + height / 2, innerRadius + 1, outerRadius - 1, minAngle, minAngle + p * (maxAngle - minAngle), engine);
		}
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		// The title is anchored to the bottom edge (ay 1) and the rank number is centred both
		// ways.
		drawText(font, rankName, px, py, width, height, 0.5f, 1, engine);
		engine.drawText(skin.fontBig, String.valueOf(currentRank.ordinal), px, py, width, height, 0.5f, 0.5f);
	}

	@Override
	public boolean isVisible() {
		return super.isVisible();
	}

	/**
	 * Draws black copies offset one pixel in four directions, then white text on top, which gives
	 * an outline. Text wider than w is scaled down uniformly; 80-pixel text in width 60 uses 0.75.
	 * The scale is reset to 1 afterwards.
	 */
	private static void drawText(Image font, String text, int x, int y, int w, int h, float ax, float ay, Engine engine) {
		float textWidth = font.getWidth(text);
		if (textWidth > w) {
			float factor = w / textWidth;
			engine.setScale(factor, factor);
		}
		engine.setColor(Colors.BLACK);
		engine.setTransparency(150);
		engine.drawText(font, text, x + 1, y, w, h, ax, ay);
		engine.drawText(font, text, x, y + 1, w, h, ax, ay);
		engine.drawText(font, text, x - 1, y, w, h, ax, ay);
		engine.drawText(font, text, x, y - 1, w, h, ax, ay);
		engine.setColor(Colors.WHITE);
		engine.setTransparency(255);
		engine.drawText(font, text, x, y, w, h, ax, ay);
		engine.setScale(1, 1);
	}
}
