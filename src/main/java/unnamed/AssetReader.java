/*
 * Loads one asset, named with a ".vth" suffix, from a byte offset into an in-memory array, then
 * decodes little-endian integers and inverted zero-terminated strings from it through a single
 * cursor, pos. Each read method advances pos by the bytes it consumes, and skip and setPos move it
 * without reading, so callers must read fields in the asset's own order.
 */
package unnamed;

import android.content.Context;

import java.io.DataInputStream;
import java.io.InputStream;

public class AssetReader {
    private int pos;
    private int size;

    /**
     * With size 0 the length comes from the three bytes at offset, and data starts right after
     * them. If the asset ends early, the unread tail of data stays zero. Any open or read failure
     * is rethrown as IllegalStateException naming the asset.
     */
    protected AssetReader(String name, int offset, int size,
                          Context context) {
        this.pos = 0;
        this.size = size;
        try {
            InputStream is = context.getAssets().open(name + ".vth");
            // Skipping through the wrapper reads from the same underlying stream, so the reads
            // below start at offset.
            new DataInputStream(is).skipBytes(offset);
            if (size == 0) {
                // a zero size means the length is stored as a little-endian 24-bit value
                this.size = is.read() & 0xff |
                        (is.read() & 0xff) << 8 |
                        (is.read() & 0xff) << 16;
            }
            this.data = new byte[this.size];
            // A stream may hand the bytes over in parts; reading stops at the file's end.
            int count = 0;
            int n;
            while (count < this.size && (n = is.read(this.data, count, this.size - count)) > 0) {
                count += n;
            }
            is.close();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + name + ".vth", e);
        }
    }

    public int getSize() {
        return this.size;
    }

    public void skip(int i) {
        this.pos += i;
    }

    public int getPos() {
        return this.pos;
    }

    public void setPos(int i) {
        this.pos = i;
    }

    /**
     * None of the readers check bounds, so reading past the end of data throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte readByte() {
        return this.data[this.pos++];
    }

    public int readUByte() {
        return this.data[this.pos++] & 0xff;
    }

    /**
     * Low byte first, sign-extended through the short cast: bytes 0xFE 0xFF give -2.
     */
    public short readShort() {
        return (short) ((this.data[this.pos++] & 0xff) |
                (this.data[this.pos++] & 0xff) << 8);
    }

    /**
     * Unsigned, 0 to 16777215: bytes 0x01 0x02 0x03 give 0x030201.
     */
    public int readUInt24() {
        return this.data[this.pos++] & 0xff |
                (this.data[this.pos++] & 0xff) << 8 |
                (this.data[this.pos++] & 0xff) << 16;
    }

    public int readInt() {
        return this.data[this.pos++] & 0xff |
                (this.data[this.pos++] & 0xff) << 8 |
                (this.data[this.pos++] & 0xff) << 16 |
                (this.data[this.pos++] & 0xff) << 24;
    }

    // zero-terminated string whose characters are stored as 255 - c
    public String readString() {
        StringBuffer sb = new StringBuffer(30);
        int value;
        do {
            value = this.data[this.pos++] & 0xff;
            if (value != 0) {
                // A stored byte of 190 yields 'A' (255 - 190 = 65); the terminating 0 is consumed
                // but not appended.
                sb.append((char) (255 - value));
            }
        } while (value != 0);
        return sb.toString();
    }

    public byte[] data;
}
