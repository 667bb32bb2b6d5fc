/*
 * Keeps a fixed-point influence value for every influence type on every map tile, plus one
 * unscaled city-wide total per type. prepare starts worker threads that each fill a horizontal
 * band of rows through AreaInfluenceWorker and add their totals into generalInfluence under a
 * lock; finishPrepare waits for all of them and drops the thread list. Later tile changes are
 * applied one at a time: a shared scratch buffer collects the tile's induce vectors, possibly
 * negated, and the result is spread over a disc whose radius grows with the magnitude. Temporary
 * influence goes into a separate, lazily allocated per-tile layer that getTempInfluence adds on
 * top. Nothing is saved, and stored data is skipped on load.
 */
package info.zenromex.theotown.components;

import com.badlogic.gdx.Gdx;

import info.zenromex.theotown.components.influence.AreaInfluenceWorker;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Tile;
import info.zenromex.theotown.map.components.CityComponent;
import info.zenromex.theotown.map.components.InfluenceType;
import info.zenromex.theotown.map.objects.Building;
import info.zenromex.theotown.map.objects.BusStop;
import info.zenromex.theotown.map.objects.Road;
import info.zenromex.theotown.map.objects.Tree;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DefaultInfluence extends CityComponent
{
	/**
	 * One slot per InfluenceType; every per-type array here is indexed by the position in
	 * InfluenceType.cachedValues().
	 */
	protected final static int INFLUENCE_COUNT = InfluenceType.cachedValues().length;
	/**
	 * Per-tile shorts hold influence multiplied by this scale; getInfluence divides it back out.
	 */
	protected final static int INFLUENCE_FIXPOINT_MULTIPLIER = 50;

	private List<Thread> workers;
	private final int[] influenceBuffer;
	/**
	 * Set when exactly one induce vector has been added since the last clear: that array is
	 * referenced rather than copied. It is copied into influenceBuffer before any second addition,
	 * so the referenced vector itself is never written.
	 */
	private int[] foreignBuffer;
	private final int[] generalInfluence;
	/**
	 * Counts additions since the last clear; zero means there is nothing to apply.
	 */
	private int usedBuffers;
	/**
	 * Either 1 or -1; removal reuses the same buffer contents with this sign flipped, and every
	 * clear resets it to 1.
	 */
	private int influenceBufferSign = 1;
	private boolean cached;
	/**
	 * Indexed by x + width * y, then by type.
	 */
	private final short[][] values;
	/**
	 * A tile's row stays null until a temporary influence first reaches it; null means the tile
	 * has no temporary influence.
	 */
	private final short[][] tempValues;
	private final int width, height;
	private final float[] influenceFactors;
	private final float[] influenceBases;

	public DefaultInfluence(JsonReader src, City city) throws IOException
	{
		this(city.getWidth(), city.getHeight());
		cached = false;
		// Stored data is ignored

		while (src.hasNext())
			src.skipValue();
	}

	public void save(JsonWriter dest) throws IOException
	{
		// Nothing is saved
	}

	public DefaultInfluence(int w, int h)
	{
		influenceBuffer = new int[INFLUENCE_COUNT];
		generalInfluence = new int[INFLUENCE_COUNT];
		width = w;
		height = h;
		// Each tile's row starts at zero for every type.
		values = new short[width * height][INFLUENCE_COUNT];
		tempValues = new short[width * height][];
		influenceFactors = new float[INFLUENCE_COUNT];
		influenceBases = new float[INFLUENCE_COUNT];
		// Factors and bases are copied once so per-tile lookups don't call into InfluenceType.
		InfluenceType[] influenceTypes = InfluenceType.cachedValues();
		for (int i = 0; i < INFLUENCE_COUNT; i++)
		{
			InfluenceType influenceType = influenceTypes[i];
			influenceFactors[i] = influenceType.getFactor();
			influenceBases[i] = influenceType.getBase();
		}
	}

	@Override
	public void prepare()
	{
		if (!cached)
		{
			workers = new ArrayList<Thread>();
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			int threadCount = 1;
			// Doubles while the doubled count fits both the core count and the height. With 6
			// cores and height 100: 1 to 2 to 4, then 8 exceeds 6, so 4 threads run.
			while (2 * threadCount <= availableProcessors && 2 * threadCount < height)
				threadCount *= 2;

			Gdx.app.debug("DefaultInfluence", String.format("Use %1$d threads on %2$d cores to calculate influence", threadCount, availableProcessors));
			for (int i = 0; i < threadCount; i++)
			{
				// Integer division gives contiguous bands without gaps. With height 10 and 4
				// threads the bounds are 0, 2, 5, 7, 10.
				final int startY = i * height / threadCount;
				final int endY = (i + 1) * height / threadCount;
				Thread worker = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						AreaInfluenceWorker w = new AreaInfluenceWorker(0, startY, width, endY, width, height, values);
						w.bind(city);
						w.calculateBaseInfluences();
						// Several workers add into the shared totals; the lock keeps their
						// increments from being lost.
						synchronized (generalInfluence)
						{
							for (int i = 0; i < generalInfluence.length; i++)
								generalInfluence[i] += w.getGeneralInfluence()[i];
						}
					}});
				worker.start();
				workers.add(worker);
			}
		}
	}

	protected int[] getGeneralInfluence()
	{
		return generalInfluence;
	}

	@Override
	public void finishPrepare()
	{
		// The list is null before prepare and after a finished join, so a repeated call does
		// nothing.
		if (workers != null)
		{
			try
			{
				for (Thread worker : workers)
					worker.join();
			}
			catch (InterruptedException e)
			{
				// After an interrupt the remaining threads are not joined, but the list is still
				// dropped.
				e.printStackTrace();
			}
			workers = null;
		}
	}

	private void precalculateBaseInfluences(int startX, int startY, int width, int height)
	{
		for (int y = startY; y < startY + height; y++)
			for (int x = startX; x < startX + width; x++)
				addBaseInfluenceFromTile(city.getTile(x, y), x, y);
	}

	@Override
	public void update()
	{

	}

	@Override
	public void nextDay()
	{

	}

	@Override
	public int getType()
	{
		return 2;
	}

	public float getGeneralInfluence(int type)
	{
		// Unlike getInfluence, the total is not divided by the fixed-point scale and not clamped.
		return influenceFactors[type] * (float) generalInfluence[type] + influenceBases[type];
	}

	/**
	 * Writes INFLUENCE_COUNT values starting at offset, so toFill needs that many slots from
	 * there.
	 */
	public void getGeneralInfluences(float[] toFill, int offset)
	{
		for (int i = 0; i < INFLUENCE_COUNT; i++)
			toFill[offset + i] = influenceFactors[i] * (float) generalInfluence[i] + influenceBases[i];
	}

	public float getInfluence(int x, int y, int type)
	{
		// Example: factor 0.01, stored 500, base 0 gives 0.01 * 500 / 50 = 0.1. The result is
		// clamped to 0..1.
		return Math.max(Math.min(influenceFactors[type] * (float) values[x + width * y][type] / INFLUENCE_FIXPOINT_MULTIPLIER + influenceBases[type], 1.0f), 0.0f);
	}

	public float getTempInfluence(int x, int y, int type)
	{
		if (tempValues[x + width * y] == null)
			return getInfluence(x, y, type);
		// The base and temporary shorts are summed as ints before scaling and clamping.
		return Math.max(Math.min(influenceFactors[type] * (float)(values[x + width * y][type] + tempValues[x + width * y][type]) / INFLUENCE_FIXPOINT_MULTIPLIER + influenceBases[type], 1.0f), 0.0f);
	}

	/**
	 * Adds all base influences from the tile and applies them
	 */
	public void addBaseInfluenceFromTile(Tile t, int x, int y)
	{
		setInfluenceBufferFromTile(t);
		applyInfluenceBuffer(x, y);
	}

	/**
	 * Removes all base influences from the tile and applies them
	 */
	public void removeBaseInfluenceFromTile(Tile t, int x, int y)
	{
		// The removal cancels an earlier addition only if the tile yields the same vectors as it
		// did then, since the buffer is rebuilt from the tile's current state.
		setInfluenceBufferFromTile(t);
		invertInfluenceBuffer();
		applyInfluenceBuffer(x, y);
	}

	public void addTempInfluence(int[] induceVector, int x, int y)
	{
		// Temporary changes touch only tempValues; generalInfluence stays unchanged.
		clearInfluenceBuffer();
		addInduceVectorToInfluenceBuffer(induceVector);
		applyInfluenceBufferTemp(x, y);
	}

	public void removeTempInfluence(int[] induceVector, int x, int y)
	{
		clearInfluenceBuffer();
		addInduceVectorToInfluenceBuffer(induceVector);
		invertInfluenceBuffer();
		applyInfluenceBufferTemp(x, y);
	}

	private void setInfluenceBufferFromTile(Tile t)
	{
		clearInfluenceBuffer();
		Tree tree = t.tree;
		Building building = t.building;
		if (tree != null)
			addInduceVectorToInfluenceBuffer(tree.getDraft().influenceInduceVector);

		// A building still under construction contributes nothing.
		if (building != null)
			if (!building.inConstruction())
				addInduceVectorToInfluenceBuffer(building.getInfluenceInduceVector());

		if (t.hasRoad())
		{
			// Each road level on the tile can add its bus stop's vector and its traffic amount.
			for (int i = city.getRoads().getMinLevel(); i <= city.getRoads().getMaxLevel(); i++)
			{
				Road road = t.getRoad(i);
				if (road != null)
				{
					BusStop busStop = road.getBusStop();
					if (busStop != null)
						addInduceVectorToInfluenceBuffer(busStop.getDraft().influenceInduceVector);
					if (road.lastAppliedTrafficAmount != 0)
						addToInfluenceBuffer(InfluenceType.TRAFFIC.ordinal(), road.lastAppliedTrafficAmount);
				}
			}
		}
	}

	private void addToInfluenceBuffer(int type, int value)
	{
		// Copies the referenced single vector into the own buffer before modifying, so the
		// caller's array stays unchanged.
		if (foreignBuffer != null)
		{
			System.arraycopy(foreignBuffer, 0, influenceBuffer, 0, influenceBuffer.length);
			foreignBuffer = null;
		}

		influenceBuffer[type] += value;
		usedBuffers++;
	}

	private void addInduceVectorToInfluenceBuffer(int[] induceVector)
	{
		if (induceVector == null)
			return;
		// The first vector after a clear is only referenced, which saves a copy when a tile has a
		// single source.
		if (foreignBuffer == null && usedBuffers == 0)
			foreignBuffer = induceVector;
		else
		{
			if (foreignBuffer != null)
			{
				System.arraycopy(foreignBuffer, 0, influenceBuffer, 0, influenceBuffer.length);
				foreignBuffer = null;
			}

			for (int i = 0; i < INFLUENCE_COUNT; i++)
				influenceBuffer[i] += induceVector[i];
		}
		usedBuffers++;
	}

	private void invertInfluenceBuffer()
	{
		influenceBufferSign *= -1;
	}

	private void clearInfluenceBuffer()
	{
		// While foreignBuffer is set, influenceBuffer is already all zero, so dropping the
		// reference is enough. Otherwise its slots are zeroed.
		if (usedBuffers > 0)
		{
			if (foreignBuffer != null)
				foreignBuffer = null;
			else
			{
				for (int i = 0; i < INFLUENCE_COUNT; i++)
					influenceBuffer[i] = 0;
			}
		}
		usedBuffers = 0;
		influenceBufferSign = 1;
	}

	private void applyInfluenceBuffer(int x, int y)
	{
		if (usedBuffers == 0)
			return;
		int[] buf = foreignBuffer == null ? influenceBuffer : foreignBuffer;
		if (buf == null)
			return;
		for (int i = 0; i < INFLUENCE_COUNT; i++)
		{
			int v = influenceBufferSign * buf[i];
			// City-wide totals accumulate the raw unscaled value, unlike the per-tile fixed-point
			// values.
			generalInfluence[i] += v;
			applyInfluence(x, y, i, v);
		}
	}

	private void applyInfluenceBufferTemp(int x, int y)
	{
		if (usedBuffers == 0)
			return;
		int[] buf = foreignBuffer == null ? influenceBuffer : foreignBuffer;
		if (buf == null)
			return;
		for (int i = 0; i < INFLUENCE_COUNT; i++)
			applyTempInfluence(x, y, i, influenceBufferSign * buf[i]);
	}

	public static int getInfluenceRadius(int value)
	{
		// Example: value 1 gives ceil(sqrt(15)) = 4; value 4 gives ceil(sqrt(63)) = 8. Value 0
		// gives sqrt(-1) = NaN, which Math.round turns into 0.
		return Math.round((float) Math.ceil(Math.sqrt(Math.abs(value) * 16 - 1)));
	}

	protected void applyInfluence(int x, int y, int influenceType, int value)
	{
		int radius = getInfluenceRadius(value);
		int radiusSquared = radius * radius;

		// A zero radius or value leaves every tile unchanged.
		if (radius <= 0 || value == 0)
			return;

		// The square around the centre is clipped to the city's bounds.
		int minX = Math.max(x - radius, 0), minY = Math.max(y - radius, 0), maxX = Math.min(x + radius, city.getWidth() - 1), maxY = Math.min(y + radius, city.getHeight() - 1);

		for (int iy = minY; iy <= maxY; iy++)
		{
			int dy = iy - y;
			// Half-width of the disc on this row. Because of the ceil it can overshoot: with r = 4
			// and dy = 3, sqrt(7) rounds up to 3, and the distance check below then rejects dx = 3
			// since 9 + 9 > 16.
			int base = Math.round((float) Math.ceil(Math.sqrt(radiusSquared - dy * dy)));
			int minX0 = Math.max(minX, x - base), maxX0 = Math.min(maxX, x + base);
			for (int ix = minX0; ix <= maxX0; ix++)
			{
				int dx = ix - x;
				int lengthSquared = dx * dx + dy * dy;
				if (lengthSquared <= radiusSquared)
				{
					// Falls off with squared distance using integer division. With value 4: the
					// centre gets 200, d² = 1 gets 100, and d² = 16 gets 200 / 17 = 11.
					int v = value * INFLUENCE_FIXPOINT_MULTIPLIER / (lengthSquared + 1);
					// Caps the magnitude at twice the scale (100) and keeps the sign; a zero v
					// stays zero.
					v = (v > 0 ? 1 : -1) * Math.min(Math.abs(v), 2 * INFLUENCE_FIXPOINT_MULTIPLIER);
					// The compound assignment narrows the int sum back to short.
					values[ix + width * iy][influenceType] += v;
				}
			}
		}
	}
	
	/**
	 * Uses the same disc and falloff as applyInfluence but writes to tempValues, creating each
	 * tile's row when first reached.
	 */
	private void applyTempInfluence(int x, int y, int influenceType, int value)
	{
		int radius = getInfluenceRadius(value);
		int radiusSquared = radius * radius;

		if (radius <= 0 || value == 0)
			return;

		int minX = Math.max(x - radius, 0), minY = Math.max(y - radius, 0), maxX = Math.min(x + radius, city.getWidth() - 1), maxY = Math.min(y + radius, city.getHeight() - 1);

		for (int iy = minY; iy <= maxY; iy++)
		{
			int dy = iy - y;
			int base = Math.round((float) Math.ceil(Math.sqrt(radiusSquared - dy * dy)));
			int minX0 = Math.max(minX, x - base), maxX0 = Math.min(maxX, x + base);
			for (int ix = minX0; ix <= maxX0; ix++)
			{
				int dx = ix - x;
				int lengthSquared = dx * dx + dy * dy;
				if (lengthSquared <= radiusSquared)
				{
					if (tempValues[ix + width * iy] == null)
						tempValues[ix + width * iy] = new short[INFLUENCE_COUNT];
					int v = value * INFLUENCE_FIXPOINT_MULTIPLIER / (lengthSquared + 1);
					v = (v > 0 ? 1 : -1) * Math.min(Math.abs(v), 2 * INFLUENCE_FIXPOINT_MULTIPLIER);
					tempValues[ix + width * iy][influenceType] += v;
				}
			}
		}
	}

	public float getInfluence(int x, int y, int w, int h, int type)
	{
		// Reads the tile at the footprint's centre, rounded down; w = 3 and h = 2 sample x + 1, y.
		return getInfluence(x + (w - 1) / 2, y + (h - 1) / 2, type);
	}

	public float getInfluence(Building b, int type)
	{
		return getInfluence(b.getX(), b.getY(), b.getWidth(), b.getHeight(), type);
	}
}
