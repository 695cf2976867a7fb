/*
 * Keeps an atlas bitmap and a binary frame description read through an AssetReader, and offers two
 * static software fills built from Renderer.fillRect strips. load must run before drawFrame. load
 * walks the data once and records where each frame starts. drawFrame later seeks back to that
 * position to read clip and offset values, then draws the matching part of the atlas.
 */
package unnamed;

public class SpriteAnimation
{
	protected BitmapHolder atlas;

	/**
	 * Byte positions in stream where each frame's record begins, filled by load.
	 */
	protected int[] frameOffsets;

	private int[] frameOffsetX;
	private int[] frameOffsetY;
	private int[] frameScale;
	private int[] frameAlpha;

	private GameHost loader;
	private AssetReader stream;

	public SpriteAnimation(GameHost loader)
	{
		this.loader = loader;
		stream = null;
	}

	/**
	 * Fills a triangle one pixel row at a time after sorting the vertices by y. The long edge runs
	 * from top to bottom; the short side runs top to middle, then middle to bottom. Edge x
	 * positions are 16.16 fixed point. Color steps once per row from rgb1 toward rgb2, and rgb2 of
	 * -1 gives a flat fill in rgb1.
	 */
	public static void drawGouraudTriangle(Renderer g, int x0, int y0,
			int x1, int y1, int x2, int y2, int rgb1, int rgb2)
	{
		int t;
		int topX, topY;
		int midX, midY;
		int bottomX, bottomY;
		int dx2, dx1, dx0;
		int s1, s2, s3;
		int upperRows, lowerRows, totalRows;

		// Sort vertices by y into top, middle and bottom
		if (y0 > y1)
		{
			bottomX = x0;
			bottomY = y0;
			midX = x1;
			midY = y1;
		}
		else
		{
			bottomX = x1;
			bottomY = y1;
			midX = x0;
			midY = y0;
		}

		if (bottomY > y2)
		{
			topX = x2;
			topY = y2;
		}
		else
		{
			topX = bottomX;
			topY = bottomY;
			bottomX = x2;
			bottomY = y2;
		}

		// After the steps above, the vertex with the larger of y0 and y1 may still sit above the
		// one chosen as top, so they swap. For y0=5, y1=1, y2=3 this gives top y=1, middle y=3 and
		// bottom y=5.
		if (midY <= topY)
		{
			t = topY;
			topY = midY;
			midY = t;

			t = topX;
			topX = midX;
			midX = t;
		}

		dx1 = (midX - topX) << 16;
		dx0 = (bottomX - topX) << 16;
		dx2 = (bottomX - midX) << 16;

		upperRows = midY - topY;
		totalRows = bottomY - topY;
		lowerRows = bottomY - midY;

		// 16.16 fixed-point x positions of the long edge and the short edges
		int longEdgeX = topX << 16;
		int shortEdgeX;

		if (upperRows != 0)
		{
			// Per-row x step in 16.16: a top x of 0, a middle x of 10 and 5 upper rows give
			// 655360/5 = 131072, two pixels per row.
			s2 = dx1 / upperRows;
			shortEdgeX = longEdgeX;
		}
		else
		{
			// With a flat top there is no upper half, so the short edge starts at the middle
			// vertex and only the lower loop runs.
			shortEdgeX = midX << 16;
			s2 = 0;
		}

		if (totalRows != 0)
		{
			s1 = dx0 / totalRows;
		}
		else
		{
			s1 = 0;
		}

		if (lowerRows != 0)
		{
			s3 = dx2 / lowerRows;
		}
		else
		{
			s3 = 0;
		}

		int y = topY;

		// a second color of -1 means a flat fill
		if (rgb2 == -1)
		{
			int xl, xr;

			g.setColor(rgb1);

			while (upperRows > 0)
			{
				xl = longEdgeX >> 16;
				xr = shortEdgeX >> 16;
				// Spans go from the smaller x to the larger so the width stays non-negative; equal
				// edges give a zero-width span.
				if (xr > xl)
				{
					g.fillRect(xl, y, xr - xl, 1);
				}
				else
				{
					g.fillRect(xr, y, xl - xr, 1);
				}
				longEdgeX += s1;
				shortEdgeX += s2;
				upperRows--;
				y++;
			}

			while (lowerRows > 0)
			{
				xl = longEdgeX >> 16;
				xr = shortEdgeX >> 16;
				if (xr > xl)
				{
					g.fillRect(xl, y, xr - xl, 1);
				}
				else
				{
					g.fillRect(xr, y, xl - xr, 1);
				}
				longEdgeX += s1;
				shortEdgeX += s3;
				lowerRows--;
				y++;
			}

			return;
		}

		int r, g_, b;
		int dr, dg, db;

		// Each channel is held as value<<8 (8.8 fixed point), so 0xFF red becomes 0xFF00 and
		// fractional per-row steps accumulate before setRgb shifts back down.
		r = (rgb1 & 0x00FF0000) >> 8;
		g_ = (rgb1 & 0x0000FF00);
		b = (rgb1 & 0x000000FF) << 8;

		dr = ((rgb2 & 0x00FF0000) >> 8) - r;
		dg = ((rgb2 & 0x0000FF00)) - g_;
		db = ((rgb2 & 0x000000FF) << 8) - b;

		// t equals the total row count, so the color after the last drawn row is one step short of
		// rgb2.
		t = upperRows + lowerRows;

		if (t != 0)
		{
			dr /= t;
			dg /= t;
			db /= t;
		}

		while (upperRows > 0)
		{
			int xl, xr;

			xl = longEdgeX >> 16;
			xr = shortEdgeX >> 16;

			g.setRgb(r >> 8, g_ >> 8, b >> 8);
			if (xr > xl)
			{
				g.fillRect(xl, y, xr - xl, 1);
			}
			else
			{
				g.fillRect(xr, y, xl - xr, 1);
			}

			r += dr;
			g_ += dg;
			b += db;
			longEdgeX += s1;
			shortEdgeX += s2;
			upperRows--;
			y++;
		}

		while (lowerRows > 0)
		{
			int xl, xr;

			xl = longEdgeX >> 16;
			xr = shortEdgeX >> 16;

			g.setRgb(r >> 8, g_ >> 8, b >> 8);
			if (xr > xl)
			{
				g.fillRect(xl, y, xr - xl, 1);
			}
			else
			{
				g.fillRect(xr, y, xl - xr, 1);
			}

			r += dr;
			g_ += dg;
			b += db;
			longEdgeX += s1;
			shortEdgeX += s3;
			lowerRows--;
			y++;
		}
	}

	/**
	 * Fills the rectangle with bands two pixels thick. Color starts at rgb0 and changes by (rgb1
	 * minus rgb0) divided by half the size for each band. An odd size ends with a one-pixel band;
	 * for ys=5, bands start at y0 and y0+2, then a single row at y0+4.
	 */
	public static void drawGradientSpan(Renderer g, int x0, int y0,
			int xs, int ys, int rgb0, int rgb1, boolean vertical)
	{
		int r0 = (rgb0 & 0x00FF0000) >> 8;
		int g0 = (rgb0 & 0x0000FF00);
		int b0 = (rgb0 & 0x000000FF) << 8;

		int dr0 = ((rgb1 & 0x00FF0000) >> 8) - r0;
		int dg0 = ((rgb1 & 0x0000FF00)) - g0;
		int db0 = ((rgb1 & 0x000000FF) << 8) - b0;

		if (vertical)
		{
			int dy = ys >> 1;
			if (dy != 0)
			{
				dr0 /= dy;
				dg0 /= dy;
				db0 /= dy;
			}

			int y = y0;

			ys += y0;
			while (y < ys - 1)
			{
				g.setRgb(r0 >> 8, g0 >> 8, b0 >> 8);

				g.fillRect(x0, y, xs, 2);

				r0 += dr0;
				g0 += dg0;
				b0 += db0;
				y += 2;
			}
			if (y == ys - 1)
			{
				g.setRgb(r0 >> 8, g0 >> 8, b0 >> 8);

				g.fillRect(x0, y, xs, 1);
			}
		}
		else
		{
			int dx = xs >> 1;
			if (dx != 0)
			{
				dr0 /= dx;
				dg0 /= dx;
				db0 /= dx;
			}

			int x = x0;

			xs += x0;
			while (x < xs - 1)
			{
				g.setRgb(r0 >> 8, g0 >> 8, b0 >> 8);

				g.fillRect(x, y0, 2, ys);

				r0 += dr0;
				g0 += dg0;
				b0 += db0;
				x += 2;
			}
			if (x == xs - 1)
			{
				g.setRgb(r0 >> 8, g0 >> 8, b0 >> 8);

				g.fillRect(x, y0, 1, ys);
			}
		}
	}

	/**
	 * Does nothing unless load has run and frame is in range. Only the frame's first element is
	 * read.
	 */
	public void drawFrame(Renderer g, int x0, int y0, int frame)
	{
		if (frameOffsets == null || stream == null || frame < 0
				|| frame >= frameOffsets.length)
		{
			return;
		}

		stream.setPos(frameOffsets[frame]);
		// skip the frame header
		stream.readUByte();
		stream.readShort();
		stream.readShort();
		{
			// skip the element type
			stream.readUByte();

			// Six shorts, the same 12 bytes load skips for a type 0 element.
			int clipX = stream.readShort();
			int clipY = stream.readShort();
			int clipWidth = stream.readShort();
			int clipHeight = stream.readShort();
			int renderX = stream.readShort();
			int renderY = stream.readShort();

			x0 += clipX;
			y0 += clipY;

			// The atlas is shifted so its point (renderX, renderY) lands at the clip origin. The
			// REPLACE clip stays on the canvas after this method returns.
			g.clipRect(x0, y0, clipWidth, clipHeight);
			g.drawBitmapAt(atlas, x0 - renderX, y0 - renderY, 0);
		}
	}

	/**
	 * Reads a frame count byte, then for each frame an element count byte, two shorts and the
	 * elements. Each element is a type byte plus a body: 12 bytes for type 0 and unknown types; 12
	 * bytes plus a flag byte and 4 more if the flag exceeds 1 for type 1; 16 bytes plus a flag
	 * byte and 4 more if it equals 1 for type 2.
	 */
	public void load(String filename, BitmapHolder atlas)
	{
		this.atlas = atlas;

		AssetReader stream = loader.loadSound(filename);
		int frameCount = stream.readUByte(); // stream header
		{
			frameOffsets = new int[frameCount];

			frameOffsetX = new int[frameCount];
			frameOffsetY = new int[frameCount];
			frameScale = new int[frameCount];
			frameAlpha = new int[frameCount];

			for (int i = 0; i < frameCount; i++)
			{
				frameOffsets[i] = stream.getPos();

				int entries = stream.readUByte();
				{
					frameOffsetX[i] = stream.readShort();
					frameOffsetY[i] = stream.readShort();

					frameScale[i] = 256;
					frameAlpha[i] = 64;

					// skip the frame's elements, their size depends on the type
					for (int e = 0; e < entries; e++)
					{
						int typeIndex = stream.readUByte();

						if (typeIndex == 0)
						{
							stream.skip(12);
						}
						else if (typeIndex == 1)
						{
							stream.skip(12);

							if (stream.readByte() > 1)
							{
								stream.skip(4);
							}
						}
						else if (typeIndex == 2)
						{
							stream.skip(16);

							if (stream.readByte() == 0x01)
							{
								stream.skip(4);
							}
						}
						else
						{
							stream.skip(12);
						}
					}
				}
			}
		}
		// The reader is kept for drawFrame, which seeks by absolute position, so where load leaves
		// it does not matter.
		this.stream = stream;
	}
}
