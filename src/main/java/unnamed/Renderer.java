/*
 * Wraps an Android Canvas and one shared Paint so callers can set an opaque color, clip, and draw
 * bitmaps, rectangles and lines using integer coordinates. The canvas field must be assigned
 * before any clipping or drawing call. The Paint's color and style persist between calls, so each
 * fill, stroke or bitmap draw uses whatever color was set last.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Region;

public class Renderer
{
	public Canvas canvas;
	public Paint paint;
	
	public static PorterDuffXfermode screenMode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);
	public static PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
	public static PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	
	private int viewWidth;
	private int viewHeight;
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	
	public Renderer()
	{
		paint = new Paint();
	}
	
	public void setColor(int color)
	{
		// Forces alpha to 0xff and keeps only the low 24 RGB bits, so 0x12345678 becomes
		// 0xff345678.
		paint.setColor(0xff000000 + (color & 0xffffff));
	}
	
	public void setRgb(int r, int g, int b)
	{
		paint.setARGB(0xff, r, g, b);
	}
	
	public void clipRect(int x, int y, int width, int height)
	{	
		clipLeft = x;
		clipTop = y;
		clipRight = (x + width);
		clipBottom = (y + height);

		// REPLACE discards any earlier clip, so each call sets the clip fresh rather than
		// narrowing the previous one.
		canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom, Region.Op.REPLACE);
	}
	
	/**
	 * Only records the size and resets the stored clip bounds; the canvas clip itself is left
	 * unchanged.
	 */
	public void setViewport(GameHost view, int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;

		clipLeft = 0;
		clipTop = 0;
		clipRight = viewWidth;
		clipBottom = viewHeight;
	}
	
	public void drawBitmap(BitmapHolder bitmap, int x, int y)
	{
		canvas.drawBitmap(bitmap.bitmap, x, y, paint);
	}
	
	public void drawBitmapAt(BitmapHolder bitmap, int x, int y, int shadow)
	{
		drawBitmap(bitmap, x, y);
	}
	
	public void fillRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	
	public void strokeRect(int x, int y, int width, int height)
	{
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}
	
	public void drawLine(int x0, int y0, int x1, int y1)
	{
		int deltaX;
		int deltaY;

		deltaX = x1 - x0;
		deltaY = y1 - y0;

		// Each delta grows by one in its direction of travel so the end pixel is covered: x0=2,
		// x1=5 draws from 2 to 6, while x0=5, x1=2 moves the start to 6 and draws from 6 to 2.
		if (deltaX > 0)
		{
			x1++;
			deltaX++;
		}

		if (deltaX < 0)
		{
			x0++;
			deltaX--;
		}

		if (deltaY > 0)
		{
			y1++;
			deltaY++;
		}

		if (deltaY < 0)
		{
			y0++;
			deltaY--;
		}

		canvas.drawLine(x0, y0, x0 + deltaX, y0 + deltaY, paint);
	}
}
