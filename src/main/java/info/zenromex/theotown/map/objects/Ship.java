/*
 * Holds one ship's draft, tile position, controller, animation frame, heading and progress p, plus
 * a free long value and an invalid mark. The JSON constructor reads the keys that save writes.
 * controller and the invalid mark aren't saved, so a loaded ship starts with controller 0 and is
 * not invalid. setTarget moves the ship one tile along its old heading before taking the new one.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.ShipDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;

import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class Ship
{
	private ShipDraft draft;
	private int x, y;
	private int controller;
	private int frame;
	private int dir;
	/**
	 * Progress toward the next tile along dir; setTarget resets it to 0.
	 */
	private float p;
	private boolean invalid;
	
	public Ship(ShipDraft draft, int x, int y, int controller, int frame)
	{
		this.draft = draft;
		this.x = x;
		this.y = y;
		this.controller = controller;
		this.frame = frame;
	}

	/**
	 * Keys may come in any order and unknown keys are skipped; an unknown id throws
	 * IllegalArgumentException.
	 */
	public Ship(JsonReader src) throws IOException
	{
		String id;
		
		while (src.hasNext())
		{
			switch (src.nextName())
			{
			case "id":
				id = src.nextString();
				draft = (ShipDraft) Drafts.ALL.get(id);
				if (draft == null)
					throw new IllegalArgumentException("Found no ship of id " + id);
				break;
				
			case "x":
				x = src.nextInt();
				break;
				
			case "y":
				y = src.nextInt();
				break;
				
			case "frame":
				frame = src.nextInt();
				break;
				
			case "dir":
				dir = src.nextInt();
				break;
				
			case "p":
				p = src.nextInt() / 100f;
				break;
				
			case "data":
				data = src.nextLong();
				break;

			default:
				src.skipValue();
				break;
			}
		}
		
		// just to be sure...
		frame %= draft.frames.length / 4;
	}
	
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("id").value(draft.id);
		dest.name("x").value(x);
		dest.name("y").value(y);
		dest.name("frame").value(frame);
		dest.name("dir").value(dir);
		// Truncated to hundredths, so 0.457 reloads as 0.45.
		dest.name("p").value((int) (100 * p));
		dest.name("data").value(data);
	}
	
	public void draw(Drawer d)
	{
	}
	
	public ShipDraft getDraft()
	{
		return draft;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getController()
	{
		return controller;
	}

	public void setController(int controller)
	{
		this.controller = controller;
	}

	public int getFrame()
	{
		return frame;
	}
	
	public int getDir()
	{
		return dir;
	}
	
	public float getP()
	{
		return p;
	}
	
	public void setP(float p)
	{
		this.p = p;
	}
	
	/**
	 * Commits the step along the old heading first: x and y change by Direction's offsets for the
	 * old dir, then dir is replaced and p restarts at 0.
	 */
	public void setTarget(int dir)
	{
		x += Direction.differenceX(this.dir);
		y += Direction.differenceY(this.dir);
		this.dir = dir;
		this.p = 0;
	}
	
	public void setInvalid()
	{
		this.invalid = true;
	}
	
	public boolean isInvalid()
	{
		return invalid;
	}
	
	/**
	 * Value kept for the caller, loaded and saved unchanged under the key data.
	 */
	private long data;
	
	public long getData()
	{
		return data;
	}
	
	public void setData(long data)
	{
		this.data = data;
	}
}
