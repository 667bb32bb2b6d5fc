/*
 * Keeps the city's list of text signs, loads and saves each as a JSON object, draws them on the
 * isometric map and finds the sign under a screen point. Drawing and hit testing place a sign the
 * same way. The map position is rotated to the current view, converted to absolute pixels, and the
 * text box is centered horizontally just above that point.
 */
package info.zenromex.theotown.components;

import info.zenromex.theotown.map.IsoConverter;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.objects.Sign;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.resources.SignStyleProvider;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.drawing.Colors;
import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.drawing.Image;
import io.fenvatix.stapel2d.util.MathUtil;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultSigns extends CityComponent implements Saveable {

	private List<Sign> signs;

	public DefaultSigns() {
		this.signs = new ArrayList<Sign>();
	}

	@Override
	public void load(JsonReader src) throws IOException {
		while (src.hasNext()) {
			switch (src.nextName()) {
				case "signs":
					src.beginArray();
					while (src.hasNext()) {
						src.beginObject();
						// Sign reads its own fields from inside the object this loop opens and
						// closes.
						signs.add(new Sign(src));
						src.endObject();
					}
					src.endArray();
					break;
				default:
					src.skipValue();
					break;
			}
		}
	}

	@Override
	public void save(JsonWriter dest) throws IOException {
		dest.name("signs").beginArray();
		for (int i = 0; i < signs.size(); i++) {
			Sign sign = signs.get(i);
			dest.beginObject();
			sign.save(dest);
			dest.endObject();
		}
		dest.endArray();
	}

	@Override
	public int getType() {
		return 18;
	}

	public void drawSigns(Engine engine, boolean mark) {
		IsoConverter iso = city.getIsoConverter();
		engine.setScale(1f, 1f);
		engine.setTransparency(255);
		for (int i = 0; i < signs.size(); i++) {
			Sign sign = signs.get(i);
			String text = sign.getText();
			float sx = sign.getX();
			float sy = sign.getY();
			float rx = city.originalToRotatedX(sx, sy);
			float ry = city.originalToRotatedY(sx, sy);
			// Sizes past the font table use its last entry. With four fonts, size 10 uses index 3.
			Image font = SignStyleProvider.FONTS[Math.min(sign.getSize(), SignStyleProvider.FONTS.length-1)];
			Color color = sign.getColor();
			int px = (int) iso.isoToAbsX(rx, ry);
			int py = (int) iso.isoToAbsY(rx, ry);
			int width = (int) font.getWidth(text);
			int height = (int) font.getHeight(text);
			// For text 40 wide and 12 high anchored at (100, 200), the box starts at (80, 188).
			px -= width / 2;
			py -= height;
			// Highlight the sign area
			if (mark) {
				engine.setColor(Colors.WHITE);
				engine.setTransparency(100);
				engine.drawImage(Resources.IMAGE_WORLD, px, py, width, height, Resources.FRAME_RECT);
				engine.setTransparency(255);
			}
			// Regular drawing
			if (city.getIsoConverter().getAbsScaleX() == 1f && !mark) {
				engine.setTransparency(100);
			} else {
				engine.setColor(Colors.BLACK);
				engine.drawText(font, sign.getText(), px + 1, py);
				engine.drawText(font, sign.getText(), px - 1, py);
				engine.drawText(font, sign.getText(), px, py - 1);
				engine.drawText(font, sign.getText(), px, py + 1);
			}
			engine.setColor(color);
			engine.drawText(font, sign.getText(), px, py);
			// Color and transparency go back to white and opaque after each sign, so later drawing
			// starts from those values.
			engine.setColor(Colors.WHITE);
			engine.setTransparency(255);
		}
	}

	public void addSign(Sign sign) {
		signs.add(sign);
	}

	public int countSigns() {
		return signs.size();
	}

	public Sign getSign(int i) {
		return signs.get(i);
	}

	public void removeSign(Sign sign) {
		signs.remove(sign);
	}

	/**
	 * Returns the first sign in list order whose box contains the point, or null. Text is measured
	 * with Resources.skin.fontBig.
	 */
	public Sign getSignAt(int absX, int absY) {
		for (int i = 0; i < signs.size(); i++) {
			Sign sign = signs.get(i);
			String text = sign.getText();
			float sx = sign.getX();
			float sy = sign.getY();
			Image font = Resources.skin.fontBig;
			IsoConverter iso = city.getIsoConverter();
			float rx = city.originalToRotatedX(sx, sy);
			float ry = city.originalToRotatedY(sx, sy);
			int px = (int) iso.isoToAbsX(rx, ry);
			int py = (int) iso.isoToAbsY(rx, ry);
			int width = (int) font.getWidth(text);
			int height = (int) font.getHeight(text);
			if (MathUtil.inRect(absX, absY, px - width / 2, py - height, width, height)) {
				return sign;
			}
		}
		return null;
	}
}
