package info.zenromex.theotown.tools;

import info.zenromex.theotown.draft.GroundDraft;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.util.DraftLocalizer;

import io.fenvatix.stapel2d.drawing.Engine;
import io.fenvatix.stapel2d.util.MathUtil;

public class TerrainTool extends TwoModesTool {

	private boolean setToWater;

	private int price;

	private static final int MAX_SIZE = 14;

	/**
	 * Price table covering offsets -MAX_SIZE..MAX_SIZE on both axes from the selected tile: 29 *
	 * 29 = 841 entries, indexed as (dx + MAX_SIZE) + (dy + MAX_SIZE) * 29.
	 */
	private int[] prices = new int[(MAX_SIZE+1+MAX_SIZE)*(MAX_SIZE+1+MAX_SIZE)];

	private GroundDraft draft;

	public TerrainTool(boolean setToWater) {
		super();
		this.setToWater = setToWater;
	}

	public TerrainTool(GroundDraft draft) {
		super();
		this.setToWater = false;
		this.draft = draft;
	}

	@Override
	public void drawOnTop(int x, int y, Tile t, Drawer d) {
		super.drawOnTop(x, y, t, d);

		switch (mode) {
		case MODE_SELECT_SECOND:
			if (isValidFast(selectedX, selectedY, x, y)) {
				if (modifier.isTerrainBuildable(setToWater, x, y))
					drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 17);
				else
					drawTileOverlayFrame(d, t, Resources.FRAME_TOOLMARK + 26);
			}
			break;
		}
	}

	@Override
	protected void build(int sx, int sy, int tx, int ty) {
		int dx = (int) Math.signum(tx - sx);
		int dy = (int) Math.signum(ty - sy);
		int virtDx = dx != 0 ? dx : 1;
		int virtDy = dy != 0 ? dy : 1;

		float mx = .5f * (sx + tx);
		float my = .5f * (sy + ty);
		float width = Math.abs(tx - sx) + 1;
		float height = Math.abs(ty - sy) + 1;

		price = 0;
		int count = 0;
		// Loops step toward the target; when an axis has zero extent the step is forced to 1 so
		// the loop still runs exactly once.
		for (int x = sx; x != tx + virtDx; x += virtDx)
			for (int y = sy; y != ty + virtDy; y += virtDy) {
				Tile tile = city.getTile(x, y);

				if (modifier.isTerrainBuildable(setToWater, x, y)) {
					price += modifier.getPriceForTerrain(setToWater);
					modifier.buildTerrain(setToWater, x, y);
					count++;
				}

				// A ground draft is applied only where the tile's water state already matches it,
				// so land drafts never land on water and the reverse.
				if (draft != null && draft.isWater == tile.ground.isWater()) {
					tile.ground.setDraft(draft);
					tile.ground.setFrame(Resources.RND.nextInt(draft.frames.length));
				}

				// The height is only affected if the operation was valid for this tile
				if (setToWater == tile.ground.isWater()) {
					// Clamping first makes new water start at or below zero and new land at or
					// above zero, so the bump always pushes away from sea level.
					if (setToWater)
						tile.ground.height = (short) Math.min(tile.ground.height, 0);
					if (!setToWater)
						tile.ground.height = (short) Math.max(tile.ground.height, 0);
					// Tent-shaped bump, 100 at the rectangle's centre and falling toward its
					// edges. Example: 3x3 drag, centre tile gives 100, corner tile gives round(100
					// * 1/3 * 1/3) = 11.
					int heightAdjustment = Math.round(100 * (1f - 2 * Math.abs(x - mx) / width) * (1f - 2 * Math.abs(y - my) / height));
					tile.ground.height += setToWater ? -heightAdjustment : heightAdjustment;
				}
			}

		// Spends the sum of the prices of tiles that were actually buildable, which may be zero.
		getBudget().spend(price, tx, ty);
		if (count > 0) {
			if (setToWater)
				playSound(Resources.SOUND_BUILD_WATER, tx, ty, 1, 1);
			else
				playSound(Resources.SOUND_BUILD_LAND, tx, ty, 1, 1);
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
			 * This operation calculates the price if a tool activated in (0, 0) was used for the tile
			 * x, y. It uses previously calculate price values where (sx, sy) is any position and (tx,
			 * ty) is x, y in a simple way. To calculate the price for x, y the prices from (sx - 1, sy -
			 * 1), (sx - 1, sy) and (sx, sy - 1) get used. The signums send from (sx, sy) to x, y are
			 * s_x and s_y. The price for (sx, sy, x, y) is p(sx, sy, tx, ty) = p(sx - s_x, sy, tx, ty) +
			 * p(sx, sy - s_y, tx, ty) - p(sx - s_x, sy - s_y, tx, ty). This can be proven by
			 * inductively for x applying the rule for y and after that inductively for y applying the
			 * rule for x.
			 */
			for (int iy = -MAX_SIZE; iy <= MAX_SIZE; iy++) {
				for (int ix = -MAX_SIZE; ix <= MAX_SIZE; ix++) {
					// Non-positive indices are remapped so offsets run 0, 1..MAX_SIZE and then
					// -1..-MAX_SIZE; every entry is filled after the neighbours one step closer to
					// the origin that it reads.
					int lx = ix <= 0 ? -MAX_SIZE - ix : ix;
					int ly = iy <= 0 ? -MAX_SIZE - iy : iy;
					int tx = lx + MAX_SIZE;
					int ty = ly + MAX_SIZE;
					int x = lx + selectedX;
					int y = ly + selectedY;
					if (city.isValid(x, y)) {
						// Neighbour steps point back toward the origin; entries outside the city
						// keep their old value from a previous pass.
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
						
						if (modifier.isTerrainBuildable(setToWater, x, y))
							price += modifier.getPriceForTerrain(setToWater);

						prices[tx + ty * (MAX_SIZE + 1 + MAX_SIZE)] = price;
					}
				}
			}
	}

	private boolean isValidFast(int sx, int sy, int tx, int ty) {
		// Rejects drags whose longer side exceeds MAX_SIZE tiles, which also keeps the table
		// lookup in bounds.
		if (Math.max(Math.abs(tx - sx), Math.abs(ty - sy)) + 1 > MAX_SIZE)
			return false;
		
		// Reads the value precomputed in calculatePrices; it is only current once drawBefore has
		// run during the second mode.
		price = prices[(tx - sx + MAX_SIZE) + (ty - sy + MAX_SIZE) * (MAX_SIZE + 1 + MAX_SIZE)];
		return getBudget().canSpend(price);
	}

	@Override
	protected boolean isValid(int x, int y) {
		// Only checks that one tile's price is affordable, not whether the tile can be built on.
		return getBudget().canSpend(modifier.getPriceForTerrain(setToWater));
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
				if (modifier.isTerrainBuildable(setToWater, x, y))
					price += modifier.getPriceForTerrain(setToWater);
			}
		
		return getBudget().canSpend(price);
	}

	@Override
	public int getIcon() {
		return Resources.ICON_TERRAIN;
	}

	@Override
	public String getName() {
		return new DraftLocalizer(city).getTitle(getId(setToWater));
	}

	public static String getId(boolean setToWater) {
		return "$terrain" + (setToWater ? "water" : "land");
	}
}
