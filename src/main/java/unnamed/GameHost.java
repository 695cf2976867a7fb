/*
 * Hosts a frame-based game on an Android SurfaceView: the constructor reads a resource index from
 * bundled assets and the saved scores, and surfaceCreated starts a thread that runs gameLoop until
 * finished is set. Each pass waits while paused, unfocused or hidden, sleeps to hold the frame
 * rate read from the index, then, under the object lock, calls the subclass's onUpdate and
 * onRender and clears one-frame input state. Key, touch and trackball callbacks on the UI thread
 * write the shared input fields under the same lock, and releases are held as pending until a
 * frame has seen them. Sprites are rebuilt from packed asset records into an image stream for
 * BitmapFactory and kept in a 256-entry cache, while scores and integer values live in a private
 * file that saveScores writes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * onUpdate, onRender, onPause and onResume are called on the game thread while it holds this
 * object's monitor, so the UI-thread input callbacks, which lock the same object, block until they
 * return; onStart runs once on that thread before the first pass, outside the lock.
 */
public abstract class GameHost extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public boolean active;
    private Activity activity;
    public int baseHeight;
    public int baseWidth;
    /**
     * Number of filled slots in cacheKeys and cacheBitmaps. Entries are appended in load order,
     * found by linear scan and never removed, so once this reaches 256 new bitmaps are still
     * returned but no longer cached.
     */
    private int cacheCount;
    private BitmapHolder[] cacheBitmaps;
    private String[] cacheKeys;
    private Renderer canvasTarget;
    /**
     * Lookup table for crc32, filled once in initView with one entry per byte value.
     */
    private int[] crcTable;
    /**
     * Scores stored row by row, gridColumns per row, so cell (column,row) sits at column +
     * gridColumns*row. The field is static, so every instance shares it and each construction
     * replaces it.
     */
    private static int[] highScores;
    private static String[] highScoreNames;
    public boolean drawEnabled;
    protected boolean finished;
    /**
     * Target milliseconds per frame, 1000 divided by the frame-rate byte in b.vth.
     */
    private int frameDelay;
    protected boolean gameLoaded;
    public Thread gameThread;
    private int gridColumns;
    private int gridRows;
    private boolean hasFocus;
    /**
     * Set by setKeyFlag to the down state of the latest key event, whatever the key.
     */
    public boolean keyPressed;
    /**
     * Each keyDownN stays true from its key's press until the end of the first frame after its
     * release; setKeyFlag maps Android key codes onto them.
     */
    public boolean keyDown7;
    public boolean keyDown8;
    public boolean keyDown9;
    public boolean keyDown10;
    public boolean keyDown11;
    public boolean keyDown12;
    public boolean keyDown13;
    public boolean keyDown14;
    public boolean keyDown15;
    public boolean keyDown16;
    public boolean keyDown17;
    public boolean keyDown18;
    public boolean keyDown19;
    public boolean keyDown20;
    public boolean keyDown21;
    public boolean keyDown22;
    public boolean keyDown23;
    public boolean keyDown45;
    public boolean keyDown44;

    /**
     * A pendingKeyUpN marks a release that clearKeyFlags applies only after a frame has run, so a
     * press and release that both land between two frames still leave the key down for one frame.
     */
    private boolean pendingKeyUp8;
    private boolean pendingKeyUp7;
    private boolean pendingKeyUp9;
    private boolean pendingKeyUp10;
    private boolean pendingKeyUp11;
    private boolean pendingKeyUp12;
    private boolean pendingKeyUp13;
    private boolean pendingKeyUp14;
    private boolean pendingKeyUp15;
    private boolean pendingKeyUp16;
    private boolean pendingKeyUp17;
    private boolean pendingKeyUp18;
    private boolean pendingKeyUp23;
    private boolean pendingKeyUp20;
    private boolean pendingKeyUp19;
    private boolean pendingKeyUp22;
    private boolean pendingKeyUp21;
    private boolean pendingKeyUp44;
    private boolean pendingKeyUp45;

    private boolean pendingKeyLast;
    public int lastTouchX;
    public int lastTouchY;
    public boolean lastTouchDown;
    /**
     * After loadAssets these offsets are relative to the first level's offset; levelData reads the
     * block of levels from a.vth.
     */
    protected int[] levelOffsets;
    protected AssetReader levelData;
    protected int levelCount;
    protected String[] levelNames;
    private int nameLength;
    private boolean paused;
    /**
     * Set by a touch release; touchDown keeps its value until clearKeyFlags runs after the next
     * frame.
     */
    private boolean pendingTouchUp;
    public boolean defaultTrackballHandling;

    private String saveFileName;
    public int screenHeight;
    public int screenWidth;
    /**
     * Set by surfaceChanged and consumed by the loop, which then resets the renderer's viewport.
     */
    private boolean screenSizeChanged;

    public int touchStartX;
    public int touchStartY;
    public boolean touchDown;
    public int touchX;
    public int touchY;
    public boolean touchMoved;
    /**
     * True for exactly one frame after a release that was not preceded by a move of more than 10
     * pixels.
     */
    public boolean tapped;
    private boolean surfaceCreated;
    private boolean surfacePaused;
    /**
     * Trackball motion summed over one frame, scaled by 10, and reset after each frame.
     */
    public int trackballDX;
    public int trackballDY;

    private int valueCount;
    private int[] values;

    public VideoPlayer videoPlayer;
    private Handler handler;
    public SoundEffect music;

    private Random rand;
    private int spriteCount;
    private int[] spriteOffsets;
    private String[] spriteNames;
    private byte[] spriteFiles;
    /**
     * Screen size over base size in 12-bit fixed point, computed once at the end of loadAssets:
     * 480 over 240 gives 8192, that is 2.0.
     */
    public int scaleX;
    public int scaleY;
    public int gameState;
    private int paletteCount;
    /**
     * Offsets into c.vth, kept as shorts and masked back to unsigned where they are used.
     */
    private short[] paletteOffsets;
    private String[] paletteNames;
    private int soundCount;
    private int[] soundOffsets;

    private String[] soundNames;
    private byte[] soundFiles;
    /**
     * Time the last frame's sleep ended; the next pass measures its update and render time from
     * here.
     */
    private long lastFrameTime;
    public String appName;
    public String appAuthor;
    public String appInfo;
    public String versionName;
    

    /**
     * Called under the lock from onKeyDown and onKeyUp. A press sets the matching keyDown flag at
     * once, while a release only sets the pending flag, so the key stays down until clearKeyFlags.
     * Arrow keys and W, S, A, D share flags, as do the centre button and Enter.
     */
    private void setKeyFlag(int keyCode, boolean down) {
        keyPressed = down;

        if (keyCode == KeyEvent.KEYCODE_Q) {
            if (down) keyDown45 = true; else pendingKeyUp45 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_P) {
            if (down) keyDown44 = true; else pendingKeyUp44 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_W) {
            if (down) keyDown19 = true; else pendingKeyUp19 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_S) {
            if (down) keyDown20 = true; else pendingKeyUp20 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_A) {
            if (down) keyDown21 = true; else pendingKeyUp21 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_D) {
            if (down) keyDown22 = true; else pendingKeyUp22 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            if (down) keyDown23 = true; else pendingKeyUp23 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_0) {
            if (down) keyDown7 = true; else pendingKeyUp7 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_1) {
            if (down) keyDown8 = true; else pendingKeyUp8 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_2) {
            if (down) keyDown9 = true; else pendingKeyUp9 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_3) {
            if (down) keyDown10 = true; else pendingKeyUp10 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_4) {
            if (down) keyDown11 = true; else pendingKeyUp11 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_5) {
            if (down) keyDown12 = true; else pendingKeyUp12 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_6) {
            if (down) keyDown13 = true; else pendingKeyUp13 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_7) {
            if (down) keyDown14 = true; else pendingKeyUp14 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_8) {
            if (down) keyDown15 = true; else pendingKeyUp15 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_9) {
            if (down) keyDown16 = true; else pendingKeyUp16 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            if (down) keyDown17 = true; else pendingKeyUp17 = true;
        }
        if (keyCode == KeyEvent.KEYCODE_POUND) {
            if (down) keyDown18 = true; else pendingKeyUp18 = true;
        }
    }

    /* Check if key code is a system key that needs default handling */
    private boolean isSystemKey(int keyCode) {
        // Only these three reach the superclass handlers; onKeyDown and onKeyUp report every other
        // key as consumed.
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    /**
     * Returns the sprite named spriteName coloured by paletteName, building it on first use. The
     * cache key joins both names with an underscore. A name missing from the sprite table falls
     * back to loadBitmap, whose result is cached only under its own key. With mode 0 a palette
     * name missing from c.vth returns null before any reading, and any exception while reading or
     * decoding also yields null without caching.
     */
    private BitmapHolder loadSpriteInternal(String spriteName, String paletteName, int mode, byte[] data) {
        int paletteIndex = 0;
        int i;
        BitmapHolder sprite = null;
        String key = spriteName + "_" + paletteName;
        i = 0;
        while(i < cacheCount) {
            if(key.compareTo(this.cacheKeys[i]) == 0) {
                return this.cacheBitmaps[i];
            }
        i++;
        }
        i = 0;
        while(i < this.spriteCount) {
            if(spriteName.compareTo(this.spriteNames[i]) == 0) break;
        i++;
        }    
    if(i == this.spriteCount) { 
        sprite = this.loadBitmap(spriteName);
    }
    else {
        if(mode == 0) {
            paletteIndex = 0;
            while(paletteIndex < this.paletteCount
            && paletteName.compareTo(this.paletteNames[paletteIndex]) != 0) {
                paletteIndex++;
            }
            if(paletteIndex == this.paletteCount) { 
                return null;
            }
        }            
        try {        
            InputStream stream = activity.getAssets().open(
                    "d" + this.spriteFiles[i] + ".vth");
            new DataInputStream(stream).skipBytes(this.spriteOffsets[i]);
            short width = this.readShort(stream);
            short height = this.readShort(stream);
            int bitDepth = stream.read();
            int maxColorIndex = stream.read();
            int useAlpha = stream.read();
            int chunkSize = this.readInt24(stream);
            // A highest index of 15 gives 16 colours and a 48-byte palette.
            int colorCount = maxColorIndex+1;
            stream.close();
            byte[] palette = new byte[colorCount * 3];
            int index = 0;
            if(mode == 0) {
                stream = activity.getAssets().open("c.vth");
                // paletteOffsets keeps 16-bit offsets in signed shorts. The mask restores 0..65535
                // so offsets above 32767 still skip forward.
                new DataInputStream(stream).skipBytes(this.paletteOffsets[paletteIndex] & 0xffff);
                int o = 0;
                while(o < colorCount*3) {
                    // Each entry is a little-endian 16-bit value packing three 5-bit fields, low
                    // bits first, each widened to 8 bits by a left shift of 3: 0x7FFF gives 248,
                    // 248, 248 and 0x001F gives 248, 0, 0.
                    short v = this.readShort(stream);
                    palette[o++] = (byte)((v & 31) << 3);
                    palette[o++] = (byte)((v >> 5 & 31) << 3);
                    palette[o++] = (byte)((v >> 10 & 31) << 3);
                }
                stream.close();
            } else {
                int o = 0;
                while(o < colorCount*3) {
                    byte r = 0;
                    byte g = 0;
                    byte b = 0;
                    if(o < mode) {
                        int pc = o * 3;
                        r = data[pc];
                        g = data[pc+1];
                        b = data[pc+2];
                    }
                    palette[o++] = r;
                    palette[o++] = g;
                    palette[o++] = b;
                }
            }        
            int paletteSize = colorCount*3;
            // The 65 fixed bytes are an 8-byte signature, a 25-byte header chunk, 12 bytes of
            // length, type and checksum around the palette, 8 bytes of length and type before the
            // pixel chunk, and a 12-byte end chunk. The stored pixel chunk carries its own
            // checksum, so chunkSize already covers it. With 16 colours and chunkSize 200 the
            // buffer is 65 + 48 + 200 = 313 bytes.
            int fileSize = 65+paletteSize + chunkSize;
            // The 13 bytes make room for the fixed extra chunk written below; decoding reads only
            // the first index bytes, so a buffer longer than what was written does no harm.
            if(useAlpha != 0) {
                fileSize+=13;
            }
            stream = activity.getAssets().open(
                    "d" + this.spriteFiles[i] + ".vth");
            new DataInputStream(stream).skipBytes(this.spriteOffsets[i] + 10);
            data = new byte[fileSize];
            index = 0;
            int j;
            // Fixed signature, then the header chunk's 4-byte length 13 and its 4-byte type.
            data[index++] = (byte)137;
            data[index++] = (byte)80;
            data[index++] = (byte)78;
            data[index++] = (byte)71;
            data[index++] = (byte)13;
            data[index++] = (byte)10;
            data[index++] = (byte)26;
            data[index++] = (byte)10;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)13;
            data[index++] = (byte)73;
            data[index++] = (byte)72;
            data[index++] = (byte)68;
            data[index++] = (byte)82;
            
            // Width and height go out as 4-byte big-endian values taken from shorts.
            data[index++] = (byte)(width >> 24 & 255);
            data[index++] = (byte)(width >> 16 & 255);
            data[index++] = (byte)(width >> 8 & 255);
            data[index++] = (byte)(width & 255);
            data[index++] = (byte)(height >> 24 & 255);
            data[index++] = (byte)(height >> 16 & 255);
            data[index++] = (byte)(height >> 8 & 255);
            data[index++] = (byte)(height & 255);
            
            // Bit depth, then the constant 3 and three zero bytes complete the 13 header data
            // bytes.
            data[index++] = (byte)bitDepth;
            data[index++] = (byte)3;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            // The checksum covers the 4 type bytes at offset 12 and the 13 data bytes after them,
            // 17 in all; i can be reused because the sprite index is no longer needed past the
            // reopen above.
            i = this.crc32(data, 12, 17);
            data[index++] = (byte)(i >> 24 & 255);
            data[index++] = (byte)(i >> 16 & 255);
            data[index++] = (byte)(i >> 8 & 255);
            data[index++] = (byte)(i & 255);
        
            // The palette chunk: its length, 4 type bytes, the colour bytes, then a checksum.
            data[index++] = (byte)(paletteSize >> 24 & 255);
            data[index++] = (byte)(paletteSize >> 16 & 255);
            data[index++] = (byte)(paletteSize >> 8 & 255);
            data[index++] = (byte)(paletteSize & 255);
            data[index++] = (byte)80;
            data[index++] = (byte)76;
            data[index++] = (byte)84;
            data[index++] = (byte)69;
            for(j=0; j<colorCount*3; j++)
                data[index++] = palette[j]; 
            // Adding 4 stretches the checksum span back over the type bytes: for 16 colours it
            // covers the last 52 bytes written.
            paletteSize+=4;
            i = this.crc32(data, index-paletteSize, paletteSize);
            data[index++] = (byte)(i >> 24 & 255);
            data[index++] = (byte)(i >> 16 & 255);
            data[index++] = (byte)(i >> 8 & 255);
            data[index++] = (byte)(i & 255);
            
            if(useAlpha == 1) {
                data[index++] = (byte)0;
                data[index++] = (byte)0;
                data[index++] = (byte)0;
                data[index++] = (byte)1;
                data[index++] = (byte)116;
                data[index++] = (byte)82;
                data[index++] = (byte)78;
                data[index++] = (byte)83;
                data[index++] = (byte)0;
                data[index++] = (byte)64;
                data[index++] = (byte)230;
                data[index++] = (byte)216;
                data[index++] = (byte)102;
            }
            // The stored chunk already ends with its 4-byte checksum, so the declared length is
            // chunkSize - 4 while all chunkSize bytes are copied: 200 stored bytes give length
            // 196.
            data[index++] = (byte)(chunkSize - 4 >> 24 & 255);
            data[index++] = (byte)(chunkSize - 4 >> 16 & 255);
            data[index++] = (byte)(chunkSize - 4 >> 8 & 255);
            data[index++] = (byte)(chunkSize - 4 & 255);
            data[index++] = (byte)73;
            data[index++] = (byte)68;
            data[index++] = (byte)65;
            data[index++] = (byte)84;
            for(j=0; j<chunkSize; j++)
                data[index++] = (byte)(stream.read() & 0xff);
            stream.close();
            // A zero-length end chunk with its fixed checksum closes the stream.
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)0;
            data[index++] = (byte)73;
            data[index++] = (byte)69;
            data[index++] = (byte)78;
            data[index++] = (byte)68;
            data[index++] = (byte)174;
            data[index++] = (byte)66;
            data[index++] = (byte)96;
            data[index++] = (byte)130;
            // Only the bytes actually written, counted by index, are decoded.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, index);
            sprite = new BitmapHolder(bitmap);
        }
        catch(Exception e) {
        }
        // When the cache is full the sprite is still returned, but the next call with the same
        // names builds it again.
        if(sprite != null) {
            if(cacheCount < 256) {
                cacheKeys[cacheCount] = key;
                cacheBitmaps[cacheCount] = sprite;
                cacheCount++;
            }
        }
        }
        return sprite;
    }

    /**
     * Table-driven CRC-32: start at all ones, fold in each byte through the table built in
     * initView, and complement at the end. Masking after the XOR drops the sign extension of
     * negative bytes, so the index stays within 0..255.
     */
    private int crc32(byte[] bytes, int start, int len) {
        int crc = -1;
        int end = start+len;
        for (int n = start; n < end; n++) {
            crc = crcTable[(crc ^ bytes[n]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234. The cast turns values above 0x7FFF
     * negative, which is why paletteOffsets is masked where it is used. At end of stream read
     * returns -1, which the mask turns into 0xFF.
     */
    private short readShort(InputStream stream) throws IOException {
        return (short)((stream.read() & 255) | (stream.read() & 255) << 8);
    }

    /**
     * Little-endian 24-bit value, from 0 to 16777215: bytes 0x01, 0x02, 0x03 give 0x030201.
     */
    private int readInt24(InputStream stream) throws IOException {
        return (stream.read() & 255) | ((stream.read() & 255) << 8 | (stream.read() & 255) << 16);
    }

    /**
     * Reads bytes up to a zero byte and stores 255 minus each one, so a stored 0xBE becomes 'A'.
     * At end of stream read returns -1, whose low byte maps to 0; that 0 is appended and also ends
     * the loop, and a stored 0xFF behaves the same way.
     */
    private String readString(InputStream stream) throws IOException {
        String result = "";
        char c;
        do {
            c = (char)stream.read();
            if(c != 0) {
                c = (char)(255 - (c & 255));
                result = result + c;
            }
        } while(c != 0);
        return result;
    }

    /**
     * Linear scan that returns soundCount when no name matches, so callers must check before
     * indexing.
     */
    private int findSoundIndex(String name) {
        int i;
        for(i = 0; i < soundCount; i++) {
            if(name.compareTo(soundNames[i]) == 0) {
                break;
            }
        }
        return i;
    }



    /**
     * Sets every field before loadAssets runs, so the defaults here stand only where reading b.vth
     * stops early. The surface callbacks registered here drive thread start and sizing.
     */
    private void initView() {
        setFocusableInTouchMode(true);
        canvasTarget = null;
        SurfaceHolder surfaceholder = getHolder();
        surfaceholder.addCallback(this);
        surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        screenWidth = 0;
        screenHeight = 0;
        rand = new Random();
        handler = new ViewMessageHandler(this);
        active = true;
        finished = false;
        gameLoaded = false;
        // Fallback size, replaced by the width and height read from b.vth.
        screenWidth = 480;
        screenHeight = 854;
        cacheCount = 0;
        cacheBitmaps = new BitmapHolder[256];
        cacheKeys = new String[256];
        drawEnabled = true;
        gameState = 0;
        // Builds the CRC-32 table: each byte value is shifted right 8 times, with 0xEDB88320
        // XOR-ed in whenever the bit shifted out is 1.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1)
                    c = 0xEDB88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            }
            crcTable[n] = c;
        }
        music = null;
        videoPlayer = null;
        resetKeys();
        defaultTrackballHandling = true;
        loadAssets();
    }

    /**
     * Loads the resource index from b.vth and the saved scores and values.
     */
    private void loadAssets() {
        // A failed version lookup leaves versionName null and does not stop the rest of the
        // loading.
        try {
            versionName = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).versionName;
        }
        catch(Exception e) {
        }
        // The b.vth fields are read strictly in sequence, so the order here must match the file.
        // It runs: palette table, sprite table, level table, sound table, layout, score grid, save
        // name, values, screen size, frame rate, then texts.
        try {
            InputStream stream = activity.getAssets().open("b.vth");
            int i, layout;
            // Counts are signed 16-bit values, so a stored count above 0x7FFF reads as negative.
            paletteCount = readShort(stream);
            paletteOffsets = new short[paletteCount];
            paletteNames = new String[paletteCount];
            for(i=0; i<paletteCount; i++) {
                paletteNames[i] = readString(stream);
                paletteOffsets[i] = this.readShort(stream);
            }
            spriteCount = this.readShort(stream);
            spriteOffsets = new int[spriteCount];
            spriteNames = new String[spriteCount];
            spriteFiles = new byte[spriteCount];
            for(i=0; i<spriteCount; i++) {
                spriteNames[i] = this.readString(stream);
                spriteOffsets[i] = this.readInt24(stream);
                spriteFiles[i] = (byte)(stream.read() & 255);
            }   
            levelData = null;
            levelCount = this.readShort(stream);
            levelOffsets = new int[levelCount];
            levelNames = new String[levelCount];
            for(i=0; i<levelCount; i++) {
                levelNames[i] = this.readString(stream);
                levelOffsets[i] = this.readInt24(stream);
            }        
            soundCount = this.readShort(stream);
            soundOffsets = new int[soundCount];
            soundNames = new String[soundCount];
            soundFiles = new byte[soundCount];
            for(i=0; i<soundCount; i++) {
                soundNames[i] = this.readString(stream);
                soundOffsets[i] = this.readInt24(stream);
                soundFiles[i] = (byte)(stream.read() & 255);
            }        
            // Any value above 2 falls to 240x320, so an unexpected byte still gives a nonzero base
            // size for the scale division at the end.
            layout = stream.read() & 0xff;
            switch (layout) {
              case 0: baseWidth = 96; baseHeight = 65; break;
              case 1: baseWidth = 128; baseHeight = 128; break;
              case 2: baseWidth = 176; baseHeight = 208; break;
              default: baseWidth = 240; baseHeight = 320; break;
            }
            gridColumns = stream.read() & 0xff; // score cols
            nameLength = stream.read() & 0xff; // score name len
            saveFileName = this.readString(stream);
            gridRows = (byte)(stream.read() & 0xff); // score rows
            valueCount = this.readShort(stream);
            values = new int[valueCount]; // values
            screenWidth = this.readShort(stream); // width
            screenHeight = this.readShort(stream); // height
            // A rate of 30 gives 33 ms per frame; a zero byte throws ArithmeticException, which
            // the IOException handler below does not catch.
            frameDelay = 1000 / (stream.read() & 0xff); // fps
            appName = readString(stream);
            appAuthor = this.readString(stream);
            appInfo = this.readString(stream);
            stream.close();
            // The walk reads sizes in order from the first offset, so it relies on levels sitting
            // back to back in a.vth, each as a 24-bit size and that many bytes. It sums size + 3
            // per level and rebases each stored offset onto the first: with the first at 1000,
            // sizes 50 and 20 and the second at 1053, size ends at 76 and the offsets become 0 and
            // 53. levelData then starts 3 bytes past the first offset.
            if(levelCount > 0) {
                int offset = levelOffsets[0];
                stream = activity.getAssets().open("a.vth");
                new DataInputStream(stream).skipBytes(offset);
                int size = 0;
                for(int j=0; j<levelCount; j++) {
                    int chunkSize = readInt24(stream);
                    size += chunkSize + 3;
                    levelOffsets[j] -= offset;
                    new DataInputStream(stream).skipBytes(chunkSize);
                }
                stream.close();
                levelData = new AssetReader("a", offset + 3, size, activity);
            }
            highScores = new int[gridRows * gridColumns];
            highScoreNames = new String[gridRows * gridColumns];
            FileInputStream fileInput = null; 
            try {
                // The save file is saveFileName plus .dat in app-private storage; a missing file
                // leaves fileInput null.
                fileInput = activity.openFileInput(saveFileName+".dat");
            }
            catch(FileNotFoundException e) {
            }  
            // First run: every score, name and value is zeroed and written out at once, so the
            // file exists from then on.
            if(fileInput == null) {
                for(int j=0; j<(gridColumns * gridRows); j++) {
                    highScores[j] = 0;
                    highScoreNames[j] = "";
                }
                for(int j=0; j<valueCount; j++) {
                    values[j] = 0;
                }
                saveScores();
            } else { 
                // Save layout: for each cell in row order a 4-byte little-endian score and
                // nameLength zero-padded name bytes, then valueCount 4-byte little-endian values.
                // With 2 columns, 3 rows, 8-byte names and 4 values that is 6*12 + 16 = 88 bytes.
                byte[] data = new byte[
                        gridColumns * gridRows * (nameLength + 4) + valueCount*4]; 
                // A single read fills the buffer; a shorter file leaves the remaining bytes zero,
                // so those scores and values load as 0.
                fileInput.read(data);
                int j = 0;
                for(int k=0; k<(gridColumns * gridRows); k++) {
                    highScores[k] = (data[j++] & 0xff) 
                            | ((data[j++] & 0xff) << 8) 
                            | ((data[j++] & 0xff) << 16) 
                            | ((data[j++] & 0xff) << 24);
                    int charIndex = 0;
                    String t = "";
                    while(charIndex<nameLength) {
                        byte b = data[j++];
                        // Zero bytes are skipped wherever they fall, not only at the end; every
                        // other byte becomes the char with that code, 0 to 255.
                        if(b != 0) {
                            t = t+(char)(b & 0xff);
                        }
                        charIndex++;
                    }
                    highScoreNames[k] = t;
                }
                for(int k=0; k<valueCount; k++) {
                    values[k] = (data[j++] & 0xff) 
                            | ((data[j++] & 0xff) << 8) 
                            | ((data[j++] & 0xff) << 16) 
                            | ((data[j++] & 0xff) << 24);
                }
                fileInput.close();                
            }
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // surfaceChanged later updates screenWidth and screenHeight but not these two.
        scaleX = (screenWidth << 12) / baseWidth;
        scaleY = (screenHeight << 12) / baseHeight;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Main loop       
     */
    private void gameLoop() throws InterruptedException {
        // Create canvas and call on start
        if(canvasTarget == null) {
            // canvasTarget is null only before the first run, so onStart is called once, before
            // any onUpdate, with the renderer sized from b.vth until surfaceChanged reports the
            // real size.
            canvasTarget = new Renderer();
            canvasTarget.setViewport(this, screenWidth, screenHeight);
            screenSizeChanged = false;
            onStart();
        }
        
        
        while (!finished) {
            long now;
            int currentWidth;
            int currentHeight;
            boolean lostFocusOrHidden;
            boolean sizeChanged;
            // Fields the UI thread also writes are read inside this block, so the pass works from
            // one consistent snapshot.
            synchronized (this) {
                // Records whether a pause was requested at the start of the pass; after a pause it
                // forces a 100 ms settle and a viewport reset below.
                lostFocusOrHidden = paused;
                // Entering a pause calls onPause and pauses music and video before waiting.
                // Leaving it resumes them and calls onResume, unless the wait ended because the game
                // is finishing.
                if (shouldWait()) {
                    onPause();
                    if (music != null) {
                        music.pause();
                    }
                    if (videoPlayer != null) {
                        videoPlayer.pausePlayback();
                    }
                    while (shouldWait()) {
                        wait();
                    }
                    if (!finished) {
                        if (music != null) {
                            music.resume();
                        }
                        if (videoPlayer != null) {
                            videoPlayer.startPlayback();
                        }
                        onResume();
                    }
                    // Clears all key and touch state, so presses from before or during the wait do
                    // not carry into the next frame.
                    resetKeys();
                }
                if (finished) {
                    break;
                }
                sizeChanged = screenSizeChanged;
                currentWidth = screenWidth;
                currentHeight = screenHeight;
                // A new size waits 100 ms while still holding the lock, which also holds off the
                // input callbacks for that time.
                if (sizeChanged) {
                    Thread.sleep(100);
                }
                screenSizeChanged = false;
            }
            if (lostFocusOrHidden) {
                Thread.sleep(100L);
                sizeChanged = true;
            }
            if (sizeChanged) {
                canvasTarget.setViewport(this, currentWidth,currentHeight);
            }
            now = System.currentTimeMillis();
            long sleepTime;
            // Subtracts the time since the last sleep ended, which covers the previous update and
            // render: with frameDelay 33 and 10 ms spent it sleeps 23 ms, and with 40 ms spent it
            // still sleeps the 5 ms floor, so every pass leaves the lock free for a while.
            sleepTime = frameDelay - (now - lastFrameTime);
            if(sleepTime <= 5L) {
                sleepTime = 5L;
            }    
            try {
                Thread.sleep(sleepTime);
            }
            catch(Exception e) {
            }
            lastFrameTime = System.currentTimeMillis();
            synchronized(this) {
                // onUpdate runs on every pass, even with no surface or with drawing disabled; only
                // onRender depends on those conditions.
                onUpdate();
                if (currentWidth > 0 && currentHeight > 0 && drawEnabled && surfaceCreated) { 
                    // The canvas is locked, drawn and posted while this object is locked, so
                    // surfaceDestroyed cannot clear surfaceCreated in the middle of a frame.
                    canvasTarget.canvas = getHolder().lockCanvas();
                    onRender(canvasTarget);
                    getHolder().unlockCanvasAndPost(canvasTarget.canvas);
                }
                // Saved after the frame so the next frame can compare the current touch fields
                // against them.
                lastTouchDown = touchDown;
                lastTouchX = touchX;
                lastTouchY = touchY;                
                // Pending releases are applied only now, after onUpdate has seen each press at
                // least once.
                clearKeyFlags();  
            }
        }
    }
    
    /**
     * finished overrides the pause conditions, so the notify in stopThread lets the loop leave its
     * wait.
     */
    private boolean shouldWait() {
        return (paused || !hasFocus || surfacePaused) && !finished;
    }
    
    /**
     * Sets finished under the lock and notifies so a waiting loop wakes and exits. The join is
     * skipped on the game thread itself, where it would never return. If interrupted while
     * joining, the interrupt flag is restored and the method returns before the thread has ended.
     */
    private void stopThread() {              
        synchronized (this) {
            finished = true;
            notify();
        }      
        try {
            if (Thread.currentThread() != gameThread && gameThread != null) {
                gameThread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }       
    }


    /**
     * Runs at the end of every frame under the lock. A pending touch release turns touchDown off
     * and, if the touch never moved more than 10 pixels, raises tapped; because tapped is cleared
     * first on each call, it lasts one frame.
     */
    private void clearKeyFlags() {
        tapped = false;
        trackballDX = 0;
        trackballDY = 0;
        if(pendingTouchUp) {
            touchDown = false;
            pendingTouchUp = false;
            if(!touchMoved) {
                tapped = true;
            }
        }
        if(pendingKeyLast) {
            keyPressed = false;
            pendingKeyLast = false;
        }
        if(pendingKeyUp45) {
            keyDown45 = false;
            pendingKeyUp45 = false;
        }
        if(pendingKeyUp44) {
            keyDown44 = false;
            pendingKeyUp44 = false;
        }
        if(pendingKeyUp19) {
            keyDown19 = false;
            pendingKeyUp19 = false;
        }
        if(pendingKeyUp20) {
            keyDown20 = false;
            pendingKeyUp20 = false;
        }
        if(pendingKeyUp21) {
            keyDown21 = false;
            pendingKeyUp21 = false;
        }
        if(pendingKeyUp22) {
            keyDown22 = false;
            pendingKeyUp22 = false;
        }
        if(pendingKeyUp23) {
            keyDown23 = false;
            pendingKeyUp23 = false;
        }
        if(pendingKeyUp7) {
            keyDown7 = false;
            pendingKeyUp7 = false;
        }
        if(pendingKeyUp8) {
            keyDown8 = false;
            pendingKeyUp8 = false;
        }
        if(pendingKeyUp9) {
            keyDown9 = false;
            pendingKeyUp9 = false;
        }
        if(pendingKeyUp10) {
            keyDown10 = false;
            pendingKeyUp10 = false;
        }
        if(pendingKeyUp11) {
            keyDown11 = false;
            pendingKeyUp11 = false;
        }
        if(pendingKeyUp12) {
            keyDown12 = false;
            pendingKeyUp12 = false;
        }
        if(pendingKeyUp13) {
            keyDown13 = false;
            pendingKeyUp13 = false;
        }
        if(pendingKeyUp14) {
            keyDown14 = false;
            pendingKeyUp14 = false;
        }
        if(pendingKeyUp15) {
            keyDown15 = false;
            pendingKeyUp15 = false;
        }
        if(pendingKeyUp16) {
            keyDown16 = false;
            pendingKeyUp16 = false;
        }
        if(pendingKeyUp18) {
            keyDown18 = false;
            pendingKeyUp18 = false;
        }
        if(pendingKeyUp17) {
            keyDown17 = false;
            pendingKeyUp17 = false;
        }        
    }


    /**
     * Draws the current frame.
     * 
     * @param renderer
     *            Renderer that is used to draw to screen
     */
    public abstract void onRender(Renderer renderer);

    /**
     * Called on each game loop iteration before drawing.
     */
    public abstract void onUpdate();

    /**
     * Called once before the first frame.
     */
    public abstract void onStart();

    /**
     * Called when the game resumes after a pause.
     */
    public abstract void onResume();

    /**
     * Called when game is paused.
     */
    public abstract void onPause();

    /**
     * Loads a bitmap by the resource key.
     * 
     * @param key
     *            the name of the resource key.
     * @return a newly loaded BitmapHolder instance, or existing
     *         BitmapHolder if already loaded before
     */
    public BitmapHolder loadBitmap(String key) {
        // The cache key is the name joined to itself with an underscore, the same form
        // loadSpriteByName and createSprite use, so all three share entries for one name. The
        // bytes come from the sound table entry with that name; for an unknown name loadSound
        // returns null, the access to its data throws, and the catch returns null without caching.
        BitmapHolder f = null;
        int i;
        String key2 = key+"_"+key;
        i = 0;
        while(i < cacheCount) {
            if(key2.compareTo(this.cacheKeys[i]) == 0) {
                return cacheBitmaps[i];
            }
            i++;
        }
        try {
            AssetReader ar = this.loadSound(key);
            Bitmap m = BitmapFactory.decodeByteArray(ar.data, 0, ar.getSize());
            f = new BitmapHolder(m);
        }
        catch(Exception e) {
        }
        if(f != null) {
            if(cacheCount < 256) {
                cacheKeys[cacheCount] = key2;
                cacheBitmaps[cacheCount] = f;
                cacheCount++;
            }
        }
        return f;
    }

    /**
     * Loads a sprite by the resource key, colored with the named palette.
     * 
     * @param key
     *            the name of the resource key.
     * @param paletteName
     *            the name of the palette.
     * @return a newly loaded BitmapHolder instance, or existing
     *         BitmapHolder if already loaded before
     */
    public BitmapHolder loadSprite(String key, String paletteName) {
        // Mode 0 takes the palette from c.vth by name, and the result is cached under key and
        // paletteName joined with an underscore.
        return loadSpriteInternal(key, paletteName, 0, null);
    }

    /**
     * Loads a sprite by its key, sharing the key and palette name.
     * 
     * @param key
     *            the name of the resource.
     * @return a newly loaded BitmapHolder instance, or existing BitmapHolder
     *         if already loaded before
     */
    public BitmapHolder loadSpriteByName(String key) {
        // The same name serves as sprite and palette, so the cache key matches the ones loadBitmap
        // and createSprite use for that name; a name not in the sprite table falls back to
        // loadBitmap.
        return loadSpriteInternal(key, key, 0, null);
    }

    /**
     * Opens a resource by its key as an AssetReader.
     * 
     * @param key
     *            the name of the resource key.
     * @return AssetReader instance if the key is known, otherwise null.
     */
    public AssetReader loadSound(String key) {
        int i;
        for(i=0; i<soundCount; i++) {
            if(key.compareTo(soundNames[i]) == 0) {
                break;
            }
        }
        if(i != soundCount) {
            return new AssetReader(
                    "e"+this.soundFiles[i], this.soundOffsets[i], 0, this.activity);
        }
        return null;           
    }

    /**
     * Creates a rectangular sprite.
     * 
     * @param width the width of the sprite in pixels
     * @param height the height of the sprite in pixels
     * @param key the sprite key
     * @return a newly loaded BitmapHolder of the generated sprite
     */
    public BitmapHolder createSprite(int width, int height, String key) {
        // A bitmap cached under key_key is returned even if its size differs from the one asked
        // for. Otherwise a blank ARGB_8888 bitmap is made and cached while fewer than 256 entries
        // exist.
        BitmapHolder sprite = null;
        int i;
        String key2 = key+"_"+key;
        i = 0;
        while(i < cacheCount) {
            if(key2.compareTo(this.cacheKeys[i]) == 0) {
                return cacheBitmaps[i];
            }
            i++;
        }
        sprite = new BitmapHolder(Bitmap.createBitmap(width, height, 
                Bitmap.Config.ARGB_8888));
        if(sprite != null) {
            if(cacheCount < 256) {
                cacheKeys[cacheCount] = key2;
                cacheBitmaps[cacheCount] = sprite;
                cacheCount++;
            }
        }
        return sprite;
    }

    /**
     * Loads a midi by the resource key.
     * 
     * @param key
     *            the name of the resource key.
     * @return a SoundEffect instance, or null if it could not be opened
     */
    public SoundEffect loadMusic(String key) { 
        // key must name a known sound. findSoundIndex returns soundCount for an unknown name, and
        // indexing soundFiles with it throws.
        int i = this.findSoundIndex(key);
        return this.openMusic("e"+this.soundFiles[i]+".mid", false);
    }

    /**
     * Opens a midi file.
     * 
     * @param fileName
     *            the name of the file.
     * @param isStream
     *            whether or not the sound comes from a stream.
     * @return a SoundEffect instance, or null if it was released
     */
    public SoundEffect openMusic(final String fileName, boolean isStream) {
        // A SoundEffect that reports itself released right after construction gives null, so
        // callers must check the result.
        SoundEffect audio = new SoundEffect(this, fileName, isStream);
        return audio.isReleased() ? null : audio;
    }

    /**
     * Gets a score.
     * 
     * @return the score at the given column and row.
     */
    public int getScore(int column, int row) {
        // column must be below gridColumns and row below gridRows; the cell sits at column +
        // gridColumns*row.
        return highScores[column + this.gridColumns*row];
    }

    /**
     * Inserts a score into the given row, which is kept ordered with the
     * highest score first.
     * 
     * @param score
     *            the score to add.
     * @param name
     *            the name that goes with the score.
     * @return a position (0 is top) where the score was inserted, or -1 if
     *         score didn't qualify.
     */
    public int addScore(int score, final String name, int row) {
        // Scans the row for the first score not above the new one, so a tie goes ahead of the
        // existing equal score. Lower entries shift down one and the last in the row drops off.
        // With the row 500, 300, 100, adding 300 returns 1 and leaves 500, 300, 300; adding 50
        // returns -1 and changes nothing. Nothing reaches the file until saveScores is called.
        int i = 0;
        int pos = row*this.gridColumns;
        while(i < this.gridColumns && highScores[pos+i] > score) i++;
        if(i == this.gridColumns) { 
            return -1;
        }
        int j;
        for(j=this.gridColumns-1; j > i; j--) {
            highScores[pos+j] = highScores[pos+j-1];
            highScoreNames[pos+j] = highScoreNames[pos+j-1];
        }
        highScores[pos+i] = score;
        // Names are cut to nameLength characters, the space each name has in the save file.
        if(name.length() > nameLength) {
            highScoreNames[pos+i] = name.substring(0, nameLength);
        }
        else {
            highScoreNames[pos+i] = name;
        }
        return i;
    }

    /**
     * Gets the name stored with a score.
     * 
     * @return the name at the given column and row.
     */
    public String getScoreName(int column, int row) {
        return highScoreNames[column+gridColumns*row];
    }    

    /**
     * Only sets the flag; the loop sees it at the start of its next pass and then calls onPause
     * before waiting.
     */
    public void pauseGame() {
        synchronized (this) {
            paused = true;
        }
    }

    /**
     * The notify wakes a waiting loop, which carries on only if focus and surface conditions also
     * allow it.
     */
    public void resumeGame() {
        synchronized (this) {
            paused = false;
            notify();
        }
    }
    
    /**
     * Sets a value identified by an integer.
     * 
     * @param index to set
     * @param value
     */
    public void setValue(int index, int value) {
        // index runs from 0 to valueCount - 1; the value stays in memory until saveScores writes
        // it.
        values[index] = value;
    }

    /**
     * Gets a value identified by an integer.
     * 
     * @param index to get
     * @return the stored value
     */
    public int getValue(int index) {
        return values[index];
    }

    /**
     * Saves the high scores and values to the save file.
     */
    public void saveScores() {
        // Writes the same layout loadAssets reads back, replacing the whole file. Each name char
        // is stored as its low 8 bits, so chars above 255 do not read back the same. Any exception
        // is swallowed, so a failed save gives no sign.
        try {
            byte[] data = new byte[
                    gridColumns * gridRows * (nameLength + 4) + valueCount*4]; 
            int j = 0;
            for(int k=0; k<(gridColumns * gridRows); k++) {
                data[j++] = (byte)(highScores[k] & 0xff); 
                data[j++] = (byte)((highScores[k] >> 8) & 0xff); 
                data[j++] = (byte)((highScores[k] >> 16) & 0xff); 
                data[j++] = (byte)((highScores[k] >> 24) & 0xff); 
                for(int i=0; i<nameLength; i++) {
                    if(i < highScoreNames[k].length()) {
                        data[j++] = (byte)highScoreNames[k].charAt(i);
                    }
                    else {
                       data[j++] = 0; 
                    }
                }
            }
            for(int k=0; k<valueCount; k++) {
                data[j++] = (byte)(values[k] & 0xff); 
                data[j++] = (byte)((values[k] >> 8) & 0xff); 
                data[j++] = (byte)((values[k] >> 16) & 0xff); 
                data[j++] = (byte)((values[k] >> 24) & 0xff); 
            }
            FileOutputStream fileOutput = activity.openFileOutput(
                    saveFileName+".dat", Context.MODE_PRIVATE);
            fileOutput.write(data);
            fileOutput.flush();
            fileOutput.close();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Clears the high scores of one row, or of all rows if row is -1.
     */
    public void clearScores(int row) {
        // Changes memory only; saveScores must be called to keep the result. Any row other than -1
        // must be within 0 to gridRows - 1.
        int i;
        int j;
        if(row == -1) {
            for(int k=0; k<(gridColumns * gridRows); k++) {
                highScores[k] = 0;
                highScoreNames[k] = "";
            }
        } else {
            i = row*gridColumns;
            for(j = 0; j<gridColumns; j++) {
                highScores[i+j] = 0;
                highScoreNames[i+j] = "";
            }
        }
    }
    
    /**
     * The game thread is stopped here only when no video player is set.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.videoPlayer == null) {
            this.stopThread();
        }
    }
    
    /**
     * Back requests exit by setting finished, which the loop checks on its next pass. Only volume
     * and menu keys reach the default handling; all others, Back included, return true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        synchronized (this) {
            setKeyFlag(keyCode, true);
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                requestExit();
            }
            if(!this.isSystemKey(keyCode)) {
                return true; 
            }
            else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        synchronized (this) {
            setKeyFlag(keyCode, false);
            if(!this.isSystemKey(keyCode)) {
                return true;
            }
            else {
                return super.onKeyUp(keyCode, event);
            }
        }
    }
    
    /**
     * Coordinates are updated on every action. A touch counts as moved only once it passes 10
     * pixels from its start on either axis: from (100,100), (105,108) is still a tap but (112,100)
     * is a drag. A release is only marked pending, so touchDown stays true through the next frame.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action;
        synchronized (this) {
            action = event.getAction();
            touchX = (int)event.getX();
            touchY = (int)event.getY();
            if(action == MotionEvent.ACTION_DOWN) {
                touchDown = true;
                touchMoved = false;
                touchStartX = touchX;
                touchStartY = touchY;
            } else if(action == MotionEvent.ACTION_CANCEL 
                    || action == MotionEvent.ACTION_UP) {
                pendingTouchUp = true;
            } else if(action == MotionEvent.ACTION_MOVE) {
                if(Math.abs(touchX - touchStartX) > 10
                || Math.abs(touchY - touchStartY) > 10) {
                    touchMoved = true;
                }
            }
            return true;
        }
    }

    /**
     * Move deltas are scaled by 10 and summed until the frame ends, so a getX of 0.5 adds 5.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        synchronized (this) {
            int action = event.getAction();
            if(action == MotionEvent.ACTION_MOVE) {
                trackballDX += (int)(event.getX() * 10f);
                trackballDY += (int)(event.getY() * 10f);
            }
            // With defaultTrackballHandling false, moves are reported as handled and other actions
            // are not. With it true, the default handling decides.
            return defaultTrackballHandling ? 
                    super.onTrackballEvent(event) :
                        action == MotionEvent.ACTION_MOVE;

        }
    }

    /**
     * Only a gain of focus needs a notify; a loss is picked up by shouldWait on the loop's next
     * pass.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        synchronized (this) {
            hasFocus = hasWindowFocus;
            if(hasFocus) {
                notify();
            }
        }
    }
    
    /**
     * The loop checks finished at the top of each pass, after any wait, and then run performs the
     * exit steps.
     */
    public void requestExit() {
        finished = true;
    }
    
    /**
     * Clears held and pending key flags plus touchDown and tapped, but leaves touch coordinates
     * and trackball totals as they are.
     */
    public void resetKeys() {
        this.keyPressed = false;
        this.keyDown45 = false;
        this.keyDown44 = false;
        this.keyDown21 = false;
        this.keyDown22 = false;
        this.keyDown19 = false;
        this.keyDown20 = false;
        this.keyDown23 = false;
        this.keyDown18 = false;
        this.keyDown17 = false;
        this.keyDown7 = false;
        this.keyDown8 = false;
        this.keyDown9 = false;
        this.keyDown10 = false;
        this.keyDown11 = false;
        this.keyDown12 = false;
        this.keyDown13 = false;
        this.keyDown14 = false;
        this.keyDown15 = false;
        this.keyDown16 = false;
        this.pendingKeyLast = false;
        this.pendingKeyUp45 = false;
        this.pendingKeyUp44 = false;
        this.pendingKeyUp21 = false;
        this.pendingKeyUp22 = false;
        this.pendingKeyUp19 = false;
        this.pendingKeyUp20 = false;
        this.pendingKeyUp23 = false;
        this.pendingKeyUp18 = false;
        this.pendingKeyUp17 = false;
        this.pendingKeyUp7 = false;
        this.pendingKeyUp8 = false;
        this.pendingKeyUp9 = false;
        this.pendingKeyUp10 = false;
        this.pendingKeyUp11 = false;
        this.pendingKeyUp12 = false;
        this.pendingKeyUp13 = false;
        this.pendingKeyUp14 = false;
        this.pendingKeyUp15 = false;
        this.pendingKeyUp16 = false;
        this.touchDown = false;
        this.tapped = false;
    }
    
    // Fixed-point sine of an angle in degrees, scaled by 4096
    public static int sinDegrees(int x) {
        // Folds the angle into -90..90: 90..179 becomes 180 - x, 180..269 becomes x - 180 and
        // 270..359 becomes 360 - x, with the sign flipped at the end for 180 and above. 71 is
        // about 4096*pi/180, so the series x - x^3/6 + x^5/121 - x^7/5040 works in 4096ths before
        // the final shift by 4. For 90 the series gives 4093 and the method returns 255; for -30
        // the remainder keeps its sign and the result is -128.
        int angle = x % 360;
        x = angle;
        int add = 0;
        if(x >= 90) {
            if(x < 180) {
                x = -x;
                add = 180;
            } else if(x < 270) {
                add = -180;
            } else {
                x = -x;
                add = 360;
            }          
        }
        x = 71*(x + add);
        int xx = (x * x) >> 12;
        int xxx = (xx * x) >> 12;
        int result = (x - xxx/6);
        xxx = (xxx * xx) >> 12;
        result += xxx/121;
        xxx = (xxx * xx) >> 12;
        result -= xxx/5040;
        result = result >> 4;
        return angle >=180 ? -result : result;
    }
    
    // Integer square root, rounded to the nearest integer
    public static int isqrt(int x) {
        // Digit-by-digit square root: bit walks down the powers of four from 65536, and x ends
        // holding x - root*root. Rounding up when that remainder exceeds root gives the nearest
        // integer: 8 ends with root 2 and remainder 4 and returns 3, 5 ends with root 2 and
        // remainder 1 and returns 2, and a negative input returns 0.
        int bit = 65536;
        int root = 0;
        do {
            int trial = root + bit;
            root >>= 1;
            if (trial <= x) {
                x -= trial;
                root += bit;
            }
            bit >>= 2;
        } while (bit != 0);
        return root < x ? root + 1 : root; 
      }    

    /**
     * Returns 0 to maxValue - 1, or 0 when maxValue is zero or negative.
     */
    public int randomInt(int maxValue) {
        return maxValue > 0 ? rand.nextInt(maxValue) : 0;
    }

    public Activity getActivity() {
        return activity;
    }

    /* 
     * No more than 256 bitmaps are kept in the cache.
     */
    public GameHost(Activity activity) {
        // activity must be set before initView, because loadAssets reads the assets and the save
        // file through it; all of that reading happens on the constructing thread.
        super(activity);
        this.activity = activity;
        initView(); // Initialize the view, resources and saved data.
    }

    /**
     * An interrupt ends the loop quietly and any other Exception is printed. Either way onExit
     * then runs, music and video are stopped and the activity is finished.
     */
    @Override
    public void run() {
        try {
            gameLoop();
        }
        catch(InterruptedException e) {} 
        catch(Exception e) {
            e.printStackTrace();
            System.out.println("Runtime error: "+e.toString());
        }
        onExit();
        if(this.music != null) {
            this.music.reset();
        }
        if(this.videoPlayer != null) {
            this.videoPlayer.stopOrPause(true);
        }
        activity.finish();
    }
    
    /**
     * Called when application exits
     */
    public void onExit() {        
    }

    /**
     * The new size reaches the renderer on the loop's next pass, after a 100 ms wait there.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
            int height) {
        synchronized (this) {
            screenWidth = width;
            screenHeight = height;
            screenSizeChanged = true;
        }
    }

    /**
     * A thread is started only while gameThread is null; otherwise this just clears the surface
     * flags and notifies a waiting loop.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        synchronized (this) {
            surfaceCreated    = true;
            surfacePaused     = false;
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            notify();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Clearing this stops drawing, but the loop keeps calling onUpdate. The lock waits for a
        // frame that is being drawn.
        synchronized (this) {
            surfaceCreated = false;
        }
    }
    
    /**
     * Overrides the View's own lookup so callers get the ViewMessageHandler built in initView.
     */
    @Override
    public Handler getHandler() {
        return this.handler;
    }

}
