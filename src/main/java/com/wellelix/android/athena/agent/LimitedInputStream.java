/*
 * Caps reads from a wrapped stream at a fixed byte count. Once that many bytes have been returned
 * it reports end of stream, even if the wrapped stream has more. remaining counts down only by the
 * bytes actually returned from the wrapped stream.
 */
package com.wellelix.android.athena.agent;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {

    private InputStream wrapped = null;
    private int remaining = 0;

    public LimitedInputStream(final InputStream wrapped,
            final int remaining) {

        if (wrapped == null) {
            throw new NullPointerException();
        }

        if (remaining < 0) {
            throw new IllegalArgumentException();
        }

        this.wrapped = wrapped;
        this.remaining = remaining;

    }

    /**
     * Reports the bytes left under the cap, not how many the wrapped stream can supply without
     * blocking.
     */
    @Override
    public int available() {
        return remaining;
    }

    @Override
    public int read() throws IOException {

        int result = -1;

        if (remaining <= 0) {
            result = -1;
        } else {
            result = wrapped.read();
            if (result >= 0) {
                remaining--;
            }
        }

        return result;
    }

    /**
     * The request is clipped to remaining. For example, with remaining 10 and length 64 at most 10
     * bytes are requested, and if 4 arrive remaining drops to 6. A -1 or 0 result leaves the count
     * unchanged.
     */
    @Override
    public int read(final byte[] buffer,
            final int offset,
            final int length) throws IOException {

        if (buffer == null) {
            throw new NullPointerException();
        }

        if ((offset < 0) || (length < 0) ||
                ((offset + length) > buffer.length)) {
            throw new IndexOutOfBoundsException();
        }

        int result = -1;

        if (remaining <= 0) {
            result = -1;
        } else {
            int trueLength = length;
            if (length > remaining) {
                trueLength = remaining;
            }
            result = wrapped.read(buffer, offset, trueLength);
            if (result > 0) {
                remaining -= result;
            }
        }

        return result;
    }
}
