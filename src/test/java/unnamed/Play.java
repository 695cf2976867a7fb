/*
 * Runs the game by hand under Robolectric on the bitmap surface, stepping through play.seconds in
 * tenths of a second. At each tenth it sends whichever key-downs and key-ups are scheduled for it.
 * Every whole second it saves the bitmap as a PNG and prints any round outcome. At the end it
 * presses Back and reports whether the loop and the activity ended.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs the game under Robolectric, the host, in real time for
 * play.seconds, pressing the keys that play.keys names (KEY@from-to in seconds, comma-separated,
 * e.g. DPAD_UP@2-5,DPAD_LEFT@6-7), writing the screen to target/play/second-N.png every second,
 * then presses Back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.BitmapSurface.class)
public class Play {
    @Test
    public void play() throws Exception {
        // play.seconds defaults to 10.
        int seconds = Integer.parseInt(System.getProperty("play.seconds", "10").trim());
        String keys = System.getProperty("play.keys", "").trim();
        // An empty property would split into one empty entry that cannot be parsed, so it gives no
        // presses.
        String[] presses = keys.isEmpty() ? new String[0] : keys.split(",");
        MainActivity activity = Host.create();
        GameContext game = activity.game;
        Host.BitmapSurface surface = Host.show(game);
        File dir = new File("target/play");
        dir.mkdirs();
        // Only the sleep paces the steps, so tenth n falls at n × 100 ms plus the time the steps
        // themselves take.
        for (int tenth = 1; tenth <= seconds * 10; tenth++) {
            Thread.sleep(100);
            for (String press : presses) {
                // DPAD_UP@2-5 splits on @ and - into DPAD_UP, 2 and 5, and DPAD_UP becomes
                // KEYCODE_DPAD_UP on the next line.
                String[] parts = press.trim().split("[@-]");
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]);
                // A time is matched to its nearest tenth: 2 rounds to 20 and 5 to 50, so the key
                // goes down at tenth 20 and up at tenth 50. A time of 0 rounds to tenth 0, which
                // the loop never reaches.
                if (Math.round(Float.parseFloat(parts[1]) * 10) == tenth) {
                    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                }
                if (Math.round(Float.parseFloat(parts[2]) * 10) == tenth) {
                    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
            }
            // Every tenth step, at each whole second N, the loop writes second-N.png.
            if (tenth % 10 == 0) {
                File file = new File(dir, "second-" + tenth / 10 + ".png");
                // The bitmap is compressed while the game's monitor is held, so any drawing
                // synchronized on the game waits until the copy is done.
                synchronized (game) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        surface.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                System.out.println("wrote " + file + (game.outcome != null ? ", round over: " + game.outcome : ""));
            }
        }
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.gameThread.join(10000);
        // Idling the main looper runs whatever was posted there after Back, before isFinishing is
        // read.
        ShadowLooper.idleMainLooper();
        System.out.println("Back pressed; the loop " + (game.gameThread.isAlive() ? "still runs" : "ended")
                + " and the activity " + (activity.isFinishing() ? "finished" : "did not finish"));
    }
}
