/*
 * Reads 32-bit ints and 16-bit shorts from a byte array in big-endian or little-endian order at a
 * movable cursor. Each read or skip advances the cursor by the width of its value.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

public final class ByteArrayReader extends ByteReader {

    private final byte[] data;

    /**
     * Always 0 here, and added to position on every read.
     */
    private final int baseOffset;

    /**
     * The cursor starts at 0 and has no bounds checks; reading past the array throws
     * ArrayIndexOutOfBoundsException before the cursor moves.
     */
    private int position;

    /**
     * Holds the size argument of create; the read methods never consult it.
     */
    private final int start;

    private final ByteOrder order;

    private ByteArrayReader(byte[] data, int start, ByteOrder order) {
        this.data = data;
        this.baseOffset = 0;
        this.start = start;
        this.order = order;
    }

    public static ByteReader create(byte[] data, int size, ByteOrder order) {
        return new ByteArrayReader(data, size, order);
    }

    @Override
    public final void skipInt() {
        this.position += 4;
    }

    @Override
    public final void setPosition(int pos) {
        this.position = pos;
    }

    @Override
    public final int readInt() {
        byte[] data = this.data;
        int position = this.baseOffset + this.position;
        // Each byte is masked to 0..255 and shifted into place. For the bytes 12 34 56 78 (hex),
        // big-endian gives 0x12345678 and little-endian gives 0x78563412.
        int i =
                order == ByteOrder.BIG_ENDIAN
                        ?
                        ((data[position++] & 0xff) << 24)
                                | ((data[position++] & 0xff) << 16)
                                | ((data[position++] & 0xff) << 8)
                                | ((data[position++] & 0xff) << 0)
                        :
                        ((data[position++] & 0xff) << 0)
                                | ((data[position++] & 0xff) << 8)
                                | ((data[position++] & 0xff) << 16)
                                | ((data[position++] & 0xff) << 24);
        this.position += 4;
        return i;
    }

    @Override
    public final short readShort() {
        byte[] data = this.data;
        int position = this.baseOffset + this.position;
        // The high byte is left unmasked, but the cast to short drops the sign-extended bits.
        // Little-endian reads the high byte at position+1, so the bytes 34 12 give 0x1234.
        short result =
                order == ByteOrder.BIG_ENDIAN
                        ? (short) ((data[position++] << 8) | (data[position++] & 0xff))
                        : (short) ((data[position + 1] << 8) | (data[position] & 0xff));
        this.position += 2;
        return result;
    }
}
