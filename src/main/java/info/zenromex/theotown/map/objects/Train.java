/*
 * A train car that moves tile by tile along a Way of packed directions, with JSON persistence and
 * isometric drawing onto rail tiles. driveTo hands it a route and resets the cursor to its first
 * step. move advances the fractional progress p by speed times frame time and steps x, y one tile
 * each time p passes 1, while pause drops the route but keeps a heading. Each step pushes the
 * direction taken onto lastDirs, a recent-history buffer that draw walks backwards to find which
 * segment lies on the rail tile being drawn and whether that segment sits in a turn.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.draft.TrainDraft;
import info.zenromex.theotown.map.City;
import info.zenromex.theotown.map.Direction;
import info.zenromex.theotown.map.Drawer;
import info.zenromex.theotown.resources.Drafts;
import info.zenromex.theotown.resources.Resources;

import io.fenvatix.stapel2d.util.IntList;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public final class Train
{
    private TrainDraft draft;
    private long data;
    private int x;
    private int y;
    private Way way;
    /**
     * Heading used only while there is no way.
     */
    private int dir;
    /**
     * Progress through the current step, kept within [0, 1] by move and saved as hundredths.
     */
    private float p;
    /**
     * Index into way of the step currently being travelled.
     */
    private int wayIndex;
    /**
     * Directions of the last eight steps, newest at index 0; a 0 entry ends the history for draw.
     */
    private int[] lastDirs = new int[8];
    private int controllerId;
    private boolean valid = true;
    private int groundLevel;

    private float speed;

    private Train()
    {

    }

    public Train(TrainDraft draft, int x, int y, long data, int controllerId)
    {
        this();
        this.draft = draft;
        this.x = x;
        this.y = y;
        this.data = data;
        this.way = null;
        this.controllerId = controllerId;
    }

    public Train(JsonReader src, City city) throws IOException
    {
        this();
        load(src, city);
    }

    public TrainDraft getDraft()
    {
        return draft;
    }

    public int getControllerId()
    {
        return controllerId;
    }

    public void load(JsonReader src, City city) throws IOException
    {
        while (src.hasNext())
        {
            switch (src.nextName())
            {
            case "id":
            {
                String id = src.nextString();
                draft = (TrainDraft) Drafts.ALL.get(id);
            }
            break;
            case "x":
                x = src.nextInt();
                break;
            case "y":
                y = src.nextInt();
                break;
            // Legacy route format: a flat array of start x, start y, then one direction per entry.
            // An empty array leaves way as it was.
            case "way":
            {
                src.beginArray();
                IntList oldWay = new IntList();
                while (src.hasNext())
                    oldWay.add(src.nextInt());
                src.endArray();
                if (oldWay.size() > 0)
                    way = new Way(oldWay);
            }
            break;
            // Current route format, as written by save, parsed by Way's JSON constructor.
            case "wy":
                src.beginObject();
                way = new Way(src);
                src.endObject();
                break;
            case "dir":
                dir = src.nextInt();
                break;
            case "p":
                // p and speed are stored as integer hundredths, so 37 reads as 0.37; save
                // truncates, so 0.379 is written back as 37.
                p = src.nextInt() / 100.0f;
                break;
            case "way index":
                wayIndex = src.nextInt();
                break;
            case "data":
                data = src.nextLong();
                break;
            case "controller id":
                controllerId = src.nextInt();
                break;
            case "ground level":
                groundLevel = src.nextInt();
                break;
            case "last dir":
                src.beginArray();
                int i = 0;
                while (src.hasNext())
                {
                    // Entries beyond the eighth are read and discarded so the array can still be
                    // closed.
                    if (i < lastDirs.length)
                        lastDirs[i] = src.nextInt();
                    else
                        src.nextInt();
                    i++;
                }
                src.endArray();
                break;
            case "speed":
                speed = src.nextInt() / 100.0f;
                break;
            default:
                src.skipValue();
            }
        }
        // Clamps a loaded index into the route, e.g. 12 on a 5-step way becomes 4; an empty way
        // yields 0 because max is applied last.
        if (way != null)
            wayIndex = Math.max(Math.min(wayIndex, way.size() - 1), 0);
    }

    public void save(JsonWriter dst) throws IOException
    {
        dst.name("id").value(draft.id);
        dst.name("x").value(x);
        dst.name("y").value(y);
        // A paused train writes no route, so loading it leaves way null.
        if (way != null)
        {
            dst.name("wy").beginObject();
            way.save(dst);
            dst.endObject();
        }
        dst.name("dir").value(dir);
        dst.name("p").value((int) (100.0f * p));
        dst.name("way index").value(wayIndex);
        dst.name("data").value(data);
        dst.name("controller id").value(controllerId);
        dst.name("ground level").value(groundLevel);
        dst.name("last dir").beginArray();
        for (int i = 0; i < lastDirs.length; i++)
            dst.value(lastDirs[i]);
        dst.endArray();
        dst.name("speed").value((int) (100.0f * speed));
    }

    public int getGroundLevel()
    {
        return groundLevel;
    }

    public void setGroundLevel(int groundLevel)
    {
        this.groundLevel = groundLevel;
    }

    public void setData(long data)
    {
        this.data = data;
    }

    public long getData()
    {
        return data;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public float getP()
    {
        return p;
    }

    public void setP(float p)
    {
        this.p = p;
    }

    public Way getWay()
    {
        return way;
    }

    public int getWayIndex()
    {
        return wayIndex;
    }

    public void driveTo(Way way)
    {
        // An empty route pauses the train instead. getCurrentDir runs before pause clears way, so
        // it can still read the heading from the old route.
        if (way.size() > 0)
        {
            this.x = way.getStartX();
            this.y = way.getStartY();
            this.way = way;
            this.wayIndex = 0;
        }
        else
        {
            pause(getCurrentDir());
        }
    }

    public void pause(int dir)
    {
        this.way = null;
        this.dir = dir;
    }

    public int getCurrentDir()
    {
        if (way != null)
            return way.getDir(wayIndex);
        return dir;
    }

    /**
     * Moves the train according to its current speed.
     *
     * @return Whether or not the train has reached the end of its way.
     */
    public boolean move(float frameDuration)
    {
        // Example: speed 0.5, frameDuration 3 and p 0.2 reach 1.7; with steps left, the train
        // moves one tile, p becomes 0.7 and wayIndex advances.
        float distance = speed * frameDuration;
        if (way != null)
        {
            if (p + distance >= 1)
            {
                // On the last step p is pinned to 1 and the position is not advanced, and the
                // caller receives true.
                if (wayIndex >= way.size() - 1)
                {
                    p = 1;
                    return true;
                }
                else
                {
                    // Shifts the history right, dropping the oldest entry, before recording the
                    // step just taken.
                    for (int i = lastDirs.length - 1; i >= 1; i--)
                        lastDirs[i] = lastDirs[i - 1];
                    int dir = way.getDir(wayIndex);
                    lastDirs[0] = dir;
                    x += Direction.differenceX(dir);
                    y += Direction.differenceY(dir);
                    p += distance - 1;
                    // At most one tile is stepped per call; this cap drops any overshoot that
                    // would pass a further full step.
                    p = Math.min(p, 1);
                    wayIndex++;
                }
            }
            else
            {
                p += distance;
            }
        }
        else
        {
            // Without a route, p only runs up to 1 and arrival is reported, while x and y stay
            // put.
            if (p + distance >= 1)
            {
                p = 1;
                return true;
            }
            else
                p += distance;
        }
        return false;
    }

    public int[] getLastDirs()
    {
        return lastDirs;
    }

    public void draw(Drawer d, int ox, int oy, Rail rail)
    {
        // Train coordinates are at twice rail-tile resolution; ox and oy (0 or 1) select the
        // sub-cell of this rail tile being drawn.
        int ax = 2 * rail.getX() + ox;
        int ay = 2 * rail.getY() + oy;
        int dir = getCurrentDir();
        int px = x;
        int py = y;
        float p = this.p;
        int elementIndex = 0;

        int nextDir = dir, preDir = dir;
        boolean turnLeft = false, turnRight = false;
        // Walks back from the head along lastDirs until it reaches sub-cell (ax, ay), adjusting p
        // at each step: a non-negative p drops by 1.6, then every step adds 1, so from 0.3 the
        // values run -0.3, 0.7, 0.1.
        for (int i = 0; i < lastDirs.length && lastDirs[i] != 0 && (px != ax || py != ay); i++)
        {
            preDir = dir;
            dir = lastDirs[i];
            px -= Direction.differenceX(dir);
            py -= Direction.differenceY(dir);
            if (p >= 0.0f)
                p -= 1.6f;
            p += 1.0f;
            elementIndex++;
        }

        // Draws nothing unless the walk reached this sub-cell, p landed in [0, 1], and the matched
        // element is neither the head itself nor beyond the history.
        if (px != ax || py != ay || p < 0.0f || p > 1.0f || elementIndex <= 0 || elementIndex >= lastDirs.length)
            return;

        // nextDir is the direction one step further back; a quarter turn between it and dir marks
        // a left or a right turn.
        nextDir = lastDirs[Math.min(lastDirs.length - 1, elementIndex)];
        if (dir != nextDir)
        {
            turnLeft = (nextDir == Direction.turnCCW(dir));
            turnRight = Direction.turnCCW(nextDir) == dir;
        }

        int moveX = 0;
        int moveY = -rail.getDraft().pileHeight;
        int rx = 0, ry = 0;

        // Rotates the sub-cell offset into the view orientation, e.g. rotation 1 with ox 1, oy 0
        // gives rx 0, ry 0.
        switch (d.rotation)
        {
        case 0:
        {
            rx = ox;
            ry = oy;
            break;
        }
        case 1:
        {
            rx = oy;
            ry = 1 - ox;
            break;
        }
        case 2:
        {
            rx = 1 - ox;
            ry = 1 - oy;
            break;
        }
        case 3:
        {
            rx = 1 - oy;
            ry = ox;
            break;
        }
        }
        // Isometric projection: one cell along each axis shifts the sprite 8 px horizontally and 4
        // px vertically from a base raised by the rail's pile height.
        moveX += (rx + ry) * 8;
        moveX += 8;
        moveY += (rx - ry) * 4;

        int tDir = Direction.rotateCW(dir, d.rotation);

        float dx = Direction.differenceX(tDir);
        float dy = Direction.differenceY(tDir);

        // In a turn, the motion vector is the sum of both headings, and the sprite is shifted by
        // the difference of the two headings at a quarter of the straight-track scale.
        if (turnLeft || turnRight)
        {
            tDir = Direction.rotateCW(nextDir, d.rotation);
            dx += Direction.differenceX(tDir);
            dy += Direction.differenceY(tDir);
            float offX = 0.0f;
            float offY = 0.0f;
            offX += Direction.differenceX(Direction.rotateCW(dir, d.rotation));
            offY += Direction.differenceY(Direction.rotateCW(dir, d.rotation));
            offX -= Direction.differenceX(Direction.rotateCW(nextDir, d.rotation));
            offY -= Direction.differenceY(Direction.rotateCW(nextDir, d.rotation));
            moveX += (offX + offY) * 2.0f;
            moveY += (offX - offY) * 1.0f;
        }

        // Centres p so the car sits mid-cell at p 0.5 and moves at most half a cell either way.
        p -= 0.5f;
        moveX += (dx * p + dy * p) * 8.0f;
        moveY += (dx * p - dy * p) * 4.0f;

        int frame = Direction.toIndex(Direction.rotateCW(dir, d.rotation));

        // A left turn adds 4 to the heading index and a right turn uses 7 minus it, e.g. index 1
        // becomes 5 or 6.
        if (turnLeft)
            frame += 4;
        if (turnRight)
            frame = 7 - frame;

        // Limits the sprite to a 32 px wide column; clipping is reset afterwards so later draws
        // are unaffected.
        d.setClipRect(0, -64, 32, 128);
        d.draw(Resources.IMAGE_WORLD, moveX, moveY, draft.frames[frame]);
        d.resetClipping();
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setInvalid()
    {
        valid = false;
    }

    /**
     * Braking removes 1 per time unit but never goes below 0.25, while accelerating adds 0.1 per
     * unit up to 1.0.
     */
    public void decrementSpeed(float time)
    {
        speed = Math.max(speed - 1 * time, 0.25f);
    }

    public void incrementSpeed(float time)
    {
        speed = Math.min(speed + 0.1f * time, 1.0f);
    }
}
