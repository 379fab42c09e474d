/*
 * Holds a picture backed either by a raw int pixel block from Application.allocBlock or by a
 * mutable Image with its Graphics, and nearly every method branches on whether pixels is non-null.
 * As a BlockOwner it lets the allocator store the array, offset and size through the getter and
 * setter pairs, so pixel indexes always start at offset rather than zero. Constructors create an
 * empty picture, scale-copy another picture, or load a resource chosen by its extension (GIF
 * through GifDecoder, PNG or JPG through ImageLoader). Pixel-backed fills and draws clip to the
 * picture or the clip rectangle themselves, while image-backed ones leave clipping to Graphics.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

public final class PixelImage
implements BlockOwner
{
	public int[] pixels;
	public int offset;
	public int size;

	public Image image;
	public Graphics graphics;
	public String source;
	public Texture2D texture;
	public int width;
	public int height;
	public boolean hasAlpha;
	public int flags;
	public float opacity;

	public final int getType()
	{
		return 2;
	}

	public final Object getData()
	{
		return pixels;
	}

	public final void setData(Object data)
	{
		pixels = (int[])data;
	}

	public final int getOffset()
	{
		return offset;
	}

	public final void setOffset(int offset)
	{
		this.offset = offset;
	}

	public final int getSize()
	{
		return size;
	}

	public final void setSize(int size)
	{
		this.size = size;
	}

	public final void release()
	{
		free(false);
	}

	/**
	 * With all set, texture and source survive, so the pixel memory and image can be dropped while
	 * the texture and resource name stay usable.
	 */
	public final void free(boolean all)
	{
		Application.freeBlock(this);
		pixels = null;
		image = null;
		graphics = null;
		if (!all)
		{
			texture = null;
			source = null;
		}
	}

	/**
	 * Returns early only when a pixel block exists, so calling it on an image-backed picture
	 * creates a new Image. For a 16x8 picture, size is 128 ints.
	 */
	public final void allocate(int w, int h, boolean buffer)
	{
		if (pixels != null)
		{
			return;
		}
		width = w;
		height = h;
		size = width * height;
		// Either a raw pixel block or a mutable image backs the picture
		if (buffer)
		{
			Application.allocBlock(this, size, false);
		}
		else
		{
			image = Image.createImage(width, height);
			graphics = image.getGraphics();
		}
	}

	public PixelImage(int w, int h, boolean buffer)
	{
		allocate(w, h, buffer);
	}

	public PixelImage(PixelImage source, int width, int height)
	{
		// The copy uses the same backing as the source; only pixel-backed sources are rescaled,
		// while an image-backed source is drawn unscaled at the top-left corner.
		allocate(width, height, source.pixels != null);
		hasAlpha = source.hasAlpha;
		flags = source.flags;
		opacity = source.opacity;
		if (source.pixels != null)
		{
			FastMath.scaleCopy(pixels, offset, this.width, this.height, source.pixels, source.offset, source.width, source.height);
		}
		else
		{
			graphics.drawImage(source.image, 0, 0, 20);
		}
	}

	public PixelImage(String name)
	{
		source = name;
		// The leading slash makes Class.getResourceAsStream resolve the name from the resource
		// root.
		if (name.charAt(0) != '/')
		{
			name = "/" + name;
		}
		String n = name.toLowerCase();
		// The extension test uses indexOf on the lowercased name, so ".gif" anywhere in the name
		// selects the GIF path; an unsupported name is logged and leaves the picture unallocated.
		if (n.indexOf(".gif") != -1)
		{
			loadFrames(name, this);
		}
		else if (n.indexOf(".png") != -1 || n.indexOf(".jpg") != -1)
		{
			loadPng(name);
		}
		else
		{
			Diagnostics.logError("Error: '" + n + "' is not a supported image.");
		}
	}

	public final void fill(int color)
	{
		if (pixels != null)
		{
			FastMath.fillInts(pixels, offset, size, color);
		}
		else
		{
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height);
		}
	}

	public final void fillRect(int color, int x1, int y1, int w, int h)
	{
		if (pixels != null)
		{
			if (x1 >= width || y1 >= height || w <= 0 || h <= 0)
			{
				return;
			}
			// Clips the rectangle to the picture: with width 10, x1 = -3 and w = 5, the fill
			// becomes x1 = 0, w = 2.
			if (x1 < 0)
			{
				w += x1;
				x1 = 0;
			}
			if (y1 < 0)
			{
				h += y1;
				y1 = 0;
			}
			if (x1 + w > width)
			{
				w = width - x1;
			}
			if (y1 + h > height)
			{
				h = height - y1;
			}
			if (w <= 0 || h <= 0)
			{
				return;
			}
			// Fill the first row, then copy it into the remaining rows
			int pos = offset + (y1 * width) + x1;
			int start = pos;
			int i = 0;
			while (i < w)
			{
				pixels[pos++] = color;
				i++;
			}
			pos = start + width;
			i = 1;
			while (i < h)
			{
				System.arraycopy(pixels, start, pixels, pos, w);
				pos += width;
				i++;
			}
		}
		else
		{
			graphics.setColor(color);
			graphics.fillRect(x1, y1, w, h);
		}
	}

	/**
	 * When frame is non-null the decoder fills that picture and null is returned.
	 */
	public static PixelImage[] loadFrames(String name, PixelImage frame)
	{
		InputStream stream = PixelImage.class.getResourceAsStream(name);
		if (stream == null)
		{
			Diagnostics.logError("Error: Can not find resource file: '" + name + "'");
			return null;
		}
		GifDecoder.decode(stream, frame);
		PixelImage[] frames = null;
		// Without a target image all decoded frames are returned
		if (frame == null)
		{
			frames = GifDecoder.getFrames();
			int i = 0;
			while (i < frames.length)
			{
				frames[i].source = name;
				i++;
			}
		}
		return frames;
	}

	private void loadPng(String fileName)
	{
		InputStream inputStream = PixelImage.class.getResourceAsStream(fileName);
		if (inputStream == null)
		{
			Diagnostics.logError("Error: Can not find resource file: '" + fileName + "'");
			return;
		}
		Image img = ImageLoader.loadImage(inputStream);
		try
		{
			inputStream.close();
		}
		catch (IOException e)
		{
		}
		if (img != null)
		{
			allocate(img.getWidth(), img.getHeight(), true);
			// The stream is opened a second time because loadImage has already consumed the first
			// one.
			InputStream in = PixelImage.class.getResourceAsStream(fileName);
			// The high word tells whether the image has alpha, the low word holds the flags
			long result = ImageLoader.readTexture(new DataInputStream(in));
			hasAlpha = (result >> 32) != 0;
			flags = (int)result;
			// Copies the decoded image's ARGB values into the block, one row of width ints per
			// scanline.
			img.getRGB(pixels, offset, width, 0, 0, width, height);
		}
	}

	public static void blit(PixelImage dest, PixelImage src)
	{
		blitRegion(dest, src, 0, 0, -1, -1, -1, -1);
	}

	/**
	 * Draws src into dest, which comes first (BitmapFont passes its target first). A pixel-backed
	 * dest takes src only for a whole-picture copy between pictures of equal size; any other
	 * request does nothing.
	 */
	public static void blitRegion(PixelImage dest, PixelImage src, int x, int y, int rx, int ry, int rw, int rh)
	{
		Graphics g = dest.graphics;
		if (g != null)
		{
			src.drawRegion(g, x, y, rx, ry, rw, rh);
		}
		else
		{
			// Only whole-picture requests are honoured here: x and y at zero, a negative region
			// value, and matching dimensions.
			if (x == 0 && y == 0 && (rx < 0 || ry < 0 || rw < 0 || rh < 0) && (src.width == dest.width) && (src.height == dest.height))
			{
				FastMath.copyInts(dest.pixels, dest.offset, src.pixels, src.offset, src.size);
			}
		}
	}

	public final void draw(Graphics graphics, int dx, int dy)
	{
		drawRegion(graphics, dx, dy, -1, -1, -1, -1);
	}

	public final void drawRegion(Graphics graphics, int dx, int dy, int drx, int dry, int drw, int drh)
	{
		int sx;
		int sy;
		// A negative region value means the whole picture
		if (drx < 0 || dry < 0 || drw < 0 || drh < 0)
		{
			sx = 0;
			sy = 0;
			drw = width;
			drh = height;
		}
		else
		{
			sx = drx;
			sy = dry;
		}
		if (pixels != null)
		{
			// Trims the source region to the clip's left and top edges: with clip x 5 and dx 2, cx
			// is 3, so sx grows by 3, drw shrinks by 3 and dx becomes 5.
			int cx = graphics.getClipX() - dx;
			int cy = graphics.getClipY() - dy;
			if (cx > 0)
			{
				sx += cx;
				drw -= cx;
				dx += cx;
			}
			if (cy > 0)
			{
				sy += cy;
				drh -= cy;
				dy += cy;
			}
			// Then limits the width and height to what fits before the clip's right and bottom
			// edges.
			drw = Math.min(drw, graphics.getClipX() + graphics.getClipWidth() - dx);
			drh = Math.min(drh, graphics.getClipY() + graphics.getClipHeight() - dy);
			if (drw <= 0 || drh <= 0)
				return;
			// The scan length is the picture width, so a sub-region is read row by row from the
			// full picture.
			graphics.drawRGB(pixels, offset + (sx + sy * this.width), width, dx, dy, drw, drh, hasAlpha);
		}
		else
		{
			// The image path ignores the region and draws the whole image.
			graphics.drawImage(this.image, dx, dy, 20);
		}
	}

	public final void fillRect2(int color, int x, int y, int width, int height)
	{
		paintRect(color, x, y, width, height, true);
	}

	private void paintRect(int color, int x1, int y1, int w, int h, boolean fill)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		// Forces full opacity so the stored pixels are never translucent.
		color |= 0xFF000000;
		// An exact whole-picture fill goes through fill, which needs no clipping.
		if (x1 == 0 && y1 == 0 && w == width && h == height && fill)
		{
			fill(color);
			return;
		}
		int x2 = x1 + w;
		int y2 = y1 + h;
		if (x1 >= width || x2 <= 0 || y1 >= height || y2 <= 0)
		{
			return;
		}
		// Edges cut off by clipping are not drawn in outline mode
		boolean left = true;
		boolean right = true;
		boolean top = true;
		boolean bottom = true;
		int x = x1;
		int y = y1;
		// With x1 = -2 and w = 6, drawing starts at x = 0 with w = 4 and the left edge is skipped.
		if (x1 < 0)
		{
			x = 0;
			w -= -x1;
			left = false;
		}
		if (y1 < 0)
		{
			y = 0;
			h -= -y1;
			top = false;
		}
		if (x2 > width)
		{
			w -= x2 - width;
			right = false;
		}
		if (y2 > height)
		{
			h -= y2 - height;
			bottom = false;
		}
		if (pixels != null)
		{
			int start = offset + (y * width) + x;
			int pos;
			int i;
			if (fill)
			{
				pos = start;
				i = 0;
				while (i < w)
				{
					pixels[pos++] = color;
					i++;
				}
				pos = start + width;
				i = 1;
				while (i < h)
				{
					System.arraycopy(pixels, start, pixels, pos, w);
					pos += width;
					i++;
				}
			}
			else
			{
				if (top)
				{
					pos = start;
					i = 0;
					while (i < w)
					{
						pixels[pos++] = color;
						i++;
					}
				}
				if (bottom)
				{
					// The bottom edge sits on row h - 1 of the clipped rectangle.
					pos = start + ((h - 1) * width);
					i = 0;
					while (i < w)
					{
						pixels[pos++] = color;
						i++;
					}
				}
				if (left)
				{
					pos = start;
					i = 1;
					// The side loops skip the first and last rows, which the top and bottom edges
					// cover; when h is 2 or less they draw nothing.
					while (i < h - 1)
					{
						pos += width;
						pixels[pos] = color;
						i++;
					}
				}
				if (right)
				{
					pos = start + (w - 1);
					i = 1;
					while (i < h - 1)
					{
						pos += width;
						pixels[pos] = color;
						i++;
					}
				}
			}
		}
		else
		{
			graphics.setColor(color);
			if (fill)
			{
				graphics.fillRect(x, y, w, h);
			}
			else
			{
				// Graphics.drawRect outlines a shape w + 1 by h + 1 pixels and draws all four
				// sides whatever the edge flags say.
				graphics.drawRect(x, y, w, h);
			}
		}
	}
}
