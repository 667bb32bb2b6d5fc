/*
 * A route stored as 4-bit directions packed eight per int, plus a start cell and a level. A route
 * can be built backwards from the end of a fixed capacity with addDir, or forwards from slot 0
 * after startFromFront with addDirToFront. getDir and setDir address steps relative to startIndex.
 * The JSON form packs the start into a single int and writes the raw packed words.
 */
package info.zenromex.theotown.map.objects;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class Way
{
	private int size;
	
	private int dirs[];
	private int startX, startY;
	private int startLevel;
	/**
	 * Slot in the packed array that step 0 is read from.
	 */
	private int startIndex;
	
	public Way(Way way)
	{
		size = way.size;
		dirs = Arrays.copyOf(way.dirs, way.dirs.length);
		startX = way.startX;
		startY = way.startY;
		startLevel = way.startLevel;
		startIndex = way.startIndex;
	}
	
	public Way(int capacity)
	{
		size = 0;
		// Uses one int per eight slots, e.g. capacity 20 needs 3 ints. startIndex at capacity
		// means the route is empty, and addDir fills toward slot 0.
		dirs = new int[(capacity + 7) / 8];
		startIndex = capacity;
	}
	
	public Way(List<Short> oldFormat)
	{
		startX = oldFormat.get(0);
		startY = oldFormat.get(1);
		size = oldFormat.size() - 2;
		startLevel = 0;
		startIndex = 0;
		
		dirs = new int[(size + 7) / 8];
		for (int i = 2; i < oldFormat.size(); i++)
			dirs[(i - 2) >>> 3] |= oldFormat.get(i) << (((i - 2) % 8) << 2);
	}
	
	public Way(IntList oldFormat)
	{
		startX = oldFormat.get(0);
		startY = oldFormat.get(1);
		size = oldFormat.size() - 2;
		startLevel = 0;
		startIndex = 0;
		
		dirs = new int[(size + 7) / 8];
		for (int i = 2; i < oldFormat.size(); i++)
			dirs[(i - 2) >>> 3] |= oldFormat.get(i) << (((i - 2) % 8) << 2);
	}
	
	public Way(int x, int y, int level, int dir)
	{
		startX = x;
		startY = y;
		size = 2;
		startLevel = level;
		startIndex = 0;
		
		dirs = new int[1];
		dirs[0] = dir;
	}
	
	public Way(JsonReader src) throws IOException
	{
		while (src.hasNext())
		{
			switch (src.nextName())
			{
			case "pos":
			{
				int pos = src.nextInt();
				// The start is packed with x in the high 16 bits and y in the low 16.
				startX = pos >>> 16;
				startY = pos & 65535;
				break;
			}
			case "way":
			{
				src.beginArray();
				size = src.nextInt();
				startIndex = src.nextInt();
				int capacity = src.nextInt();
				IntList values = new IntList();
				while (src.hasNext())
					values.add(src.nextInt());
				src.endArray();

				// Keeps at most capacity words, and never more than were actually read.
				dirs = new int[Math.max(Math.min(capacity, values.size()), 0)];
				for (int i = 0; i < dirs.length; i++)
					dirs[i] = values.get(i);

				int slots = dirs.length * 8;
				// Clamps startIndex and size into the slots present, e.g. 2 words give 16 slots,
				// so startIndex 14 allows a size of at most 2.
				startIndex = Math.max(Math.min(startIndex, slots), 0);
				size = Math.max(Math.min(size, slots - startIndex), 0);
				break;
			}
			case "lvl":
			{
				startLevel = src.nextInt();
				break;
			}
			default:
				src.skipValue();
			}
		}
	}
	
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("pos").value((startX << 16) | startY);
		dest.name("way");
        dest.beginArray();
        dest.value(size);
        dest.value(startIndex);
        dest.value(dirs.length);
        for (int i = 0; i < dirs.length; i++)
        	dest.value(dirs[i]);
        dest.endArray();
        
        // Level 0 is omitted here and restored by default on load.
        if (startLevel != 0)
            dest.name("lvl").value(startLevel);
	}
	
	public void setStart(int x, int y, int level)
	{
		startX = x;
		startY = y;
		startLevel = level;
	}
	
	public void addDir(int dir)
	{
		// Fills the slot just before the current first step, so startIndex must be positive
		// beforehand; because bits are ORed in, that slot must still be zero.
		startIndex--;
		int baseIndex = startIndex >>> 3;
		int shift = (startIndex & 7) << 2;
		dirs[baseIndex] |= dir << shift;
		size++;
	}
	
	public void startFromFront()
	{
		startIndex = 0;
	}
	
	public void addDirToFront(int dir)
	{
		// Writes into slot startIndex and then advances it; because bits are ORed in, that slot
		// must still be zero.
		int baseIndex = startIndex >>> 3;
		int shift = (startIndex & 7) << 2;
		dirs[baseIndex] |= dir << shift;
		startIndex++;
		size++;
	}
	
	public int getDir(int pos)
	{
		pos += startIndex;
		int baseIndex = pos >>> 3;
		int shift = (pos & 7) << 2;
		// Masks out one 4-bit direction, so the result ranges from 0 to 15.
		return (dirs[baseIndex] >>> shift) & 0xf;
	}
	
	public void setDir(int pos, int dir)
	{
		pos += startIndex;
		int baseIndex = pos >>> 3;
		int shift = (pos & 7) << 2;
		// Clears the 4 bits first so that any old value is replaced rather than merged.
		dirs[baseIndex] = (dirs[baseIndex] & ~(15 << shift)) | (dir << shift);
	}
	
	public int getStartX()
	{
		return startX;
	}
	
	public int getStartY()
	{
		return startY;
	}
	
	public int getStartLevel()
	{
		return startLevel;
	}
	
	public int size()
	{
		return size;
	}
}
