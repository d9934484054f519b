/*
 * Opens an archive read-only and builds an in-memory index of its central directory: the
 * constructor checks the leading signature, scans back from the end for the
 * end-of-central-directory record, validates it, then parses each central directory record into a
 * ZipEntry stored in a TreeMap by name. After construction only getEntry reads the map, and close
 * releases the file; getEntry after close throws IllegalStateException.
 */
package com.lanretro.starmobile.stapler.jarjar.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.TreeMap;
import java.util.zip.ZipException;

/**
 * Read-only view of a zip archive's central directory. Entries are indexed by name in sorted
 * order.
 */
public final class ZipFile {

    /**
     * Shared with ZipEntry, which decodes entry names with it on SDK 9 and later.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Built once by readCentralDirectory and never changed afterwards; same-name records hang off
     * the first one through next.
     */
    private TreeMap<String, ZipEntry> entries;

    /**
     * Null once close has run; checkNotClosed and close both test for null.
     */
    private RandomAccessFile raf;
    private final String path;
    private File file;

    /**
     * The first parseError of any entry in directory order; entries with errors are still indexed.
     */
    ZipEntryException firstError = null;

    ZipFormatException pendingError = null;

    /**
     * The file stays open only if the central directory parses. On any failure raf is closed and
     * nulled before the exception propagates.
     */
    private ZipFile(File file) throws IOException {
        this.path = file.getPath();
        this.file = null;
        // Opened before parsing so the finally below can close the handle on any parse exception.
        this.raf = new RandomAccessFile(path, "r");
        boolean closeRaf = true;
        try {
            readCentralDirectory();
            closeRaf = false;
        } finally {
            if (closeRaf) {
                raf.close();
                raf = null;
            }
        }
    }


    public ZipFile(File file, byte ignored) throws IOException {
        // Delegates to the private constructor; the byte argument is not read.
        this(file);
    }

    /**
     * Writing (offset | count) < 0 catches either value being negative. Writing arrayLength -
     * offset < count avoids the overflow that offset + count could cause.
     */
    public static void checkBounds(int arrayLength, int offset, int count)
            throws ZipException {
        // Example: length 10, offset 4, count 7 gives 10 - 4 = 6 < 7 and throws, while offset 4
        // with count 6 passes.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ZipException("ArrayIndexOutOfBoundsException: length=" + arrayLength
                    + ";regionStart=" + offset + ";regionLength=" + count);
        }
    }

    private void readCentralDirectory() throws IOException {
        // Scan back, looking for the End Of Central Directory field. If the zip file doesn't
        // have an overall comment (unrelated to any per-entry comments), we'll hit the EOCD
        // on the first try.
        // No need to synchronize raf here -- we only do this when we first open the zip file.
        long scanOffset = raf.length() - 22L;
        // 22 bytes is the size of an end record with no archive comment.
        if (scanOffset < 0) {
            // Example: a 21-byte file gives scanOffset -1 and is rejected before anything is read.
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // raf is still at position 0, so this reads the file's first four bytes. Zip fields are
        // little-endian while readInt is big-endian, hence reverseBytes.
        final int headerMagic = Integer.reverseBytes(raf.readInt());
        // The archive must begin with this signature, so a file with other data before its first
        // local header is rejected.
        if (headerMagic != 67324752L) {
            throw new ZipException("File is not a valid ZipFile for the wrong LOCSIG bytes: 0x"
                    + Integer.toHexString(headerMagic));
        }

        // The archive comment is at most 65535 bytes, so the end record cannot start further back
        // than this.
        long stopOffset = scanOffset - 65536;
        // Example: a 1,000-byte file gives scanOffset 978 and a stopOffset of 978 - 65536, clamped
        // to 0, so the whole file may be scanned.
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // Scans backwards one byte at a time from the end. It reads 4 bytes at each offset until
        // the end record signature matches.
        while (true) {
            raf.seek(scanOffset);
            // scanOffset never exceeds length - 22, so four bytes are always there to read, and
            // after a match the file pointer sits right after the signature, where the 18-byte
            // read below starts.
            if (Integer.reverseBytes(raf.readInt()) == 101010256L) {
                break;
            }

            scanOffset--;
            if (scanOffset < stopOffset) {
                // Falling below stopOffset without a match means no end record lies within comment
                // range.
                throw new ZipException("EOCD not found; not a Zip archive?");
            }
        }

        // Read the rest of the End Of Central Directory; its signature has already been read.

        // Pull out the information we need.
        byte[] eocd = new byte[18];
        // The 18 bytes after the signature are four 2-byte counts, a 4-byte size, a 4-byte offset
        // and a 2-byte comment length: 8 + 4 + 4 + 2 = 18.
        raf.readFully(eocd);
        ByteReader bb = ByteArrayReader.create(eocd, eocd.length, ByteOrder.LITTLE_ENDIAN);
        int diskNumber = bb.readShort() & 0xffff;
        int diskWithCentralDir = bb.readShort() & 0xffff;
        int numEntries = bb.readShort() & 0xffff;
        int totalNumEntries = bb.readShort() & 0xffff;
        bb.skipInt(); // Ignore centralDirSize.
        // Masked to stay unsigned; it is handed below to ZipRegionInputStream as the start of the
        // record stream.
        long centralDirOffset = ((long) bb.readInt()) & 0xffffffffL;
        // A false signature match inside comment data is rejected here if its comment length would
        // overrun the file.
        int commentLength = bb.readShort() & 0xffff;

        // Check that the archive comment fits in the file.
        if (commentLength < 0 || scanOffset + commentLength + 22L > raf.length()) {
            // Example: a 1,000-byte file with the signature at 978 and comment length 0 gives 978
            // + 0 + 22 = 1000 and passes, while a match at 900 claiming 200 comment bytes gives
            // 1122 and throws instead of scanning further.
            throw new ZipException("comment size runs off end of file: " + commentLength);
        }

        // Multi-disk archives are rejected.
        if (numEntries != totalNumEntries || diskNumber != 0 || diskWithCentralDir != 0) {
            // Example: numEntries 3 with totalNumEntries 5 means some records live on another
            // disk, so the archive is refused.
            throw new ZipException("spanned archives not supported");
        }

        entries = new TreeMap<String, ZipEntry>();
        ZipRegionInputStream is = new ZipRegionInputStream(raf, centralDirOffset);
        // Buffering lets the many small reads in ZipEntry's readFully be served from 4096-byte
        // chunks.
        BufferedInputStream bin = new BufferedInputStream(is, 4096);
        // Reused for every record. 46 bytes is the fixed part of a central directory header.
        byte[] fakeBuffer = new byte[46];
        // create and fill the entries
        for (int i = 0; i < numEntries; ++i) {
            // Only the count from the end record is trusted, so nothing past numEntries is read;
            // each ZipEntry consumes exactly its record, and a truncated directory surfaces as
            // EOFException, on which the constructor closes the file.
            ZipEntry newEntry = new ZipEntry(fakeBuffer, bin);
            // Keeps the first parse problem found across all entries.
            if (firstError == null) {
                // Entries are parsed in directory order, so this ends up holding the earliest
                // problem found.
                firstError = newEntry.parseError;
            }
            String entryName = newEntry.getName();
            // Duplicate names are appended to the end of the chain, keeping file order.
            if (entries.containsKey(entryName)) {
                // Entries with a duplicate name are chained; lookups return the last one.
                ZipEntry last = entries.get(entryName);
                while (last.getNext() != null) {
                    last = last.getNext();
                }
                // Example: records a, b, a leave the map key a pointing at the first a, whose next
                // is the second a.
                last.setNext(newEntry);
            } else {
                entries.put(entryName, newEntry);
            }
        }
    }

    /**
     * Throws IllegalStateException after close. If the exact name is absent, it falls back to the
     * directory form with a trailing slash.
     */
    public final ZipEntry getEntry(String entryName) {
        checkNotClosed();
        if (entryName == null) {
            throw new NullPointerException("entry name is null");
        }

        ZipEntry entry = entries.get(entryName);
        if (entry == null) {
            // Example: asking for "lib" when only "lib/" is stored returns the directory entry.
            entry = entries.get(entryName + "/");
        }
        // Returns the last duplicate in the chain, which is the one that appears latest in the
        // central directory.
        if (entry != null) {
            while (entry.getNext() != null) {
                entry = entry.getNext();
            }
        }
        return entry;
    }

    /**
     * Closing twice is a no-op because raf is nulled. The lock matches the one
     * ZipRegionInputStream reads under.
     */
    public final void close() throws IOException {
        // Copying raf to a local keeps the null check and the lock on the same object even if the
        // field is nulled meanwhile.
        RandomAccessFile localRaf = raf;

        if (localRaf != null) { // Only close initialized instances
            synchronized (localRaf) {
                // Nulled before closing, so any getEntry from this point on throws
                // IllegalStateException and a second close does nothing.
                raf = null;
                localRaf.close();
            }
            if (file != null) {
                file.delete();
                file = null;
            }
        }
    }

    private void checkNotClosed() {
        if (raf == null) {
            throw new IllegalStateException("Zip file closed");
        }
    }



}
