package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.TreeDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.objects.Tree;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.MathUtil;

public class TreeTool extends TwoModesTool {

	private TreeDraft draft;

	/**
	 * A long, while the cached table in prices holds int sums.
	 */
	private long price;

	private static final int MAX_SIZE = 14;

	private int[] prices = new int[(MAX_SIZE + 1 + MAX_SIZE) * (MAX_SIZE + 1 + MAX_SIZE)];

	private int frame;

	public TreeTool(TreeDraft draft, int frame) {
		super();
		this.draft = draft;
		this.frame = frame;
	}

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		int dx = (int) Math.signum(tx - sx);
		int dy = (int) Math.signum(ty - sy);
		int virtDx = dx != 0 ? dx : 1;
		int virtDy = dy != 0 ? dy : 1;

		price = 0;
		int count = 0;
		// A zero extent on an axis uses a step of 1 so that axis is still visited once.
		for (int x = sx; x != tx + virtDx; x += virtDx)
			for (int y = sy; y != ty + virtDy; y += virtDy) {
				if (modifier.isBuildable(draft, x, y)) {
					price += modifier.getPrice(draft, x, y);
					Tree tree = modifier.build(draft, x, y);
					// A negative frame keeps whatever frame the built tree was given.
					if (frame >= 0)
						tree.setFrame(frame);
					count++;
				}
			}

		getBudget().spend(price, tx, ty);
		if (count > 0) {
			playSound(Resources.SOUND_BUILD, tx, ty, 1, 1);
			issueMovement();
		}
	}

	@Override
	public void drawBefore(Engine engine) {
		super.drawBefore(engine);

		calculatePrices();
	}

	private void calculatePrices() {
		if (mode == MODE_SELECT_SECOND)
			/*
			 * This operation calculates the price if a tool activated in (0, 0) was used for the tile x,
			 * y. It uses previously calculate price values where (sx, sy) is any position and (tx, ty) is
			 * x, y in a simple way. To calculate the price for x, y the prices from (sx - 1, sy - 1),
			 * (sx - 1, sy) and (sx, sy - 1) get used. The signums send from (sx, sy) to x, y are s_x and
			 * s_y. The price for (sx, sy, x, y) is p(sx, sy, tx, ty) = p(sx - s_x, sy, tx, ty) + p(sx,
			 * sy - s_y, tx, ty) - p(sx - s_x, sy - s_y, tx, ty). This can be proven by inductively for x
			 * applying the rule for y and after that inductively for y applying the rule for x.
			 */
			for (int iy = -MAX_SIZE; iy <= MAX_SIZE; iy++) {
				for (int ix = -MAX_SIZE; ix <= MAX_SIZE; ix++) {
					// Non-positive indices are remapped so entries closer to the origin are filled
					// before the ones that read them.
					int lx = ix <= 0 ? -MAX_SIZE - ix : ix;
					int ly = iy <= 0 ? -MAX_SIZE - iy : iy;
					int tx = lx + MAX_SIZE;
					int ty = ly + MAX_SIZE;
					int x = lx + selectedX;
					int y = ly + selectedY;
					if (city.isValid(x, y)) {
						int dx = -MathUtil.signum(lx);
						int dy = -MathUtil.signum(ly);

						int price = 0;
						if (dx != 0)
							price += prices[tx + dx + ty * (MAX_SIZE + 1 + MAX_SIZE)];
						if (dy != 0)
							price += prices[tx + (ty + dy) * (MAX_SIZE + 1 + MAX_SIZE)];
						// Inclusion-exclusion: the diagonal neighbour is counted by both axis
						// neighbours, so it is subtracted once.
						if (dx * dy != 0)
							price -= prices[tx + dx + (ty + dy) * (MAX_SIZE + 1 + MAX_SIZE)];

						if (modifier.isBuildable(draft, x, y))
							price += modifier.getPrice(draft, x, y);

						prices[tx + ty * (MAX_SIZE + 1 + MAX_SIZE)] = price;
					}
				}
			}
	}

	@Override
	public void drawTree(int x, int y, Tile tile, Drawer d) {
		tile.tree.draw(d);
	}

	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d) {
		switch (mode) {
		case MODE_SELECT_FIRST:
			if (!isValid(x, y))
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 21);
			break;
		case MODE_SELECT_SECOND:
			// The start tile, invalid tiles, and affordable rectangles each get their own frame;
			// unaffordable rectangles get none.
			if (x == selectedX && y == selectedY)
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 16);
			else if (!isValid(x, y))
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 21);
			else if (isValidFast(selectedX, selectedY, x, y))
				drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 17);
			break;
		}
	}

	private boolean isValidFast(int sx, int sy, int tx, int ty) {
		// Drags longer than MAX_SIZE on either axis are rejected, which keeps the table index
		// within 0..840.
		if (Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 > MAX_SIZE)
			return false;

		price = prices[(tx - sx + MAX_SIZE) + (ty - sy + MAX_SIZE) * (MAX_SIZE + 1 + MAX_SIZE)];
		return getBudget().canSpend(price);
	}

	@Override
	protected boolean isValid(int x, int y) {
		// Also leaves price holding this single tile's cost.
		price = modifier.getPrice(draft, x, y);
		return modifier.isBuildable(draft, x, y) && getBudget().canSpend(price);
	}

	@Override
	protected boolean isValid(int sx, int sy, int tx, int ty) {
		price = 0;

		// price stays 0 when the size check fails.
		if (Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 > MAX_SIZE)
			return false;

		int dx = (int) Math.signum(tx - sx);
		int dy = (int) Math.signum(ty - sy);
		int virtDx = dx != 0 ? dx : 1;
		int virtDy = dy != 0 ? dy : 1;

		for (int x = sx; x != tx + virtDx; x += virtDx)
			for (int y = sy; y != ty + virtDy; y += virtDy) {
				if (modifier.isBuildable(draft, x, y))
					price += modifier.getPrice(draft, x, y);
			}

		return getBudget().canSpend(price);
	}

	@Override
	public int getIcon() {
		return Resources.ICON_TERRAIN;
	}

	@Override
	public String getName() {
		return new DraftLocalizer(city).getTitle(draft);
	}

}
