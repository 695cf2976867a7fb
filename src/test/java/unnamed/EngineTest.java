/*
 * Tests the engine classes against a real GameContext under Robolectric with native graphics, so
 * bitmaps hold real pixels. Each test gets a fresh activity, plus a 120 by 100 transparent bitmap
 * with a Renderer that paints into it. Assertions read the pixels back, where 0 means nothing was
 * drawn, or read private state through Fields. Colour constants come from the sprite data or from
 * GameTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The engine's parts, each with a real GameContext from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
    /**
     * Long enough that one line overflows a 100 px box, and that wrapped to 200 px it makes more
     * lines than a 240 px tall list shows.
     */
    static final String TEXT = "The quick brown fox jumps over the lazy dog while the cars go round"
            + " and round the track until the last lap is run and the flag falls";

    private MainActivity activity;
    private GameContext game;
    private Bitmap bitmap;
    private Renderer renderer;

    @Before
    public void create() {
        // A new activity for every test, so the game and its caches start empty.
        activity = Host.create();
        game = activity.game;
        // Starts fully transparent, which the pixel checks rely on to tell drawn pixels from
        // untouched ones.
        bitmap = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        renderer = new BitmapHolder(bitmap).createPainter();
    }

    @Test
    public void scoresStayHighestFirstAndComeBackAfterASave() {
        // Returns the index the score lands at: [50] then bob at 1, and cyd's equal 30 also at 1,
        // ahead of the earlier bob. 60 goes in at 0, 10 at 4, and 5 gets -1 because the five
        // places are full with higher scores.
        assertEquals(0, game.addScore(50, "ann", 0));
        assertEquals(1, game.addScore(30, "bob", 0));
        assertEquals(1, game.addScore(30, "cyd", 0));
        assertEquals(0, game.addScore(60, "a very long name", 0));
        assertEquals(4, game.addScore(10, "dan", 0));
        assertEquals(-1, game.addScore(5, "eve", 0));
        // Names are cut to 8 characters.
        assertEquals("a very l", game.getScoreName(0, 0));
        assertEquals("cyd", game.getScoreName(2, 0));
        assertEquals("bob", game.getScoreName(3, 0));
        assertEquals(10, game.getScore(4, 0));
        // setValue entries are saved together with the scores, and a second GameContext on the
        // same activity loads both back.
        game.setValue(3, 1234);
        game.saveScores();

        GameContext next = new GameContext(activity);
        assertEquals(60, next.getScore(0, 0));
        assertEquals("a very l", next.getScoreName(0, 0));
        assertEquals(30, next.getScore(3, 0));
        assertEquals(1234, next.getValue(3));
        // Clearing table 0 resets scores to 0 and names to empty; clearScores with -1 also removes
        // the score just added.
        next.clearScores(0);
        assertEquals(0, next.getScore(0, 0));
        assertEquals("", next.getScoreName(0, 0));
        next.addScore(7, "fay", 0);
        next.clearScores(-1);
        assertEquals(0, next.getScore(0, 0));
    }

    @Test
    public void spritesTakeTheNamedPaletteAndComeFromTheCache() {
        BitmapHolder banner = game.loadSpriteByName("GUI_RED");
        assertEquals(0xfff82020, banner.bitmap.getPixel(0, 0));
        assertEquals(0xff800000, banner.bitmap.getPixel(0, 12));
        BitmapHolder driver = game.loadSprite("GIRL1", "GIRL2");
        assertEquals(0xff90b0f8, driver.bitmap.getPixel(3, 3));
        // Sprites are cached per image and palette pair: the same pair returns the same object, a
        // different palette a new one, and an unknown palette null.
        assertSame(driver, game.loadSprite("GIRL1", "GIRL2"));
        assertNotSame(driver, game.loadSprite("GIRL1", "GIRL3"));
        assertNull(game.loadSprite("GIRL1", "NO SUCH PALETTE"));
        // not in the sprite table: the resource of that name, as loadBitmap gives it
        BitmapHolder puff = game.loadSpriteByName("3");
        assertEquals(0xffb0b0b0, puff.bitmap.getPixel(1, 1));
        // The same object as loadBitmap returns, so both calls share one cache.
        assertSame(puff, game.loadBitmap("3"));

        // A created sprite is drawable, a colour without an alpha byte still draws opaque, and the
        // same name returns the cached sprite.
        BitmapHolder made = game.createSprite(8, 8, "made");
        Renderer painter = made.createPainter();
        painter.setColor(0x00ff00);
        painter.fillRect(0, 0, 8, 8);
        assertEquals(0xff00ff00, made.bitmap.getPixel(4, 4));
        assertSame(made, game.createSprite(8, 8, "made"));
    }

    @Test
    public void assetReaderReadsLittleEndianAndInvertedStrings() {
        // readShort is little-endian, and the string after it leaves the position at 4, so it took
        // two bytes.
        AssetReader index = new AssetReader("b", 0, 6, activity);
        assertEquals(14, index.readShort());
        assertEquals("0", index.readString());
        assertEquals(4, index.getPos());
        AssetReader level = new AssetReader("a", 0, 9, activity);
        // The 3-byte, 4-byte, signed and unsigned single-byte reads use up exactly the 9 bytes
        // given.
        assertEquals(6, level.readUInt24());
        assertEquals(0x013c03c4, level.readInt());
        assertEquals(0, level.readByte());
        assertEquals(30, level.readUByte());
        // Resource "f" is rejected while the reader is being built, before any read.
        assertThrows(IllegalStateException.class, () -> new AssetReader("f", 0, 4, activity));
    }

    /**
     * scrollOffset is private to ScrollingText, so it is read through Fields.
     */
    private int scrollOffset(ScrollingText text) throws Exception {
        return Fields.get(text, "scrollOffset");
    }

    @Test
    public void aLongLineHoldsThenSlidesAndLoopsOrBounces() throws Exception {
        ScrollingText cut = new ScrollingText(game);
        // With 1 in this argument, the overflowing line starts at the box's left edge, x 10,
        // rather than left of it.
        cut.setup(TEXT, 10, 0, 100, 30, 12, 0, 1, true);
        assertTrue(((int[]) Fields.get(cut, "lineX"))[0] >= 10);

        ScrollingText fitting = new ScrollingText(game);
        fitting.setup("LAP 1", 10, 0, 100, 30, 12, 0, 0, true);
        fitting.draw(renderer);
        // a line that fits the box shows whole and still
        assertFalse(bitmap.sameAs(Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888)));
        // Cleared so the next drawing is checked on its own.
        bitmap.eraseColor(0);

        ScrollingText looping = new ScrollingText(game);
        looping.setup(TEXT, 10, 0, 100, 30, 12, 0, 0, true);
        // An overflowing looping line holds at offset 0 for 13 updates, then the offset falls by 2
        // per update.
        for (int i = 0; i < 13; i++) {
            looping.updateScroll();
        }
        assertEquals(0, scrollOffset(looping));
        looping.updateScroll();
        assertEquals(-2, scrollOffset(looping));
        for (int i = 0; i < 40; i++) {
            looping.updateScroll();
        }
        // After 54 updates the text is mid-slide; its painted pixels must stay inside the box's 10
        // to 110 columns and still span more than 20 px.
        looping.draw(renderer);
        int left = bitmap.getWidth();
        int right = -1;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        assertTrue(left + " " + right, left >= 10 && right <= 110 && right > left + 20);
        int updates = 0;
        // Bounded at 2000 updates so a line that never wraps fails instead of hanging. When it
        // wraps, the offset restarts at 100, the box width, so the text comes back in from the
        // right edge.
        while (scrollOffset(looping) < 0 && updates++ < 2000) {
            looping.updateScroll();
        }
        assertEquals(100, scrollOffset(looping));

        ScrollingText bouncing = new ScrollingText(game);
        // False makes the line bounce: the loop runs until speed turns negative at the far end.
        // The line then holds for 13 updates and moves back 2 px per update, since the offset
        // changes by minus the speed.
        bouncing.setup(TEXT, 10, 0, 100, 30, 12, 0, 0, false);
        int speed = 2;
        for (updates = 0; speed > 0 && updates < 2000; updates++) {
            bouncing.updateScroll();
            speed = Fields.get(bouncing, "speed");
        }
        assertEquals(-2, speed);
        int turned = scrollOffset(bouncing);
        for (int i = 0; i < 13; i++) {
            bouncing.updateScroll();
        }
        assertEquals(turned, scrollOffset(bouncing));
        bouncing.updateScroll();
        assertEquals(turned + 2, scrollOffset(bouncing));
    }

    private ScrollingText list(int mode) {
        ScrollingText list = new ScrollingText(game);
        // A 200 by 240 list box at the origin, over the shared TEXT in the given mode.
        list.setupScroll(TEXT, 0, 0, 200, 240, 12, 0, 0, mode, -1);
        return list;
    }

    private int first(ScrollingText list) throws Exception {
        return Fields.get(list, "firstIndex");
    }

    @Test
    public void aListWrapsItsTextAndMovesByKeysAndTouches() throws Exception {
        ScrollingText list = list(0);
        String[] lines = Fields.get(list, "lines");
        int visible = Fields.get(list, "visibleCount");
        // Wrapping only breaks at spaces, so the lines joined with single spaces give TEXT back,
        // and each line fits the 200 px width.
        assertEquals(TEXT, String.join(" ", lines));
        for (String line : lines) {
            assertTrue(line, game.stringWidth(line, 0, false) <= 200);
        }
        assertTrue(visible > 1 && visible < lines.length);
        list.draw(renderer);

        // Held for 200 updates, keyDown20 scrolls until the last page and stops at lines.length
        // minus visible, never past it; keyDown9 scrolls back and stops at 0.
        game.keyDown20 = true;
        for (int i = 0; i < 200; i++) {
            list.updateScroll();
        }
        assertEquals(lines.length - visible, first(list));
        game.keyDown20 = false;
        game.keyDown9 = true;
        for (int i = 0; i < 200; i++) {
            list.updateScroll();
        }
        assertEquals(0, first(list));
        game.keyDown9 = false;

        int stride = Fields.get(list, "itemStride");
        // A touch held 5 px above the bottom of the visible rows moves the list on by exactly one
        // line within 10 updates, and a touch at originY moves it back.
        game.touchDown = true;
        game.touchX = 100;
        game.touchY = list.originY + visible * stride - 5;
        for (int i = 0; i < 10; i++) {
            list.updateScroll();
        }
        assertEquals(1, first(list));
        game.touchY = list.originY;
        for (int i = 0; i < 10; i++) {
            list.updateScroll();
        }
        assertEquals(0, first(list));
        // The same low touch at touchX 0 leaves rowOffset at 0.
        game.touchX = 0;
        game.touchY = list.originY + visible * stride - 5;
        list.updateScroll();
        assertEquals(0, (int) Fields.get(list, "rowOffset"));
    }

    @Test
    public void listsInModesOneAndTwoMoveByThemselves() throws Exception {
        // In modes 1 and 2 the list scrolls on its own to the last page and back to 0, with update
        // caps so that a stall fails instead of hanging.
        for (int mode = 1; mode <= 2; mode++) {
            ScrollingText list = list(mode);
            int last = ((String[]) Fields.get(list, "lines")).length - (int) Fields.get(list, "visibleCount");
            int updates = 0;
            while (first(list) < last && updates++ < 1000) {
                list.updateScroll();
            }
            assertEquals(last, first(list));
            while (first(list) != 0 && updates++ < 2000) {
                list.updateScroll();
                list.draw(renderer);
            }
            assertEquals("mode " + mode, 0, first(list));
            // mode 2 refills from the top of the list, at the bottom of the box, and goes round again
            for (int i = 0; i < 200; i++) {
                list.updateScroll();
                list.draw(renderer);
            }
        }
    }

    @Test
    public void barsFallAndSwingThenWrapOrFinish() throws Exception {
        ParticleSystem system = new ParticleSystem(game);
        // The first bar starts above the area, with a negative offset, and moves by speed on every
        // update.
        system.initParticles();
        Particle bar = system.particles[0];
        int offset = Fields.get(bar, "offset");
        int speed = Fields.get(bar, "speed");
        assertTrue(offset < 0);
        int narrowest = 5;
        int widest = 1;
        for (int i = 0; i < 10; i++) {
            // Within 10 frames the bar's width swings across the whole range from 1 to 5.
            system.updateAndDraw(renderer, true);
            int width = Fields.get(bar, "width");
            narrowest = Math.min(narrowest, width);
            widest = Math.max(widest, width);
        }
        assertEquals(offset + 10 * speed, (int) Fields.get(bar, "offset"));
        assertEquals(1, narrowest);
        assertEquals(5, widest);
        // With true, bars keep being replaced, so every slot is still filled after 1000 frames;
        // with false they run out and every slot ends null.
        for (int i = 0; i < 1000; i++) {
            system.updateAndDraw(renderer, true);
        }
        for (Particle particle : system.particles) {
            assertNotNull(particle);
        }
        for (int i = 0; i < 1000; i++) {
            system.updateAndDraw(renderer, false);
        }
        for (Particle particle : system.particles) {
            assertNull(particle);
        }
    }

    /**
     * Draws without clearing first, so it relies on the window covering the pixel being read.
     */
    private int windowPixel(TileMap map, int x, int y) {
        map.drawWindow(renderer, 0, 0);
        return bitmap.getPixel(x, y);
    }

    @Test
    public void theTileMapScrollsEachWayAndClampsAtItsEdges() {
        int grass = 0xff288828;
        int road = 0xff686868;
        int startLine = 0xfff8f8f8;
        TileMap map = new TileMap(game, "7", 100, 80, game.loadSprite("", "0"));
        // A return of 0 means the scroll was not clamped. At this position, scrolling 24 px right
        // brings the start line under pixel (98, 10), and scrolling back restores the road.
        // Scrolling 80 px up shows grass at the top with road lower down, and scrolling back down
        // restores it.
        map.setScroll(840, 260);
        assertEquals(road, windowPixel(map, 98, 10));
        assertEquals(0, map.scrollHorizontal(24));
        assertEquals(startLine, windowPixel(map, 98, 10));
        assertEquals(0, map.scrollHorizontal(-24));
        assertEquals(road, windowPixel(map, 98, 10));
        assertEquals(0, map.scrollVertical(-80));
        assertEquals(grass, windowPixel(map, 50, 2));
        assertEquals(road, windowPixel(map, 50, 20));
        assertEquals(0, map.scrollVertical(80));
        assertEquals(road, windowPixel(map, 50, 2));

        // drawn elsewhere, the window is the same, wrapped parts included
        assertEquals(0, map.scrollHorizontal(20) + map.scrollVertical(-20));
        bitmap.eraseColor(0);
        map.drawWindow(renderer, 0, 0);
        Bitmap atOrigin = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        bitmap.eraseColor(0);
        // Drawn at (10, 10), the window must match the drawing at the origin shifted by 10 px,
        // cover 104 by 80 px from that point and leave every other pixel at 0.
        map.drawWindow(renderer, 10, 10);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 120; x++) {
                boolean inside = x >= 10 && y >= 10 && x < 114 && y < 90;
                assertEquals(x + "," + y, inside ? atOrigin.getPixel(x - 10, y - 10) : 0, bitmap.getPixel(x, y));
            }
        }

        map.setScroll(0, 0);
        // the overshoot of the last step of at most 8 px
        assertEquals(-5, map.scrollHorizontal(-5));
        assertEquals(-6, map.scrollVertical(-30));
        // Far past the end, setScroll clamps offsetX to pixelWidth minus 112 plus 7, and the next
        // scrolls return 2 and 7.
        map.setScroll(5000, 5000);
        assertEquals(map.pixelWidth - 112 + 7, map.offsetX);
        assertEquals(2, map.scrollHorizontal(10));
        assertEquals(7, map.scrollVertical(7));

        // Cells off any side of the map give -1; cells on the map give their tile index.
        assertEquals(-1, map.getTileAt(-1, 0));
        assertEquals(-1, map.getTileAt(map.mapWidth, 0));
        assertEquals(-1, map.getTileAt(0, map.mapHeight));
        assertEquals(3, map.getTileAt(0, 0));
        assertEquals(13, map.getTileAt(120, 39));
        assertEquals(58, map.getTileAt(80, 39));
        assertEquals(5, map.getTileAt(80, 30));
    }

    @Test
    public void anAnimationDrawsItsFrameClipAndNothingElse() {
        SpriteAnimation car = new SpriteAnimation(game);
        // Neither a draw before load nor frame 37 may put any pixel on the bitmap.
        car.drawFrame(renderer, 0, 0, 0);
        car.load("", game.loadSprite("", "1"));
        car.drawFrame(renderer, 0, 0, 37);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                assertEquals(0, bitmap.getPixel(x, y));
            }
        }
        // Frame 36 paints the player's red inside its clip, and the pixels at (44, 40) and (30,
        // 26) stay untouched.
        car.drawFrame(renderer, 0, 0, 36);
        assertEquals(GameTest.PLAYER_RED, bitmap.getPixel(20, 27));
        assertEquals(GameTest.PLAYER_RED, bitmap.getPixel(43, 50));
        assertEquals(0, bitmap.getPixel(44, 40));
        assertEquals(0, bitmap.getPixel(30, 26));
    }

    /**
     * Blue channel only, so the gradients can be compared as they brighten from black to blue.
     */
    private int blue(int x, int y) {
        return bitmap.getPixel(x, y) & 0xff;
    }

    @Test
    public void trianglesAndGradientsFillRowByRow() {
        renderer.clipRect(0, 0, 120, 100);
        // With -1 as the second colour the triangle is flat red: an inner pixel is filled, while a
        // point left of its edge and the bottom row at y 20 are not.
        SpriteAnimation.drawGouraudTriangle(renderer, 10, 0, 0, 20, 20, 20, 0xff0000, -1);
        assertEquals(0xffff0000, bitmap.getPixel(10, 10));
        assertEquals(0, bitmap.getPixel(2, 5));
        assertEquals(0, bitmap.getPixel(10, 20));
        // From black to blue, the blue grows from the top of the triangle down through its rows.
        SpriteAnimation.drawGouraudTriangle(renderer, 60, 0, 50, 20, 70, 20, 0x000000, 0x0000ff);
        assertTrue(blue(60, 4) < blue(60, 12));
        assertTrue(blue(60, 12) < blue(60, 19));

        // With true the span steps along rows: rows 30 and 31 match, 32 and 33 match, and the
        // value rises from one pair to the next.
        SpriteAnimation.drawGradientSpan(renderer, 0, 30, 10, 5, 0x000000, 0x0000ff, true);
        assertEquals(blue(0, 30), blue(0, 31));
        assertEquals(blue(0, 32), blue(0, 33));
        assertTrue(blue(0, 31) < blue(0, 32) && blue(0, 33) < blue(0, 34));
        // With false it steps along columns instead: columns 20 and 21 match, and blue rises from
        // 21 to 22 and from 23 to 24.
        SpriteAnimation.drawGradientSpan(renderer, 20, 30, 5, 3, 0x000000, 0x0000ff, false);
        assertEquals(blue(20, 31), blue(21, 31));
        assertTrue(blue(21, 31) < blue(22, 31) && blue(23, 31) < blue(24, 31));
    }

    @Test
    public void rendererDropsAlphaAndCoversBothEndsOfALine() {
        renderer.clipRect(0, 0, 120, 100);
        // The alpha byte is replaced by ff, so colours always draw opaque.
        renderer.setColor(0x80123456);
        assertEquals(0xff123456, renderer.paint.getColor());
        // Both end points are drawn whichever way the line runs, and nothing beyond them is.
        renderer.drawLine(0, 5, 3, 5);
        renderer.drawLine(13, 8, 10, 8);
        for (int x = 0; x < 4; x++) {
            assertEquals(0x123456, bitmap.getPixel(x, 5) & 0xffffff);
            assertEquals(0x123456, bitmap.getPixel(10 + x, 8) & 0xffffff);
        }
        assertEquals(0, bitmap.getPixel(4, 5));
        assertEquals(0, bitmap.getPixel(14, 8));
    }

    @Test
    public void sineAndRootHoldAtTheirEdges() {
        // sinDegrees is scaled to plus or minus 255, and at 180 degrees it may be off by 1 from
        // zero.
        assertEquals(0, GameContext.sinDegrees(0));
        assertEquals(255, GameContext.sinDegrees(90));
        assertEquals(-255, GameContext.sinDegrees(270));
        assertEquals(0, GameContext.sinDegrees(360));
        assertTrue(Math.abs(GameContext.sinDegrees(180)) <= 1);
        assertEquals(0, GameContext.isqrt(0));
        // isqrt rounds to the nearest integer: the square root of 6 is about 2.45, giving 2, and
        // the root of 8 is about 2.83, giving 3.
        assertEquals(2, GameContext.isqrt(6));
        assertEquals(3, GameContext.isqrt(8));
        assertEquals(511, GameContext.isqrt(511 * 511));
    }
}
