/*
 * Drives the game view with key, touch and trackball events while its loop runs in real time on
 * its own thread. It then checks the flags and counters the loop reads and resets from frame to
 * frame. Events are dispatched inside blocks synchronized on the game, and frames are awaited
 * through frameCounter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Keys, touches and the trackball, as the game view's loop sees them from frame to frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.BitmapSurface.class)
public class InputTest {
    private GameContext game;

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(int x, int y, int toX, int toY) {
        // All three events are sent while the game's monitor is held, so anything else that
        // synchronizes on the game sees all of them or none.
        synchronized (game) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_MOVE, toX, toY);
            touch(MotionEvent.ACTION_UP, toX, toY);
        }
    }

    private void waitFrames(int count) throws InterruptedException {
        // The count is relative: it runs from the frame number at the time of the call.
        int start = game.frameCounter;
        Host.waitFor(() -> game.frameCounter >= start + count);
    }

    @Test
    public void inputReleasedBetweenFramesCountsForOneFrame() throws Exception {
        game = Host.create().game;
        // rand is replaced with a seeded Random before show starts the loop, so the random choices
        // come out the same on every run.
        Fields.set(game, "rand", new Random(7));
        Host.show(game);
        waitFrames(3);
        synchronized (game) {
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W));
            // The key still reads as down after its up event, because the release waits for a
            // frame to have seen the press.
            assertTrue(game.keyDown19);
        }
        Host.waitFor(() -> game.roundOver);
        assertEquals("FALSE START", game.outcome);
        // the release comes after that frame's update
        waitFrames(1);
        assertFalse(game.keyDown19);

        // A 30 px drag straight down leaves the round over, while the short diagonal drag of (+8,
        // -8) below starts another round.
        tap(100, 100, 100, 130);
        waitFrames(3);
        assertTrue(game.roundOver);
        tap(100, 100, 108, 92);
        Host.waitFor(() -> !game.roundOver);

        synchronized (game) {
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < 2; i++) {
                // Two moves of (1, 0.5) add up to 2 × 1 × 10 = 20 and 2 × 0.5 × 10 = 10, so each
                // trackball unit counts as 10.
                game.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1f, 0.5f, 0));
            }
            assertEquals(20, game.trackballDX);
            assertEquals(10, game.trackballDY);
        }
        waitFrames(2);
        // Two frames later the loop has used the motion and set it back to 0.
        assertEquals(0, game.trackballDX);
        game.requestExit();
        // The thread is joined for at most 5 s so that the loop does not outlive the test.
        game.gameThread.join(5000);
    }
}
