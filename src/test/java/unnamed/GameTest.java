/*
 * Drives MainActivity's game frame by frame under Robolectric, with a shadowed surface that draws
 * into a bitmap. start seeds the game's random source before onStart, so races repeat exactly.
 * Tests then call onUpdate directly on the test thread and read or change RaceScene's private
 * arrays through Fields. Car positions are fixed point with 8 fraction bits, so place shifts
 * pixels left by 8. Only startShowsGrassRoadAndCars runs the real game thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start and the race, through MainActivity's game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.BitmapSurface.class)
public class GameTest {
    /**
     * Colours expected on screen for grass, road, the player's car and a CPU car; EngineTest uses
     * PLAYER_RED as well.
     */
    static final int GRASS = 0xff288828;
    static final int ROAD = 0xff686868;
    static final int PLAYER_RED = 0xffe02020;
    static final int CPU_BLUE = 0xff2050f0;

    private GameContext game;
    private RaceScene race;

    /** MainActivity's game, seeded, with its first round set up as the loop's onStart does. */
    private void start() throws Exception {
        start(7);
    }

    private void start(int seed) throws Exception {
        game = Host.create().game;
        // Replaced before onStart, so round setup and every later random draw follow the seed.
        Fields.set(game, "rand", new Random(seed));
        game.onStart();
        race = game.race;
    }

    private void frames(int max, BooleanSupplier until) {
        // The condition is checked before each frame, so a frame is never run once it holds, and
        // max bounds the wait.
        for (int i = 0; i < max && !until.getAsBoolean(); i++) {
            game.onUpdate();
        }
    }

    private int[] ints(String name) throws Exception {
        return Fields.get(race, name);
    }

    /** Waits out the start gauge with no key, as a player would; the race then runs. */
    private void raceStarted() throws Exception {
        // raceTimer reaches 0 when the race itself starts; if the round ended first, the failed
        // assertion shows the outcome.
        frames(1000, () -> game.roundOver || race.raceTimer >= 0);
        assertFalse(game.outcome, game.roundOver);
    }

    /** Leaves the player alone on the track. */
    private void onlyThePlayer() throws Exception {
        boolean[] active = Fields.get(race, "carActive");
        active[1] = active[2] = active[3] = false;
    }

    private void place(int car, int x, int y, int heading) throws Exception {
        // For example, pixel 860 is stored as 860 << 8 = 220160; speed 1500 is in the race's own
        // units.
        ints("carX")[car] = x << 8;
        ints("carY")[car] = y << 8;
        ints("carHeading")[car] = heading;
        ints("carSpeed")[car] = 1500;
    }

    @Test
    public void startShowsGrassRoadAndCars() throws Exception {
        MainActivity activity = Host.create();
        game = activity.game;
        Host.BitmapSurface surface = Host.show(game);
        // Waits for the game thread to have run three frames on the shown surface.
        Host.waitFor(() -> game.frameCounter >= 3);
        Set<Integer> colours = new HashSet<>();
        // Reading under the game's lock keeps the sampling from overlapping a frame being drawn.
        synchronized (game) {
            for (int y = 0; y < surface.screen.getHeight(); y += 2) {
                for (int x = 0; x < surface.screen.getWidth(); x += 2) {
                    colours.add(surface.screen.getPixel(x, y));
                }
            }
        }
        // a frame being drawn holds the view's lock: the surface goes only after it
        SurfaceHolder holder = game.getHolder();
        Thread teardown = new Thread(() -> game.surfaceDestroyed(holder));
        synchronized (game) {
            teardown.start();
            teardown.join(500);
            assertTrue(teardown.isAlive());
        }
        teardown.join(5000);
        // Stops the loop and waits for the thread, so it does not outlive the test.
        game.requestExit();
        game.gameThread.join(5000);
        assertTrue(colours.contains(GRASS));
        assertTrue(colours.contains(ROAD));
        assertTrue(colours.contains(PLAYER_RED));
        assertTrue(colours.contains(CPU_BLUE));
    }

    @Test
    public void theShippedLevelIsAClosedLoop() throws Exception {
        start();
        int legs = Fields.get(race, "segmentCount");
        // The nodes hold segmentCount plus 1 points; the last repeats the first, which closes the
        // loop.
        assertEquals(9, legs);
        assertEquals(ints("nodeX")[0], ints("nodeX")[legs]);
        assertEquals(ints("nodeY")[0], ints("nodeY")[legs]);
    }

    @Test
    public void cpuCarsCompleteALap() throws Exception {
        start();
        raceStarted();
        int[] laps = ints("carLap");
        // Stops as soon as any CPU car has passed lap 1, or the round ends, or after 2000 frames.
        frames(2000, () -> game.roundOver || laps[1] > 1 || laps[2] > 1 || laps[3] > 1);
        assertTrue(laps[1] > 1 || laps[2] > 1 || laps[3] > 1);
    }

    @Test
    public void aCpuCarOnTheGrassBesideACornerFindsTheRoadAgain() throws Exception {
        start();
        raceStarted();
        boolean[] active = Fields.get(race, "carActive");
        active[0] = active[2] = active[3] = false;
        TileMap map = Fields.get(race, "trackMap");
        short[] tiles = Fields.get(map, "tileData");
        int[] x = ints("carX");
        int[] y = ints("carY");
        // a drawn road tile under car 1; grass is tile 0 of the sheet
        BooleanSupplier onRoad = () -> map.getTileAt(x[1] >> 11, y[1] >> 11) >= 0
                && tiles[(y[1] >> 11) * map.mapWidth + (x[1] >> 11)] != 0;
        // outside the top left corner heading north-west, inside it heading south-east
        int[][] starts = {{31, 896}, {65, 384}};
        for (int[] start : starts) {
            // The same cell number serves for x and y, on the diagonal, and + 4 puts the car in
            // the cell's middle.
            place(1, start[0] * 8 + 4, start[0] * 8 + 4, start[1]);
            assertFalse(onRoad.getAsBoolean());
            frames(100, onRoad);
            assertTrue("from cell " + start[0], onRoad.getAsBoolean());
        }
    }

    @Test
    public void withoutThePlayerAllCpuCarsFinishTheFourLaps() throws Exception {
        start(4);
        raceStarted();
        ((boolean[]) Fields.get(race, "carActive"))[0] = false;
        int[] finished = ints("carFinished");
        // With the player switched off, the round stays open while all three CPU cars finish.
        frames(4000, () -> game.roundOver || finished[1] > 0 && finished[2] > 0 && finished[3] > 0);
        assertFalse(game.roundOver);
        assertTrue(finished[1] > 0 && finished[2] > 0 && finished[3] > 0);
    }

    @Test
    public void aRoundWithoutCpuCarsStartsWhereACpuCarMightJumpTheStart() throws Exception {
        // seed 10 draws the 5 % false start of a CPU car when the gauge passes its goal
        start(10);
        race.setupRound(0, 0, 0, new int[5], new int[5], new int[] {0, 1, 2, 3},
                new int[] {0, 1, 2, 3}, new int[] {50, 50, 50, 50}, new int[5], false,
                new boolean[] {true, true, true, true}, new boolean[4], false);
        // A separate daemon thread with a 10 s join makes a hang fail the test instead of blocking
        // the run.
        Thread gauge = new Thread(() -> frames(1000, () -> game.roundOver || race.raceTimer >= 0));
        gauge.setDaemon(true);
        gauge.start();
        gauge.join(10000);
        assertFalse(gauge.isAlive());
        assertFalse(game.outcome, game.roundOver);
        assertTrue(race.raceTimer >= 0);
    }

    @Test
    public void upBeforeTheGoalIsTheFalseStartOfThePlayer() throws Exception {
        start();
        // Pressing up during the start gauge ends the round at once with the player's false start.
        game.keyDown19 = true;
        game.onUpdate();
        assertTrue(game.roundOver);
        assertEquals("FALSE START", game.outcome);
    }

    @Test
    public void aFinishedRaceReportsItsOutcomeAndFireStartsTheNext() throws Exception {
        start();
        raceStarted();
        frames(3000, () -> game.roundOver);
        // Another update leaves the finished round alone; keyDown12 starts the next one, clears
        // the outcome and puts raceTimer back to -37.
        assertTrue(game.outcome, game.outcome.matches("(WON|LOST), PLACE [1-4], \\d+:\\d\\d\\.\\d+"));
        game.onUpdate();
        assertTrue(game.roundOver);
        game.keyDown12 = true;
        game.onUpdate();
        assertFalse(game.roundOver);
        assertNull(game.outcome);
        assertEquals(-37, race.raceTimer);
    }

    private void press(int keyCode) {
        // Clearing the held keys first makes the dispatched key the only input for that one frame.
        game.resetKeys();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        game.onUpdate();
    }

    @Test
    public void keysSteerThePlayerCar() throws Exception {
        start();
        raceStarted();
        onlyThePlayer();
        int[] heading = ints("carHeading");
        place(0, 860, 316, 768);
        // KEYCODE_A and the left arrow lower the heading, while KEYCODE_6 raises it.
        press(KeyEvent.KEYCODE_A);
        assertTrue(heading[0] < 768);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        int left = heading[0];
        press(KeyEvent.KEYCODE_6);
        assertTrue(heading[0] > left);
    }

    @Test
    public void aLapCountsOnlyWhenEveryLegWasPassedInTheRaceDirection() throws Exception {
        start();
        raceStarted();
        onlyThePlayer();
        int legs = Fields.get(race, "segmentCount");
        boolean[] passed = ((boolean[][]) Fields.get(race, "passedSegments"))[0];
        int[] segment = ints("carSegment");
        // backwards over the start line and forwards again
        place(0, 950, 316, 256);
        frames(100, () -> segment[0] == legs - 1);
        assertEquals(legs - 1, segment[0]);
        ints("carHeading")[0] = 768;
        frames(100, () -> segment[0] == 0);
        assertEquals(0, segment[0]);
        assertEquals(1, ints("carLap")[0]);
        // one leg missed
        Arrays.fill(passed, true);
        passed[4] = false;
        overTheStartLine();
        assertEquals(0, segment[0]);
        assertEquals(1, ints("carLap")[0]);
        // every leg passed
        Arrays.fill(passed, true);
        overTheStartLine();
        assertEquals(0, segment[0]);
        assertEquals(2, ints("carLap")[0]);
    }

    /** Drives the player from the last leg over the start line, in the race direction. */
    private void overTheStartLine() throws Exception {
        int[] segment = ints("carSegment");
        place(0, 990, 316, 768);
        // Puts the car on the last leg, so the next crossing is judged as the end of a lap.
        segment[0] = (int) Fields.get(race, "segmentCount") - 1;
        frames(100, () -> segment[0] == 0);
    }

    @Test
    public void thePlayersFourthFullLapWinsTheRace() throws Exception {
        start();
        raceStarted();
        onlyThePlayer();
        // Lap 4 with every leg passed: the crossing completes the fourth full lap.
        ints("carLap")[0] = 4;
        Arrays.fill(((boolean[][]) Fields.get(race, "passedSegments"))[0], true);
        overTheStartLine();
        assertTrue(game.outcome, game.outcome.matches("WON, PLACE 1, \\d+:\\d\\d\\.\\d+"));
    }

    @Test
    public void ranksFollowLapsAndALappedPlayerLoses() throws Exception {
        start();
        raceStarted();
        int[] laps = ints("carLap");
        // Car 2 a lap ahead takes rank 0 and pushes the player to rank 1, and a single update ends
        // the round as a loss in second place.
        laps[0] = 2;
        laps[2] = 3;
        game.onUpdate();
        assertEquals(0, ints("carRank")[2]);
        assertEquals(1, ints("carRank")[0]);
        assertTrue(game.roundOver);
        assertTrue(game.outcome, game.outcome.startsWith("LOST, PLACE 2,"));
    }

    @Test
    public void aHeadOnBumpCrashesBothCarsAndEndsTheRace() throws Exception {
        // straight at each other, and nearly so with headings more than 512 apart
        for (int heading : new int[] {256, 192}) {
            start();
            raceStarted();
            // Lets the cars move clear of the grid before the pair is placed.
            frames(40, () -> false);
            boolean[] active = Fields.get(race, "carActive");
            active[2] = active[3] = false;
            int x = ints("carX")[0] >> 8;
            int y = ints("carY")[0] >> 8;
            place(0, x, y, 768);
            // Car 1 is put 20 px west of the player, heading 256 or 192 against the player's 768.
            place(1, x - 20, y, heading);
            game.onUpdate();
            // Both cars' stages drop to 0 on the same update, and the player is marked crashed.
            assertEquals(0, ints("carStage")[0] + ints("carStage")[1]);
            assertTrue(((boolean[]) Fields.get(race, "carCrashed"))[0]);
            frames(100, () -> game.roundOver);
            assertTrue(game.outcome, game.outcome.startsWith("LOST"));
        }
    }
}
