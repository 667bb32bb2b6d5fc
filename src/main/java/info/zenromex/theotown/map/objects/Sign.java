/*
 * A text label on the map with a position, a size and a colour, which round-trips through JSON via
 * load and save. The colour is held in one of two forms: a non-negative index into the
 * SignStyleProvider palette, or -1, which means the separate r, g, b fields apply. setColor(r, g,
 * b) chooses between the two forms, and getColor resolves whichever one is set.
 */
package info.zenromex.theotown.map.objects;

import info.zenromex.theotown.resources.SignStyleProvider;
import info.zenromex.theotown.util.Saveable;

import io.fenvatix.stapel2d.drawing.Color;
import io.fenvatix.stapel2d.util.json.JsonReader;
import io.fenvatix.stapel2d.util.json.JsonWriter;

import java.io.IOException;

public class Sign implements Saveable
{
	private String text;
	private float x, y;
	/**
	 * color is a palette index, or -1 when r, g, b hold a custom colour.
	 */
	private int color, size;
	private int r, g, b;
	
	public Sign(JsonReader src) throws IOException
	{
		load(src);
	}
	
	public Sign(String text, float x, float y, int size, int color)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.size = size;
		this.color = color;
	}
	
	@Override
	public void load(JsonReader src) throws IOException
	{
		// Only text and position are reset here; size, color and rgb keep their previous values
		// when their keys are absent from the JSON.
		text = "";
		y = x = 0;
		
		while (src.hasNext())
		{
			switch (src.nextName())
			{
			case "text":
				text = src.nextString();
				break;
			case "x":
				x = src.nextFloat();
				break;
			case "y":
				y = src.nextFloat();
				break;
			case "size":
				size = src.nextInt();
				break;
			case "color":
				color = src.nextInt();
				break;
			case "rgb":
				src.beginArray();
				r = src.nextInt();
				g = src.nextInt();
				b = src.nextInt();
				// Any values after the third in the rgb array are skipped so that endArray meets
				// the closing bracket.
				while (src.hasNext())
					src.skipValue();
				src.endArray();
				break;
			default:
				src.skipValue();
			}
		}
	}
	
	@Override
	public void save(JsonWriter dest) throws IOException
	{
		dest.name("text").value(text);
		dest.name("x").value(x);
		dest.name("y").value(y);
		dest.name("size").value(size);
		dest.name("color").value(color);
		
		dest.name("rgb").beginArray();
		dest.value(r);
		dest.value(g);
		dest.value(b);
		dest.endArray();
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	public float getX()
	{
		return x;
	}
	
	public void setX(float x)
	{
		this.x = x;
	}
	
	public float getY()
	{
		return y;
	}
	
	public void setY(float y)
	{
		this.y = y;
	}
	
	public int getColorIndex()
	{
		return color;
	}
	
	public Color getColor()
	{
		// An index past the end of the palette clamps to its last entry, e.g. index 12 with ten
		// colours gives entry 9.
		if (color >= 0)
			return SignStyleProvider.COLORS[Math.min(color, SignStyleProvider.COLORS.length - 1)];
		else
			return new Color(r, g, b);
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setColor(int r, int g, int b)
	{
		// An exact palette match stores only the index and leaves r, g, b unchanged; otherwise the
		// index becomes -1, so getColor builds the colour from the stored components.
		for (int i = 0; i < SignStyleProvider.COLORS.length; i++)
		{
			Color color = SignStyleProvider.COLORS[i];
			if (color.getRed() == r && color.getGreen() == g && color.getBlue() == b)
			{
				this.color = i;
				return;
			}
		}
		this.color = -1;
		this.r = r;
		this.g = g;
		this.b = b;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
}
