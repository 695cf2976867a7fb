/*
 * Lays out and animates text inside a rectangle, drawing through the GameContext. setup or
 * setupScroll stores the box, font and alignment and calls setText, which keeps or wraps the text,
 * measures each line, precomputes its x and, in list mode, the row geometry. updateScroll then
 * advances the scroll state once per call, and draw paints from that state. While busy is set, as
 * it is during setText, both do nothing; only setupScroll turns scrolling on, and nothing here
 * turns it off.
 */
package unnamed;

/**
 * Shows text in a box in one of two ways. In single-line mode (setup), a line wider than the box
 * slides sideways, either looping or bouncing. In list mode (setupScroll), the text is wrapped and
 * visibleCount lines are shown. Mode 0 moves by keys or touch, mode 1 bounces between the ends,
 * and mode 2 cycles. In list mode originY holds the y of the first visible row.
 */
public class ScrollingText {
    private GameContext engine;
    private String[] lines;
    /**
     * Left x of each line after alignment, indexed like lines.
     */
    private int[] lineX;
    /**
     * Measured width of each full line; in single-line mode lineWidths[0] decides whether the line
     * slides.
     */
    private int[] lineWidths;
    private int startY;
    private int textLeft;
    private int top;
    private int width;
    private int height;
    private int fontSize;
    private int font;
    private int align;
    /**
     * Width of a "W" in the current font, kept as a margin at the right end of a sliding line.
     */
    private int spacing;
    /**
     * Sideways shift of the sliding line, 0 at rest and negative as it moves left; in loop mode it
     * wraps to width.
     */
    private int scrollOffset;
    /**
     * Pixels per call of sideways slide; in bounce mode its sign flips at each end.
     */
    private int speed;
    /**
     * Counter reused per mode: the start delay of a sliding line, the every-second-call pace of
     * mode 1 (negative values add a pause), and in mode 2 a count of rows passed.
     */
    private int tick;
    private boolean loop;
    private boolean scrolling;
    private boolean busy;
    public int originY;
    /**
     * Row pitch, rowHeight plus gapSize.
     */
    private int itemStride;
    /**
     * Rows shown at once; at most lines.length.
     */
    private int visibleCount;
    /**
     * Index of the line in the top row; in mode 2 it can go negative.
     */
    private int firstIndex;
    private int rowHeight;
    private int gapSize;
    private int mode;
    /**
     * In mode 1, true moves forward through the lines and false moves back; in mode 2, true
     * scrolls through the list and false runs the wrap-around phase.
     */
    private boolean reverse;
    /**
     * Line drawn at size 12 instead of fontSize; a value outside the line range highlights
     * nothing.
     */
    private int highlightIndex;
    /**
     * Pixels moved per call in list mode; setText sets it to 4.
     */
    private int step;
    /**
     * Part-row pixel shift. When it passes itemStride it resets to 0 and firstIndex moves by one.
     */
    private int rowOffset;
    /**
     * In mode 2, the number of top rows that have scrolled out past the end of the list; draw
     * leaves that many rows empty, and the wrap phase counts it back down.
     */
    private int wrapCount;

    public ScrollingText(GameContext context) {
        this.engine = context;
        this.scrolling = false;
    }

    /**
     * With top true, gives the y of the row area, raised by half an item when not all lines fit.
     * With top false, gives the list height. When lines overflow, each row counts 2 extra pixels;
     * otherwise the trailing gap is dropped. For example, 4 rows of stride 20 and gap 5 give 88 or
     * 75.
     */
    public int getListArea(boolean top) {
        if (top) {
            if (this.visibleCount < this.lines.length) {
                return this.originY - (this.rowHeight >> 1);
            }
            return this.originY;
        }
        if (this.visibleCount < this.lines.length) {
            return this.visibleCount
                    * (this.itemStride + 2);
        }
        return this.visibleCount * this.itemStride
                - this.gapSize;
    }

    /**
     * Advances the animation by one step per call, and does nothing while busy.
     */
    public void updateScroll() {
        if(!this.busy) {
            if(!this.scrolling) {
                // A line that fits never moves. A longer one waits 13 calls while tick counts past
                // 12, then slides left by speed on each call.
                if(this.lineWidths[0] > this.width && this.tick++ > 12) {
                    this.scrollOffset -= this.speed;
                    // Loop mode: once the whole line has left on the left, it re-enters at the
                    // right edge. Width 100 and a 300 pixel line wrap when scrollOffset drops
                    // below -300, back to 100.
                    if(this.loop) {
                        if(this.scrollOffset < -this.lineWidths[0]) {
                            this.scrollOffset = this.width;
                        }
                    } else if(((this.speed > 0 && this.scrollOffset <
                            -(this.lineWidths[0] - this.width
                                    - this.spacing)) || (this.speed < 0 && this.scrollOffset > 0))) {
                        // Bounce mode: with width 100, a 300 pixel line and spacing 10, speed 2
                        // reverses once scrollOffset is below -190; moving back, it reverses above
                        // 0. Resetting tick gives another 13-call pause at each end.
                        this.speed = -this.speed;
                        this.tick = 0;
                    }
                }
            } else {
                // touches near the top arrow scroll back, near the bottom arrow scroll forward
                int touchTop = 0;
                int touchBottom = 0;
                // A touch counts only within screenWidth / 5 of the box's horizontal center. The
                // two zones are bands around the arrow rows used by draw, at originY - rowHeight
                // and at originY + visibleCount * itemStride - gapSize. If they overlap, the top
                // zone wins.
                if(this.engine.touchDown
                        && this.engine.touchX > this.textLeft + (this.width >> 1)
                        - this.engine.screenWidth / 5
                        && this.engine.touchX < this.textLeft
                        + (this.width >> 1)
                        + this.engine.screenWidth / 5) {
                    if(this.engine.touchY > (this.originY - this.rowHeight)
                            - 15
                            && this.engine.touchY < this.originY + this.rowHeight
                            + 10) {
                        touchTop = 1;
                    } else if(this.engine.touchY >
                            (this.originY + this.visibleCount
                                    * this.itemStride)
                                    - this.rowHeight - 10
                            && this.engine.touchY <
                            (this.originY + this.visibleCount
                                    * this.itemStride)
                                    - this.gapSize + this.rowHeight
                            + 15) {
                        touchBottom = 1;
                    }
                }
                switch (this.mode) {
                    // Mode 0 is driven by input: keyDown19, keyDown9 or a top touch moves back,
                    // and keyDown20, keyDown15 or a bottom touch moves forward. With nothing held,
                    // the list stays put.
                    case 0:
                        if (this.engine.keyDown19 || this.engine.keyDown9 || touchTop != 0) {
                            this.rowOffset -= this.step;
                            // Pixels build up in rowOffset until a whole row has passed. At the
                            // first line the row change happens at once and is then clamped, so
                            // rowOffset stays 0 and the list cannot move above its start.
                            if (this.rowOffset < -this.itemStride
                                    || this.firstIndex == 0) {
                                this.rowOffset = 0;
                                this.firstIndex--;
                            }
                            if (this.firstIndex < 0) {
                                this.firstIndex = 0;
                            }
                        } else if (this.engine.keyDown20 || this.engine.keyDown15 || touchBottom != 0) {
                            this.rowOffset += this.step;
                            // With itemStride 25 and step 4, the seventh call reaches rowOffset 28
                            // > 25, which resets rowOffset and raises firstIndex by one. On the
                            // last page rowOffset resets on every call and firstIndex is clamped
                            // back to lines.length - visibleCount, then kept non-negative.
                            if (this.rowOffset > this.itemStride
                                    || this.firstIndex + this.visibleCount == this.lines.length) {
                                this.rowOffset = 0;
                                this.firstIndex++;
                            }
                            if (this.firstIndex + this.visibleCount >= this.lines.length) {
                                this.firstIndex = this.lines.length
                                        - this.visibleCount;
                            }
                            this.firstIndex = this.firstIndex < 0 ? 0
                                    : this.firstIndex;
                        }
                        break;
                    // Mode 1 moves on every second call. It runs forward to the last page, sets
                    // reverse false and pauses with tick -12 for 13 extra calls, then runs back to
                    // the first line and pauses again before heading forward.
                    case 1:
                        if (this.tick++ > 0) {
                            this.tick = 0;
                            if (this.reverse) {
                                this.rowOffset += this.step;
                                if (this.rowOffset > this.itemStride
                                        || this.firstIndex + this.visibleCount == this.lines.length) {
                                    this.rowOffset = 0;
                                    this.firstIndex++;
                                }
                                if (this.firstIndex
                                        + this.visibleCount > this.lines.length) {
                                    this.firstIndex = this.lines.length
                                            - this.visibleCount;
                                    this.reverse = false;
                                    this.tick = -12;
                                }
                                this.firstIndex = this.firstIndex < 0 ? 0
                                        : this.firstIndex;
                            } else {
                                this.rowOffset -= this.step;
                                if (this.rowOffset < -this.itemStride
                                        || this.firstIndex == 0) {
                                    this.rowOffset = 0;
                                    this.firstIndex--;
                                }
                                if (this.firstIndex < 0) {
                                    this.firstIndex = 0;
                                    this.reverse = true;
                                    this.tick = -12;
                                }
                            }
                        }
                        break;
                    // Mode 2 runs forward without stopping, in two phases. With reverse true the
                    // list scrolls until the last page; after that, each further row that passes
                    // adds one to wrapCount, and draw shifts the last lines up, leaving empty rows
                    // below. When wrapCount reaches visibleCount the box is empty and the wrap
                    // phase starts.
                    case 2:
                        if (this.reverse) {
                            this.rowOffset += this.step;
                            if (this.rowOffset > this.itemStride) {
                                this.rowOffset = 0;
                                this.firstIndex++;
                                this.tick++;
                            }
                            if (this.firstIndex + this.visibleCount >= this.lines.length) {
                                this.firstIndex = this.lines.length
                                        - this.visibleCount;
                                if (this.rowOffset == 0
                                        && this.tick > this.lines.length - this.visibleCount) {
                                    this.wrapCount++;
                                }
                                if (this.wrapCount >= this.visibleCount) {
                                    this.firstIndex = -this.wrapCount;
                                    this.reverse = false;
                                    this.tick = this.visibleCount + 1;
                                }
                            }
                            // The clamp applies only while reverse is still true; right after the
                            // switch to the wrap phase, the negative firstIndex is kept.
                            this.firstIndex = this.firstIndex < 0 && this.reverse ? 0
                                    : this.firstIndex;
                        } else {
                            this.rowOffset += this.step;
                            if (this.rowOffset > this.itemStride) {
                                this.rowOffset = 0;
                                this.wrapCount--;
                                this.firstIndex++;
                            }
                            if (this.wrapCount < 0) {
                                this.wrapCount = 0;
                                this.reverse = true;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Paints the current state: one string at top in single-line mode, or the rows of the current
     * mode in list mode. Does nothing while busy.
     */
    public void draw(Renderer renderer) {
        if(!this.busy) {
            if (this.scrolling) {
                int firstRow;
                switch(this.mode) {
                    case 0: {
                        // The arrows blink, shown on four frames out of eight (frameCounter & 7
                        // above 3). "{" above the rows appears only when earlier lines exist, and
                        // "}" below them only when later lines exist.
                        if ((this.firstIndex > 0)
                                && ((this.engine.frameCounter & 0x7) > 3)) {
                            this.engine.drawString(renderer, "{", this.textLeft + (this.width - this.engine.stringWidth("{", this.font, this.fontSize < 8) >> 1), this.originY - this.rowHeight, 0, this.fontSize, 0, 0);
                        }
                        if ((this.firstIndex + this.visibleCount < this.lines.length)
                                && ((this.engine.frameCounter & 0x7) > 3)) {
                            this.engine.drawString(renderer, "}", this.textLeft + (this.width - this.engine.stringWidth("{", this.font, this.fontSize < 8) >> 1), this.originY + this.visibleCount * this.itemStride - this.gapSize, 0, this.fontSize, 0, 0);
                        }
                        // While moving forward (positive rowOffset) the first row is skipped, and
                        // while moving back the last row is skipped. This keeps a half-scrolled
                        // row from drawing outside the box.
                        firstRow = 0;
                        if (this.rowOffset > 0) {
                            firstRow = 1;
                        }
                        int rowEnd = this.visibleCount;
                        if (this.rowOffset < 0) {
                            rowEnd--;
                        }
                        for (int i = firstRow; i < rowEnd; i++) {
                            int idx = this.firstIndex + i;
                            // Row i sits i * itemStride below originY, moved up by rowOffset; the
                            // highlighted line uses size 12 instead of fontSize.
                            if (this.highlightIndex == idx) {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset, this.font, 12, 0, 0);
                            } else {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset, this.font, this.fontSize, 0, 0);
                            }
                        }
                        break;
                    }
                    // Same rows as mode 0, but without the arrows.
                    case 1: {
                        firstRow = 0;
                        if (this.rowOffset > 0) {
                            firstRow = 1;
                        }
                        int rowEnd = this.visibleCount;
                        if (this.rowOffset < 0) {
                            rowEnd--;
                        }
                        for (int i = firstRow; i < rowEnd; i++) {
                            int idx = this.firstIndex + i;
                            if (this.highlightIndex == idx) {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset, this.font, 12, 0, 0);
                            } else {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset, this.font, this.fontSize, 0, 0);
                            }
                        }
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < this.visibleCount - this.wrapCount; i++) {
                            int idx = this.firstIndex + this.wrapCount + i;
                            if (this.highlightIndex == idx) {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset + (this.reverse ? 0
                                        : this.wrapCount * this.itemStride)
                                        + this.rowHeight, this.font, 12, 0, 0);
                            } else {
                                this.engine.drawString(renderer, this.lines[idx], this.lineX[idx], this.originY + i * this.itemStride - this.rowOffset + (this.reverse ? 0
                                        : this.wrapCount * this.itemStride)
                                        + this.rowHeight, this.font, this.fontSize, 0, 0);
                            }
                        }
                    }
                }
            } else {
                // A line that fits is drawn unchanged. A wider one is cut to what is visible at
                // the current scrollOffset, and clipTextOffset's result is added to the line's x.
                String s = this.lines[0];
                int clipOffset = 0;
                if (this.lineWidths[0] > this.width) {
                    int clipWidth = 0;
                    // While the line enters from the right, the room left shrinks by scrollOffset:
                    // width 100 and spacing 10 give clipWidth 60 at scrollOffset 30, and 90 once
                    // scrollOffset is 0 or below.
                    if (this.scrollOffset > 0) {
                        clipWidth = this.width - this.scrollOffset
                                - this.spacing;
                    } else {
                        clipWidth = this.width - this.spacing;
                    }
                    clipOffset = this.engine.clipTextOffset(this.lines[0],
                            this.scrollOffset, this.font,
                            this.fontSize, clipWidth);
                    s = this.engine.clipText(this.lines[0],
                            this.scrollOffset, this.font,
                            this.fontSize, clipWidth);
                }
                this.engine.drawString(renderer, s, this.lineX[0] + clipOffset, this.top, this.font, this.fontSize, 0, 0);
            }
        }
    }

    /**
     * Rebuilds every per-line array from the box, font and mode already set, and keeps busy raised
     * until the end. Single-line mode resets the slide. List mode resets the wrap and row state
     * and wraps the text to the box width through wrapText.
     */
    public void setText(String txt) {
        this.busy = true;
        this.lines = null;
        this.lineX = null;
        this.lineWidths = null;
        if(!this.scrolling)
        {
            this.lines = new String[1];
            this.lines[0] = txt;
            this.spacing = this.engine.stringWidth("W", this.font,
                    this.fontSize < 8);
            this.speed = 2;
            this.scrollOffset = 0;
            this.tick = 0;
        } else {
            this.reverse = true;
            this.wrapCount = 0;
            this.rowOffset = 0;
            this.lines = this.engine.wrapText(txt, this.width,
                    this.fontSize, this.font);
        }
        this.lineX = new int[this.lines.length];
        this.lineWidths = new int[this.lines.length];
        for(int i = 0; i < this.lines.length; i++) {
            String line = this.lines[i];
            int len = this.engine.stringWidth("...", this.font,
                    this.fontSize < 8);
            this.lineWidths[i] = this.engine.stringWidth(line,
                    this.font, this.fontSize < 8);
            // In single-line mode, a line too wide for the box is shortened to leave room for
            // "..." only for placing it. lineX is aligned on that shortened form, while lines and
            // lineWidths keep the full line for sliding.
            if(!this.scrolling && this.lineWidths[i] > this.width) {
                line = this.engine.clipText(line, 0, this.font,
                        this.fontSize, this.width - len)
                        + "...";
            }
            // Align 1 and 3 center, align 2 right-aligns, and any other value left-aligns at
            // textLeft. For example, textLeft 10, width 200 and a 60 pixel line give x 80 when
            // centered and 150 when right-aligned.
            if(this.align == 1 || this.align == 3) {
                this.lineX[i] = (this.textLeft + (this.width - this.engine.stringWidth(line,
                        this.font, this.fontSize < 8) >> 1));
            } else if (this.align == 2) {
                this.lineX[i] = (this.textLeft + this.width - this.engine.stringWidth(
                        line, this.font, this.fontSize < 8));
            } else {
                this.lineX[i] = this.textLeft;
            }
        }
        if (this.scrolling) {
            // rowHeight is the font height, and rows sit gapSize further apart. One font height
            // is reserved above and below for the arrows. For example, height 200, font 20 and gap
            // 5 give (200 - 40) / 25 = 6 rows.
            this.rowHeight = (this.fontSize < 8 ? (int) this.engine.smallFontHeight
                    : (int) this.engine.largeFontHeight);
            this.firstIndex = 0;
            this.itemStride = this.rowHeight + this.gapSize;
            this.visibleCount = this.height - (this.rowHeight << 1);
            this.visibleCount /= this.itemStride;
            // Never claims more rows than there are lines.
            this.visibleCount = this.visibleCount >= this.lines.length ? this.lines.length
                    : this.visibleCount;
            this.step = 4;
            // If exactly one line would be left out, all lines are shown, so the list can run one
            // row past the space computed above.
            if (this.visibleCount + 1 == this.lines.length) {
                this.visibleCount = this.lines.length;
            }
            this.originY = this.top;
            // Except with align 3, the rows are centered vertically: height 200, 6 rows of stride
            // 25 and gap 5 give top + (200 - 150 + 5) / 2 = top + 27.
            if (this.align != 3) {
                this.originY = this.top
                        + (this.height - this.visibleCount
                        * this.itemStride
                        + this.gapSize >> 1);
            }
        }
        this.busy = false;
    }

    /**
     * Stores the box and font, then calls setText last, which reads them. Whether the text becomes
     * one line or a list depends on scrolling, which only setupScroll turns on.
     */
    public void setup(String text, int left, int top, int width, int height, int fontSize, int font, int align, boolean loop) {
        this.textLeft = left;
        this.top = top;
        this.startY = top;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.font = font;
        this.align = align;
        this.loop = loop;
        this.setText(text);
    }

    /**
     * Turns list mode on, sets the mode, a 5 pixel row gap and the highlighted line, then goes
     * through setup with loop false.
     */
    public void setupScroll(String text, int left, int top, int width,
                            int height, int fontSize, int font, int align,
                            int mode, int highlightIndex) {
        this.reverse = true;
        this.scrolling = true;
        this.wrapCount = 0;
        this.mode = mode;
        this.gapSize = 5;
        this.highlightIndex = highlightIndex;
        this.setup(text, left, top, width, height, fontSize, font, align, false);
    }
}
