/*
 * Stands in for the device under Robolectric: a SurfaceView shadow hands out a holder whose canvas
 * draws into a bitmap. The helpers create the activity, give its game view that surface along with
 * the window focus, and poll until the real-time loop reaches a state. Tests call create, then
 * show, then waitFor. The shadow must be registered through Config so that show can extract it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Android host's part, as a device would do it: a surface whose canvas draws into a bitmap,
 * and the surface and focus calls that start the game's loop.
 */
public class Host {
    /** Gives a SurfaceView a holder whose canvas draws into a bitmap of the surface's size. */
    @Implements(SurfaceView.class)
    public static class BitmapSurface extends ShadowSurfaceView {
        public Bitmap screen;
        /**
         * There is one holder per shadow, so the holder that show passes to surfaceCreated is the
         * same one getHolder returns later.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Each lock makes a fresh Canvas that draws straight into screen, which show sets
                // before any surface callback.
                return new Canvas(screen);
            }

            // There is nothing to post, since the drawing is already in the bitmap.
            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Creates and resumes MainActivity; its game view has no surface yet. */
    public static MainActivity create() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Gives the game view its surface at b.vth's size and the window focus: the loop starts. */
    public static BitmapSurface show(GameContext game) {
        BitmapSurface surface = Shadow.extract(game);
        int width = game.screenWidth;
        int height = game.screenHeight;
        // The bitmap is ARGB_8888 at screenWidth by screenHeight and is made before the callbacks
        // below, so lockCanvas always has a bitmap to wrap.
        surface.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = game.getHolder();
        // The calls come in a device's order: creation, then a size change with format 0, then
        // window focus.
        game.surfaceCreated(holder);
        game.surfaceChanged(holder, 0, width, height);
        game.onWindowFocusChanged(true);
        return surface;
    }

    /** Waits, at most 20 s, for the loop that runs in real time to bring the condition about. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The condition is checked once more after the 20000 ms deadline, so a timeout fails the
        // test instead of returning quietly.
        Assert.assertTrue(condition.getAsBoolean());
    }
}
