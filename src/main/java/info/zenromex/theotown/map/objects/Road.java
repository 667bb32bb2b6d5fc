/*
 * Holds one road tile: its draft, map position, level, slope direction, packed frame and per-tile
 * state such as traffic lights, occupation, decoration, bus stop and Lua storage. Both
 * constructors end in setFlags, and every change of frame or decoration reruns it so that flags
 * match the current alignment. The JSON constructor reads the keys that save writes, then
 * normalizes frame, level and bridge type and decides on traffic lights; save writes most optional
 * keys only when they differ from their defaults. Drawing is split into draw, drawForeground and
 * drawForegroundTrafficLights. Each pass shifts the drawer up by level times bridgeHeight and
 * back, and drawing advances the traffic-light phase as a side effect.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.AnimationDraft;
import info.zenromex.theotown.draft.RoadDecorationDraft;
import info.zenromex.theotown.draft.RoadDraft;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;
import info.zenromex.theotown.scripting.LuaTableSerializer;
import info.zenromex.theotown.util.Drawing;

import io.fenvatix.stapel2d.util.json.JSONObject;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Class to encapsulate a road object
 */

public final class Road
{
	/**
	 * Looked up once when the class loads; draw indexes its frames by the view-rotated connection
	 * direction.
	 */
	private static AnimationDraft connectionOverlayDraft = (AnimationDraft) Drafts.ALL.get("$anim_roadconnectionoverlay00");

	public int x, y;
	// This contains the info what the road is like. Eg, neighbours and level
	public RoadDraft draft;
	/**
	 * Packed as oneway index times 16 plus a 4-bit mask of connected directions, so 37 is oneway
	 * index 2 with alignment 5; loading keeps it below 16 for normal roads and below 64 for oneway
	 * roads.
	 */
	private int frame;
	// Whether has traffic lights
	private boolean trafficLights;
	/**
	 * Phase counter from 0 to 3 kept by getTrafficLightFrame; even values are green phases, odd
	 * values are yellow phases.
	 */
	private int trafficLightFrame;
	/**
	 * Time of the last phase step, in the same units as Drawer.time; it is saved only when
	 * positive.
	 */
	private int lastTrafficLightsChange;
	private BusStop busStop;
	// Traffic amount on this road
	public float trafficAmount;
	public int lastAppliedTrafficAmount;
	// Cached from draft.flags or draft.xFlags depending on frame
	public int flags;
	// What the road is occupied by
	private AnimationDraft occupation;
	// For example, for a bridge, the level is 1
	public int level;
	public int absLevel;
	// Direction in which the road changes height, 0 if flat
	public int dLevel;
	public int carCounter;
	/**
	 * When set, draw stacks one pile segment per level under the tile.
	 */
	private boolean pile;
	/**
	 * For a tile with non-zero dLevel, selects slopeFrames instead of bridgeFrames when the draft
	 * has them.
	 */
	public boolean slope;
	// Direction to a connected tile, 0 if none
	private int connectionDir;

	/**
	 * Index of the bridge style; draw multiplies it by framesPerBridge to reach that style's block
	 * in bridgeFrames, and loading clamps it to the last available style.
	 */
	public int bridgeType;

	/**
	 * Both public constructors chain here, so CarArray always starts with four slots.
	 */
	private Road()
	{
		CarArray = new Car[4];
	}

	/**
	 * Reads one road object whose keys may come in any order and skips unknown keys. Values are
	 * collected first and checked after the loop, because the checks need the draft. Bridges in
	 * the object are appended to the given list. Throws IOException for an unknown road id and
	 * IllegalArgumentException for a level the draft doesn't support.
	 */
	public Road(JsonReader src, List<Bridge> bridges) throws IOException
	{
		this();

		// Init default values
		frame = 0;
		trafficLightFrame = 0;
		lastTrafficLightsChange = 0;
		trafficAmount = 0;

		RoadDraft draft = null;
		int _x = 0, _y = 0, _level = 0, _dLevel = 0;
		// tl starts as true; specifiedTL tells a missing key apart from a saved value.
		boolean specifiedTL = false;
		boolean tl = true;
		Bridge bridge;
		while (src.hasNext())
		{
			switch (src.nextName())
			{
				case "id":
					String id = src.nextString();
					draft = Drafts.get(id, RoadDraft.class);

					if (draft == null)
						throw new IOException("No road " + id + " could be found!");
					break;

				case "frame":
				case "f":
					frame = src.nextInt();
					break;

				case "traffic light frame":
					trafficLightFrame = src.nextInt();
					break;

				case "last traffic lights change":
					lastTrafficLightsChange = src.nextInt();
					break;

				case "ta":
					// Stored in hundredths, so a saved 25 becomes 0.25.
					trafficAmount = src.nextInt() / 100f;
					break;

				// The bridge is parsed only when the road's draft has bridges, otherwise its value
				// is skipped; reading draft here relies on id appearing earlier in the object.
				case "bridge":
					if (draft.hasBridge())
					{
						src.beginObject();
						bridge = new Bridge(src);
						src.endObject();
						bridges.add(bridge);
					}
					else
						src.skipValue();
					break;

				// Unlike bridge, this key always consumes the object and adds the Bridge to the
				// list; it also reads draft, so id must come first.
				case "bridge new":
					src.beginObject();
					bridge = new Bridge(src);
					src.endObject();
					bridges.add(bridge);
					if (!draft.hasBridge())
						bridge = null;
					break;

				case "x":
					_x = src.nextInt();
					break;

				case "y":
					_y = src.nextInt();
					break;

				case "tl":
					specifiedTL = true;
					tl = src.nextBoolean();
					break;

				case "lvl":
					_level = src.nextInt();
					break;

				case "dlvl":
					_dLevel = src.nextInt();
					break;

				case "pile":
					pile = src.nextBoolean();
					break;

				case "connection dir":
					connectionDir = src.nextInt();
					break;

				case "bt":
					bridgeType = src.nextInt();
					break;

				case "oc":
					occupation = (AnimationDraft) Drafts.ALL.get(src.nextString());
					break;

				case "deco0":
					decoration = (RoadDecorationDraft) Drafts.ALL.get(src.nextString());
					break;

				case "lua":
					// Replaces the empty table the field starts with.
					this.luaStorage = LuaTableSerializer.deserialize(src);
					break;

				case "ctr":
					carCounter = src.nextInt();
					break;

				case "lata":
					lastAppliedTrafficAmount = src.nextInt();
					break;

				default:
					src.skipValue();
					break;
			}
		}

		// Just to be foolsafe...
		this.draft = draft;

		this.x = _x;
		this.y = _y;
		level = _level;
		dLevel = _dLevel;

		// Normalize frame to the valid range
		if (draft.oneWay)
			frame %= 64;
		else
			frame %= 16;

		// A positive level needs bridge frames to be drawn, so such a road is put back on the
		// ground before the range check below.
		if (draft.bridgeFrames == null && level > 0)
		{
			// "Illegal" bridge?
			level = 0;
		}

		// A negative level such as -1, used for tunnels when drawing, passes only if
		// minSupportedLevel allows it.
		if (level < draft.minSupportedLevel || level > draft.maxSupportedLevel)
			throw new IllegalArgumentException("Road " + draft.id + " doesn't support level " + level);

		// shouldHaveTrafficLights reads frame and dLevel, so it must run after both are assigned
		// and normalized above.
		trafficLights = shouldHaveTrafficLights();

		if (specifiedTL)
			trafficLights = tl;
		else
		{
			// The state was missing in the savegame, set it to default which
			// is that there has to be a traffic light:
			trafficLights = shouldHaveTrafficLights();
		}

		// A saved true is still dropped when the tile can't carry lights, for example a ramp or a
		// tile with fewer than three connections.
		trafficLights &= mayHaveTrafficLights();

		// Keeps bridgeType within the draft's styles; with 2 styles, a saved 5 becomes 1.
		bridgeType = Math.min(bridgeType, draft.countBridges() - 1);

		// Runs last because it depends on the normalized frame and on the decoration read above.
		setFlags();
	}

	/**
	 * Creates a road without traffic lights, decoration, occupation or connection; the frame is
	 * used as given, without the normalization applied on load.
	 */
	public Road(RoadDraft o, int x, int y, int level, int dLevel, int frame)
	{
		this();
		this.draft = o;
		this.x = x;
		this.y = y;
		this.level = level;
		this.dLevel = dLevel;
		this.frame = frame;
		this.trafficLights = false;

		setFlags();
	}

	private RoadDecorationDraft decoration;

	public RoadDecorationDraft getDecoration()
	{
		return decoration;
	}

	/**
	 * Refreshes flags because decoration flags are ORed into them.
	 */
	public void setDecoration(RoadDecorationDraft decoration)
	{
		this.decoration = decoration;
		setFlags();
	}

	public void setPile(boolean pile)
	{
		this.pile = pile;
	}

	public boolean isPile()
	{
		return pile;
	}

	/**
	 * Writes name/value pairs into an object the caller has opened. Keys left out here hold values
	 * the JSON constructor restores by default, so a reload gives the same state.
	 */
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("id").value(draft.id);
		dest.name("f").value(frame);
		if (trafficLightFrame > 0)
			dest.name("traffic light frame").value(trafficLightFrame);
		if (lastTrafficLightsChange > 0)
			dest.name("last traffic lights change").value(lastTrafficLightsChange);
		// Truncated to hundredths: 0.257 is saved as 25 and reloads as 0.25.
		dest.name("ta").value((int) (100 * trafficAmount));

		dest.name("x").value(x);
		dest.name("y").value(y);

		// When the tile can't have lights and the flag is false, the loader derives false anyway,
		// so the key is left out.
		if (mayHaveTrafficLights() || trafficLights)
			dest.name("tl").value(trafficLights);

		if (level != 0)
			dest.name("lvl").value(level);

		if (dLevel != 0)
			dest.name("dlvl").value(dLevel);

		if (pile)
			dest.name("pile").value(pile);

		if (connectionDir != 0)
			dest.name("connection dir").value(connectionDir);

		if (bridgeType != 0)
			dest.name("bt").value(bridgeType);

		if (occupation != null)
			dest.name("oc").value(occupation.id);

		if (decoration != null)
			dest.name("deco0").value(decoration.id);

		// Written even when zero, unlike most other counters.
		dest.name("ctr").value(carCounter);

		if (luaStorage != null)
		{
			dest.name("lua");
			LuaTableSerializer.serialize(luaStorage, dest);
		}

		if (lastAppliedTrafficAmount != 0)
			dest.name("lata").value(lastAppliedTrafficAmount);
	}

	public AnimationDraft getOccupation()
	{
		return occupation;
	}

	public void setOccupation(AnimationDraft occupation)
	{
		this.occupation = occupation;
	}

	/**
	 * Returns the speed from the occupation's road occupation meta tag, or 1 when there is no
	 * occupation, tag or value.
	 */
	public float getOccupationSpeed()
	{
		if (occupation == null)
			return 1f;

		JSONObject tag = occupation.getMetaTag("road occupation");
		if (tag == null)
			return 1f;

		return (float) tag.optDouble("speed", 1);
	}

	/**
	 * Returns the remove flags from the road occupation meta tag, or 0 when there is no
	 * occupation, tag or value.
	 */
	public int getOccupationRemoveFlags()
	{
		if (occupation == null)
			return 0;

		JSONObject tag = occupation.getMetaTag("road occupation");
		if (tag == null)
			return 0;

		return tag.optInt("remove flags", 0);
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * The tile qualifies when the draft has light frames, its alignment has at least three
	 * connected directions and it is flat; frame % 16 ignores the oneway part.
	 */
	public boolean mayHaveTrafficLights()
	{
		return draft.trafficLights != null && Direction.countDirections(frame % 16) >= 3 && dLevel == 0;
	}

	/**
	 * Same test but requires all four directions; it is the default when a save has no tl key.
	 */
	public boolean shouldHaveTrafficLights()
	{
		return draft.trafficLights != null && Direction.countDirections(frame % 16) >= 4 && dLevel == 0;
	}

	/**
	 * A request the tile can't honour is stored as false.
	 */
	public void setTrafficLights(boolean tl)
	{
		this.trafficLights = tl && mayHaveTrafficLights();
	}

	public boolean hasTrafficLights()
	{
		// Rechecks the tile, because realigning can make an earlier true value inapplicable.
		return this.trafficLights && mayHaveTrafficLights();
	}

	/**
	 * Locked only when the occupation's road occupation tag has locked set to true.
	 */
	public boolean isLocked()
	{
		JSONObject tag;
		return occupation != null && (tag = occupation.getMetaTag("road occupation")) != null && tag.optBoolean("locked");
	}

	/**
	 * Starts as an empty table; the JSON constructor may replace it, and save writes it whenever
	 * it isn't null.
	 */
	public LuaTable luaStorage = LuaValue.tableOf();

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public BusStop getBusStop()
	{
		return busStop;
	}

	public void setBusStop(BusStop busStop)
	{
		this.busStop = busStop;
	}

	public Car[] CarArray;

	/**
	 * Draws the background layers in this order: bridge supports or tunnel walls, piles, the road
	 * surface, oneway arrow and animations, bridge shadow, connection overlay, traffic lights and
	 * the back of the bus stop. water makes the lowest pile segment use its water variant.
	 */
	public void draw(Drawer d, boolean water)
	{
		int rotation = d.rotation;
		int frame = 0;
		// Start of this bridge style's frames in bridgeFrames; style 2 with 16 frames per bridge
		// starts at 32.
		int bridgeOffset = bridgeType * draft.framesPerBridge;
		// -12 per unit of base terrain height, for example -24 for height 2.
		int yOffset = -d.baseTerrainHeight * 12;

		// handle oneway-frames so that they are arranged the same as normal
		// frames, 0, 1, ... 15
		int align = this.frame % 16;

		// dirs is the road frame rotated by the view rotation
		int dirs = Direction.rotateCW(align, rotation);

		// and THEN handle oneway dirs...
		if (dLevel != 0 && (slope && draft.slopeFrames != null || draft.bridgeFrames != null || !slope) && (slope || draft.bridgeFrames != null))
		{
			// Ramps use dLevel, the direction of the height change rotated to the view, instead of
			// the alignment. The outer test requires a non-zero dLevel plus either bridgeFrames or
			// a slope with slopeFrames; other ramps fall through to the flat frames and are drawn
			// on the slope further down.
			if (slope && draft.slopeFrames != null)
			{
				dirs = Direction.rotateCW(dLevel, rotation);
				frame = Direction.toIndex(dirs);
				frame = draft.slopeFrames[frame];
			}
			else
			{
				// Non-slope ramps and slopes without slopeFrames both land here, with the bridge
				// style's offset added.
				dirs = Direction.rotateCW(dLevel, rotation);
				frame = Direction.toIndex(dirs) + bridgeOffset;
				frame = draft.bridgeFrames[frame];
			}
		}
		else
		{
			// The oneway index (this.frame / 16) is rotated against the view: with this.frame 37
			// and rotation 1, (2 + 4 - 1) % 4 is 1, so 16 is added before the draft.frames lookup.
			frame = dirs;
			if (draft.oneWay)
			{
				// warning! code duplicated below!
				frame += 16 * ((this.frame / 16 + 4 - rotation) % 4);
			}
			frame = draft.frames[frame];
		}

		// Height shift for the whole tile, undone at the end of draw.
		int height = level * draft.bridgeHeight;

		// draw bridge support if level > 0
		if (level > 0 && dLevel == 0)
		{
			// Bridge support left
			if (!Direction.isIn(2, dirs) && !Direction.isIn(2, Direction.rotateCW(d.upDirs, rotation)))
				d.draw(Resources.IMAGE_WORLD, 0, -(level - 1) * draft.bridgeHeight + yOffset, draft.bridgeFrames[4 + bridgeOffset]);

			// bridge support right
			if (!Direction.isIn(4, dirs) && !Direction.isIn(4, Direction.rotateCW(d.upDirs, rotation)))
				d.draw(Resources.IMAGE_WORLD, 0, -(level - 1) * draft.bridgeHeight + yOffset, draft.bridgeFrames[5 + bridgeOffset]);
		}
		else if (level == -1 && draft.tunnelFrames != null)
		{
			// Tunnel walls are drawn only on sides the road doesn't open to; on a ramp the portals
			// for directions 8 and 1 are added.
			if (!Direction.isIn(2, dirs))
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[1]);

			if (!Direction.isIn(4, dirs))
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[0]);

			if (dLevel != 0)
			{
				if (Direction.isIn(8, dirs))
					d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[3]);

				if (Direction.isIn(1, dirs))
					d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[2]);
			}
		}

		// draw bridge piles
		if (pile)
		{
			// Only the lowest segment, drawn first at i = 0, can use the water variant.
			boolean onWater = water;
			for (int i = 0; i < level; i++)
			{
				// bridgeFrame is 8 when dirs has bit 1 or bit 4 set and 9 otherwise, plus 2 on
				// water; dirs 5 on water gives 10.
				int xDirs = dirs % 2;
				int yDirs = dirs / 4 % 2;
				int bridgeFrame = 9 - Math.min(xDirs + yDirs, 1) + (onWater ? 2 : 0);
				// Each segment is drawn bridgeHeight higher than the one below; the water segment
				// sits 4 pixels lower.
				d.draw(Resources.IMAGE_WORLD, 0, (onWater ? 4 : 0) - i * draft.bridgeHeight + yOffset, draft.bridgeFrames[bridgeFrame + bridgeOffset]);
				onWater = false;
			}
		}

		// Draw terrace/bridge
		d.addShift(0, -height);
		// A ramp whose draft has neither bridge nor slope frames uses the flat frame chosen above,
		// warped onto the ground's slope.
		if (dLevel != 0 && draft.bridgeFrames == null && draft.slopeFrames == null)
		{
			d.tile.ground.drawFrameOnSlope(d, Resources.IMAGE_WORLD, frame);
		}
		else
		{
			// With at least 16 frames per bridge style, the step-side frames sit 12 past the
			// style's base.
			if (dLevel != 0 && level == 0 && draft.framesPerBridge >= 16 && !slope)
			{
				// draw background step sides
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.bridgeFrames[Direction.toIndex(dirs) + bridgeOffset + 12]);
			}

			// Draw main tile
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, frame);
		}

		// Arrows, animations and the bridge shadow are drawn only on flat tiles.
		if (dLevel == 0)
		{
			if (draft.oneWay && draft.oneWayFrames != null)
			{
				// OnewayArrow
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.oneWayFrames[(this.frame / 16 + 4 - rotation) % 4]);
			}

			// Animation spots are placed with a shift instead of a y offset, so the shift is
			// applied here and removed after them.
			d.addShift(0, yOffset);

			if (draft.animationSpots != null)
			{
				// Animation time advances one unit every 200 units of Drawer.time.
				float animationFrame = ((float) d.time / 200);
				int f = dirs;
				if (draft.oneWay)
					f = f + 16 * ((this.frame / 16 + 4 - rotation) % 4);
				Drawing.drawAnimations(d, draft.animationSpots, draft.animationSpotIndices, f, f, animationFrame, d.animationSpotFlags, true);
			}

			if (decoration != null && decoration.animationSpots != null)
			{
				float animationFrame = ((float) d.time / 200);
				int f = dirs;
				if (draft.oneWay)
					f = f + 16 * ((this.frame / 16 + 4 - rotation) % 4);
				Drawing.drawAnimations(d, decoration.animationSpots, decoration.animationSpotIndices, f, f, animationFrame, d.animationSpotFlags, true);
			}

			// Undoes the animation shift. A bridge above (d.upDirs) then casts tunnel frame 4 plus
			// its rotated direction index.
			d.addShift(0, -yOffset);

			// Draw shadow of bridge above
			if (level == 0 && d.upDirs != 0)
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[4 + Direction.toIndex(Direction.rotateCW(d.upDirs, d.rotation))]);
		}

		// connectionDir is rotated like the alignment so the overlay follows the view.
		if (connectionDir != 0)
		{
			int f = Direction.toIndex(Direction.rotateCW(connectionDir, rotation));
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, connectionOverlayDraft.frames[f]);
		}

		// Checks mayHaveTrafficLights again because the stored flag can outlast a realignment.
		if (mayHaveTrafficLights() && trafficLights)
		{
			// Reads and may advance the phase; odd rotations shift it by two, so phase 1 shows
			// frame 3.
			int f = getTrafficLightFrame(d.time);
			
			// To additionally rotate them when zoomed
			if (rotation % 2 == 1)
				f = (f + 2) % 4;
			
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.trafficLights[f]);
		}

		if (busStop != null)
			busStop.drawBack(d, dirs);

		// Leaves the drawer's shift as it was on entry; every shift above is paired with its
		// reverse.
		d.addShift(0, height);
	}

	/**
	 * Draws the parts in front of vehicles: on flat tiles the bus stop front, occupation animation
	 * and foreground animation spots, then the tunnel foreground under a bridge, a clipped strip
	 * of the traffic light and the front supports of a bridge.
	 */
	public void drawForeground(Drawer d)
	{
		int height = level * draft.bridgeHeight;
		int align = this.frame % 16;
		// 0, 1, ..., 15 - What we draw next!
		int dirs = Direction.rotateCW(align, d.rotation);

		int yOffset = -d.baseTerrainHeight * 12;

		d.addShift(0, -height);

		if (dLevel == 0)
		{
			if (busStop != null)
				busStop.drawFront(d, dirs);

			if (occupation != null)
			{
				int[] frames = occupation.frames;
				// Tile position offsets the animation so neighbouring tiles are out of step: at
				// time 0, x 1 and y 2 give 155, which with four frames shows frame 3.
				int time = d.time / 200 + 37 * x + 59 * y;
				int f = time % frames.length;
				d.draw(Resources.IMAGE_WORLD, 0, yOffset, frames[f]);
			}

			d.addShift(0, yOffset);
			
			if (draft.animationFGSpots != null)
			{
				float animationFrame = ((float) d.time / 200);
				int f = dirs;
				if (draft.oneWay)
					f = f + 16 * ((this.frame / 16 + 4 - d.rotation) % 4);
				Drawing.drawAnimations(d, draft.animationFGSpots, draft.animationFGSpotIndices, f, f, animationFrame, d.animationSpotFlags, true);
			}

			if (decoration != null && decoration.animationFGSpots != null)
			{
				float animationFrame = ((float) d.time / 200);
				int f = dirs;
				if (draft.oneWay)
					f = f + 16 * ((this.frame / 16 + 4 - d.rotation) % 4);
				Drawing.drawAnimations(d, decoration.animationFGSpots, decoration.animationFGSpotIndices, f, f, animationFrame, d.animationSpotFlags, true);
			}

			d.addShift(0, -yOffset);
		}

		// Draw foreground of tunnel
		if (dLevel == 0 && level == 0 && d.upDirs != 0)
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.tunnelFrames[8 + Direction.toIndex(Direction.rotateCW(d.upDirs, d.rotation))]);

		// Only a 32 by 16 area starting 6 pixels above yOffset is drawn again; the clip is reset
		// right away so later drawing is unaffected.
		if (mayHaveTrafficLights() && trafficLights)
		{
			int f = getTrafficLightFrame(d.time);
			if (d.rotation % 2 == 1)
				f = (f + 2) % 4;
			d.setClipRect(0, yOffset - 6, 32, 16);
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.trafficLights[f]);
			d.resetClipping();
		}

		// Front supports are drawn after the height shift is undone, using the same explicit
		// offset as the back supports in draw.
		d.addShift(0, height);

		// Draw foreground of bridge elevator
		if (level > 0 && dLevel == 0)
		{
			// align of frame is already dealt with above!
			int bridgeOffset = bridgeType * draft.framesPerBridge;

			// Frames 7 and 6 cover sides 1 and 8 and are skipped where the road or the tile above
			// continues that way.
			if (!Direction.isIn(1, dirs) && !Direction.isIn(1, Direction.rotateCW(d.upDirs, d.rotation)))
				d.draw(Resources.IMAGE_WORLD, 0, -(level - 1) * draft.bridgeHeight + yOffset, draft.bridgeFrames[7 + bridgeOffset]);
			if (!Direction.isIn(8, dirs) && !Direction.isIn(8, Direction.rotateCW(d.upDirs, d.rotation)))
				d.draw(Resources.IMAGE_WORLD, 0, -(level - 1) * draft.bridgeHeight + yOffset, draft.bridgeFrames[6 + bridgeOffset]);
		}
	}

	// traffic lights are drawn later at normal height, not
	// + level * height...
	public void drawForegroundTrafficLights(Drawer d)
	{
		// Draws a narrower 16 by 16 strip of the light, starting 8 pixels in, with the same phase
		// rule as the other passes.
		if (mayHaveTrafficLights() && trafficLights)
		{
			int height = level * draft.bridgeHeight;
			int align = this.frame % 16;
			// 0, 1, ..., 15 - What we draw next!
			int dirs = Direction.rotateCW(align, d.rotation);
			
			int yOffset = -d.baseTerrainHeight * 12;
			
			int f = getTrafficLightFrame(d.time);
			
			if (d.rotation % 2 == 1)
				f = (f + 2) % 4;
			
			d.addShift(0, -height);
			d.setClipRect(8, yOffset - 6, 16, 16);
			d.draw(Resources.IMAGE_WORLD, 0, yOffset, draft.trafficLights[f]);
			d.resetClipping();
			d.addShift(0, height);
		}
	}

	/**
	 * Advances the cycle green, yellow, green, yellow (frames 0 to 3) by at most one step per call
	 * and returns the current frame. It writes both phase fields, so drawing drives the lights.
	 * With greenPhase 100 and yellowPhase 20, frame 0 and last change 0, time 150 gives delta 150,
	 * so the frame becomes 1 and the change time becomes 150.
	 */
	public int getTrafficLightFrame(int time)
	{
		int delta = time - lastTrafficLightsChange;
		boolean isGreen = trafficLightFrame % 2 == 0;

		// After a gap longer than one full cycle (240 in the example), the last change is pulled
		// forward so delta equals one cycle, and the gap causes a single step instead of several.
		if (delta > 2 * (draft.greenPhase + draft.yellowPhase))
		{
			lastTrafficLightsChange = time - 2 * (draft.greenPhase + draft.yellowPhase);
			delta = time - lastTrafficLightsChange;
		}
		else if (delta < 0)
		{
			// Time is earlier than the last change, so the phase timer restarts from now.
			lastTrafficLightsChange = time;
			delta = 0;
		}

		if (isGreen && delta >= draft.greenPhase)
		{
			trafficLightFrame++;
			lastTrafficLightsChange = time;
		}
		else if (!isGreen && delta >= draft.yellowPhase)
		{
			trafficLightFrame++;
			lastTrafficLightsChange = time;
		}
		
		// to be sure, normalize value between 0 and 3...
		trafficLightFrame %= 4;

		return trafficLightFrame;
	}

	/**
	 * Alignment 15, with all four directions connected, uses xFlags; decoration flags are ORed on
	 * top with the same choice.
	 */
	private void setFlags()
	{
		flags = getAlign() == 15 ? draft.xFlags : draft.flags;

		RoadDecorationDraft deco = decoration;
		if (deco != null)
			flags |= getAlign() == 15 ? deco.xFlags : deco.flags;
	}

	/**
	 * Keeps the oneway block and ORs in connectionDir so the connected side never drops out: frame
	 * 37 with n 8 and connectionDir 2 gives 32 + 10 = 42.
	 */
	public void alignTo(int n)
	{
		alignToRaw(frame / 16 * 16 + (n | connectionDir));
	}

	/**
	 * Stores n as given, without the normalization applied on load.
	 */
	public void alignToRaw(int n)
	{
		this.frame = n;

		// Decoration not applicable anymore?
		if (decoration != null)
		{
			// The requiredFlags test sees flags as computed for the previous frame, because
			// setFlags runs only below; a decoration that fails any test is removed.
			int dirs = Direction.countDirections(getAlign());
			if (dirs < decoration.minDirs || dirs > decoration.maxDirs || (flags & decoration.requiredFlags) == 0 || (decoration.symmetricDirs && !Direction.isSymmetric(getAlign())))
				decoration = null;
		}

		setFlags();
	}

	public int getAlign()
	{
		return frame % 16;
	}

	public int getFrame()
	{
		return frame;
	}

	/**
	 * Turns the oneway index, 0 to 3, into a direction with Direction.fromIndex.
	 */
	public int getOnewayDir()
	{
		return Direction.fromIndex(frame / 16);
	}

	/**
	 * A draft with a higher level counts as better.
	 */
	public boolean isBetterThan(RoadDraft o)
	{
		return draft.level > o.level;
	}

	public boolean isEqual(RoadDraft o)
	{
		return o == draft;
	}

	/**
	 * draft.dirs holds four sub-tile entries per frame, with subX and subY each 0 or 1: frame 5
	 * with subX 1 and subY 1 reads index 23.
	 */
	public int getDirs(int subX, int subY)
	{
		return draft.dirs[4 * frame + subX + 2 * subY];
	}

	public boolean hasConnection()
	{
		return connectionDir != 0;
	}

	/**
	 * Realigns with the current alignment so the new direction is ORed into the frame, and flags
	 * and decoration are rechecked.
	 */
	public void setConnection(int dir)
	{
		connectionDir = dir;
		alignTo(getAlign());
	}

	public int getConnectionDir()
	{
		return connectionDir;
	}
}
