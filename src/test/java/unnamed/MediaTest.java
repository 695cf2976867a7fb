/*
 * Exercises the media side of the game view that MainActivity creates. It covers tunes that loop
 * or play once and replace each other, lookups of missing resources, and a video that takes over
 * the content view and hands it back. It also covers the loop holding on pause or lost focus and
 * ending on Back. Each player's state is read through Fields.get on private fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Music, video, pause and exit, from the game view that MainActivity makes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.BitmapSurface.class)
public class MediaTest {
    @Before
    public void playerKnowsEveryMedium() {
        // The host's part: a device's player would read the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void musicLoopsAndGivesWayToTheNextTune() throws Exception {
        GameContext game = Host.create().game;
        SoundEffect first = game.loadMusic("MUSIC");
        // An argument of -1 makes the player loop; the 0 further down plays once.
        first.play(-1);
        MediaPlayer player = Fields.get(first, "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertSame(first, game.music);

        SoundEffect second = game.loadMusic("MUSIC");
        // Playing the second tune drops the first one's player and makes the second tune
        // game.music.
        second.play(0);
        assertNull(Fields.get(first, "player"));
        assertSame(second, game.music);
        player = Fields.get(second, "player");
        assertFalse(player.isLooping());
        second.pause();
        assertFalse(player.isPlaying());
        second.resume();
        assertTrue(player.isPlaying());
        // After reset there is neither a current tune nor a player.
        second.reset();
        assertNull(game.music);
        assertNull(Fields.get(second, "player"));
    }

    @Test
    public void aKeyThatNamesNoResourceGivesNothing() {
        GameContext game = Host.create().game;
        // An unknown key gives null for sounds and bitmaps alike.
        assertNull(game.loadSound("NO SUCH KEY"));
        assertNull(game.loadBitmap("NO SUCH KEY"));
    }

    /**
     * Sets game.videoPlayer, then posts messages 0 and 1 to the game view's handler. It idles the
     * main looper so both run before startPlayback. Afterwards the caller finds the video's
     * SurfaceView as the activity's content view.
     */
    private static VideoPlayer playVideo(GameContext game, String path) {
        VideoPlayer video = new VideoPlayer(game, path);
        game.videoPlayer = video;
        game.getHandler().sendEmptyMessage(0);
        game.getHandler().sendEmptyMessage(1);
        ShadowLooper.idleMainLooper();
        video.startPlayback();
        return video;
    }

    @Test
    public void aVideoCoversTheGameAndStoppingItBringsTheGameBack() throws Exception {
        MainActivity activity = Host.create();
        GameContext game = activity.game;
        // With the provider above, the player made for e0.mid exists and plays.
        VideoPlayer video = playVideo(game, "e0.mid");
        assertSame(video.getSurfaceView(), shadowOf(activity).getContentView());
        MediaPlayer player = Fields.get(video, "mediaPlayer");
        assertTrue(player.isPlaying());
        video.pausePlayback();
        assertFalse(player.isPlaying());

        // Stopping with true, once the main looper has run what it was given, puts the game view
        // back as the content view and clears game.videoPlayer.
        video.stopOrPause(true);
        ShadowLooper.idleMainLooper();
        assertSame(game, shadowOf(activity).getContentView());
        assertNull(game.videoPlayer);
    }

    @Test
    public void aVideoThatCannotBeOpenedLeavesNoPlayer() throws Exception {
        MainActivity activity = Host.create();
        GameContext game = activity.game;
        // Here no player is made, yet pausePlayback and stopOrPause(true) still return, and the
        // content view stays on the video's surface.
        VideoPlayer video = playVideo(game, "no-such-video.mp4");
        assertNull(Fields.get(video, "mediaPlayer"));
        video.pausePlayback();
        video.stopOrPause(true);
        ShadowLooper.idleMainLooper();
        assertSame(video.getSurfaceView(), shadowOf(activity).getContentView());
    }

    @Test
    public void pauseAndFocusHoldTheLoopAndItsMusicAndBackFinishes() throws Exception {
        // The controller is kept so that the test can drive pause and resume the way the system
        // would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        GameContext game = activity.game;
        SoundEffect music = game.loadMusic("MUSIC");
        music.play(-1);
        MediaPlayer player = Fields.get(music, "player");
        Host.show(game);
        // More than two frames shows that the loop is running before it is paused.
        Host.waitFor(() -> game.frameCounter > 2);

        // After pause the music stops and no frame is counted during 300 ms; resume brings both
        // back.
        controller.pause();
        Host.waitFor(() -> !player.isPlaying());
        int frames = game.frameCounter;
        Thread.sleep(300);
        assertEquals(frames, game.frameCounter);
        controller.resume();
        Host.waitFor(() -> game.frameCounter > frames + 2 && player.isPlaying());

        // Losing the window focus alone holds the loop and its music in the same way.
        game.onWindowFocusChanged(false);
        Host.waitFor(() -> !player.isPlaying());
        int unfocused = game.frameCounter;
        Thread.sleep(300);
        assertEquals(unfocused, game.frameCounter);
        game.onWindowFocusChanged(true);
        Host.waitFor(() -> game.frameCounter > unfocused + 2);

        // Only the key-down of Back is sent, and it ends the loop thread within 5 s, clears
        // game.music and finishes the activity.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        assertNull(game.music);
        assertTrue(activity.isFinishing());
    }
}
