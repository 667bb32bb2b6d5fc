/*
 * A tool that ignores clicks, mouse moves, updates and miniature colours, and only draws each
 * tile's ground and, where there is one, its tree.
 */
package info.zenromex.theotown.creation;

import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.Tool;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.drawing.Colors;

/**
 * 
 * Dummy tool implementation.
 * 
 *
 */
public final class DummyTool extends Tool {
	
	public DummyTool() {}

	@Override
	protected void onClick(int x, int y, Tile t, float relX, float relY,
			int beginX, int beginY) {}

	@Override
	public void mouseMove(int x, int y, Tile t, float relX, float relY,
			float beginX, float beginY, boolean down) {}

	@Override
	public void getMiniatureColor(int[] rgb, Tile t, int x, int y, int rot) {}

	@Override
	public void update() {}

	@Override
	public void draw(int x, int y, Tile t, Drawer drawer) {
		// White is set before each part, so the ground and the tree are both drawn with white,
		// whatever colour the engine held before.
		drawer.engine.setColor(Colors.WHITE);
		t.ground.draw(drawer);
		drawer.engine.setColor(Colors.WHITE);
		if (t.tree != null)
			t.tree.draw(drawer);
	}

	@Override
	public void drawEdge(int x, int y, Tile t, Drawer drawer, int edgeDir) {
		// Edges are drawn from the ground alone; trees play no part in them.
		t.ground.drawEdge(drawer, edgeDir);
	}

	@Override
	public String getName() {
		return "DummyTool";
	}

	@Override
	public int getIcon() {
		return Resources.ICON_BUILD;
	}

}
