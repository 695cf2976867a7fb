/*
 * Runs race rounds one after another on top of GameHost's loop hooks. onStart builds the RaceScene
 * and sets up the first round. onUpdate then ticks the race each frame until tick reports the
 * round over, and afterwards waits for keyDown23, keyDown12 or a tap to release the sprites and
 * set up the next round. RaceScene hands its result to endRound, which turns it into the outcome
 * line that onRender draws in a black band over the last race frame. The class also owns the two
 * white text Paints that the engine uses to draw, measure, clip and wrap text.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * The game itself. GameHost's hooks run the race in a RaceScene, one round after another, and the
 * engine's parts reach through this class what they read besides GameHost: the difficulty, the
 * frame counter, the level data and the text drawing.
 */
public class GameContext extends GameHost {
    /**
     * Index of the player's car: it is passed to setupRound, compared with the false-start car in
     * endRound and used to pick the player's entry in ranks.
     */
    private static final int PLAYER = 0;
    /** 1 to 5; 3 leaves the CPU cars' skills as they are. */
    public int difficultyLevel;
    public boolean fireConsumed;
    /**
     * Raised once per onUpdate, before the race ticks, so it keeps counting while a finished round
     * waits for input.
     */
    public int frameCounter;
    /**
     * Full line height of each paint: Android reports ascent as a negative number, so descent
     * minus ascent is positive.
     */
    public float smallFontHeight;
    public float largeFontHeight;
    private final Paint smallFont;
    private final Paint largeFont;
    /**
     * Null until onStart runs, so onUpdate and onRender need onStart to have run first.
     */
    RaceScene race;
    /**
     * True from the tick that ends the round until startRound runs again; while it is set,
     * onUpdate stops ticking and onRender draws the outcome band.
     */
    boolean roundOver;
    /**
     * Written by endRound and reset to null by startRound, so it is only non-null while roundOver
     * is true.
     */
    String outcome;

    public GameContext(Activity activity) {
        super(activity);
        difficultyLevel = 3;
        smallFont = createFont(16);
        largeFont = createFont(24);
        smallFontHeight = smallFont.descent() - smallFont.ascent();
        largeFontHeight = largeFont.descent() - largeFont.ascent();
    }

    /**
     * Anti-aliased paint with a fixed opaque white colour, so all text this class draws is white.
     */
    private static Paint createFont(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setColor(0xffffffff);
        return paint;
    }

    /**
     * Sets the level data's read position to the named level's record and returns it, or null
     * for an unknown name.
     */
    public AssetReader loadLevelData(String name) {
        // Linear search of the parallel levelNames and levelOffsets arrays over the first
        // levelCount entries; the first match wins. Every hit moves the one shared levelData
        // reader, so an earlier caller's read position is lost. A null name throws
        // NullPointerException from compareTo once there is at least one level.
        for (int i = 0; i < levelCount; i++) {
            if (name.compareTo(levelNames[i]) == 0) {
                levelData.setPos(levelOffsets[i]);
                return levelData;
            }
        }
        return null;
    }

    /** Mode 2: the player against three CPU cars on level 0. */
    private void startRound() {
        // Fresh arrays on every call, so nothing from the previous round carries into the new one.
        race.setupRound(2, 0, PLAYER, new int[5], new int[5], new int[] {0, 1, 2, 3},
                new int[] {0, 1, 2, 3}, new int[] {50, 50, 50, 50}, new int[5], false,
                new boolean[] {true, true, true, true}, new boolean[4], false);
        // Sprites for stages 0 to 7 are loaded after setupRound, and onUpdate releases them before
        // the next call, so every load has a matching release.
        for (int stage = 0; stage < 8; stage++) {
            race.loadSprites(stage);
        }
        // Clearing both lets onUpdate resume ticking and stops onRender from drawing the band.
        roundOver = false;
        outcome = null;
    }

    @Override
    public void onStart() {
        // The scene must exist before startRound, which calls into it.
        race = new RaceScene(this);
        startRound();
        // RaceScene draws its HUD and shakes moving cars at this value.
        gameState = 11;
    }

    @Override
    public void onUpdate() {
        frameCounter++;
        if (!roundOver) {
            // Once tick returns true it is no longer called, so the scene keeps its final state
            // for onRender.
            roundOver = race.tick();
        } else if (keyDown23 || keyDown12 || tapped) {
            // Release comes first so that the loads in startRound do not pile onto the old round's
            // sprites.
            race.releaseSprites();
            startRound();
        }
    }

    @Override
    public void onRender(Renderer renderer) {
        // The race is drawn every frame, so the finished round stays visible under the band.
        race.render(renderer, true);
        if (roundOver) {
            int height = (int) largeFontHeight;
            // Centres the text row vertically; for example, with screenHeight 480 and height 28, y
            // is 226 and the band spans 222 to 258, 4 px beyond the text on each side.
            int y = (screenHeight - height) >> 1;
            // Resets the clip to the whole screen so the band is not cut by whatever clip the race
            // drawing left.
            renderer.clipRect(0, 0, screenWidth, screenHeight);
            renderer.setColor(0);
            renderer.fillRect(0, y - 4, screenWidth, height + 8);
            // Size 12 picks the large paint in drawString, and stringWidth with small false
            // measures with the same paint, so the centring matches what is drawn.
            drawString(renderer, outcome, (screenWidth - stringWidth(outcome, 0, false)) >> 1, y, 0, 12, 0, 0);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Keeps the outcome of the round. car is the one that jumped the start, or -1 when the race
     * was run.
     */
    public void endRound(int car, boolean lost, boolean wrongWay, boolean won, int seconds,
                         int hundredths, int[] ranks, boolean[] crashed) {
        // A false start takes precedence over the race result. For example, won with ranks[PLAYER]
        // 0, seconds 75 and hundredths 3 gives "WON, PLACE 1, 1:15.03"; car 2 gives "FALSE START
        // BY CAR 3". Only won decides between WON and LOST.
        if (car == PLAYER) {
            outcome = "FALSE START";
        } else if (car >= 0) {
            outcome = "FALSE START BY CAR " + (car + 1);
        } else {
            outcome = (won ? "WON" : "LOST") + (wrongWay ? ", WRONG WAY" : "") + ", PLACE "
                    + (ranks[PLAYER] + 1) + String.format(", %d:%02d.%02d", seconds / 60,
                    seconds % 60, hundredths);
        }
    }

    private Paint font(int size) {
        // Sizes below 8 take the 16 px paint and all others the 24 px one; for example, size 12
        // draws large.
        return size < 8 ? smallFont : largeFont;
    }

    /** Draws text with the top of its row at y, in the default typeface. */
    public void drawString(Renderer renderer, String text, int x, int y, int font, int size,
                           int style, int anchor) {
        Paint paint = font(size);
        // Canvas.drawText places the baseline at its y argument; subtracting the negative ascent
        // moves the baseline down by one ascent, so the text's top lands at y.
        renderer.canvas.drawText(text, x, y - paint.ascent(), paint);
    }

    public int stringWidth(String text, int font, boolean small) {
        // Picks the paint by the small flag rather than by a size, and truncates the fractional
        // width.
        return (int) (small ? smallFont : largeFont).measureText(text);
    }

    /** The characters that lie inside 0..width when the text is drawn from offset. */
    public String clipText(String text, int offset, int font, int size, int width) {
        int[] run = clipRun(text, offset, size, width);
        return text.substring(run[0], run[1]);
    }

    /** Where the run that clipText returns starts, in the same pixels as offset. */
    public int clipTextOffset(String text, int offset, int font, int size, int width) {
        return clipRun(text, offset, size, width)[2];
    }

    /**
     * Returns {start, end, x of start}. The first loop drops every character whose left edge lies
     * left of 0, and the second keeps characters while their right edge stays within width. For
     * example, with 10 px characters, offset -15 and width 30: characters 0 and 1 start at -15 and
     * -5 and are dropped, characters 2 and 3 end at 15 and 25 and are kept, character 4 ends at 35
     * and is cut, giving {2, 4, 5}. Empty text gives {0, 0, offset}.
     */
    private int[] clipRun(String text, int offset, int size, int width) {
        Paint paint = font(size);
        int start = 0;
        while (start < text.length() && offset + paint.measureText(text, 0, start) < 0) {
            start++;
        }
        int end = start;
        while (end < text.length() && offset + paint.measureText(text, 0, end + 1) <= width) {
            end++;
        }
        return new int[] {start, end, offset + (int) paint.measureText(text, 0, start)};
    }

    /** Breaks the text at spaces into lines that fit the width; a longer word keeps a line. */
    public String[] wrapText(String text, int width, int size, int font) {
        // Greedy fill: the first word of each line is always taken, even when it is wider than
        // width. A word that would push the line past width starts a new line. The last line is
        // always added, so empty text gives one empty line, and runs of spaces split into empty
        // words that stay in the line as extra spaces.
        Paint paint = font(size);
        ArrayList<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && paint.measureText(joined) > width) {
                lines.add(line);
                line = word;
            } else {
                line = joined;
            }
        }
        lines.add(line);
        return lines.toArray(new String[0]);
    }
}
