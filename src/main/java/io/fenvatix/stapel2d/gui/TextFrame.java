package io.fenvatix.stapel2d.gui;

import io.fenvatix.stapel2d.drawing.Image;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextFrame can be used to display a longer text to the user inside a limited
 * area. Any text is automatically splitted at word boundaries to match the
 * width of the gadget.
 */
public class TextFrame extends Label {

	/** Lines, after the text has been parsed. */
	private List<String> lines;

	/** Height of all lines together. */
	private int textHeight = -1;

	public TextFrame(String text, int x, int y, int width, int height, Gadget parent) {
		super(text, x, y, width, height, parent);
		calculateTextHeight();
	}

	@Override
	public void setText(String text) {
		// Rewraps only on an actual text change, since wrapping measures every word.
		if (this.text == null || !this.text.equals(text)) {
			super.setText(text);
			invokeChange();
		}
	}

	@Override
	public void setFont(Image font) {
		super.setFont(font);
		invokeChange();
	}

	@Override
	public void setPadding(int p) {
		super.setPadding(p);
		invokeChange();
	}

	@Override
	public void setPadding(int x, int y) {
		super.setPadding(x, y);
		invokeChange();
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
		invokeChange();
	}

	private void invokeChange() {
		// Resetting to -1 forces calculateTextHeight past its cache.
		textHeight = -1;
		calculateTextHeight();
	}

	@Override
	public void draw(int x, int y) { 
		if (text != null) {
			int glyphHeight = Math.round(font.getHeight(0));
			skin.engine.setColor(getColor());
			int px = getPaddingLeft();
			int py = getPaddingTop();
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				skin.engine.drawText(font, line, this.x + x + px, this.y + y + py +
						alignmentY * (getClientHeight() - textHeight), width, 0, alignmentX, 0);
				py += glyphHeight;
			}
			skin.engine.setColor(skin.colorDefault);
		}
		drawChildren(x, y);
	}

	/**
	 * Calculates the height and splits the text into multiple lines, so it fits
	 * into the defined size.
	 * 
	 * IMPROVEABLE CODE: speed is ok, but guessing of words could be improved by
	 * some more heuristics.
	 */
	public int calculateTextHeight() {
		if (textHeight >= 0) {
			return textHeight;
		}
		if (text != null) {
			// Rounds half up: a glyph height of 11.5 gives 12.
			int glyphHeight = (int) (font.getHeight(0) + 0.5f);
			int pw = getClientWidth(); // panel width = width - left - right border
			List<String> lines = new ArrayList<String>();
			String[] paragraphs = text.split("\n");
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < paragraphs.length; i++) {
				int px = 0;
				String[] words = paragraphs[i].split(" ");
				String separator = " ";
				// A single word wider than the panel is broken per character without a separator.
				if ((words.length == 1) && (font.getWidth(words[0]) + 2 >= pw)) {
					// it seems, this is text without " " characters in it. We
					// split it at every character position
					words = paragraphs[i].split("(?!^)"); // lookahead
					separator = "";
				}
				line.setLength(0);
				for (int j = 0; j < words.length - 1; j++) {
					line.append(words[j]);
					line.append(separator);
					px += font.getWidth(words[j] + separator);
					// The 2 px margin keeps text off the edge; a line breaks before the next word
					// would touch it.
					if (px + font.getWidth(words[j + 1]) + 2 >= pw) {
						lines.add(line.toString());
						px = 0;
						line.setLength(0);
					}
				}
				if (words.length > 0) {
					line.append(words[words.length - 1]);
				}
				// Every paragraph adds at least one line, so empty paragraphs keep their vertical
				// space.
				lines.add(line.toString());
			}
			textHeight = glyphHeight * lines.size();
			this.lines = lines;
			return textHeight;
		} else {
			return 0;
		}
	}

}
