/*
 * Wraps an Android Bitmap, reports its size and hands out Renderer objects whose Canvas draws
 * straight into that bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapHolder {
    public BitmapHolder(Bitmap img) {
        this.bitmap = img;
    }

    public int getWidth() {
        return this.bitmap.getWidth();
    }

    public int getHeight() {
        return this.bitmap.getHeight();
    }

    /**
     * Each call makes a new Renderer, and all of them paint the same bitmap.
     */
    public Renderer createPainter() {
        Renderer g = new Renderer();
        g.canvas = new Canvas(this.bitmap);
        return g;
    }

    public Bitmap bitmap;
}
