/*
 * Keeps a scrollable view of a map of 8 by 8 pixel tiles loaded from an asset through
 * engine.loadSound. The constructor reads the header and tile entries and renders the starting
 * view into ringBitmap, an off-screen bitmap one tile larger than the view on each axis. That
 * bitmap works as a ring: scrollHorizontal and scrollVertical repaint only the newly exposed
 * column or row and move the wrap point scrollX or scrollY, while setScroll jumps and repaints
 * everything through redraw. drawWindow copies the ring to a Renderer in four clipped pieces, so
 * the wrapped bitmap appears continuous.
 */
package unnamed;

public class TileMap {
    public TileMap(GameContext context, String asset,
                   int viewWidth, int viewHeight,
                   BitmapHolder tileset) {
        this.engine = context;
        this.tileset = tileset;
        this.alpha = 0;
        AssetReader r = this.engine.loadSound(asset);
        // The header is four little-endian shorts, the map size and the tileset size in tiles,
        // followed by a flag byte.
        this.mapWidth = r.readShort();
        this.mapHeight = r.readShort();
        this.tilesetCols = r.readShort();
        this.tilesetRows = r.readShort();
        // A flag of 1 means every tile entry has one extra byte, kept in tileExtras for getTileAt.
        if (r.readUByte() == 1) {
            this.tileExtras = new byte[this.mapWidth * this.mapHeight];
        } else {
            this.tileExtras = null;
        }
        // Tiles are 8 pixels, so << 3 turns tile counts into pixels.
        this.pixelWidth = (this.mapWidth << 3);
        this.pixelHeight = (this.mapHeight << 3);
        this.tilesetPixelWidth = (this.tilesetCols << 3);
        this.tilesetPixelHeight = (this.tilesetRows << 3);
        // The view size is rounded up to whole tiles, then one more tile is added for the
        // part-tile at the edges while scrolling. A 100 pixel view gives 12 columns, then 13
        // because 96 < 100, then 14 columns and a viewWidth of 112.
        this.viewCols = (viewWidth >> 3);
        this.viewWidth = (this.viewCols << 3);
        if (this.viewWidth < viewWidth) {
            this.viewWidth += 8;
            this.viewCols += 1;
        }
        this.viewWidth += 8;
        this.viewCols += 1;
        this.viewRows = (viewHeight >> 3);
        this.viewHeight = (this.viewRows << 3);
        if (this.viewHeight < viewHeight) {
            this.viewHeight += 8;
            this.viewRows += 1;
        }
        this.viewHeight += 8;
        this.viewRows += 1;
        this.ringBitmap = this.engine.createSprite(this.viewWidth, this.viewHeight, asset);
        this.painter = this.ringBitmap.createPainter();
        this.tileData = new short[this.mapWidth * this.mapHeight];
        for (int i = 0; i < this.mapWidth * this.mapHeight; i++) {
            // Bits 0 to 13 are a row-major tile index into the tileset, and bit 15 marks three
            // more bytes that are read and skipped. With 16 columns and 8 rows, index 35 is column
            // 3 in row 2 from the top, which is stored as row 8 - 2 - 1 = 5, giving 0x0503.
            int entry = r.readShort() & 0xffff;
            // high byte: tileset row counted from the bottom, low byte: tileset column
            this.tileData[i] = (short) (this.tilesetRows - (entry & 0x3fff)
                    / this.tilesetCols - 1 << 8 | (entry & 0x3fff)
                    % this.tilesetCols);
            if ((entry & 0x8000) != 0) {
                r.readUByte();
                r.readShort();
            }
            if (this.tileExtras != null) {
                this.tileExtras[i] = (byte) r.readUByte();
            }
        }
        // The view starts at the map's top-left corner.
        this.offsetY = 0;
        this.offsetX = 0;
        redraw();
    }

    /**
     * Moves the view by horiz pixels (negative is left) in steps of at most 8, so no tile column
     * is skipped. Each time offsetX enters a new tile column, that newly exposed column is painted
     * into the ring. Returns how far the last step went past the map edge: 0 if none, negative at
     * the left edge, positive at the right.
     */
    public int scrollHorizontal(int horiz) {
        int remaining = 0;
        if (horiz < 0) {
            horiz = -horiz;
            while (horiz > 0) {
                int lastStep = this.offsetX >> 3;
                if (horiz > 8) {
                    horiz -= 8;
                    this.offsetX -= 8;
                } else {
                    this.offsetX -= horiz;
                    horiz = 0;
                }
                // At the left edge, offsetX is held at 0.
                if (this.offsetX < 0) {
                    remaining = this.offsetX;
                    this.offsetX = 0;
                }
                // Within the same tile column nothing is repainted; drawWindow's part-tile shift,
                // offsetX & 7, shows the move.
                if (lastStep == this.offsetX >> 3) {
                    continue;
                }
                // Moving left, the ring's start column moves back one tile, wrapping from 0 to
                // viewWidth - 8, and the new leftmost map column is painted there.
                this.scrollX -= 8;
                if (this.scrollX < 0) {
                    this.scrollX = (this.viewWidth - 8);
                }
                int baseTile = (this.offsetX >> 3) + this.mapWidth
                        * (this.offsetY >> 3);
                // Paints viewRows tiles down the column from map row offsetY >> 3; each ring row
                // wraps at viewHeight to follow scrollY.
                for (int i = 0; i < this.viewHeight; i += 8) {
                    short tile = this.tileData[baseTile];
                    int destY = this.scrollY + i;
                    if (destY >= this.viewHeight) {
                        destY -= this.viewHeight;
                    }
                    this.painter.clipRect(this.scrollX, destY, 8, 8);
                    this.painter.drawBitmapAt(this.tileset, this.scrollX
                                    - ((tile & 0xff) << 3),
                            destY - (tile >> 5 & 0x7f8),
                            this.alpha);
                    baseTile += this.mapWidth;
                }
            }
        } else {
            while (horiz > 0) {
                int lastStep = this.offsetX >> 3;
                if (horiz > 8) {
                    horiz -= 8;
                    this.offsetX += 8;
                } else {
                    this.offsetX += horiz;
                    horiz = 0;
                }
                // The largest offsetX is pixelWidth - viewWidth + 7: a 40-tile (320 pixel) map
                // with a 112 pixel view gives 215.
                int overflow = this.offsetX - (this.pixelWidth
                        - this.viewWidth + 7);
                if (overflow > 0) {
                    this.offsetX = (this.pixelWidth - this.viewWidth + 7);
                    remaining = overflow;
                }
                // Moving right, the new rightmost map column, (offsetX + viewWidth - 8) >> 3, is
                // painted at the current scrollX, the slot of the column that just left on the
                // left; scrollX then advances one tile and wraps to 0.
                if (lastStep != this.offsetX >> 3) {
                    int baseTile = (this.offsetX + this.viewWidth - 8 >> 3)
                            + this.mapWidth * (this.offsetY >> 3);
                    for (int i = 0; i < this.viewHeight; i += 8) {
                        short tile = this.tileData[baseTile];
                        int destY = this.scrollY + i;
                        if (destY >= this.viewHeight) {
                            destY -= this.viewHeight;
                        }
                        this.painter.clipRect(this.scrollX, destY, 8, 8);
                        this.painter.drawBitmapAt(this.tileset,
                                this.scrollX
                                        - ((tile & 0xff) << 3),
                                destY
                                        - (tile >> 5 & 0x7f8),
                                this.alpha);
                        baseTile += this.mapWidth;
                    }
                    this.scrollX += 8;
                    if (this.scrollX >= this.viewWidth) {
                        this.scrollX = 0;
                    }
                }
            }
        }
        return remaining;
    }

    /**
     * Repaints the whole ring from the map at the current offsets and resets the ring origin, so
     * the ring's top-left holds the tile at (offsetX >> 3, offsetY >> 3).
     */
    public void redraw() {
        this.scrollY = 0;
        this.scrollX = 0;
        int baseTile = (this.offsetX >> 3) + this.mapWidth
                * (this.offsetY >> 3);
        int lastTileX = this.tilesetPixelWidth - 8;
        this.painter.clipRect(0, 0, this.viewWidth, this.viewHeight);
        for (int i = 0; i < this.viewHeight; i += 8) {
            for (int j = 0; j < this.viewWidth; j += 8) {
                short tile = this.tileData[baseTile];
                this.painter.clipRect(j, i, 8, 8);
                // Draws the whole tileset shifted so the wanted cell lands on (j, i), with the
                // clip keeping only that cell. tile >> 5 & 0x7f8 is the high byte times 8, so
                // 0x0503 shifts the tileset by 24 pixels across and 40 down.
                this.painter.drawBitmapAt(this.tileset, j - ((tile & 0xff) << 3),
                        i - (tile >> 5 & 0x7f8),
                        this.alpha);
                baseTile++;
            }
            // After viewCols tiles, adding mapWidth - viewCols moves to the same column on the
            // next map row.
            baseTile += this.mapWidth - this.viewCols;
        }
    }

    /**
     * Clamps each offset to the range 0 to the pixel size minus the view size plus 7. Unlike the
     * scroll methods, it repaints the whole ring, one draw per view tile.
     */
    public void setScroll(int offsetX, int offsetY) {
        if (offsetX < 0) {
            offsetX = 0;
        }
        if (offsetY < 0) {
            offsetY = 0;
        }
        if (offsetX > this.pixelWidth - this.viewWidth + 7) {
            offsetX = this.pixelWidth - this.viewWidth + 7;
        }
        if (offsetY > this.pixelHeight - this.viewHeight + 7) {
            offsetY = this.pixelHeight - this.viewHeight + 7;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        redraw();
    }

    /**
     * Copies the view to g at (dstX, dstY) by drawing ringBitmap four times under different clips,
     * because the view's top-left sits at (scrollX, scrollY) in the ring, not at (0, 0). The main
     * piece runs from there to the ring's right and bottom edges; the other three add the wrapped
     * strips to its right, below it and at the corner. The part-tile offsets offsetX & 7 and
     * offsetY & 7 shift everything for pixel-level scrolling.
     */
    public void drawWindow(Renderer g, int dstX, int dstY) {
        int offsetX = this.offsetX & 0x7;
        int offsetY = this.offsetY & 0x7;
        // For example, viewWidth 112, scrollX 16 and offsetX 3 give a 93 pixel main piece, and the
        // wrapped ring start is drawn from dstX + 93 onward.
        int clipWidth = this.viewWidth - offsetX - this.scrollX;
        if (clipWidth > this.viewWidth - 8) {
            clipWidth = this.viewWidth - 8;
        }
        int clipHeight = this.viewHeight - offsetY - this.scrollY;
        if (clipHeight > this.viewHeight - 8) {
            clipHeight = this.viewHeight - 8;
        }
        g.clipRect(dstX, dstY, clipWidth, clipHeight);
        g.drawBitmapAt(this.ringBitmap, dstX - offsetX - this.scrollX,
                dstY - offsetY - this.scrollY, this.alpha);
        int bottomY = dstY + this.viewHeight - 8 - offsetY - this.scrollY;
        g.clipRect(dstX, bottomY, clipWidth, this.scrollY + offsetY);
        g.drawBitmapAt(this.ringBitmap, dstX - offsetX - this.scrollX,
                dstY + this.viewHeight - offsetY - this.scrollY,
                this.alpha);
        int rightX = dstX + this.viewWidth - 8 - offsetX - this.scrollX;
        g.clipRect(rightX, dstY, this.scrollX + offsetX, clipHeight);
        g.drawBitmapAt(this.ringBitmap, dstX + this.viewWidth - offsetX - this.scrollX,
                dstY - offsetY - this.scrollY,
                this.alpha);
        g.clipRect(rightX, bottomY, this.scrollX + offsetX, this.scrollY + offsetY);
        g.drawBitmapAt(this.ringBitmap, dstX + this.viewWidth - offsetX
                        - this.scrollX, dstY + this.viewHeight - offsetY
                        - this.scrollY, this.alpha);
    }

    /**
     * Same stepping as scrollHorizontal, for rows: each tile-row crossing paints one full row of
     * viewCols tiles into the ring at scrollY. Returns the overshoot of the last step past the top
     * (negative) or the bottom (positive).
     */
    public int scrollVertical(int vert) {
        int remaining = 0;
        if (vert < 0) {
            vert = -vert;
            while (vert > 0) {
                int lastStep = this.offsetY >> 3;
                if (vert > 8) {
                    vert -= 8;
                    this.offsetY -= 8;
                } else {
                    this.offsetY -= vert;
                    vert = 0;
                }
                if (this.offsetY < 0) {
                    remaining = this.offsetY;
                    this.offsetY = 0;
                }
                if (lastStep == this.offsetY >> 3) {
                    continue;
                }
                this.scrollY -= 8;
                if (this.scrollY < 0) {
                    this.scrollY = (this.viewHeight - 8);
                }
                int baseTile = (this.offsetX >> 3) + this.mapWidth
                        * (this.offsetY >> 3);
                for (int i = 0; i < this.viewWidth; i += 8) {
                    // Reads map columns left to right from offsetX >> 3; their ring x wraps at
                    // viewWidth to follow scrollX.
                    short tile = this.tileData[baseTile++];
                    int destX = this.scrollX + i;
                    if (destX >= this.viewWidth) {
                        destX -= this.viewWidth;
                    }
                    this.painter.clipRect(destX, this.scrollY, 8, 8);
                    this.painter.drawBitmapAt(this.tileset, destX
                                    - ((tile & 0xff) << 3),
                            this.scrollY
                                    - (tile >> 5 & 0x7f8),
                            this.alpha);
                }
            }
        } else {
            while (vert > 0) {
                int lastStep = this.offsetY >> 3;
                if (vert > 8) {
                    vert -= 8;
                    this.offsetY += 8;
                } else {
                    this.offsetY += vert;
                    vert = 0;
                }
                int overflow = this.offsetY - (this.pixelHeight - this.viewHeight + 7);
                if (overflow > 0) {
                    this.offsetY = (this.pixelHeight - this.viewHeight + 7);
                    remaining = overflow;
                }
                if (lastStep == this.offsetY >> 3) {
                    continue;
                }
                // The new bottom row is map row (offsetY + viewHeight - 8) >> 3. It is painted
                // into the slot of the row that left at the top, before scrollY advances.
                int baseTile = (this.offsetX >> 3) + this.mapWidth
                        * (this.offsetY + this.viewHeight - 8 >> 3);
                for (int i = 0; i < this.viewWidth; i += 8) {
                    short tile = this.tileData[baseTile++];
                    int destX = this.scrollX + i;
                    if (destX >= this.viewWidth) {
                        destX -= this.viewWidth;
                    }
                    this.painter.clipRect(destX, this.scrollY, 8, 8);
                    this.painter.drawBitmapAt(this.tileset, destX
                                    - ((tile & 0xff) << 3),
                            this.scrollY
                                    - (tile >> 5 & 0x7f8),
                            this.alpha);
                }
                this.scrollY += 8;
                if (this.scrollY >= this.viewHeight) {
                    this.scrollY = 0;
                }
            }
        }
        return remaining;
    }

    /**
     * Takes tile coordinates. Returns -1 outside the map, otherwise the tile's extra byte as 0 to
     * 255, or 0 on a map without extra bytes.
     */
    public int getTileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight) {
            return -1;
        }
        // Row-major index y * mapWidth + x, the same order in which the entries were read.
        return this.tileExtras == null ? 0 : this.tileExtras[this.mapWidth * y + x] & 0xff;
    }

    private int tilesetRows;
    private int viewCols;
    private int viewRows;
    public GameContext engine;
    /**
     * One entry per map cell, row-major, in the packed row and column form built by the
     * constructor.
     */
    private short[] tileData;
    private int viewWidth;
    private BitmapHolder tileset;
    /**
     * Map scroll position in pixels; writing it directly skips the ring repaint that setScroll and
     * the scroll methods do.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Ring position of the view's top-left tile; always a multiple of 8 from 0 to viewWidth - 8
     * (scrollY likewise up to viewHeight - 8).
     */
    private int scrollX;
    private int scrollY;
    private int viewHeight;
    public int mapWidth;
    private int tilesetPixelHeight;
    private int tilesetPixelWidth;
    public int mapHeight;
    private Renderer painter;
    private byte[] tileExtras;
    public int pixelWidth;
    /**
     * Set to 0 by the constructor and passed to every drawBitmapAt call.
     */
    private int alpha;
    public int pixelHeight;
    private int tilesetCols;
    private BitmapHolder ringBitmap;
}
