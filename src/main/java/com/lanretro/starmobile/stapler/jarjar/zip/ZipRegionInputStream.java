/*
 * An InputStream over one RandomAccessFile, running from a start offset to the file length taken
 * at construction. Each read locks the shared file, seeks to this stream's own position and reads,
 * so several streams can share one file. The stream keeps its own position, and skip moves it
 * without touching the file.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class ZipRegionInputStream extends InputStream {

    RandomAccessFile file;

    long position;

    long end;

    public ZipRegionInputStream(RandomAccessFile f, long offset) throws IOException {
        this.file = f;
        this.position = offset;
        // The end is fixed here, so bytes appended to the file later are never read.
        this.end = f.length();
    }

    @Override
    public final int available() {
        return position < end ? 1 : 0;
    }

    @Override
    public final int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    @Override
    public final int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int readCount;
        synchronized (file) {
            file.seek(position);
            // The count is clamped to the remaining bytes; with position 90, end 100 and byteCount
            // 32, only 10 are read.
            if (byteCount > end - position) {
                byteCount = (int) (end - position);
            }
            ZipFile.checkBounds(buffer.length, offset, byteCount);
            readCount = file.read(buffer, offset, byteCount);
            if (readCount > 0) {
                position += readCount;
            } else {
                // At the end the count is clamped to 0, so the file read returns 0, and that is
                // reported as end of stream (-1).
                readCount = -1;
            }
        }
        return readCount;
    }

    @Override
    public final long skip(long byteCount) {
        if (byteCount > end - position) {
            byteCount = end - position;
        }
        position += byteCount;
        return byteCount;
    }
}
